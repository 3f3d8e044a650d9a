/*
 * Feeds a list view with wish templates: each row shows a template's name, its amount formatted as
 * money, and an image loaded from the app's assets through the shared ImageLoader with the global
 * wish image options. Row views are recycled through a holder kept in the view's tag. Tapping a
 * row reports its position to the listener given to the constructor.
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
import com.valnovio.mm.listener.OnWishNameListViewClickListener;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.wish.WishTemplateBuilder;
import com.valnovio.mm.utils.Utils;

import java.util.ArrayList;

/**
 * 热门梦想模板列表：图片取自 assets 中的模板图片
 */
public class WishNameAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<WishTemplateBuilder.WishTemplate> list;
	private OnWishNameListViewClickListener listener;

	/**
	 * The list is kept by reference, so later changes to it show once the adapter is notified. The
	 * listener may be null, and then taps do nothing.
	 */
	public WishNameAdapter(Context context, ArrayList<WishTemplateBuilder.WishTemplate> list,
			OnWishNameListViewClickListener listener) {
		this.context = context;
		this.list = list;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id follows its place in the list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.wish_name_item, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.amount = (TextView) convertView.findViewById(R.id.amount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		WishTemplateBuilder.WishTemplate item = list.get(position);
		holder.name.setText(item.getName());
		holder.amount.setText(Utils.formatMoney(item.getAmount()));
		ImageLoader.getInstance().displayImage("assets://" + item.getLocalImage(), holder.img,
				GlobalObject.wishImageOption);
		// A new listener is set on every bind, because a recycled row would otherwise report the
		// position it was first bound to.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onViewClick(position);
				}
			}
		});
		return convertView;
	}

	private class ViewHolder {
		public ImageView img;
		public TextView name;
		public TextView amount;
	}
}
