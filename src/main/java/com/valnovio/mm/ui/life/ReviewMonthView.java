/*
 * Builds and refreshes a month review screen inside a ListView: a header with totals, a quarter
 * bar chart and spend and income pie charts, category rows, and a footer with a happiness score
 * and spending notes. createView inflates the layout, wires the header and footer, then calls
 * refreshView, which starts a CountDataTask. Its background step countData queries the database
 * helpers into fields, and onPostExecute then pushes those fields into views, draws the charts and
 * requests a happiness ranking from the server. The previous and next buttons shift mTime by one
 * month and refresh again, while the spend/income switch only swaps which precomputed pie list
 * backs the adapter.
 */
package com.valnovio.mm.ui.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.db.ReviewHelper;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.parser.HappyRankParser;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.HappyRank;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.WeekAndMonthReviewAdapter;
import com.valnovio.mm.ui.bill.ChartBuilder;
import com.valnovio.mm.ui.property.PropertyUtil;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.CircleProgressBar;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewMonthView implements View.OnClickListener {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * The month being reviewed; any instant inside the month works, because countData derives the
	 * month start and end from it.
	 */
	private Calendar mTime;
	private BillDataBaseHelper mBillDataBaseHelper;
	private BudgetDataBaseHelper mBudgetDataBaseHelper;
	private ReviewHelper mReviewHelper;
	
	private TextView mDateTextView;
	private TextView mTotalSpendTextView;
	private TextView mTotalIncomeTextView;
	private TextView mBudgetSpendTextView;
	private TextView mPropertySpendTextView;
	private TextView mPropertyRemainTextView;
	private LinearLayout mChartBarView;
	private ViewGroup mChartPieSpendView;
	private ViewGroup mChartPieIncomeView;
	private View mSpendSwitchView;
	private View mIncomeSwitchView;
	
	private CircleProgressBar mCircleProgressBar;
	private TextView mHappinessIncreaseTextView;
	private TextView mHappinessUserPercentTextView;
	private View mSpendContentWrapView;
	
	private TextView mGoodBillsTextView;
	private TextView mGoodRateTextView;
	private TextView mBestCategoryTextView;
	private TextView mBadCategoryTextView;
	
	private ViewGroup mView;
	private ListView mListView;
	private View mLoadingView;
	private WeekAndMonthReviewAdapter mAdapter;
	
	private NumberFormat mPercentFormat;
	
	/**
	 * Happiness scores from ReviewUtil; the server request sends them divided by 100, so a score
	 * of 75 goes out as 0.75.
	 */
	private int thisMonthHappy;
	private int lastMonthHappy;
	private Map<String, String> mGoodSpending;
	private String mGoodCategory;
	private String mBadCategory;
	private double mTodayProperty;
	private double mTotalSpend;
	private double mTotalIncome;
	private double mBudget;
	private double[] mChartSpendData;
	/**
	 * Holds the viewed month's totals at its own chart slot and zero in the other two slots, so
	 * that month's bar is drawn as a separate, differently coloured series.
	 */
	private double[] mChartSpendTodayData;
	private double[] mChartIncomeData;
	private double[] mChartIncomeTodayData;
	private String[] mChartXLableText;

	/**
	 * Volatile because countData replaces these lists on the background thread, while the switch
	 * handlers and paintChartPie read them on the UI thread.
	 */
	private volatile ArrayList<HashMap<String, Object>> mPieSpendData = new ArrayList<HashMap<String, Object>>();
	private volatile ArrayList<HashMap<String, Object>> mPieIncomeData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Backing list of the adapter; it is only cleared and refilled in place, followed by
	 * notifyDataSetChanged, so the adapter keeps the same list object.
	 */
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Start of the real current month, refreshed on every refreshView call; the viewed month is
	 * labelled "本月" only when its start equals this value.
	 */
	private Date mThisMonthStartTime;
	private Date mMonthStartTime;
	private Date mMonthEndTime;
	
	private AlertDialog mHappindexNoticeDialog;
	
	public ReviewMonthView(Context context) {
		mContext = context;
	}
	
	/**
	 * 创建月复盘视图
	 */
	public View createView(Calendar calendar) {
		// Helpers, formats and mTime must be set before initListView and refreshView run, because
		// the task and the click handlers read them.
		mLayoutInflater = LayoutInflater.from(mContext);
		mView = (ViewGroup) mLayoutInflater.inflate(R.layout.review_list, null);
		// The list and the loading overlay are taken by child position, so review_list must keep
		// the list first and the loading view second.
		mListView = (ListView) mView.getChildAt(0);
		mLoadingView = mView.getChildAt(1);
		mTime = calendar;
		mBillDataBaseHelper = new BillDataBaseHelper(mContext);
		mBudgetDataBaseHelper = new BudgetDataBaseHelper(mContext);
		mReviewHelper = new ReviewHelper(mContext);
		mPercentFormat = NumberFormat.getPercentInstance();
		mPercentFormat.setMaximumFractionDigits(2);
		mPercentFormat.setMinimumFractionDigits(2);
		mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initListView();
		refreshView();
		return mView;
	}
	
	private void initListView() {
		// 填充Header
		View listHeaderView = mLayoutInflater.inflate(R.layout.review_month_list_header, null);
		listHeaderView.findViewById(R.id.day_perBtn).setOnClickListener(this);
		listHeaderView.findViewById(R.id.day_nextBtn).setOnClickListener(this);
		mSpendSwitchView = listHeaderView.findViewById(R.id.spending_switch);
		// Spend is the default tab; fillDataInViews and the item click handler check this selected
		// state to decide which data to show.
		mSpendSwitchView.setSelected(true);
		mIncomeSwitchView = listHeaderView.findViewById(R.id.income_switch);
		mSpendSwitchView.setOnClickListener(this);
		mIncomeSwitchView.setOnClickListener(this);
		mChartBarView = (LinearLayout) listHeaderView.findViewById(R.id.ll_chart_bar);
		mDateTextView = (TextView) listHeaderView.findViewById(R.id.time);
		mTotalSpendTextView = (TextView) listHeaderView.findViewById(R.id.total_spend);
		mTotalIncomeTextView = (TextView) listHeaderView.findViewById(R.id.total_income);
		mBudgetSpendTextView = (TextView) listHeaderView.findViewById(R.id.budget_spend);
		mPropertySpendTextView = (TextView) listHeaderView.findViewById(R.id.property_spend);
		mPropertyRemainTextView = (TextView) listHeaderView.findViewById(R.id.property_remain);
		mChartPieSpendView = (ViewGroup) listHeaderView.findViewById(R.id.ll_chart_pie_spend);
		mChartPieIncomeView = (ViewGroup) listHeaderView.findViewById(R.id.ll_chart_pie_income);

		// 填充Footer
		View listFooterView = mLayoutInflater.inflate(R.layout.review_month_list_footer, null);
		mCircleProgressBar = (CircleProgressBar) listFooterView.findViewById(R.id.progress);
		mHappinessUserPercentTextView = (TextView) listFooterView.findViewById(R.id.happiness_user_percent);
		mHappinessIncreaseTextView = (TextView) listFooterView.findViewById(R.id.happiness_increase);
		mSpendContentWrapView = listFooterView.findViewById(R.id.spend_content_wrap);
		mGoodBillsTextView = (TextView) listFooterView.findViewById(R.id.good_bills);
		mGoodRateTextView = (TextView) listFooterView.findViewById(R.id.good_rate);
		mBestCategoryTextView = (TextView) listFooterView.findViewById(R.id.best_category);
		mBadCategoryTextView = (TextView) listFooterView.findViewById(R.id.bad_category);
		listFooterView.findViewById(R.id.happy_index_notice).setOnClickListener(this);
		
		mListView.addHeaderView(listHeaderView);
		mListView.addFooterView(listFooterView);
		mAdapter = new WeekAndMonthReviewAdapter(mContext, mList, 1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Position 0 is the header, so rows are shifted by one; the size check also drops
				// clicks on the footer, which sits after the last row.
				if (position > 0 && (position - 1) < mList.size()) {
					if (mSpendSwitchView.isSelected()) { // 支出详情页
						BillCategory itemData = (BillCategory) mList.get(position - 1).get("category");
						Bundle bd = new Bundle();
						bd.putSerializable("category", itemData);
						bd.putSerializable("start_date", mMonthStartTime);
						bd.putSerializable("end_date", mMonthEndTime);
						// Only the spend detail screen gets a type of 1; both screens receive the
						// viewed month's start and end dates.
						bd.putInt("type", 1);
						ActivityUtil.next((Activity)mContext, ReviewCategoryActivity.class, bd, -1);
					} else if (mIncomeSwitchView.isSelected()) { // 收入明细
						BillCategory itemData = (BillCategory) mList.get(position - 1).get("category");
						Bundle bd = new Bundle();
						bd.putSerializable("category", itemData);
						bd.putSerializable("start_date", mMonthStartTime);
						bd.putSerializable("end_date", mMonthEndTime);
						ActivityUtil.next((Activity)mContext, IncomeListActivity.class, bd, -1);

					}
				}
			}
		});
	}
	
	/**
	 * If a task is still running, it is cancelled and the flag is cleared; the recursive call then
	 * starts a fresh task. The old task's onCancelled leaves the flag alone because mCountDataTask
	 * no longer points to it.
	 */
	public void refreshView() {
		mThisMonthStartTime = DateUtil.getMonthStart(new Date());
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
	 * Runs on the AsyncTask background thread and only writes fields, which onPostExecute later
	 * reads on the UI thread.
	 */
	private void countData(String userId) {
		mMonthStartTime = DateUtil.getMonthStart(mTime.getTime());
		mMonthEndTime = DateUtil.getMonthEnd(mTime.getTime());
		
		Calendar lastMonthStartTime = Calendar.getInstance();
		lastMonthStartTime.setTime(mMonthStartTime);
		lastMonthStartTime.add(Calendar.MONTH, -1);
		Calendar lastMonthEndTime = Calendar.getInstance();
		// The month start minus one millisecond is the last instant of the previous month, which
		// pairs with lastMonthStartTime for the comparisons against last month.
		lastMonthEndTime.setTime(mMonthStartTime);
		lastMonthEndTime.add(Calendar.MILLISECOND, -1);
		
		// 查询本月总支出和收入
		mTotalSpend = mBillDataBaseHelper.countLifeBillAmountSum(userId, "2", mMonthStartTime, mMonthEndTime);
		mTotalIncome = mBillDataBaseHelper.countLifeBillAmountSum(userId, "1", mMonthStartTime, mMonthEndTime);
		// 查询本月预算
		Budget budget = mBudgetDataBaseHelper.getMonthBudget(mMonthStartTime, userId);
		if (budget != null) {
			// A budget without an amount is treated as zero, so the remaining budget shown is
			// clamped at zero.
			mBudget = Double.parseDouble(budget.amount);
		} else {
			mBudget = 0;
		}
		// 查询3个月的总支出和收入
		mChartSpendData = new double[3];
		mChartSpendTodayData = new double[3];
		mChartIncomeData = new double[3];
		mChartIncomeTodayData = new double[3];
		mChartXLableText = new String[3];
		
		// The chart covers the calendar quarter containing the viewed month. For May, 5 % 3 is 2,
		// so the start moves back one month and the bars show April, May and June. For March, 3 %
		// 3 is 0, so the chart starts in January. For April, 4 % 3 is 1, so the chart starts at
		// the viewed month.
		int month = mTime.get(Calendar.MONTH) + 1;
		Calendar chartStartTime = Calendar.getInstance();
		chartStartTime.setTime(mMonthStartTime);
		Calendar chartEndTime = Calendar.getInstance();
		if (month % 3 == 2) {
			chartStartTime.add(Calendar.MONTH, -1);
		} else if (month % 3 == 0) {
			chartStartTime.add(Calendar.MONTH, -2);
		}
		chartEndTime.setTime(chartStartTime.getTime());
		chartEndTime.add(Calendar.MONTH, 1);
		// Each window runs from a month start to one millisecond before the next month start, so
		// the three windows never overlap.
		chartEndTime.add(Calendar.MILLISECOND, -1);
		for (int i = 0; i < 3; i++) {
			double expenses = mBillDataBaseHelper.countLifeBillAmountSum(userId, "2", chartStartTime.getTime(), chartEndTime.getTime());
			double income = mBillDataBaseHelper.countLifeBillAmountSum(userId, "1", chartStartTime.getTime(), chartEndTime.getTime());
			mChartSpendData[i] = expenses;
			mChartIncomeData[i] = income;
			// Only the slot whose start equals the viewed month gets its totals copied into the
			// highlight arrays.
			if (chartStartTime.getTime().equals(mMonthStartTime)) {
				mChartSpendTodayData[i] = expenses;
				mChartIncomeTodayData[i] = income;
			} else {
				mChartSpendTodayData[i] = 0;
				mChartIncomeTodayData[i] = 0;
			}
			// The label compares against the real current month, not the viewed one, so "本月"
			// appears only when the quarter contains today's month.
			if (mThisMonthStartTime.equals(chartStartTime.getTime())) {
				mChartXLableText[i] = "本月";
			} else {
				mChartXLableText[i] = (chartStartTime.get(Calendar.MONTH) + 1) + "月";
			}
			// 后一个月
			chartStartTime.add(Calendar.MONTH, 1);
			chartEndTime.setTime(chartStartTime.getTime());
			chartEndTime.add(Calendar.MONTH, 1);
			chartEndTime.add(Calendar.MILLISECOND, -1);
		}
		// 计算本月最后一天的总结余
		mTodayProperty = PropertyUtil.getProperty(mContext, userId, mMonthEndTime);
		// 计算饼图数据
		// New lists replace the old ones rather than refilling them, because the spend and income
		// tabs copy them on the UI thread while this may run.
		mPieSpendData = ReviewUtil.countOneLevelData(mContext, "2", 
									mMonthStartTime, mMonthEndTime, lastMonthStartTime.getTime(), lastMonthEndTime.getTime());
		mPieIncomeData = ReviewUtil.countTwoLevelData(mContext, "1", 
									mMonthStartTime, mMonthEndTime, lastMonthStartTime.getTime(), lastMonthEndTime.getTime());

		// 生活幸福指数
		thisMonthHappy = ReviewUtil.countHappinessIndex(mContext, mMonthStartTime, mMonthEndTime);
		lastMonthHappy = ReviewUtil.countHappinessIndex(mContext, lastMonthStartTime.getTime(), lastMonthEndTime.getTime());
	
		// 良好的消费
		mGoodSpending = mReviewHelper.countLifeBillGoodSpending(userId, mMonthStartTime, mMonthEndTime);
		// 最佳预算项和最差预算项
		mGoodCategory = mReviewHelper.countLifeBillGoodOrBadCategory(userId, "0", mMonthStartTime, mMonthEndTime);
		mBadCategory = mReviewHelper.countLifeBillGoodOrBadCategory(userId, "1", mMonthStartTime, mMonthEndTime);
	}
	
	/**
	 * Runs on the UI thread after countData and assumes every field it reads has been filled.
	 * mGoodSpending in particular is dereferenced without a check.
	 */
	private void fillDataInViews() {
		DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");
		// 月份
		if (mThisMonthStartTime.equals(mMonthStartTime)) {
			mDateTextView.setText("本月");
		} else {
			mDateTextView.setText(DateUtil.dateToStr(mMonthStartTime, "yyyy年MM月"));
		}
		// 总花费
		mTotalSpendTextView.setText("￥" + Utils.formatMoneyNoUnit(mTotalSpend));
		mTotalIncomeTextView.setText("￥" + Utils.formatMoneyNoUnit(mTotalIncome));
		// 预算剩余
		double budgetRemain = mBudget - mTotalSpend;
		if (budgetRemain < 0) {
			budgetRemain = 0;
		}
		// These two amounts are divided by 100 before formatting, the same scale the bar chart's Y
		// labels use.
		mBudgetSpendTextView.setText("￥" + decimalFormat.format(budgetRemain / 100));
		// 收入剩余
		double incomeRemain = mTotalIncome - mTotalSpend;
		mPropertySpendTextView.setText("￥" + decimalFormat.format(incomeRemain / 100));
		// 总结余
		mPropertyRemainTextView.setText("总结余：￥" + Utils.formatMoneyNoUnit(mTodayProperty));
		// 收入支出list
		mList.clear();
		// Refilled from whichever tab is selected, so a refresh keeps the user's current tab.
		if (mSpendSwitchView.isSelected()) {
			mList.addAll(mPieSpendData);
		} else {
			mList.addAll(mPieIncomeData);
		}
		mAdapter.notifyDataSetChanged();
		// 幸福指数
		mCircleProgressBar.setProgress(thisMonthHappy);
		// The difference is shown as points with a percent sign; for example, 70 against 80 gives
		// "比上一月下降10%".
		int diff = thisMonthHappy-lastMonthHappy;
		if (diff == 0) {
			mHappinessIncreaseTextView.setText("与上一月一致");
		} else if (diff < 0) {
			mHappinessIncreaseTextView.setText("比上一月下降" + Math.abs(diff) + "%");
		} else {
			mHappinessIncreaseTextView.setText("比上一月上升" + Math.abs(diff) + "%");
		}
		// 理财明细
		mGoodBillsTextView.setText(mGoodSpending.get("bills"));
		mGoodRateTextView.setText(mGoodSpending.get("rate"));
		mBestCategoryTextView.setText(mGoodCategory);
		mBadCategoryTextView.setText(mBadCategory);
	}
	
	private void initChart() {
		int text_gray = mContext.getResources().getColor(R.color.text_little_gray);
		double max1 = PropertyUtil.compareMax(mChartIncomeData);
		double max2 = PropertyUtil.compareMax(mChartSpendData);
		// Both series share one Y axis, so the ceiling is the larger maximum plus 10% headroom
		// above the tallest bar.
		double max = Math.max(max1, max2) * 1.1;
		String[] titles = new String[] { "收入", "支出", "本月收入", "本月支出"};
		List<double[]> values = new ArrayList<double[]>();
		values.add(mChartSpendData);
		values.add(mChartIncomeData);
		values.add(mChartSpendTodayData);
		values.add(mChartIncomeTodayData);
		
		List<double[]> xvalues = new ArrayList<double[]>();
		// Each month's pair of bars sits 0.15 to either side of the whole numbers 1, 2 and 3, and
		// the label formatter maps those whole numbers back to the month labels.
		double[] xPosition1 = new double[] { 0.85, 1.85, 2.85 };
		double[] xPosition2 = new double[] { 1.15, 2.15, 3.15 };
		xvalues.add(xPosition1);
		xvalues.add(xPosition2);
		xvalues.add(xPosition1);
		xvalues.add(xPosition2);
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// The four value arrays pair by index with the four position arrays, so both highlight
		// series reuse the offsets of the full series beside them.
		ChartBuilder.addXYSeries(dataset, titles, xvalues, values, 0);
		
		String[] types = new String[] {
				"Bar",
				"Bar",
				"Bar", 
				"Bar"
				};
		XYMultipleSeriesRenderer renderer = 
				ChartBuilder.buildBarRenderer(new int[] { -472122, -2627898, -767950, -13581198 });
		renderer.setClickEnabled(true);
		renderer.setYAxisMax(max);
		renderer.setYAxisMin(0);
		renderer.setXAxisMax(3.5);
		renderer.setXAxisMin(0.25);
		renderer.setXLabels(5);
		renderer.setYLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYAxisAlign(Paint.Align.LEFT, 0);
		renderer.setYLabelsVerticalPadding(-UiUtils.dp2px(mContext, 4));
		renderer.setLabelsTextSize(UiUtils.dp2px(mContext, 10));
		renderer.setXLabelsColor(text_gray);
		renderer.setXLabelsPadding(UiUtils.dp2px(mContext, 5));
		renderer.setYLabelsPadding(UiUtils.dp2px(mContext, 5));
		renderer.setXAxisColor(0xffe5e5e5);
		renderer.setYAxisColor(0xffe5e5e5);
		renderer.setXLabelFormat(new NumberFormat() {
			@Override
			public StringBuffer format(double value,
					StringBuffer buffer, FieldPosition field) {
				// The value is truncated and reduced by one, so any value from 1 up to just under
				// 4 picks one of the three labels, and all other positions print nothing.
				int index = (int) value - 1;
				if (index >= 0 && index < mChartXLableText.length) {
					buffer.append(mChartXLableText[index]);
				}
				return buffer;
			}
			@Override
			public StringBuffer format(long value, StringBuffer buffer,
					FieldPosition field) {
				return null;
			}
			@Override
			public Number parse(String string, ParsePosition position) {
				return null;
			}});
		renderer.setYLabelFormat(new NumberFormat() {
			@Override
			public StringBuffer format(double value,
					StringBuffer buffer, FieldPosition field) {
				// Axis values are divided by 100 and truncated, so 123456 is labelled 1234.
				buffer.append((int)(value / 100));
				return buffer;
			}
			@Override
			public StringBuffer format(long value, StringBuffer buffer,
					FieldPosition field) {
				return null;
			}
			@Override
			public Number parse(String string, ParsePosition position) {
				return null;
			}
		}, 0);
		renderer.setMarginsColor(Color.argb(0x00, 0xFF, 0x00, 0x00));
		renderer.setBackgroundColor(Color.argb(0x00, 0x29, 0xac, 0xe1));
		renderer.setShowLegend(false);
		int[] chartMargins = new int[] {10, 60, 5, 20};
		renderer.setMargins(chartMargins);
		renderer.setPanEnabled(false, false);
		renderer.setZoomRate(1f);
		renderer.setInScroll(true);
		renderer.setBarSpacing(3);
		renderer.setBarWidth(1f);
		renderer.setShowGridX(true);
		renderer.setGridColor(0x10000000);
		
		View view = ChartFactory.getCombinedXYChartView(mContext, dataset, renderer, types);
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		// Keeps a 720:450 aspect ratio; for example, a 1080-pixel-wide screen gives a
		// 675-pixel-high chart.
		int height = screenWidth * 450 / 720;
		// The old chart is removed first, because every refresh builds a new chart view.
		mChartBarView.removeAllViews();
		mChartBarView.addView(view, new LinearLayout.LayoutParams(screenWidth, height));
	}
	
	private void paintChartPie() {
		int screenWidth = UiUtils.getScreenWidth();
		int height = (int) (screenWidth/1.6);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, height);
		lp.topMargin = UiUtils.dp2px(mContext, 10);
		lp.bottomMargin = lp.topMargin;
		// 画支出图表
		ArrayList<HashMap<String, Object>> spendData = new ArrayList<HashMap<String, Object>>();
		// Categories with a zero sum are dropped, so they get no slice and no colour.
		for (int i=0; i<mPieSpendData.size(); i++) {
			HashMap<String, Object> item = mPieSpendData.get(i);
			Double sum = (Double)item.get("sum");
			if (sum != 0) {
				spendData.add(item);
			}
		}
		double totleExpenses = 0;
		for (int i=0; i<spendData.size(); i++) { // 统计出总金额
			HashMap<String, Object> item = spendData.get(i);
			totleExpenses += (Double)item.get("sum");
		}
		
        CategorySeries mSeriesExpenses = new CategorySeries("");
        mSeriesExpenses.clear();
        for (int i=0; i<spendData.size(); i++ ) {
        	HashMap<String, Object> item = spendData.get(i);
        	Double sum = (Double)item.get("sum");
            // Each slice is its share of the non-zero total, rounded half-up to four places; for
            // example, 30 out of 120 gives 0.25, labelled "25.00%".
            BigDecimal   bd   =   new   BigDecimal(sum/totleExpenses);
            double share = bd.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
        	mSeriesExpenses.add(item.get("name") + ":" + mPercentFormat.format(share), share);
        }
        
        mChartPieSpendView.removeAllViews();
		if (mSeriesExpenses.getItemCount() > 0) {
			int[] colors = new int[mSeriesExpenses.getItemCount()];
			for (int i=0; i<mSeriesExpenses.getItemCount(); i++) {
				HashMap<String, Object> item = spendData.get(i);
				int color = (Integer)item.get("color");
				// A category's own colour is used unless it is the default, in which case the
				// colour comes from the shared palette by position, wrapping around when there are
				// more slices than colours.
				if (color != BillCategory.DefaultColor) {
					colors[i] = color;
				} else {
					int index = i % ReviewWeekView.COLORS.length;
					colors[i] = ReviewWeekView.COLORS[index];
				}
			}
	        GraphicalView chartViewExpenses = ChartFactory.getPieChartView(mContext, mSeriesExpenses,
	        			ChartBuilder.buildCategoryRenderer(colors));
	        mChartPieSpendView.addView(chartViewExpenses, lp);
		} else {
			// With no non-zero categories, a placeholder layout replaces the chart.
			mChartPieSpendView.addView(mLayoutInflater.inflate(R.layout.review_default_pie_view, null));
		}
        
		// 画收入图表
		ArrayList<HashMap<String, Object>> incomeData = new ArrayList<HashMap<String, Object>>();
		for (int i=0; i<mPieIncomeData.size(); i++) {
			HashMap<String, Object> item = mPieIncomeData.get(i);
			Double sum = (Double)item.get("sum");
			if (sum != 0) {
				incomeData.add(item);
			}
		}
		double totleIncome = 0;
		for (int i=0; i<incomeData.size(); i++) { // 统计出总金额
			HashMap<String, Object> item = incomeData.get(i);
			totleIncome += (Double)item.get("sum");
		}
		
        CategorySeries mSeriesIncome = new CategorySeries("");
        mSeriesIncome.clear();
        for (int i=0; i<incomeData.size(); i++ ) {
        	HashMap<String, Object> item = incomeData.get(i);
        	Double sum = (Double)item.get("sum");
            BigDecimal   bd   =   new   BigDecimal(sum/totleIncome);
            double share = bd.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
        	mSeriesIncome.add(item.get("name") + ":" + mPercentFormat.format(share), share);
        }
        mChartPieIncomeView.removeAllViews();
        if (mSeriesIncome.getItemCount() > 0) {
	        int[] colors = new int[mSeriesIncome.getItemCount()];
	        // Income slices always take palette colours by position and ignore any category
	        // colour.
	        for (int i=0; i<mSeriesIncome.getItemCount(); i++) {
	        	int index = i % ReviewWeekView.COLORS.length;
	        	colors[i] = ReviewWeekView.COLORS[index];
	        }
	        GraphicalView chartViewExpenses = ChartFactory.getPieChartView(mContext, mSeriesIncome,
	        			ChartBuilder.buildCategoryRenderer(colors));
	        mChartPieIncomeView.addView(chartViewExpenses, lp);
        } else {
        	mChartPieIncomeView.addView(mLayoutInflater.inflate(R.layout.review_default_pie_view, null));
        }
	}

	private void getRankingFromServer() {
		RequestParams requestParams = new RequestParams();
		JSONObject object = new JSONObject();
		try {
			object.put("user_id", UserManager.getUserId());
			// The score is sent as a fraction and the viewed month's time as a formatted string.
			// If building the JSON fails, the error is only printed and the request is still sent
			// with whatever fields were added.
			object.put("happy_index", thisMonthHappy/100.0);
			object.put("time", mTimeFormat.format(mTime.getTime()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The percentage is reset before the request, so a late or failed response leaves "0%"
		// rather than another month's value.
		mHappinessUserPercentTextView.setText("0%");
		requestParams.put("param", object.toString());
		MmClientApi.post(mContext, "happyIndexRate/getRate.do",
				requestParams, new HappyRankParser(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(IType iType) {
						super.onSuccess(iType);
						HappyRank data = (HappyRank)iType;
						// 仅刷新当前显示日期的排名
						if (mTimeFormat.format(mTime.getTime()).equals(data.time)) {
							mHappinessUserPercentTextView.setText(mPercentFormat.format(data.rate));
						}
					}
		});
	}
	
	/**
	 * Replaces the viewed month and refreshes; the previous and next buttons call this.
	 */
	public void refreshView(Calendar calendar) {
		mTime = calendar;
		refreshView();
	}
	
	/**
	 * Cancelling here triggers onCancelled, which hides the loading view if this task is still the
	 * current one.
	 */
	public void onDestoryView() {
		if (mCountDataTask != null) {
			mCountDataTask.cancel(true);
		}
	}
	
	private class CountDataTask extends AsyncTask {
		private String mUserId;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The user id is read on the UI thread before the background work starts, and the same
			// id is used for every query in countData.
			mUserId = UserManager.getUserId();
			mLoadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			countData(mUserId);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The ranking request is only sent here, after countData has set thisMonthHappy; the
			// views and both chart types are then rebuilt from the new fields.
			getRankingFromServer();
			fillDataInViews();
			initChart();
			paintChartPie();
			// Clearing the flag lets the next refreshView start a task directly instead of
			// cancelling one.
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
	
	private CountDataTask mCountDataTask;
	private boolean isRefreshing;
	private SimpleDateFormat mTimeFormat;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Stepping back has no lower limit.
		case R.id.day_perBtn:
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(mTime.getTime());
			calendar.add(Calendar.MONTH, -1);
			refreshView(calendar);
			break;
		case R.id.day_nextBtn:
			Calendar nextMonth = Calendar.getInstance();
			nextMonth.setTime(mTime.getTime());
			nextMonth.add(Calendar.MONTH, 1);
			// Forward steps are refused when the shifted date falls after today. For example, when
			// viewing the current month, the next month always lands in the future, so only a
			// toast is shown.
			if (DateUtil.getDayStart(nextMonth.getTime()).after(DateUtil.getDayStart(new Date()))) {
				((BaseActivity)mContext).showToastMsg("下月还没有到呢！");
			} else {
				refreshView(nextMonth);
			}
			break;
		case R.id.happy_index_notice:
			// The dialog is built once on first tap and reused afterwards.
			if (mHappindexNoticeDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("你本月花钱开心程度");
				builder.setMessage("花钱越开心，分数越高哦！\n但是尽量别超出预算，会减分的^_^！");
				mHappindexNoticeDialog = builder.create();
				mHappindexNoticeDialog.setCanceledOnTouchOutside(true);
			}
			mHappindexNoticeDialog.show();
			break;
		// Switching tabs does not query again; it swaps between the two pie lists from the last
		// countData, and only the spend tab shows the spending notes block.
		case R.id.spending_switch:
			mSpendSwitchView.setSelected(true);
			mIncomeSwitchView.setSelected(false);
			mSpendContentWrapView.setVisibility(View.VISIBLE);
			mChartPieSpendView.setVisibility(View.VISIBLE);
			mChartPieIncomeView.setVisibility(View.GONE);
			mList.clear();
			mList.addAll(mPieSpendData);
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.income_switch:
			mSpendSwitchView.setSelected(false);
			mIncomeSwitchView.setSelected(true);
			mSpendContentWrapView.setVisibility(View.GONE);
			mChartPieSpendView.setVisibility(View.GONE);
			mChartPieIncomeView.setVisibility(View.VISIBLE);
			mList.clear();
			mList.addAll(mPieIncomeData);
			mAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	
}
