/*
 * Backs an expandable list. Each group is a category summary map, and its children are the Bill
 * objects stored under its "list" key. A group row shows a coloured bar scaled against the first
 * group's amount, the bill count, the total, and the change from the previous week (type 0) or
 * month (any other type). A child row shows one bill: a photo chosen from local or server images,
 * a category name looked up in the database, a colour-coded amount, the remark, the time, the
 * address and a rating icon. Child rows cache their views in a Holder kept in the row's tag.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.life.ReviewWeekView;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryExpandableListAdapter extends BaseExpandableListAdapter{

	/**
	 * Each map is read for "list" (ArrayList of Bill), "amount" and "compare" (Double), "name"
	 * (String) and "bills" (shown as a count).
	 */
	private final ArrayList<HashMap<String, Object>> list;
	private final int type;
	/**
	 * Full bar width in pixels: screen width minus 215 dp. For example, 1080 px minus 645 px at
	 * density 3 leaves 435.
	 */
	private final int max;
	private Context mContext;
	/**
	 * Queried once per bound child row to resolve category names.
	 */
	private final BillCategoryBaseHelper mBillCategoryBaseHelper;
	public CategoryExpandableListAdapter(Context context, ArrayList<HashMap<String, Object>> list, int type){
		super();
		mContext = context;
		this.type = type;
		this.list = list;
		max = UiUtils.getScreenWidth()-UiUtils.dp2px(mContext, 215);
		mBillCategoryBaseHelper = new BillCategoryBaseHelper(mContext);
	}
	@Override
	public int getGroupCount() {
		return list.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getChildrenCount(int groupPosition) {
		// Unchecked cast; a "list" value of another type throws ClassCastException.
		ArrayList<Bill> data = (ArrayList<Bill>) list.get(groupPosition).get("list");
		return data.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<Bill> data = (ArrayList<Bill>) list.get(groupPosition).get("list");
		return data.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, reported as stable.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.review_category_expandable_group, null);
		}
		TextView tvName = (TextView)convertView.findViewById(R.id.tv_category_name);
		TextView tvNums = (TextView)convertView.findViewById(R.id.tv_nums);
		TextView tvAmount = (TextView)convertView.findViewById(R.id.tv_amount);
		TextView tvCompare = (TextView)convertView.findViewById(R.id.tv_compare);
		ImageView state = (ImageView)convertView.findViewById(R.id.state);
		View progress = convertView.findViewById(R.id.progress);
		// Bar colours cycle by group index; with 5 colours, group 6 takes colour 1.
		int index = groupPosition % ReviewWeekView.COLORS.length;
		progress.setBackgroundColor(ReviewWeekView.COLORS[index]);

		HashMap<String, Object>data = list.get(groupPosition);
		// The first group's amount sets the scale and gets the full width.
		double maxValue = (Double)list.get(0).get("amount");
		double amount = (Double) data.get("amount");
		// With max 435, a first group of 200 and this group at 50: 50/200*435 = 108 px.
		int width = (int)(amount/maxValue*max);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		progress.setLayoutParams(lp);
		tvName.setText((String) data.get("name"));
		tvNums.setText(data.get("bills")+"笔");
		tvAmount.setText(Utils.formatMoney(amount));
		double compare = (Double) data.get("compare");
		StringBuilder sb = new StringBuilder();
		if(type==0){
			sb.append("比上周 ");
		}else{
			sb.append("比上月 ");
		}
		// "compare" is this period minus the previous one, so last is the previous total. Amount
		// 150 with compare 50 gives last 100 and "+50%"; amount 80 with compare -20 gives "-20%".
		// The int cast truncates.
		double last = amount - compare;
		if(last != 0){
			int percent = (int)(compare/last*100);
			if(percent>=0){
				sb.append("+");
				sb.append(percent);
			}else{
				sb.append(percent);
			}
		}else{
			if(amount!=0){
				sb.append("+100");
			}else{
				sb.append("+0");
			}
		}
		sb.append("%");
		tvCompare.setText(sb.toString());
		if(isExpanded){
			state.setImageResource(R.drawable.review_expand_);
		}else{
			state.setImageResource(R.drawable.review_expand);
		}
		return convertView;
	}

	/**
	 * Reassigned on each child bind, either from a new Holder or from the recycled row's tag.
	 */
	private Holder holder;
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			// A new row is inflated once and its views are stored in the tag, so recycled rows
			// skip findViewById.
			holder = new Holder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.main_record_item,null);

			holder.title = convertView.findViewById(R.id.title);
			holder.infoWrap = convertView.findViewById(R.id.infoWrap);
			holder.date = (TextView)convertView.findViewById(R.id.date);
			holder.spending= (TextView)convertView.findViewById(R.id.spending);
			holder.spending_short= (TextView)convertView.findViewById(R.id.spending_short);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.info = (TextView)convertView.findViewById(R.id.info);
			holder.amount = (TextView)convertView.findViewById(R.id.amount);
			holder.amount_short = (TextView)convertView.findViewById(R.id.amount_short);
			holder.address = (TextView)convertView.findViewById(R.id.address);
			holder.time = (TextView)convertView.findViewById(R.id.time);
			holder.piclayout = (RelativeLayout)convertView.findViewById(R.id.pic_layout);
			holder.pic = (ImageView)convertView.findViewById(R.id.pic);
			holder.share = (ImageView)convertView.findViewById(R.id.short_share);
			holder.good_state = (ImageView)convertView.findViewById(R.id.good_state);
			holder.divider0 =  convertView.findViewById(R.id.divider0);
			holder.divider1 =  convertView.findViewById(R.id.divider1);
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
		Bill data = (Bill) getChild(groupPosition, childPosition);
		// The per-row title section is always hidden in this list.
		holder.title.setVisibility(View.GONE);
		boolean isDayFooter=false;
		if(isDayFooter){
			holder.divider0.setVisibility(View.GONE);
			holder.divider1.setVisibility(View.VISIBLE);
		}else{
			holder.divider0.setVisibility(View.VISIBLE);
			holder.divider1.setVisibility(View.GONE);
		}
		String url = null;
		// Picks the photo: neither path means none; local only is used if the file exists,
		// otherwise none; server only uses the server path; both use the local file if it exists,
		// otherwise the server path.
		if (TextUtils.isEmpty(data.getLocaleImage())&&TextUtils.isEmpty(data .getServerImage())) {//两个url都为空，则不显示照片
			url = null;
		}else if(!TextUtils.isEmpty(data.getLocaleImage())&&TextUtils.isEmpty(data.getServerImage())){//本地url不为空，服务器url为空，显示本地url,否则不显示
			if(UiUtils.fileIsExists(data.getLocaleImage())){
				url = data.getLocaleImage();
			}else{
				url = null;
			}
		}else if(TextUtils.isEmpty(data.getLocaleImage())&&!TextUtils.isEmpty(data.getServerImage())){//本地url为空，服务器url不为空，显示服务器端url
			url = data.getServerImage();
		}else {//两个url都不为空，判断本地url是否存在，如显示本地url，否则显示服务器url
			if(UiUtils.fileIsExists(data.getLocaleImage())){
				url = data.getLocaleImage();
			}else{
				url = data.getServerImage();
			}
		}
		if(url != null){
			holder.piclayout.setVisibility(View.VISIBLE);
			// ImageLoader fetches and displays the image asynchronously with the shared adapter
			// options.
			ImageLoader.getInstance().displayImage(url, holder.pic, GlobalObject.adapterImageOption);
		}else{
			holder.piclayout.setVisibility(View.GONE);
		}
		// A database lookup on every bind; a missing category shows the unknown-category label.
		BillCategory category = mBillCategoryBaseHelper.getBillCategoryById(UserManager.getUserId(), data.getCategory());
		if(category != null){
			holder.name.setText(category.getName());
		}else{
			holder.name.setText("未知分类");
		}
		
		// Type "1" amounts are green and all others red.
		if(data.getType().equals("1")){
			holder.amount.setTextColor(mContext.getResources().getColor(R.color.text_green));
			holder.amount_short.setTextColor(mContext.getResources().getColor(R.color.text_green));
		}
		else{
			holder.amount.setTextColor(mContext.getResources().getColor(R.color.text_red));
			holder.amount_short.setTextColor(mContext.getResources().getColor(R.color.text_red));
		}

		String amount = data.getAmount();
		// An empty or zero amount is left blank; non-numeric text makes parseDouble throw
		// NumberFormatException.
		if(TextUtils.isEmpty(amount)||Double.parseDouble(amount)==0){
			holder.amount.setText("");
			holder.amount_short.setText("");
		}else{
			// formatMoneyShort returns two parts: the first goes into amount after the ￥ sign, the
			// second into amount_short.
			String[] temp = Utils.formatMoneyShort(amount);
			holder.amount.setText("￥"+temp[0]);
			holder.amount_short.setText(temp[1]);
		}
		String remark = data.getRemark1();
		// The remark text is cleared as well as hidden so a recycled row keeps no earlier remark.
		if(TextUtils.isEmpty(remark)){
			holder.infoWrap.setVisibility(View.GONE);
			holder.info.setText("");
		}else{
			holder.infoWrap.setVisibility(View.VISIBLE);
			holder.info.setText(remark);
		}
		// Converts the stored yyyyMMddHHmmss timestamp to month.day hour:minute.
		holder.time.setText(DateUtil.format(data.getDate(), "yyyyMMddHHmmss", "MM.dd HH:mm"));

		// Empty addresses and the unknown-location placeholder are hidden.
		if (TextUtils.isEmpty(data.getAddress())
				|| data.getAddress().equals("未知位置")) {
			holder.address.setText("");
			holder.address.setVisibility(View.GONE);
		} else {
			holder.address.setText(data.getAddress());
			holder.address.setVisibility(View.VISIBLE);
		}
		// Value "0" shows the good icon and "1" the bad icon; empty or any other value shows the
		// normal icon.
		if (TextUtils.isEmpty(data.getValue())) {
			holder.good_state.setImageResource(R.drawable.main_normal1);
		} else if (data.getValue().equals("0")) {
			holder.good_state.setImageResource(R.drawable.main_good1);
		} else if (data.getValue().equals("1")) {
			holder.good_state.setImageResource(R.drawable.main_bad1);
		} else {
			holder.good_state.setImageResource(R.drawable.main_normal1);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Child-row views found once at inflation and reused through the row's tag.
	 */
	private class Holder{
		public TextView spending;
		public TextView spending_short;
		public TextView date;
		public TextView name;
		public TextView amount;
		public TextView amount_short;
		public TextView info;
		public RelativeLayout piclayout;
		public ImageView pic;
		public ImageView share;
		public TextView address;
		public ImageView good_state;
		public TextView time;
		public RelativeLayout pic_layout;
		public View space;
		public View title;
		public View content;
		public View infoWrap;
		public View divider0;
		public View divider1;
	}
}
