/*
 * Builds and refreshes a weekly spending review for one user. The list header shows the week's
 * total spend, the gap to a quarter of the month budget and to the previous week, the share of
 * budget used, and remaining property, above a bar chart of the month's weeks and a category pie
 * chart. createView inflates the layout, then refreshView starts a CountDataTask. Its
 * doInBackground runs countData to fill the shared fields from the databases, and onPostExecute
 * then runs fillDataInViews, initChart and paintChartPie on the UI thread. mTime is the selected
 * date: the previous and next buttons move it seven days and rerun the same path.
 */
package com.valnovio.mm.ui.life;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.WeekAndMonthReviewAdapter;
import com.valnovio.mm.ui.bill.ChartBuilder;
import com.valnovio.mm.ui.property.PropertyUtil;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ReviewWeekView implements View.OnClickListener {
	/**
	 * Fallback pie palette for categories whose color equals BillCategory.DefaultColor. It is
	 * indexed by slice position modulo its length, so the 17th slice (i = 16) reuses COLORS[0].
	 */
	public static int[] COLORS = new int[] { 
		Color.parseColor("#CCCCFF"),
		Color.parseColor("#006699"), 
		Color.parseColor("#FFFFCC"),
		Color.parseColor("#666699"),
		Color.parseColor("#99CCFF"), 
		Color.parseColor("#FFFF66"),
		Color.parseColor("#666633"), 
		Color.parseColor("#33CC99"),
		Color.parseColor("#FFCC00"), 
		Color.parseColor("#FFCCCC"),
		Color.parseColor("#FF6600"), 
		Color.parseColor("#996633"),
		Color.parseColor("#9966CC"), 
		Color.parseColor("#66CC66"),
		Color.parseColor("#FF9966"), 
		Color.parseColor("#669999"), };
	
	private Context mContext;
	private ViewGroup mView;
	private LayoutInflater mLayoutInflater;
	private LinearLayout mChartBarView;

	private BillDataBaseHelper mBillDataBaseHelper;
	private BudgetDataBaseHelper mBudgetDataBaseHelper;

	/**
	 * mList backs the adapter and is refilled only in fillDataInViews on the UI thread, while
	 * mPieData is rewritten by countData on the background thread. Keeping two lists means the
	 * adapter's data never changes off the UI thread.
	 */
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mPieData = new ArrayList<HashMap<String, Object>>();

	/**
	 * Monday start and end of the week containing mTime, set by countData; also passed to the
	 * category screen when a row is tapped.
	 */
	private Date mWeekStartTime;
	private Date mWeekEndTime;
	/**
	 * Recomputed from the current date on every refreshView; chart weeks and the date label
	 * compare against it to pick the this-week label.
	 */
	private Date mThisWeekStartTime;
	private double mTotalSpend;
	/**
	 * mWeekAvg is always mBudget / 4.0 and serves as the per-week reference: the horizontal chart
	 * line and the first comparison both use it.
	 */
	private double mBudget;
	private double mWeekAvg;
	private TextView mDateTextView;

	private TextView mTotalSpendTextView;
	private TextView mCompareAvgTextView;
	private TextView mCompareYesTextView;
	private ImageView mCompareAvgStateImageView;
	private ImageView mCompareYesStateImageView;
	private TextView mBudgetSpendTextView;
	private TextView mPropertyRemainTextView;
	private ViewGroup mChartPieView;

	/**
	 * Parallel lists with one entry per week from the month's first week: every week's sum, the
	 * same sums zeroed except at the selected week, and x-axis labels.
	 */
	private ArrayList<Double> mChartData;
	private ArrayList<Double> mChartTodayData;
	private ArrayList<String> mChartXLableText;
	private Calendar mTime;

	private double mYesProperty;
	private double mTodayProperty;
	/**
	 * Spend over the seven days before the selected week, compared against mTotalSpend in the
	 * header.
	 */
	private double mYesTotalSpend;

	/**
	 * WEEK_OF_MONTH of the week's end date with Monday as first day; it decides how far back the
	 * bar chart starts.
	 */
	private int mWeekIndex;
	private String mWeekIndexStr;
	private NumberFormat mPercentFormat;
	private View mLoadingView;
	private WeekAndMonthReviewAdapter mAdapter;

	public ReviewWeekView(Context context) {
		mContext = context;
	}

	/**
	 * Must run before any refreshView, since it creates the views and helpers the task uses. The
	 * layout's child 0 must be the ListView and child 1 the loading overlay. The calendar is kept
	 * by reference as mTime. The percent format always shows two decimals, so 0.1234 prints as
	 * 12.34%.
	 */
	public View createView(Calendar calendar) {
		mLayoutInflater = LayoutInflater.from(mContext);
		mView = (ViewGroup) mLayoutInflater.inflate(R.layout.review_list, null);
		mListView = (ListView) mView.getChildAt(0);
		mLoadingView = mView.getChildAt(1);
		mTime = calendar;
		mBillDataBaseHelper = new BillDataBaseHelper(mContext);
		mBudgetDataBaseHelper = new BudgetDataBaseHelper(mContext);
		mPercentFormat = NumberFormat.getPercentInstance();
		mPercentFormat.setMaximumFractionDigits(2);
		mPercentFormat.setMinimumFractionDigits(2);
		initListView();
		refreshView();
		return mView;
	}

	private CountDataTask mCountDataTask;
	/**
	 * True while a CountDataTask is in flight; cleared by the task's onPostExecute or onCancelled.
	 */
	private boolean isRefreshing;
	private ListView mListView;

	/**
	 * Wires the header's navigation buttons and caches its views. The header and footer are added
	 * before setAdapter, which older ListView versions require.
	 */
	private void initListView() {
		View headerView = mLayoutInflater.inflate(
				R.layout.review_week_list_header, null);
		headerView.findViewById(R.id.day_perBtn).setOnClickListener(this);
		headerView.findViewById(R.id.day_nextBtn).setOnClickListener(this);

		mChartBarView = (LinearLayout) headerView
				.findViewById(R.id.ll_chart_bar);
		mDateTextView = (TextView) headerView.findViewById(R.id.time);

		mTotalSpendTextView = (TextView) headerView
				.findViewById(R.id.total_spend);
		mCompareAvgTextView = (TextView) headerView
				.findViewById(R.id.compare_avg);
		mCompareYesTextView = (TextView) headerView
				.findViewById(R.id.compare_yes);
		mCompareAvgStateImageView = (ImageView) headerView
				.findViewById(R.id.compare_avg_state);
		mCompareYesStateImageView = (ImageView) headerView
				.findViewById(R.id.compare_yes_state);
		mBudgetSpendTextView = (TextView) headerView
				.findViewById(R.id.budget_spend);
		mPropertyRemainTextView = (TextView) headerView
				.findViewById(R.id.property_remain);

		mChartPieView = (ViewGroup) headerView.findViewById(R.id.ll_chart_pie);

		mListView.addHeaderView(headerView);
		mListView.addFooterView(mLayoutInflater.inflate(
				R.layout.bill_list_footer, null));
		mAdapter = new WeekAndMonthReviewAdapter(mContext, mList, 0);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header
				if (position > 0 && position - 1 < mList.size()) {
					// Each row map stores its BillCategory under "category". The week bounds and
					// type 0 go to ReviewCategoryActivity so it shows the same week.
					BillCategory itemData = (BillCategory) mList.get(position - 1)
							.get("category");
					Bundle bd = new Bundle();
					bd.putSerializable("category", itemData);
					bd.putSerializable("start_date", mWeekStartTime);
					bd.putSerializable("end_date", mWeekEndTime);
					bd.putInt("type", 0);
					ActivityUtil.next((Activity) mContext,
							ReviewCategoryActivity.class, bd, -1);
				}
			}
		});
	}

	/**
	 * If no task is running, a new one starts. Otherwise the running task is cancelled, the flag
	 * is cleared and the method calls itself once, so the second pass always starts a fresh task.
	 * mThisWeekStartTime is refreshed first so a long-lived view still labels the current week
	 * correctly.
	 */
	public void refreshView() {
		mThisWeekStartTime = DateUtil.getWeekStart(new Date());
		if (!isRefreshing) {
			isRefreshing = true;
			mCountDataTask = new CountDataTask();
			mCountDataTask.execute();
		} else {
			mCountDataTask.cancel(true);
			isRefreshing = false;
			refreshView();
		}
	}

	/**
	 * Runs on the background thread and writes every field the three UI methods read. All queries
	 * pass the same "2" type argument.
	 */
	private void countData(String userId) {
		mWeekStartTime = DateUtil.getWeekStart(mTime.getTime());
		mWeekEndTime = DateUtil.getWeekEnd(mTime.getTime());
		mTotalSpend = mBillDataBaseHelper.countLifeBillAmountSum(userId,
				"2", mWeekStartTime, mWeekEndTime);
		Budget budget = mBudgetDataBaseHelper.getMonthBudget(mWeekStartTime,
				userId);
		if (budget != null) {
			mBudget = Double.parseDouble(budget.amount);
		} else {
			mBudget = 0.0;
		}
		// For example, a month budget of 2000 gives a weekly reference of 500. With no budget it
		// is 0, so any spend shows as above it.
		mWeekAvg = mBudget / 4.0;
		this.mChartData = new ArrayList<Double>();
		this.mChartTodayData = new ArrayList<Double>();
		this.mChartXLableText = new ArrayList<String>();

		Calendar chartEndTime = Calendar.getInstance();
		chartEndTime.setFirstDayOfWeek(Calendar.MONDAY);
		chartEndTime.setTime(this.mWeekEndTime);
		this.mWeekIndex = chartEndTime.get(Calendar.WEEK_OF_MONTH);
		int month = chartEndTime.get(Calendar.MONTH) + 1;
		this.mWeekIndexStr = "(" + month + "月第" + this.mWeekIndex + "周)";

		Calendar chartStartTime = Calendar.getInstance();
		chartStartTime.setFirstDayOfWeek(Calendar.MONDAY);
		chartStartTime.setTime(this.mWeekStartTime);
		// Moving both bounds back by (index - 1) weeks lands on the month's first Monday-based
		// week. For index 3 both shift back 14 days, so the loop starts two weeks before the
		// selected one.
		chartStartTime.add(Calendar.DATE, -(this.mWeekIndex - 1) * 7);
		chartEndTime.add(Calendar.DATE, -(this.mWeekIndex - 1) * 7);

		// Midnight on the last day of the week end's month. The loop stops once a week start
		// passes it, so the last bar may reach into the next month.
		Calendar monthLastTime = Calendar.getInstance();
		monthLastTime.setTime(this.mWeekEndTime);
		monthLastTime.set(Calendar.HOUR_OF_DAY, 0);
		monthLastTime.set(Calendar.MINUTE, 0);
		monthLastTime.set(Calendar.SECOND, 0);
		monthLastTime.set(Calendar.MILLISECOND, 0);
		monthLastTime.set(Calendar.DAY_OF_MONTH,
				monthLastTime.getActualMaximum(Calendar.DAY_OF_MONTH));

		// The do-while always produces at least one bar. Each pass sums one Monday-to-Sunday span,
		// adds its sum, flags it if it is the selected week, adds a label, then advances seven
		// days. A month spanning five weeks yields five entries.
		boolean isGoOn = true;
		int tempIndex = 1;
		do {
			double expenses = this.mBillDataBaseHelper
					.countLifeBillAmountSum(userId, "2",
							chartStartTime.getTime(), chartEndTime.getTime());
			this.mChartData.add(Double.valueOf(expenses));

			// Exact Date equality works because chartStartTime is mWeekStartTime moved by whole
			// weeks, so it matches when the offset returns to zero.
			if (chartStartTime.getTime().equals(this.mWeekStartTime)) {
				this.mChartTodayData.add(Double.valueOf(expenses));
			} else {
				this.mChartTodayData.add(Double.valueOf(0.0D));
			}
			if (this.mThisWeekStartTime.equals(chartStartTime.getTime())) {
				this.mChartXLableText.add("本周");
			} else {
				this.mChartXLableText.add("第" + tempIndex + "周");
			}
			tempIndex++;
			chartStartTime.add(Calendar.DATE, 7);
			chartEndTime.add(Calendar.DATE, 7);
			if (chartStartTime.after(monthLastTime)) {
				isGoOn = false;
			}
		} while (isGoOn);
		
		// Previous week bounds: both ends of the selected week moved back seven days. They give
		// mYesTotalSpend and the property value at that earlier end.
		Calendar yesTime = Calendar.getInstance();
		yesTime.setTime(mWeekStartTime);
		yesTime.add(Calendar.DAY_OF_MONTH, -7);
		Date yesStartTime = yesTime.getTime();

		yesTime.setTime(mWeekEndTime);
		yesTime.add(Calendar.DAY_OF_MONTH, -7);
		Date yesEndTime = yesTime.getTime();

		mYesTotalSpend = mBillDataBaseHelper.countLifeBillAmountSum(userId,
				"2", yesStartTime, yesEndTime);
		mTodayProperty = PropertyUtil.getProperty(mContext, userId,
				mWeekEndTime);
		mYesProperty = PropertyUtil.getProperty(mContext, userId, yesEndTime);
		
		//统计环比数据
		Calendar ca = Calendar.getInstance();
	    // The same seven-day-earlier bounds, built again as the comparison period for the category
	    // breakdown.
	    ca.setTime(mWeekStartTime);
	    ca.add(Calendar.DAY_OF_MONTH, -7);
		Date lastWeekStartTime = ca.getTime();
		ca.setTime(mWeekEndTime);
	    ca.add(Calendar.DAY_OF_MONTH, -7);
		Date lastWeekEndTime = ca.getTime();
		
		// mPieData is cleared and refilled rather than replaced, so the object paintChartPie reads
		// stays the same.
		mPieData.clear();
		mPieData.addAll(ReviewUtil.countOneLevelData(mContext,"2", mWeekStartTime,mWeekEndTime,lastWeekStartTime,lastWeekEndTime));
	}
	
	/**
	 * Formats the header from the counted fields, then copies mPieData into the adapter list and
	 * notifies it. It must run after countData has finished.
	 */
	private void fillDataInViews() {
		DecimalFormat df = new DecimalFormat("###,##0.00");
		Calendar time = Calendar.getInstance();
		time.setTime(mTime.getTime());
		time.setFirstDayOfWeek(Calendar.MONDAY);
		time.set(Calendar.HOUR_OF_DAY, 0);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		time.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		Date weekStartTime = time.getTime();
		// Adding one day and subtracting one millisecond gives Monday 23:59:59.999. Setting
		// DAY_OF_WEEK to SUNDAY in a Monday-first week then moves to that week's Sunday and keeps
		// the time, so the label's end date is that Sunday.
		time.add(Calendar.DATE, 1);
		time.add(Calendar.MILLISECOND, -1);
		time.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		Date weekEndTime = time.getTime();

		// The current week shows the this-week text plus the month and week index; other weeks
		// show "MM.dd - MM.dd" plus the same suffix.
		if (mWeekStartTime.equals(mThisWeekStartTime)) {
			mDateTextView.setText("本周"+mWeekIndexStr);
		} else {
			mDateTextView.setText(DateUtil.dateToStr(weekStartTime, "MM.dd - ")
					+ DateUtil.dateToStr(weekEndTime, "MM.dd")
					+ mWeekIndexStr);
		}

		mTotalSpendTextView.setText("￥" + Utils.formatMoneyNoUnit(mTotalSpend));

		// A zero difference counts as up. For example, spending 620 against a reference of 500
		// gives 120, so the up arrow shows and the text shows the absolute amount.
		double diff = mTotalSpend - mWeekAvg;
		if (diff >= 0) {
			mCompareAvgStateImageView.setImageResource(R.drawable.review_up);
		} else {
			mCompareAvgStateImageView.setImageResource(R.drawable.review_down);
		}
		String temp = Utils.formatMoneyNoUnit(String.valueOf(Math.abs(diff)));
		mCompareAvgTextView.setText("￥" + temp);

		// 上一周
		diff = mTotalSpend - mYesTotalSpend;
		if (diff >= 0)
			mCompareYesStateImageView.setImageResource(R.drawable.review_up);
		else
			mCompareYesStateImageView.setImageResource(R.drawable.review_down);
		temp = Utils.formatMoneyNoUnit(String.valueOf(Math.abs(diff)));
		mCompareYesTextView.setText("￥" + temp);

		String temp2;
		// The zero check avoids dividing by an absent budget. Spending 620 of 2000 prints
		// "31.00%".
		if (mBudget == 0)
			temp2 = "0.00";
		else
			temp2 = df.format(100.0 * mTotalSpend / mBudget);
		mBudgetSpendTextView.setText(temp2 + "%");

		mPropertyRemainTextView.setText("￥"
				+ Utils.formatMoneyNoUnit(mTodayProperty));

		mList.clear();
		mList.addAll(mPieData);

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies the week lists into arrays for the chart. The y-axis top is 1.1 times the larger of
	 * the highest week and mWeekAvg, so the reference line stays inside the plot: a peak of 800
	 * with mWeekAvg 500 gives 880.
	 */
	private void initChart() {
		double[] chartData = new double[mChartData.size()];
		double[] chartTodayData = new double[mChartTodayData.size()];

		for (int i = 0; i < mChartData.size(); i++) {
			chartData[i] = mChartData.get(i).doubleValue();
		}

		for (int i = 0; i < mChartTodayData.size(); i++) {
			chartTodayData[i] = mChartTodayData.get(i).doubleValue();
		}
		int text_gray = mContext.getResources().getColor(
				R.color.text_little_gray);
		double max1 = PropertyUtil.compareMax(chartData);
		double max = Math.max(max1, mWeekAvg) * 1.1D;

		// Both bar series have one value per week. The second is zero except at the selected week,
		// which lets that bar be drawn with its own renderer color.
		String[] titles = { "支出", "本周支出" };
		List<double[]> values = new ArrayList<double[]>();
		values.add(chartData);
		values.add(chartTodayData);

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < titles.length; i++) {
			CategorySeries series = new CategorySeries(titles[i]);
			double[] v = values.get(i);
			int seriesLength = v.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(v[k]);
			}
			// CategorySeries.toXYSeries places values at x = 1, 2, 3 and so on, which the x-label
			// formatter below relies on.
			dataset.addSeries(series.toXYSeries());
		}

		// The reference line spans x 0.25 to 7.5, past the 0.25 to 6.5 visible range, so it
		// crosses the whole plot at mWeekAvg.
		XYSeries lineSeries = new XYSeries("水平线");
		lineSeries.add(0.25D, mWeekAvg);
		lineSeries.add(7D, mWeekAvg);
		lineSeries.add(7.5D, mWeekAvg);
		dataset.addSeries(lineSeries);

		// Types must follow the order the series were added to the dataset: two bars, then the
		// line. The three colors give the matching three series renderers.
		String[] types = new String[] { "Bar", "Bar",
				"Line" }; // 加上线

		int[] colors = { -472122, -767950, -767950 };
		XYMultipleSeriesRenderer renderer = ChartBuilder
				.buildBarRenderer(colors);

		((XYSeriesRenderer) renderer.getSeriesRendererAt(0))
				.setDisplayChartValues(false);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(1))
				.setDisplayChartValues(false);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(2))
				.setDisplayChartValues(false);

		renderer.setClickEnabled(true);
		renderer.setYAxisMax(max);
		renderer.setYAxisMin(0D);
		renderer.setXAxisMax(6.5D);
		renderer.setXAxisMin(0.25D);
		renderer.setXLabels(10);
		renderer.setYLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYAxisAlign(Paint.Align.LEFT, 0);
		renderer.setYLabelsVerticalPadding(-UiUtils.dp2px(mContext, 4.0F));
		renderer.setLabelsTextSize(UiUtils.dp2px(mContext, 10.0F));
		renderer.setXLabelsColor(text_gray);
		renderer.setXLabelsPadding(UiUtils.dp2px(mContext, 5.0F));
		renderer.setYLabelsPadding(UiUtils.dp2px(mContext, 5.0F));
		renderer.setXAxisColor(-1710619);
		renderer.setYAxisColor(-1710619);
		// Maps an x value back to a week label by subtracting one, so 2.0 shows
		// mChartXLableText[1]. Values outside the list produce an empty label.
		renderer.setXLabelFormat(new NumberFormat() {
			public StringBuffer format(double value, StringBuffer buffer,
					FieldPosition field) {
				int index = (int) value - 1;
				if ((index >= 0) && (index < ReviewWeekView.this.mChartXLableText.size())) {
					buffer.append(ReviewWeekView.this.mChartXLableText.get(index));
				}
				return buffer;
			}

			public Number parse(String string, ParsePosition position) {
				return null;
			}

			public StringBuffer format(long value, StringBuffer buffer,
					FieldPosition field) {
				return null;
			}
		});
		// Y labels show the value divided by 100 and truncated, so 880 prints as 8.
		renderer.setYLabelFormat(new NumberFormat() {
			public StringBuffer format(double value, StringBuffer buffer,
					FieldPosition field) {
				buffer.append((int) (value / 100.0D));
				return buffer;
			}

			public Number parse(String string, ParsePosition position) {
				return null;
			}

			public StringBuffer format(long value, StringBuffer buffer,
					FieldPosition field) {
				return null;
			}
		}, 0);
		renderer.setMarginsColor(Color.argb(0, 255, 0, 0));
		renderer.setBackgroundColor(Color.argb(0, 41, 172, 225));
		renderer.setShowLegend(false);
		renderer.setMargins(new int[] { 10, 60, 5, 20 });

		renderer.setPanEnabled(false, false);
		renderer.setZoomRate(1.0F);
		renderer.setInScroll(true);
		renderer.setBarSpacing(1.0D);
		renderer.setBarWidth(0.5F);

		renderer.setShowGridX(true);
		renderer.setGridColor(268435456);
		GraphicalView chartView = ChartFactory.getCombinedXYChartView(
				mContext, dataset, renderer, types);

		// The chart keeps a 720:450 ratio to screen width, so a 720-pixel-wide screen gets a
		// 450-pixel-tall chart.
		int screen_width = mContext.getResources().getDisplayMetrics().widthPixels;
		int chart_height = screen_width * 450 / 720;

		mChartBarView.removeAllViews();
		mChartBarView.addView(chartView, new LinearLayout.LayoutParams(
				screen_width, chart_height));
	}

	/**
	 * Drops zero-sum categories, totals the rest and adds one slice per category at its share,
	 * rounded half-up to four decimals. For example, 150 of 600 becomes 0.25, labelled
	 * "name:25.00%". With no nonzero categories a placeholder view is shown instead.
	 */
	private void paintChartPie() {
		ArrayList<HashMap<String, Object>> spendData = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < mPieData.size(); i++) {
			HashMap<String, Object> item = mPieData.get(i);
			Double sum = (Double) item.get("sum");
			if (sum != 0)
				spendData.add(item);
		}

		double totleExpenses = 0;
		for (int i = 0; i < spendData.size(); i++) {
			HashMap<String, Object> item = spendData.get(i);
			totleExpenses += (Double) item.get("sum");
		}

		CategorySeries mSeriesExpenses = new CategorySeries("");
		mSeriesExpenses.clear();
		for (int i = 0; i < spendData.size(); i++) {
			HashMap<String, Object> item = spendData.get(i);
			Double sum = (Double) item.get("sum");
			BigDecimal bd = new BigDecimal(sum / totleExpenses);
			double share = bd.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			mSeriesExpenses.add(item.get("name") + ":"
					+ mPercentFormat.format(share), share);
		}

		mChartPieView.removeAllViews();
		if (mSeriesExpenses.getItemCount() > 0) {
			int[] colors = new int[mSeriesExpenses.getItemCount()];

			// Slice i always comes from spendData item i, so colors line up with slices.
			for (int i = 0; i < mSeriesExpenses.getItemCount(); i++) {
				HashMap<String, Object> item = spendData.get(i);
				int color = (Integer) item.get("color");
				if (color != BillCategory.DefaultColor) {
					colors[i] = color;
				} else {
					int index = i % COLORS.length;
					colors[i] = COLORS[index];
				}
			}

			GraphicalView chartViewExpenses = ChartFactory.getPieChartView(
					mContext, mSeriesExpenses,
					ChartBuilder.buildCategoryRenderer(colors));
			int width = UiUtils.getScreenWidth();
			// The pie's height is width / 1.6, so a 1080-pixel screen gives 675.
			int height = (int) (width / 1.6);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
					height);
			lp.topMargin = UiUtils.dp2px(mContext, 10.0f);
			lp.bottomMargin = lp.topMargin;
			mChartPieView.addView(chartViewExpenses, lp);
		} else {
			mChartPieView.addView(mLayoutInflater.inflate(
					R.layout.review_default_pie_view, null));
		}
	}

	/**
	 * Replaces the selected date, then reruns the usual refresh, cancelling any task in flight.
	 */
	public void refreshView(Calendar calendar) {
		this.mTime = calendar;
		this.refreshView();
	}

	/**
	 * Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no views are filled
	 * after the host is gone.
	 */
	public void onDestoryView() {
		if (mCountDataTask != null)
			mCountDataTask.cancel(true);
	}

	/**
	 * Both buttons build a new Calendar seven days away instead of mutating mTime. Previous is
	 * always allowed; next is refused with a toast when the shifted date's day start is after
	 * today's.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.day_perBtn:
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(mTime.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, -7);
			refreshView(calendar);
			break;
		case R.id.day_nextBtn:
			Calendar nextWeek = Calendar.getInstance();
			nextWeek.setTime(mTime.getTime());
			nextWeek.add(Calendar.DAY_OF_MONTH, 7);
			Calendar curTime = Calendar.getInstance();
			if (DateUtil.getDayStart(nextWeek.getTime()).after(DateUtil.getDayStart(curTime.getTime()))) {
				((BaseActivity) mContext).showToastMsg("下周还没有到呢！");
				break;
			}
			refreshView(nextWeek);
			break;
		}
	}

	/**
	 * The user id is read in onPreExecute on the UI thread before background work begins.
	 * onPostExecute fills the views and charts in dependency order, then clears the flag and hides
	 * the loading view.
	 */
	private class CountDataTask extends AsyncTask {
		private String mUserId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mUserId = UserManager.getUserId();
			mLoadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			countData(mUserId);
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			fillDataInViews();
			initChart();
			paintChartPie();
			isRefreshing = false;
			mLoadingView.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A task cancelled by refreshView has been replaced; the flag and the loading view
			// then belong to its replacement.
			if (mCountDataTask == this) {
				isRefreshing = false;
				mLoadingView.setVisibility(View.GONE);
			}
		}
	}
}
