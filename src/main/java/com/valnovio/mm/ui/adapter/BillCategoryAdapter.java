/*
 * Binds a category list to rows. For bill type "2", a row shows a header with the parent
 * category's name and colour whenever its parent id differs from the previous row's. Other types
 * never show a header. getPositionForSection lets the side bar jump to a parent's first row.
 * setList replaces both lists in place.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.type.BillCategory;

import java.util.ArrayList;

/**
 * Category list whose rows show a parent-category header whenever the parent changes. This relies
 * on mlist being sorted by parent id; mParentList holds the parent categories.
 */
public class BillCategoryAdapter extends BaseAdapter {
	private String mBillType="2";//默认为支出
	private ArrayList<BillCategory> mlist;
	private ArrayList<BillCategory> mParentList;
	private Context mContext;
	
	/**
	 * This constructor leaves both lists null, so setList must run before getCount or getView.
	 */
	public BillCategoryAdapter(Context _context){
		mContext = _context;
	}
	
	public BillCategoryAdapter(Context _context,String _billType,ArrayList<BillCategory> _list,ArrayList<BillCategory> _parentList){
		mContext = _context;
		mBillType = _billType;
		mlist = _list;
		mParentList = _parentList;
	}
	
	public void setList(ArrayList<BillCategory> _list,ArrayList<BillCategory> _parentList){
		mlist = _list;
		mParentList = _parentList;
	}
	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int _position) {
		return mlist.get(_position);
	}

	@Override
	public long getItemId(int _position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		if(_convertView==null){
			// Recycled rows keep their earlier header state, so every branch below sets the
			// header's visibility explicitly.
			_convertView = LayoutInflater.from(mContext).inflate(R.layout.bill_category_item2, null);
		}
		BillCategory category = mlist.get(_position);
		TextView tv= (TextView) _convertView.findViewById(R.id.tv_name);
		TextView tvLevelName= (TextView) _convertView.findViewById(R.id.tv_one_level_name);
		ImageView vColor = (ImageView)_convertView.findViewById(R.id.tv_one_level_name_color);
		LinearLayout title = (LinearLayout) _convertView.findViewById(R.id.section);
		tv.setText(category.getName());
		if(mBillType.equals("2")){//如果是支出
			String label = category.getParentId();
			
			if(_position ==0){//当前的话，直接显示
				// Finds the parent by a linear search of mParentList on id and copies its name and
				// colour into the header.
				for(int i=0;i<mParentList.size();i++){
					if(mParentList.get(i).getId().equals(category.getParentId())){
						tvLevelName.setText(mParentList.get(i).getName());
						vColor.setBackgroundColor(mParentList.get(i).getColorForName());
						break;
					}
				}
				title.setVisibility(View.VISIBLE);
			}else{
				// Parents A, A, B give headers on rows 0 and 2 and none on row 1.
				String preLabel = mlist.get(_position - 1).getParentId();//获取前一个，
				if(!label.equals(preLabel)){//若当前不等于前一个，显示当前，否则，不显示
					for(int i=0;i<mParentList.size();i++){
						if(mParentList.get(i).getId().equals(category.getParentId())){
							tvLevelName.setText(mParentList.get(i).getName());
							vColor.setBackgroundColor(mParentList.get(i).getColorForName());
							break;
						}
					}
					title.setVisibility(View.VISIBLE);
				}else{
					title.setVisibility(View.GONE);
				}
			}
		}else{
			title.setVisibility(View.GONE);
		}	
		return _convertView;
	}

	/**
	 * Returns the first row whose parent id equals section, or -1 if none. With parents A, A, B,
	 * section B returns 2.
	 */
	public int getPositionForSection(String section) {
		int position=-1;
		for (int i = 0; i < mlist.size(); i++) {
			String lable = mlist.get(i).getParentId();
			if(lable.equals(section)){
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Fixed stubs: section 0 for every position, and no section array.
	 */
	public int getSectionForPosition(int _position) {
		return 0;
	}

	public Object[] getSections() {
		return null;
	}

}
