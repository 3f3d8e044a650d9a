/*
 * Shows wishes as rows of image, name, goal amount and expected end date. Each row's views are
 * cached in a Holder on the view tag. Every field is set again on each bind, so a recycled row
 * shows only the current wish.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valnovio.mm.R;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.Utils;

import java.util.ArrayList;

/**
 * Wish rows of the guide's wish list: image, name, budget and end date.
 */
public class WishGuideAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held as passed; changes to it show after notifyDataSetChanged.
	 */
	private ArrayList<Wish> mList;

	public WishGuideAdapter(Context context, ArrayList<Wish> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wish_guide_item, parent, false);
			holder = new Holder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.amount = (TextView) convertView.findViewById(R.id.amount);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Wish data = mList.get(position);
		ImageLoader.getInstance().displayImage(data.getImageUrl(), holder.img, GlobalObject.wishImageOption);
		holder.name.setText(data.getName());
		// getBudgetAmount is in cents (2000 for a 20.00 goal) and is handed to formatMoneyNoUnit
		// as is, with ￥ put in front.
		holder.amount.setText("￥" + Utils.formatMoneyNoUnit(data.getBudgetAmount()));
		// Shows the expected completion date from endTime as four-digit year, month and day joined
		// by dots.
		holder.time.setText(DateUtil.dateToStr(data.getEndTime(), "yyyy.MM.dd"));
		return convertView;
	}

	private static class Holder {
		public ImageView img;
		public TextView name;
		public TextView amount;
		public TextView time;
	}
}
