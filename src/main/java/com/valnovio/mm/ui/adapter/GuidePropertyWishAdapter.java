/*
 * Binds a list of Wish goals to rows of the wish_list_going_item layout, showing each goal's
 * image, name, days left, money still missing and completion progress. Rows are recycled through a
 * Holder kept in the view tag. Each progress widget is tagged with its row position. One shared
 * click listener reads that tag back and reports the position to the OnListViewClickListener given
 * to the constructor.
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
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valnovio.mm.R;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.listener.OnListViewClickListener;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.AnimateFirstDisplayListener;
import com.valnovio.mm.widget.WishProgress;

import java.util.ArrayList;
import java.util.Date;

public class GuidePropertyWishAdapter extends BaseAdapter {

	/**
	 * Start of the day on which the adapter was built; it is never refreshed, so an adapter kept
	 * past midnight still counts days from that earlier day.
	 */
	private final Date today;
	private final WishDataBaseHelper mWishDataBaseHelper;
	private final OnListViewClickListener mListener;
	private ArrayList<Wish> mList;
	private Context mContext;
	private Holder holder;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public GuidePropertyWishAdapter(Context context, ArrayList<Wish> list, OnListViewClickListener listener) {
		mContext = context;
		mList = list;
		mListener = listener;
		today = DateUtil.getDayStart(new Date());
		mWishDataBaseHelper = new WishDataBaseHelper(mContext);
	}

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
		// Replaced by the tagged holder when a recycled view arrives, so only a newly inflated row
		// keeps this instance.
		holder = new Holder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wish_list_going_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.amount = (TextView) convertView.findViewById(R.id.amount);
			holder.progress = (WishProgress) convertView.findViewById(R.id.progress);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Wish data = mList.get(position);
		String url = data.getImageUrl();
		ImageLoader.getInstance().displayImage(url, holder.img, GlobalObject.wishImageOption, animateFirstListener);

		holder.name.setText(data.getName());
		// A goal whose end time is before today gives a negative difference, which is clamped to 0
		// so the row reads zero days left.
		int diffTime = DateUtil.getDaysDiff(data.getEndTime(), today);
		diffTime = diffTime < 0 ? 0 : diffTime;
		holder.time.setText("剩余：" + diffTime + "天");
		// Overfunded goals clamp to 0: a budget of 1000 with 1200 stored gives -200, which is
		// shown as 0.
		double diffAmount = data.getBudgetAmount() - data.getStorageAmount();
		diffAmount = diffAmount < 0 ? 0 : diffAmount;
		holder.amount.setText("还差：" + Utils.formatMoney(diffAmount));
		// The tag is reset on every bind because a recycled widget still carries the position of
		// the row it showed before.
		holder.progress.setTag(position);
		holder.progress.setProgress(data.getCompleteDegree(), false);
		holder.progress.setOnClickListener(mProgressListener);
		return convertView;
	}

	private class Holder {
		public ImageView img;
		public TextView name;
		public TextView time;
		public TextView amount;
		public WishProgress progress;
	}

	/**
	 * One listener serves all rows. It casts the tag set in getView back to Integer and forwards
	 * it, so the constructor's listener receives a list position, not a Wish.
	 */
	private View.OnClickListener mProgressListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mListener.onListViewClick((Integer) v.getTag());
		}
	};
}
