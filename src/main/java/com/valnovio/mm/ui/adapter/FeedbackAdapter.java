/*
 * Feeds a grid of feedback tiles, each showing an item's icon resource above its text. Rows are
 * recycled through a Holder kept in the view's tag, so findViewById runs only when a new view is
 * inflated.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.type.FeedbackItem;

import java.util.List;

/**
 * Grid of feedback items: icon above text.
 */
public class FeedbackAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, not a copy; after changing it, call notifyDataSetChanged.
	 */
	private List<FeedbackItem> mList;
	private Context mContext;

	public FeedbackAdapter(List<FeedbackItem> list, Context context) {
		mList = list;
		mContext = context;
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
			// Passing parent with false lets the item layout's own size params apply without
			// attaching the view, which the grid does itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.feedback_item, parent, false);
			holder = new Holder();
			holder.img = (ImageView) convertView.findViewById(R.id.feedback_img);
			holder.text = (TextView) convertView.findViewById(R.id.feedback_text);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		FeedbackItem item = mList.get(position);
		holder.img.setImageResource(item.getIcon());
		holder.text.setText(item.getText());
		return convertView;
	}

	private static class Holder {
		public ImageView img;
		public TextView text;
	}
}
