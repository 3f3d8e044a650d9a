/*
 * Binds a list of Bill records to rows of the main_record_item layout for a single-day review
 * list. getView reuses recycled rows through a Holder stored as the view tag. It then fills each
 * row from the Bill at that position: a category name looked up in the database for the current
 * user, an amount coloured by type, an optional picture, the remark, time, address and a rating
 * icon. The share icon appears only when a click listener was given, and the last row gets a
 * different divider from the others.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.AnimateFirstDisplayListener;

import java.util.ArrayList;

public class DayReviewAdapter extends BaseAdapter {

	private final BillCategoryBaseHelper mBillCategoryBaseHelper;
	/**
	 * Held by reference, not copied, so changes the caller makes to this list show up after
	 * notifyDataSetChanged; getCount and getView both read it directly.
	 */
	private ArrayList<Bill> mList;
	private Context mContext;
	/**
	 * Shared across calls and overwritten on every getView, so it only points at the holder of the
	 * row currently being bound.
	 */
	private Holder holder;
	private final MainRecordAdapter.OnClickItemListener mOnClickTitleListener;
	private final DisplayImageOptions mImageOptions;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public DayReviewAdapter(Context context, ArrayList<Bill> list, MainRecordAdapter.OnClickItemListener onClickTitleListener) {
		mContext = context;
		mList = list;
		mOnClickTitleListener = onClickTitleListener;
		mBillCategoryBaseHelper = new BillCategoryBaseHelper(mContext);
		mImageOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the Bill, so callers that need the record must
		// index the list they passed in.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A fresh Holder is created on every call, but when a recycled view arrives it is replaced
		// by the one stored in the tag, so only newly inflated rows keep it.
		holder = new Holder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.main_record_item, null);
			holder.title = convertView.findViewById(R.id.title);
			holder.divider0 = convertView.findViewById(R.id.divider0);
			holder.divider1 = convertView.findViewById(R.id.divider1);
			holder.infoWrap = convertView.findViewById(R.id.infoWrap);

			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.spending = (TextView) convertView.findViewById(R.id.spending);
			holder.spending_short = (TextView) convertView.findViewById(R.id.spending_short);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			holder.amount = (TextView) convertView.findViewById(R.id.amount);
			holder.amount_short = (TextView) convertView.findViewById(R.id.amount_short);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			holder.pic_layout = (RelativeLayout) convertView.findViewById(R.id.pic_layout);

			holder.good_state = (ImageView) convertView.findViewById(R.id.good_state);
			holder.share = (ImageView) convertView.findViewById(R.id.short_share);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Bill data = mList.get(position);
		// The title section of the shared row layout is not used here and is hidden on every row.
		holder.title.setVisibility(View.GONE);
		// Without a listener the share icon is hidden; with one, a click hands this row's Bill and
		// the clicked view to onClickShare.
		if (mOnClickTitleListener == null) {
			holder.share.setVisibility(View.GONE);
		} else {
			holder.share.setVisibility(View.VISIBLE);
			holder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnClickTitleListener != null) {
						mOnClickTitleListener.onClickShare(data, v);
					}
				}
			});
		}
		// True only for the last position: with 3 items, position 2 gives 3 > 2 while positions 0
		// and 1 do not, so only the final row swaps divider0 for divider1. Both visibilities are
		// set each time because recycled rows keep their previous state.
		boolean isDayFooter = position + 1 > mList.size() - 1;
		if (isDayFooter) {
			holder.divider0.setVisibility(View.GONE);
			holder.divider1.setVisibility(View.VISIBLE);
		} else {
			holder.divider0.setVisibility(View.VISIBLE);
			holder.divider1.setVisibility(View.GONE);
		}

		// comment Picture
		String imageUrl = null;
		// A local file wins when it exists; otherwise the server image is shown, if there is one.
		if (TextUtils.isEmpty(data.getLocaleImage()) && TextUtils.isEmpty(data.getServerImage())) {
			imageUrl = null;
		} else if (!TextUtils.isEmpty(data.getLocaleImage()) && TextUtils.isEmpty(data.getServerImage())) {
			// When only a local path is set, it is used if the file exists; otherwise the row
			// shows no picture.
			imageUrl = (UiUtils.fileIsExists(data.getLocaleImage())) ? data.getLocaleImage() : null;
		} else if (TextUtils.isEmpty(data.getLocaleImage()) && !TextUtils.isEmpty(data.getServerImage())) {
			imageUrl = data.getServerImage();
		} else if (UiUtils.fileIsExists(data.getLocaleImage())) {
			imageUrl = data.getLocaleImage();
		} else {
			// Both sources are set but the local file is gone, so the server image is the
			// fallback.
			imageUrl = data.getServerImage();
		}

		// show picture or not
		if (imageUrl != null) {
			holder.pic_layout.setVisibility(View.VISIBLE);

			ImageLoader.getInstance().displayImage(imageUrl, holder.pic, GlobalObject.adapterImageOption, animateFirstListener);
		} else {
			// With no picture source the whole picture area is removed from the layout rather than
			// left blank.
			holder.pic_layout.setVisibility(View.GONE);
		}
		// Runs a database lookup for every bound row, scoped to the current user id and the bill's
		// category id; a null result falls back to a fixed placeholder label.
		BillCategory category = mBillCategoryBaseHelper.getBillCategoryById(UserManager.getUserId(), data.getCategory());
		if (category != null) {
			holder.name.setText(category.getName());
		} else {
			holder.name.setText("未知分类");
		}
		// Type "1" is drawn in green and any other type in red; both amount views share the
		// colour.
		if (data.getType().equals("1")) {
			holder.amount.setTextColor(mContext.getResources().getColor(R.color.text_green));
			holder.amount_short.setTextColor(mContext.getResources().getColor(R.color.text_green));
		} else {
			holder.amount.setTextColor(mContext.getResources().getColor(R.color.text_red));
			holder.amount_short.setTextColor(mContext.getResources().getColor(R.color.text_red));
		}
		String amount = data.getAmount();
		// Empty or zero amounts leave both views blank, and text that is not a number makes
		// parseDouble throw NumberFormatException. Otherwise formatMoneyShort returns two parts:
		// the first is shown after the currency sign and the second in the short view.
		if (TextUtils.isEmpty(amount) || Double.parseDouble(amount) == 0) {
			holder.amount.setText("");
			holder.amount_short.setText("");
		} else {
			String short_amount[] = Utils.formatMoneyShort(amount);
			holder.amount.setText("￥" + short_amount[0]);
			holder.amount_short.setText(short_amount[1]);
		}
		String remark = data.getRemark1();
		// The text is cleared as well as hidden so a recycled row never shows a previous remark.
		if (TextUtils.isEmpty(remark)) {
			holder.infoWrap.setVisibility(View.GONE);
			holder.info.setText("");
		} else {
			holder.infoWrap.setVisibility(View.VISIBLE);
			holder.info.setText(remark);
		}
		// The stored date is parsed with the yyyyMMddHHmmss pattern and shown as month.day
		// hour:minute.
		holder.time.setText(DateUtil.format(data.getDate(), "yyyyMMddHHmmss", "MM.dd HH:mm"));
		// A fixed placeholder address is treated like an empty one and hides the address view.
		if (!TextUtils.isEmpty(data.getAddress()) && !data.getAddress().equals("未知位置")) {
			holder.address.setText(data.getAddress());
			holder.address.setVisibility(View.VISIBLE);
		} else {
			holder.address.setText("");
			holder.address.setVisibility(View.GONE);
		}
		// "0" selects the good icon, "1" the bad icon, and an empty or any other value the normal
		// icon.
		if (TextUtils.isEmpty(data.getValue())) {
			holder.good_state.setImageResource(R.drawable.main_normal1);
		} else if (data.getValue().equals("0")) {
			holder.good_state.setImageResource(R.drawable.main_good1);
		} else if (data.getValue().equals("1")) {
			holder.good_state.setImageResource(R.drawable.main_bad1);
		} else {
			holder.good_state.setImageResource(R.drawable.main_normal1);
		}
		return convertView;
	}

	public interface OnClickTitleListener {
		void onClickTitle(int year, View v);
	}

	private class Holder {
		public View title;
		public View content;
		public View space;
		public TextView date;
		public TextView spending;
		public TextView spending_short;
		public TextView name;
		public TextView info;
		public TextView amount;
		public TextView amount_short;
		public TextView time;
		public TextView address;
		public ImageView pic;
		public ImageView share;
		public ImageView good_state;
		public RelativeLayout pic_layout;
		public RelativeLayout piclayout;
		public View divider0;
		public View divider1;
		public View infoWrap;
	}

}
