/*
 * Lists message-box entries, setting title, time and summary on each row, plus an image only when
 * the message has one. Views are reused through a ViewHolder stored as the row's tag.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valnovio.mm.R;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.Message;

import java.util.ArrayList;

/**
 * 消息盒子列表：图片、标题、时间和摘要
 */
public class MessageAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Message> list;

	public MessageAdapter(Context context, ArrayList<Message> list) {
		this.context = context;
		this.list = list;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the root layout_* size params of message_item are
			// dropped and the list's defaults apply.
			convertView = LayoutInflater.from(context).inflate(R.layout.message_item, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Message msg = list.get(position);
		holder.title.setText(msg.title);
		holder.time.setText(msg.time);
		holder.info.setText(msg.content);
		// 没有图片时不显示图片位
		if (TextUtils.isEmpty(msg.picUrl)) {
			// Visibility is set in both branches because a recycled row may still carry the
			// previous message's state; a row that hid its image must show it again.
			holder.img.setVisibility(View.GONE);
		} else {
			holder.img.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(msg.picUrl, holder.img, GlobalObject.adapterImageOption);
		}
		return convertView;
	}

	/**
	 * A non-static inner class, so each holder also keeps a reference to the adapter.
	 */
	private class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView time;
		public TextView info;
	}
}
