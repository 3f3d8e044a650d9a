/*
 * A pager adapter that inflates a fresh home_wish_pager view for each Wish and removes it when the
 * pager destroys that page, so no views are recycled. Each page loads the wish image through
 * ImageLoader, fills in the name and tag, and hides the finish-related views. It then fills the
 * budget and countdown containers by constructing WishBudget and CountDown, which add their own
 * views to those containers. All pages share one click listener, which can read the wish id from
 * the page's tag.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valnovio.mm.R;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.Wish;

import java.util.ArrayList;

public class HomePagerAdapter extends PagerAdapter {

	private final Context mContext;
	private final ArrayList<Wish> mList;
	private final View.OnClickListener listener;

	public HomePagerAdapter(Context context, ArrayList<Wish> wishs, View.OnClickListener listener) {
		mContext = context;
		mList = wishs;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// The list given to the constructor is used directly, so later changes to it reach the
		// pager only through notifyDataSetChanged.
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.home_wish_pager, null);
		ImageView wish_img = (ImageView) convertView.findViewById(R.id.wish_img);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView tag = (TextView) convertView.findViewById(R.id.tag);
		TextView finish_time = (TextView) convertView.findViewById(R.id.finish_time);
		View finish = convertView.findViewById(R.id.finish);
		View finish_img = convertView.findViewById(R.id.finish_img);
		ViewGroup wish_budget = (ViewGroup)convertView.findViewById(R.id.wish_budget);
		ViewGroup count_down = (ViewGroup)convertView.findViewById(R.id.count_down);
		
		Wish data = mList.get(position);
		ImageLoader.getInstance().displayImage(data.getImageUrl(), wish_img, GlobalObject.wishImageOption);
		name.setText(data.getName());
		// Full-width commas in the tag are replaced with spaces. A null tag would throw here.
		String tagStr = data.getTag().replace("，", " ");
		tag.setText(tagStr);
		finish_time.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		finish_img.setVisibility(View.GONE);
		wish_budget.removeAllViews();
		// Both containers are emptied before the helpers add their views.
		count_down.removeAllViews();
		// Neither helper object is kept; each works only through the views it adds to its
		// container.
		new WishBudget(mContext, data, wish_budget, 1);
		new CountDown(mContext, data.getEndTime(), count_down);
		// The wish id is stored as the view's tag so the shared listener can tell which wish was
		// clicked.
		convertView.setTag(data.getId());
		convertView.setOnClickListener(listener);
		container.addView(convertView);
		return convertView;
	}
}
