/*
 * Renders one row per category for the weekly or monthly trend review. Each row shows the category
 * name, bill count and amount, a bar proportional to its sum, and the change against the previous
 * period. Rows come from maps keyed "category", "name", "sum", "bills", "level", "color" and
 * "last". The first map's sum is the scale for every bar. A single StringBuilder is cleared and
 * reused for the comparison text on each getView call.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.life.ReviewWeekView;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Description 账本-趋势-周报／月报（分类趋势）
 */
public class WeekAndMonthReviewAdapter extends BaseAdapter {

	private final StringBuilder sb;
	private Context mContext;
	private ArrayList<HashMap<String, Object>> mList;
	/**
	 * Widest bar in pixels: the screen width minus 175dp of space taken by the row's other
	 * content.
	 */
	private int max;
	
	/**
	 * 0：周报
	 * 1：月报
	 */
	private final int type;
	private Holder holder;

	public WeekAndMonthReviewAdapter(Context context, ArrayList<HashMap<String, Object>> list, int type) {
		mContext = context;
		mList = list;
		max = UiUtils.getScreenWidth() - UiUtils.dp2px(mContext, 125 + 50);
		this.type = type;
		sb = new StringBuilder();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.review_elv_category_item_title, null);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_category_name);
			holder.tvNums = (TextView) convertView.findViewById(R.id.tv_nums);
			holder.tvAmount = (TextView) convertView
					.findViewById(R.id.tv_amount);
			holder.tvCompare = (TextView) convertView
					.findViewById(R.id.tv_compare);
			holder.progress = convertView.findViewById(R.id.progress);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HashMap<String, Object> data = mList.get(position);

		BillCategory category = (BillCategory) data.get("category");
		String name = (String) data.get("name");
		Double sum = (Double) data.get("sum");
		int bills = (Integer) data.get("bills");
		int level = (Integer) data.get("level");
		int color = (Integer) data.get("color");
		Double last = (Double) data.get("last");
		
		// Every bar is scaled against the first entry's sum, so that entry spans the full max
		// width. With max 600px, a first sum of 200 and this row's sum of 50, the bar is 150px
		// wide. A zero first sum gives zero-width bars.
		HashMap<String, Object> item = mList.get(0);
		double totleExpenses = (Double) item.get("sum");
		// Top-level categories with a custom colour keep it. Other rows cycle through
		// ReviewWeekView.COLORS by position.
		if (level == 1 && color != BillCategory.DefaultColor) {
			holder.progress.setBackgroundColor(color);
		} else {
			int index = position % ReviewWeekView.COLORS.length;
			holder.progress.setBackgroundColor(ReviewWeekView.COLORS[index]);
		}
		
		int width;
		if (totleExpenses != 0) {
			width = (int) ((sum / totleExpenses) * max);
		} else {
			width = 0;
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.MATCH_PARENT);
		holder.progress.setLayoutParams(lp);
		holder.tvName.setText(name);
		holder.tvNums.setText(bills + "笔");
		// Category type "2" gets one amount colour and every other type the other. getType() must
		// not be null here.
		if (category.getType().equals("2")) {
			holder.tvAmount.setTextColor(0xFFF94B4C);
		} else {
			holder.tvAmount.setTextColor(0xFF4BAF31);
		}
		holder.tvAmount.setText(Utils.formatMoney(sum));
		
		sb.delete(0, sb.length());
		if (type == 0) {
			sb.append("比上周 ");
		} else {
			sb.append("比上月 ");
		}
		int percent;
		// The change is truncated toward zero. With last 100 and sum 150 the text is "+50%"; with
		// last 100 and sum 87.5 it is "-12%". When there was nothing last period, any current sum
		// shows "+100%" and a zero sum shows "+0%".
		if (last != 0) {
			percent = (int) (((sum - last) / last) * 100);
			if (percent >= 0) {
				sb.append("+");
				sb.append(percent);
			} else {
				sb.append(percent);
			}
		} else {
			if (sum != 0) {
				sb.append("+100");
			} else {
				sb.append("+0");
			}
		}
		sb.append("%");
		holder.tvCompare.setText(sb.toString());
		
		return convertView;
	}

	private class Holder {
		public TextView tvName;
		public TextView tvNums;
		public TextView tvAmount;
		public TextView tvCompare;
		public View progress;
	}
}
