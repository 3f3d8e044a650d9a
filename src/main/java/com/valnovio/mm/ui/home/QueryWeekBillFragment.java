/*
 * Shows a user's weekly spending as two charts: a pie that splits one week's bills of type "2" by
 * category, and a bar chart of that week and the six before it with a weekly budget line. The
 * field week is an offset in weeks from the current week. The previous and next buttons change it
 * and call countData, which queries the bill database, refills mSeriesExpenses and redraws both
 * charts through paintChartBar and paintChart. onResume reloads the category list before each
 * recount, and countData relies on that list and on db set in onCreate. The next-week button is
 * hidden at offset 0, so week stays at or below zero.
 */
package com.valnovio.mm.ui.home;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.bill.ChartBuilder;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.LogTool;
import com.valnovio.mm.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class QueryWeekBillFragment extends Fragment implements View.OnClickListener {
	/**
	 * Bundle keys under which onSaveInstanceState stores the two series.
	 */
	private static final String CURRENT_SERIES_INCOME = "current_series_income", 
			CURRENT_SERIES_EXPENSES = "current_series_expenses";
	/**
	 * countData clears mSeriesExpenses and refills it with one slice per category that has
	 * spending.
	 */
	private CategorySeries mSeriesIncome = new CategorySeries(""), mSeriesExpenses = new CategorySeries("");
	private BillDataBaseHelper db;
	/**
	 * Expense categories are loaded in onResume; amountSort reorders this list in place, so its
	 * order changes after each countData.
	 */
	private ArrayList<BillCategory> categorys;
	/**
	 * Offset from the current week: 0 is this week, -1 the week before, and so on.
	 */
	private int week=0;
	/**
	 * 分类颜色
	 */
	private static int[] COLORS = { Color.parseColor("#327DFA"), Color.parseColor("#643196"), Color.parseColor("#65E133"),	Color.parseColor("#FFAF32"),
		Color.MAGENTA, Color.CYAN, Color.DKGRAY, Color.RED, Color.YELLOW, Color.BLACK,
		Color.parseColor("#FF4500"), Color.parseColor("#FAF0E6"), Color.parseColor("#DA70D6"), Color.parseColor("#B8860B"), Color.GREEN, Color.parseColor("#008B8B") };
	
	private void countData(){
		// date anchors the current week; the shown range runs from 7*week to 7*week+6 days after
		// it, so week -1 gives the seven days ending the day before date.
		String date = DateUtil.getWeekOfDate(DateUtil.getStringDateShort(),1);
		String begin = DateUtil.getNextDay(date, "yyyyMMdd", 7*week);
		// The suffixes turn the two days into yyyyMMddHHmmss bounds that cover the whole first and
		// last day.
		begin =begin+"000000" ;
		String end = DateUtil.getNextDay(date, "yyyyMMdd",  7*week+6);
		end =end+"235959" ;
		
		LogTool.i(DateUtil.formatSdata(begin,3)+"--------"+DateUtil.formatSdata(end,3));
		
		((TextView) getView().findViewById(R.id.tv_week)).setText(DateUtil.format(begin,"yyyyMMddHHmmss","MM.dd")+"-"+DateUtil.format(end,"yyyyMMddHHmmss","MM.dd"));
		
	
		// Only bills of type "2" are fetched, the same type used for the category list in
		// onResume.
		ArrayList<Bill> bills = db.getBillListForType(GlobalObject.user.userId, "2", begin, end);
		// categorySums is indexed in step with categorys. A bill whose category matches no entry still
		// counts toward allSum but toward no slice.
		double categorySums[] = new double[categorys.size()];
		double allSum = 0;
		int pcount = categorys.size();
		double sum = 0;
		for (int i = 0; i < bills.size(); i++) {
			// Amounts are stored as strings; a non-numeric amount throws NumberFormatException
			// here.
			sum = Double.parseDouble(bills.get(i).getAmount());
			allSum += sum;
			for (int k = 0; k < pcount; k++) {
				if (bills.get(i).getCategory().equals(categorys.get(k).getId()))
					categorySums[k] +=sum;
			}
		}
		// This sorts categorySums in descending order and swaps categorys in the same way, so
		// categorys.get(i) still names categorySums[i] afterwards.
		amountSort(categorySums);
		mSeriesExpenses.clear();
		for (int i = 0; i < categorySums.length; i++) {
			if (categorySums[i]> 0) {
				// A slice's value is its category's share in percent, rounded half up to two
				// places; e.g. 300 of an allSum of 1200 gives 25.0.
				double rate = new BigDecimal(100*categorySums[i] /allSum).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				// formatMoney gets the raw stored amount, just as paintChartBar multiplies its
				// divided sums back by 100 before formatting.
				mSeriesExpenses.add(categorys.get(i).getName()+":" + Utils.formatMoney(categorySums[i]), rate);
			}
		}
		
		// The bar chart runs its own seven queries and does not reuse bills.
		paintChartBar();
		paintChart();
		// With no bills, the charts are still built but hidden behind the empty-state view.
		if(bills.size() == 0){
			getView().findViewById(R.id.content).setVisibility(View.GONE);
			getView().findViewById(R.id.nothing).setVisibility(View.VISIBLE);
		}else{
			getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.nothing).setVisibility(View.GONE);
		}
	}
	
	public static QueryWeekBillFragment newInstance() {
		return new QueryWeekBillFragment();
	}

	private void paintChart() {
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int width = mDisplayMetrics.widthPixels;
		// The pie uses the full screen width at 1.6:1, e.g. 1080 px wide gives 675 px high.
		int height = (int) (width / 1.6);
		LinearLayout chart = ((LinearLayout) getView().findViewById(R.id.ll_chart_expenses));
		// Clearing first stops repeated countData calls from stacking charts; with no slices the
		// area stays empty.
		chart.removeAllViews();
		if (mSeriesExpenses.getItemCount() > 0) {
			int[] colors = new int[mSeriesExpenses.getItemCount()];
			for (int i = 0; i < mSeriesExpenses.getItemCount(); i++) {
				if (i < COLORS.length)
					colors[i] = COLORS[i];
				else
					colors[i] = COLORS[i - (i / COLORS.length) * COLORS.length];
				// If the last slice would reuse COLORS[0], the color of the first slice it borders
				// in the circle, it takes COLORS[1] instead; e.g. with 17 slices slice 16 gets
				// COLORS[1], and a lone slice also gets COLORS[1].
				if (i == (mSeriesExpenses.getItemCount() - 1) && (i - (i / COLORS.length) * COLORS.length) == 0)
					colors[i] = COLORS[1];
			}
			DefaultRenderer renderer = ChartBuilder.buildCategoryRenderer(colors);
			View mChartView = ChartFactory.getPieChartView(getActivity(), mSeriesExpenses, renderer);
			chart.addView(mChartView, new LinearLayout.LayoutParams(width, height));
		}
	}
	
	private void paintChartBar(){
		String date = DateUtil.getWeekOfDate(DateUtil.getStringDateShort(),1);
		
		double max = 0;
		double satisfied = 0;
		double weekAmounts[]= new double[7];
		double weekSatisfiedAmounts[] = new double[7];
		int averageWeek = 0;
		
		for(int i=0 ;i<7;i++){
			// i counts back from the shown week: i 0 is week itself, i 6 is six weeks earlier.
			String begin = DateUtil.getNextDay(date, "yyyyMMdd", 7*(week-i));
			begin =begin+"000000" ;
			String end = DateUtil.getNextDay(date, "yyyyMMdd",  7*(week-i)+6);
			end =end+"235959" ;
			ArrayList<Bill> bills = db.getBillListForType(GlobalObject.user.userId, "2", begin, end);
			
			int length = bills.size();
			double weekSum = 0;
			satisfied = 0;
			// Bills whose value is "0" also add to satisfied, the satisfied share of the week.
			for(int k=0;k<length ;k++){
				// Sums are divided by 100 for the chart; the texts multiply back by 100 before
				// formatMoney.
				weekSum += Double.parseDouble(bills.get(k).getAmount())/100;
				if(bills.get(k).getValue().equals("0"))
					satisfied += Double.parseDouble(bills.get(k).getAmount())/100;
			}
			// The satisfied percent is truncated by the int cast; a week with no spending gives
			// 0/0, which is NaN, and the cast turns that into 0%.
			if(i == 0){
				((TextView) getView().findViewById(R.id.tv_compare)).setText(((int)(satisfied/weekSum*100))+"%");
				
				TextView TvRate = ((TextView) getView().findViewById(R.id.tv_week_compare_value));
				BudgetDataBaseHelper dbHelper = new BudgetDataBaseHelper(getActivity());
				 // The monthly budget is looked up for the month that contains the week's last
				 // day.
				 Budget budget = dbHelper.getMonthBudget(DateUtil.strToDate(end,"yyyyMMddHHmmss"), GlobalObject.user.userId);
				 if(budget !=null){
					 int money = Integer.parseInt(budget.amount); 
					 // Characters 8 and 9 of the month's end-date string give the number of days
					 // in that month.
					 int dayOfMonth = Integer.parseInt(DateUtil.getEndDateOfMonth(DateUtil.formatSdata(end, 2)).substring(8, 10)); 
					 // Each step uses integer division: a budget of 300000 over 30 days gives
					 // 10000, then 100, then 700 per week, in the same divided units as weekSum.
					 averageWeek = (money / dayOfMonth/100)*7 ;
					 TvRate.setText((weekSum > averageWeek ? "高出" : "低于")+"周预算"+ Utils.formatMoney(Math.abs(weekSum - averageWeek)*100));
				 }else{
					 TvRate.setText("还未设置月预算");
				 }
			}
			// At i 1, max still holds the shown week's total (or 0 if it was not positive), and
			// weekSum is the previous week's, so a higher previous week reads as the shown week
			// spending less.
			if(i== 1)
				((TextView) getView().findViewById(R.id.tv_week_compare)).setText("本周支出比上一周"+(weekSum > max? "少" : "高出") + Utils.formatMoney(Math.abs(weekSum - max)*100));
			
			// Index 6-i places the oldest week at the left and the shown week at the right. Values
			// are rounded to 2 decimals, formatted with a point whatever the locale so they parse back.
			weekAmounts[6-i] = Double.valueOf(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(weekSum));
			weekSatisfiedAmounts[6-i] = Double.valueOf(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(satisfied)); 
			// After the loop, max is the largest of the seven weekly totals and is passed as the
			// top of the y range.
			if(max < weekSum){
				max = weekSum;
			}
		}
		 
		List<double[]> values = new ArrayList<double[]>();
		values.add(weekAmounts);
		values.add(weekSatisfiedAmounts);
		
		
		int[] colors = new int[] { Color.parseColor("#CECECE"), Color.parseColor("#7AD2A0") };
		// 标题不显示
		XYMultipleSeriesRenderer renderer = ChartBuilder.buildBarRenderer(colors);
		ChartBuilder.setChartSettings(renderer, "", "", "", 1, 7,  0,max, Color.RED, Color.GREEN);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(0)).setDisplayChartValues(true);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(1)).setDisplayChartValues(false);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(0)).setChartValuesTextSize(16);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(1)).setChartValuesTextSize(16);
		// With zero axis labels, the values drawn on the first bar series act as the only labels.
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		renderer.setXAxisColor(Color.GREEN);	//设置x轴的颜色
		// Alpha 0 makes the y axis, margins and background invisible.
		renderer.setYAxisColor(Color.argb(0, 255, 0, 0));
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		renderer.setYAxisAlign(Paint.Align.LEFT, 0);
		renderer.setMarginsColor(Color.argb(0, 255, 0, 0));  //背景颜色
		renderer.setBackgroundColor(Color.argb(0, 41, 172, 225));  //背景颜色
		renderer.setMargins(new int[] { 30, 30, 5, 40 });
		renderer.setPanEnabled(true, false);			//设置可以滚动
		renderer.setClickEnabled(true);				//设置点击事件
		renderer.setShowLegend(false);				//不显示图例
		renderer.setZoomRate(1.1f);
		renderer.setInScroll(true);
		renderer.setBarSpacing(0.5);
		
		
		// 周预算参考线
		XYSeries series = new XYSeries("周预算");
		// There is one point per bar; averageWeek stays 0 when no monthly budget is set.
		series.add(1,  averageWeek);
		series.add(2,  averageWeek);
		series.add(3,  averageWeek);
		series.add(4,  averageWeek);
		series.add(5,  averageWeek);
		series.add(6,  averageWeek);
		series.add(7,  averageWeek);
		
		XYSeriesRenderer budgetLineRenderer = new XYSeriesRenderer();
		// Alpha 0 makes the reference line itself transparent.
		budgetLineRenderer.setColor(Color.argb(0, 255, 0, 0));
		budgetLineRenderer.setDisplayChartValues(false);
		budgetLineRenderer.setChartValuesTextSize(10);
		
		XYMultipleSeriesDataset dataset = ChartBuilder.buildBarDataset(new String[] { "周消费","满意消费" }, values);
		// Both indexes read the renderer count before the line renderer is added, so the series
		// and its renderer share one slot, the one that "Line" matches in type.
		dataset.addSeries(renderer.getSeriesRendererCount() , series);
		renderer.addSeriesRenderer(renderer.getSeriesRendererCount(), budgetLineRenderer);
		
		String[] type = new String[] { "Bar", "Bar","Line" };
		GraphicalView mChartView = ChartFactory.getCombinedXYChartView(getActivity(), dataset, renderer, type);
		
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int width = mDisplayMetrics.widthPixels;
		// The bar chart is 3/5 of screen width with height width/0.8, e.g. 1080 px gives 648 by
		// 810.
		width = width*3/5;
		int height = (int) (width / 0.8);
		LinearLayout chart = ((LinearLayout) getView().findViewById(R.id.ll_chart_bar));
		chart.removeAllViews();
		chart.addView(mChartView, new LinearLayout.LayoutParams(width, height));
	}

	/**
	 * Exchange sort into descending order that mirrors each swap in categorys, which must hold at
	 * least a.length entries; equal sums are never swapped.
	 */
	public void amountSort(double a[]) {
		for (int i = 0; i < a.length - 1; i++) {
			for (int j = i + 1; j < a.length; j++) {
				if (a[i] < a[j]) {
					double t = a[i];
					a[i] = a[j];
					a[j] = t;

					BillCategory s = categorys.get(i);
					categorys.set(i, categorys.get(j));
					categorys.set(j, s);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hiding next-week at offset 0 keeps week from rising above zero.
		if(week == 0){
			getView().findViewById(R.id.btn_next_week).setVisibility(View.INVISIBLE);
		}else{
			getView().findViewById(R.id.btn_next_week).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_last_week: // 上一页
				// After a step back, a later week always exists, so next-week is shown again.
				week--;
				getView().findViewById(R.id.btn_next_week).setVisibility(View.VISIBLE);
				MobclickAgent.onEvent(getActivity(), "mm35");
				countData();
				break;
			case R.id.btn_next_week: // 下一页
				week++;
				// The button hides itself once the offset is back at the current week.
				if(week == 0)
					v.setVisibility(View.INVISIBLE);
				MobclickAgent.onEvent(getActivity(), "mm35");
				countData();
				break;
		    default:
		    	break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// db must exist before onResume, which skips the recount while it is null.
		db = new BillDataBaseHelper(getActivity());
		LogTool.d("QueryWeekBillFragment onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.quey_week_bill_fragment, container, false);
		v.findViewById(R.id.btn_last_week).setOnClickListener(this);
		v.findViewById(R.id.btn_next_week).setOnClickListener(this);
		if(week == 0){ 
				v.findViewById(R.id.btn_next_week).setVisibility(View.INVISIBLE);
		}else{
			v.findViewById(R.id.btn_next_week).setVisibility(View.VISIBLE);
		}
		LogTool.d("QueryWeekBillFragment onCreateView");
		return v;
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (db != null && getView() != null) {
			// Categories are fetched again on each resume and copied into a fresh list, because
			// amountSort reorders categorys in place.
			ArrayList<BillCategory> pCategory = new BillCategoryBaseHelper(getActivity()).getList(GlobalObject.user.userId, "2", true);
			categorys = new ArrayList<BillCategory>(); 
			categorys.addAll(pCategory); 
			// countData writes into the view, so it runs only when both db and the view exist.
			countData();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both series are stored as Serializable under the key constants.
		outState.putSerializable(CURRENT_SERIES_INCOME, mSeriesIncome);
		outState.putSerializable(CURRENT_SERIES_EXPENSES, mSeriesExpenses);
	}
	
}
