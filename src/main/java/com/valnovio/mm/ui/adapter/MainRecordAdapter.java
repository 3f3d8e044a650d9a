/*
 * Binds a cursor of bill rows into a list grouped by day. Each row shows its category, amount,
 * time, address, remark, image and rating icon. The first row of each day also shows a header with
 * that day's totals. Day boundaries are found by comparing the first eight characters of each
 * bill's date string with the neighbouring rows, read by stepping the shared cursor back and
 * forward. A MySectionIndexer, replaceable through setIndexer, drives the pinned header, which
 * PinnedHeaderListView reconfigures on every scroll through getPinnedHeaderState and
 * configurePinnedHeader. Title and share taps go to the OnClickItemListener given at construction.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseBuilder;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.AnimateFirstDisplayListener;
import com.valnovio.mm.widget.PinnedHeaderListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @Description 账单列表记录
 */
public class MainRecordAdapter extends CursorAdapter implements
		PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {
	/**
	 * Maps list positions to day sections. Its section titles feed configurePinnedHeader and its
	 * section start positions feed getPinnedHeaderState, so it must describe the same rows as the
	 * cursor.
	 */
	private MySectionIndexer mIndexer;
	/**
	 * Today's and yesterday's dates in the same "MM月dd日" form that bindView and
	 * configurePinnedHeader build from a bill date. They are computed once in the constructor, so
	 * they reflect the day the adapter was created.
	 */
	private final String today;
	private final String yesterday;
	private Context mContext;
	private final OnClickItemListener mOnClickTitleListener;
	private final BillDataBaseBuilder mBillDataBaseBuilder;
	private final BillDataBaseHelper mDb;
	private final BillCategoryBaseHelper mBillCategoryBaseHelper;
	/**
	 * Captured once and used for category lookups, while the day totals read
	 * UserManager.getUserId() afresh on each bind.
	 */
	private String mUserId = "";
	
	/**
	 * Receives taps on a day header, with that bill's parsed date, and on a row's share icon, with
	 * that row's Bill.
	 */
	public interface OnClickItemListener {
		public void onClickTitle(Date time, View view);
		public void onClickShare(Bill bill, View view);
	}

	public MainRecordAdapter(Context context, MySectionIndexer indexer,
			Cursor c, OnClickItemListener listener) {
		// The true flag asks CursorAdapter to requery automatically when the cursor's content
		// changes.
		super(context, c, true);
		mContext = context;
		this.mIndexer = indexer;
		mOnClickTitleListener = listener;
		mBillDataBaseBuilder = new BillDataBaseBuilder();
		mDb = new BillDataBaseHelper(mContext);
		mBillCategoryBaseHelper = new BillCategoryBaseHelper(mContext);
		Calendar ca = Calendar.getInstance();
		today = new SimpleDateFormat("MM月dd日").format(ca.getTime());
		// Calendar.add rolls across month and year ends, so yesterday is correct on the first of a
		// month.
		ca.add(Calendar.DATE, -1);
		yesterday = new SimpleDateFormat("MM月dd日").format(ca
				.getTime());
		mUserId = UserManager.getUserId();
	}

	public void setIndexer(MySectionIndexer indexer) {
		this.mIndexer = indexer;
	}

	private static class Holder {
		public View title;
		public RelativeLayout piclayout;
		public View content;
		public View infoWrap;
		public RelativeLayout pic_layout;
		public ImageView pic;
		public TextView date;
		public TextView spending;
		public TextView spending_short;
		public TextView info;
		public TextView name;
		public TextView amount;
		public TextView amount_short;
		public TextView address;
		public TextView time;
		public ImageView share;
		public ImageView good_state;
		public View space;
		public View divider0;
		public View divider1;
	}

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();


	/**
	 * A single field that each bindView call reassigns from the view's tag, so it only ever holds
	 * the views of the row being bound.
	 */
	private Holder holder;

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.main_record_item, parent, false);
	}

	/**
	 * The cursor is briefly moved to the previous and next rows to compare day prefixes, and is
	 * always moved back before any further column is read; this row's Bill is built before that.
	 */
	public void bindView(View view, Context context, final Cursor cursor) {

		holder = (Holder) view.getTag();
		// Views are looked up once per inflated row and cached on its tag, so recycled rows skip
		// the findViewById calls.
		if (holder == null) {
			holder = new Holder();
			holder.title = view.findViewById(R.id.title);
			holder.infoWrap = view.findViewById(R.id.infoWrap);
			holder.date = (TextView) view.findViewById(R.id.date);
			holder.spending = (TextView) view.findViewById(R.id.spending);
			holder.spending_short = (TextView) view
					.findViewById(R.id.spending_short);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.info = (TextView) view.findViewById(R.id.info);
			holder.amount = (TextView) view.findViewById(R.id.amount);
			holder.amount_short = (TextView) view
					.findViewById(R.id.amount_short);
			holder.address = (TextView) view.findViewById(R.id.address);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.piclayout = (RelativeLayout) view
					.findViewById(R.id.pic_layout);
			holder.pic = (ImageView) view.findViewById(R.id.pic);
			holder.share = (ImageView) view.findViewById(R.id.short_share);
			holder.good_state = (ImageView) view.findViewById(R.id.good_state);
			holder.divider0 = view.findViewById(R.id.divider0);
			holder.divider1 = view.findViewById(R.id.divider1);
			view.setTag(holder);
		}
		// This row's Bill must be built before the cursor is moved, because the neighbour checks
		// below reposition it.
		final Bill data = mBillDataBaseBuilder.build(cursor);

		boolean hasTitle = false;
		// The first row always opens a day, so it always gets a header.
		if (cursor.isFirst()) {
			hasTitle = true;
		} else {
			// The cursor steps back to read the previous bill and immediately steps forward again,
			// so later reads see this row.
			cursor.moveToPrevious();
			final Bill last = mBillDataBaseBuilder.build(cursor);
			cursor.moveToNext();
			// If either date is empty the rows cannot be compared, and no header is shown.
			if (TextUtils.isEmpty(data.getDate())
					|| TextUtils.isEmpty(last.getDate())) {
				hasTitle = false;
			} else if (!last.getDate().substring(0, 8).equals(data
					.getDate().substring(0, 8))) {
				hasTitle = true;
			} else {
				hasTitle = false;
			}
		}
		if (hasTitle) {
			holder.title.setVisibility(View.VISIBLE);
			 holder.title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mOnClickTitleListener != null) {
						Date date = DateUtil.strToDate(data.getDate(), "yyyyMMddHHmmss");
						mOnClickTitleListener.onClickTitle(date, v);
					}
				}
			 });
			// Characters 4–6 of the yyyyMMddHHmmss string are the month and 6–8 the day, giving
			// the "MM月dd日" form that is compared with today and yesterday.
			String dateStr = data.getDate().substring(4, 6) + "月" + data.getDate().substring(6, 8)
					+ "日";
			String week = DateUtil.format(data.getDate(), "yyyyMMddHHmmss", " EEEE");
			if (today.equals(dateStr)) {
				holder.date.setText("今天" + week);
			} else if (yesterday.equals(dateStr)) {
				holder.date.setText("昨天" + week);
			} else {
				holder.date.setText(dateStr + week);
			}
			
			// The day's range runs from 000000 to 235959 on the bill's yyyyMMdd, so the sums cover
			// that whole calendar day.
			Date start = DateUtil.strToDate(data.getDate().substring(0, 8) + "000000", "yyyyMMddHHmmss");
			Date end = DateUtil.strToDate(data.getDate().substring(0, 8) + "235959", "yyyyMMddHHmmss");
			double incomeAmount = mDb.countLifeBillAmountSum(UserManager.getUserId(), "1", start, end);
			double spendingAmount = mDb.countLifeBillAmountSum(UserManager.getUserId(), "2", start, end);
			// The income sum is shown only when the day has income and no spending. Otherwise the
			// spending sum is shown, even when it is zero. The two strings from formatMoneyShort
			// go into the main field and the short field.
			if (incomeAmount != 0 && spendingAmount == 0) {
				String[] temp = Utils.formatMoneyShort(incomeAmount + "");
				holder.spending.setText("收入 ￥" + temp[0]);
				holder.spending_short.setText(temp[1]);
			} else {
				String[] temp = Utils.formatMoneyShort(spendingAmount + "");
				holder.spending.setText("支出 ￥" + temp[0]);
				holder.spending_short.setText(temp[1]);
			}
		} else {
			holder.title.setVisibility(View.GONE);
		}
		
		boolean isDayFooter;
		// Looks one row ahead to decide whether this is the last bill of its day. If the cursor is
		// past the end, or the next bill has a different yyyyMMdd, this row is the day's footer.
		cursor.moveToNext();
		if (cursor.isAfterLast()) {
			isDayFooter = true;
		} else {
			final Bill next = mBillDataBaseBuilder.build(cursor);

			if (next.getDate().substring(0, 8).equals(data.getDate().substring(0,8))) {
				isDayFooter = false;
			} else {
				isDayFooter = true;
			}
		}
		// Restores the cursor to this row; without it, the rest of the binding and the list's own
		// position bookkeeping would see the wrong row.
		cursor.moveToPrevious();
		// Inside a day divider0 is shown; on the day's last row divider1 replaces it.
		if (isDayFooter) {
			holder.divider0.setVisibility(View.GONE);
			holder.divider1.setVisibility(View.VISIBLE);
		} else {
			holder.divider0.setVisibility(View.VISIBLE);
			holder.divider1.setVisibility(View.GONE);
		}
		
		// 图片
		String url = null;
		// Prefers the local image when its file exists and falls back to the server image. When
		// only a local path is set and its file is gone, url stays null and the picture area is
		// hidden.
		if (!TextUtils.isEmpty(data.getLocaleImage())
				|| !TextUtils.isEmpty(data.getServerImage())) {
			if (!TextUtils.isEmpty(data.getLocaleImage())
					&& TextUtils.isEmpty(data.getServerImage())) {
				if (UiUtils.fileIsExists(data.getLocaleImage())) {
					url = data.getLocaleImage();
				}
			} else if (TextUtils.isEmpty(data.getLocaleImage())
					&& !TextUtils.isEmpty(data.getServerImage())) {
				url = data.getServerImage();
			} else {
				if (UiUtils.fileIsExists(data.getLocaleImage())) {
					url = data.getLocaleImage();
				} else {
					url = data.getServerImage();
				}
			}
		}
		if (url != null) {
			holder.piclayout.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(url,
					holder.pic, GlobalObject.adapterImageOption,
					animateFirstListener);
		} else {
			holder.piclayout.setVisibility(View.GONE);
		}
		
		// Set again on every bind because rows are recycled, so each listener captures this row's
		// Bill.
		holder.share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnClickTitleListener != null) {
					mOnClickTitleListener.onClickShare(data, v);
				}
			}
		});
		
		BillCategory category = null;
		// Bills with no category id skip the lookup and fall through to the unknown-category
		// label.
		if (!TextUtils.isEmpty(data.getCategory())) {
			category = mBillCategoryBaseHelper.getBillCategoryById(mUserId,
					data.getCategory());
		}
		if (category != null) {
			 holder.name.setText(category.getName());
		} else {
			 holder.name.setText("未知分类");
		}

		// Type "1", the same code summed as income above, uses text_green; every other type,
		// including empty, uses text_red.
		if (!TextUtils.isEmpty(data.getType())
				&& data.getType().equals("1")) {
			holder.amount.setTextColor(mContext.getResources().getColor(
					R.color.text_green));
			holder.amount_short.setTextColor(mContext.getResources().getColor(
					R.color.text_green));
		} else {
			holder.amount.setTextColor(mContext.getResources().getColor(
					R.color.text_red));
			holder.amount_short.setTextColor(mContext.getResources().getColor(
					R.color.text_red));
		}
		String amount = data.getAmount();
		// An empty or zero amount leaves both amount fields blank.
		if (TextUtils.isEmpty(amount)
				|| Double.parseDouble(amount) == 0) {
			 holder.amount.setText("");
			 holder.amount_short.setText("");
		} else {
			String[] temp = Utils.formatMoneyShort(amount);
			 holder.amount.setText("￥" + temp[0]);
			 holder.amount_short.setText(temp[1]);
		}
		String remark = data.getRemark1();
		if (TextUtils.isEmpty(remark)) {
			 holder.infoWrap.setVisibility(View.GONE);
			 holder.info.setText("");
		} else {
			holder.infoWrap.setVisibility(View.VISIBLE);
			 holder.info.setText(remark);
		}

		// Characters 8–10 and 10–12 of the date are the hour and minute, shown as HH:mm.
		holder.time.setText(data.getDate().substring(8, 10) + ":"
				+ data.getDate().substring(10, 12));

		// The address is hidden when it is empty or equals the "未知位置" placeholder text.
		if (!TextUtils.isEmpty(data.getAddress())
				&& !data.getAddress().equals("未知位置")) {
			holder.address.setText(data.getAddress());
			 holder.address.setVisibility(View.VISIBLE);
		} else {
			 holder.address.setText("");
			 holder.address.setVisibility(View.GONE);
		}

		// Value "0" and value "1" each select their own icon; an empty or any other value gets the
		// normal icon.
		if (TextUtils.isEmpty(data.getValue())) {
			 holder.good_state
					.setImageResource(R.drawable.main_normal1);
		} else if (data.getValue().equals("0")) {
			 holder.good_state.setImageResource(R.drawable.main_good1);
		} else if (data.getValue().equals("1")) {
			 holder.good_state.setImageResource(R.drawable.main_bad1);
		} else {
			 holder.good_state
					.setImageResource(R.drawable.main_normal1);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Each scroll asks the pinned list to reposition its header for the first visible row.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	private int mLocationPosition = -1;

	@Override
	public int getPinnedHeaderState(int position) {
		// 0: gone, 1: visible, 2: pushed up
		// A negative position, or a repeat of the remembered position while it is set, hides the
		// header.
		if (position < 0
				|| (mLocationPosition != -1 && mLocationPosition == position))
			return 0;

		mLocationPosition = -1;
		// nextSectionPosition is compared with -1 to detect that there is no next section. State 2
		// is returned only on the row just before the next section starts, so the header can be
		// pushed up there.
		final int section = mIndexer.getSectionForPosition(position);
		final int nextSectionPosition = mIndexer
				.getPositionForSection(section + 1);
		if (nextSectionPosition != -1
				&& position == nextSectionPosition - 1) {
			return 2;
		}

		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		// The header shows the section of the given position, not necessarily the first visible
		// row's own header.
		final int section = mIndexer.getSectionForPosition(position);
		// Section titles have the form "yyyyMMddHHmmss|spend|income", split on the bar into date,
		// spending sum and income sum.
		String title = (String) mIndexer.getSections()[section];
		if (TextUtils.isEmpty(title)) {
			header.findViewById(R.id.title_content).setVisibility(View.INVISIBLE);
		} else {
			header.findViewById(R.id.title_content).setVisibility(View.VISIBLE);
			String[] data = title.split("\\|");

			String dateStr = data[0].substring(4, 6) + "月"
					+ data[0].substring(6, 8) + "日";
			String week = DateUtil.format(data[0], "yyyyMMddHHmmss", " EEEE");
			TextView dateTV = ((TextView) header.findViewById(R.id.date));
			TextView spending = ((TextView) header.findViewById(R.id.spending));
			TextView spending_short = ((TextView) header
					.findViewById(R.id.spending_short));
			if (today.equals(dateStr)) {
				dateTV.setText("今天" + week);
			} else if (yesterday.equals(dateStr)) {
				dateTV.setText("昨天" + week);
			} else {
				dateTV.setText(dateStr + week);
			}

			// As in the in-row header, income is shown only for a day with income and no spending.
			String[] temp;
			// Both sums must parse as numbers, so an indexer title missing either field makes this
			// line throw.
			if (Double.parseDouble(data[2]) != 0 && Double.parseDouble(data[1]) == 0) {
				temp = Utils.formatMoneyShort(data[2]);
				spending.setText("收入 ￥" + temp[0]);
			} else {
				temp = Utils.formatMoneyShort(data[1]);
				spending.setText("支出 ￥" + temp[0]);
			}
			spending_short.setText(temp[1]);

		}
	}
}
