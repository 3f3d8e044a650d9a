/*
 * Shows the wish list. Each row loads the wish image, name, tags and saved-versus-budget amounts,
 * plus a progress bar scaled to the screen width. An active wish shows a countdown to its end
 * time; any other state shows a finished icon. The countdown is computed from the current clock
 * when the row is bound, so it only changes when the row is bound again.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valnovio.mm.R;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.AnimateFirstDisplayListener;

import java.util.ArrayList;
import java.util.Date;

/**
 * @Description 心愿列表
 */
public class WishHomeAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Wish> mList;
	private final WishDataBaseHelper mWishDataBaseHelper;
	/**
	 * Full screen width in pixels, used as the length of a fully funded progress bar.
	 */
	private double screenWidth; 

	public WishHomeAdapter(Context context, ArrayList<Wish> list) {
		mContext = context;
		mList = list;
		mWishDataBaseHelper = new WishDataBaseHelper(mContext);
		screenWidth = UiUtils.getScreenWidth();
	}

	private static class Holder {
		public ImageView img;
		public ImageView finishIcon;
		public TextView time;
		public TextView name;
		public TextView tag;
		public TextView amount;
		public TextView budget;
		public View progress;
	}

	private Holder holder;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A fresh Holder is built every call, but for a recycled view it is replaced by the one
		// cached on the tag, so only new views use it.
		holder = new Holder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.wish_list_home_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.finishIcon = (ImageView) convertView.findViewById(R.id.finish_icon);
			holder.tag = (TextView) convertView.findViewById(R.id.tag);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.budget = (TextView) convertView.findViewById(R.id.budget);
			holder.progress = convertView.findViewById(R.id.progress);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Wish data = mList.get(position);
		
		String url = data.getImageUrl();

		ImageLoader.getInstance().displayImage(url, holder.img,
				GlobalObject.wishImageOption, animateFirstListener);
		holder.name.setText(data.getName());
		// Tags arrive separated by full-width commas and are shown separated by spaces.
		String tagStr = data.getTag().replace("，", " ");
		holder.tag.setText(tagStr);
		
		String budgetStr = "￥"+Utils.formatMoneyNoUnit(data.getStorageAmount()) +
				"/￥"+Utils.formatMoneyNoUnit(data.getBudgetAmount());
		holder.budget.setText(budgetStr);
		
		
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.progress.getLayoutParams();
		// A zero budget gives a full-width bar instead of dividing by zero. Otherwise, with a
		// 1080px screen, 300 saved and a 1200 budget, the bar is 270px. Savings above the budget
		// make it wider than the screen.
		if (data.getBudgetAmount() == 0) {
			rlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		} else {
			rlp.width = (int) (screenWidth * data.getStorageAmount()/ data.getBudgetAmount());
		}
		holder.progress.setLayoutParams(rlp);

		if (data.getState() == Wish.STATE_NORMAL) {
			holder.time.setVisibility(View.VISIBLE);
			holder.finishIcon.setVisibility(View.GONE);
			// Seconds remaining until the wish's end time; zero or less shows "00:00:00".
			long diff = (data.getEndTime().getTime()
					- new Date().getTime()) / 1000;

			if (diff > 0) {
				StringBuilder timeStr = new StringBuilder();
				// Splits the seconds into days, hours, minutes and seconds. For example, 90061
				// seconds is 1 day, 1 hour, 1 minute and 1 second, shown as "1天 01:01:01". The day
				// part is omitted when it is zero.
				int day = (int) (diff / (24 * 60 * 60));
				diff = diff % (24 * 60 * 60);
				int hour = (int) (diff / (60 * 60));
				diff = diff % (60 * 60);
				int minutes = (int) (diff / 60);
				int second = (int) (diff % 60);

				if (day > 0) {
					timeStr.append(day);
					timeStr.append("天 ");
				}
				// Each of hour, minute and second is zero-padded to two digits.
				timeStr.append(hour > 9 ? "" + hour : "0" + hour);
				timeStr.append(minutes > 9 ? ":" + minutes : ":0" + minutes);
				timeStr.append(second > 9 ? ":" + second : ":0" + second);
				holder.time.setText(timeStr.toString());
			} else {
				holder.time.setText("00:00:00");
			}
		} else {
			// Wishes not in STATE_NORMAL hide the countdown and show the finished icon.
			holder.time.setVisibility(View.GONE);
			holder.finishIcon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
