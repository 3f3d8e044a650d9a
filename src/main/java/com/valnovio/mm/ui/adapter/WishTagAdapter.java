/*
 * Shows one page of tag strings as toggle buttons and reports each toggle to a listener. The
 * constructor copies one page-sized slice of the full list into cur_tags. getView takes each
 * button's selected look from the static AddOrModifyWishActivity.selectTags. A click flips the
 * button and passes the tag and its new state to the listener.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.valnovio.mm.R;
import com.valnovio.mm.ui.wish.AddOrModifyWishActivity;

import java.util.ArrayList;
import java.util.List;

public class WishTagAdapter extends BaseAdapter {

	private List<String> tags;
	private List<String> cur_tags;
	private Context context;
	private ViewHolder holder;
	private OnChooseChangeListener listener;
	
	public WishTagAdapter(List<String> list, Context context, int page, OnChooseChangeListener listener){
		this.tags=list;
		this.context=context;
		cur_tags = new ArrayList<String>();
		// each page shows 6 tags
		int start_num = (int)(page*AddOrModifyWishActivity.TAG_PAGE_SIZE);
		int end_num = (int)(start_num+AddOrModifyWishActivity.TAG_PAGE_SIZE);
		for (int i = start_num; i < list.size()&&i<end_num; i++)
			cur_tags.add(list.get(i));
		this.listener=listener;
	}

	@Override
	public int getCount() {
		return cur_tags.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.wish_tag_item, null);
			holder=new ViewHolder();
			holder.mTag=(Button)convertView.findViewById(R.id.tag);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		final String tag=cur_tags.get(position);
		holder.mTag.setText(tag);
		// The selected state is set on every bind because recycled buttons keep the state of the
		// tag they showed before.
		if(AddOrModifyWishActivity.selectTags.contains(tag)){
			holder.mTag.setSelected(true);
		}else{
			holder.mTag.setSelected(false);
		}
		holder.mTag.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With a null listener a click changes nothing. selectTags is not updated here, so
				// a later rebind shows whatever selectTags holds.
				if(listener!=null){
					v.setSelected(!v.isSelected());
					if(v.isSelected()){
						listener.onChange(tag, true);
					}else{
						listener.onChange(tag, false);
					}
				}
			}
		});
		return convertView;
	}
	
	private class ViewHolder {
		public Button mTag;
	}
	
	public interface OnChooseChangeListener {
		public void onChange(String tag , boolean isChecked);
	}

}
