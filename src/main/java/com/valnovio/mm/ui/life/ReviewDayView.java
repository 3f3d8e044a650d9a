/*
 * Builds the review page for one calendar day: a list whose header shows that day's totals,
 * comparisons with yesterday and with the daily budget, achievements, a happiness score, and a
 * Monday-to-Sunday bar chart, followed by that day's bills. createView inflates the layout and
 * starts the first refresh. Each refresh runs CountDataTask: countData reads the local databases
 * on a worker thread and stores results in fields, then on the UI thread getRankingFromServer,
 * fillDataInViews and initChart read those fields. The header buttons move mTime by one day and
 * refresh again, and onDestoryView cancels the pending task and network requests.
 */
package com.valnovio.mm.ui.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.parser.HappyRankParser;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.HappyRank;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.DayReviewAdapter;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.ui.bill.ChartBuilder;
import com.valnovio.mm.ui.property.PropertyUtil;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.CircleProgressBar;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Context passed in must be an Activity, and a BaseActivity for the next-day toast and the
 * add-bill button, because the click handlers cast it.
 */
public class ReviewDayView implements View.OnClickListener {

	private BillDataBaseHelper mBillDataBaseHelper;
	private BudgetDataBaseHelper mBudgetDataBaseHelper;
	/**
	 * Backing list of the adapter; it changes only in fillDataInViews on the UI thread.
	 */
	private ArrayList<Bill> mList = new ArrayList<Bill>();
	/**
	 * Filled by countData on the worker thread, then copied into mList so the adapter never sees a
	 * half-built list.
	 */
	private ArrayList<Bill> mListData = new ArrayList<Bill>();
	private SimpleDateFormat mTimeFormat1 = new SimpleDateFormat("MM.dd");
	/**
	 * Bill counts by getValue(): index 0 for "0", index 1 for "2", index 2 for any other value;
	 * they feed the three counts in the list header.
	 */
	private int[] mBillTotal;
	/**
	 * Start of the real current day, recomputed on every refresh so the "today" labels stay right
	 * after midnight.
	 */
	private Date mTodayDate;

	private Context mContext;

	private View mLoadingView;
	private TextView mListTitleTextView;
	private TextView mTotalBillAvgTextView;
	private TextView mTotalBillTextView;

	private TextView mDateTextView;
	private LinearLayout mChartLinearLayout;
	private TextView mTotalSpendTextView;
	private TextView mCompareAvgTextView;
	private TextView mCompareYesTextView;
	private ImageView mCompareAvgStateImageView;
	private ImageView mCompareYesStateImageView;
	private TextView mBudgetSpendTextView;
	private TextView mPropertyRemainTextView;
	private View mAchievementWrapView;
	private TextView mAchievementTextView;
	private TextView mHappinessIncreaseTextView;
	private TextView mHappinessUserPercentTextView;

	private CircleProgressBar mCircleProgressBar;

	private double mTotalSpend;
	private double mBudget;
	/**
	 * Monthly budget divided by the days in mTime's month; it is drawn as the chart's horizontal
	 * line and used for the comparison arrow.
	 */
	private double mDayAvg;
	/**
	 * Seven daily totals, Monday through Sunday of the week containing mTime.
	 */
	private double[] mChartData;
	/**
	 * Same layout as mChartData but zero everywhere except the selected day, so that bar can be
	 * drawn in its own colour.
	 */
	private double[] mChartTodayData;
	private String[] mChartXLableText;
	private double mYesTotalSpend;
	private double mTodayProperty;
	private LinearLayout mChartBarView;
	private double mYesProperty;
	private double mDayAvgBills;
	private ArrayList<String> mAchievementList;
	private int thisDayHappy;
	private int lastDayHappy;

	private AlertDialog mHappindexNoticeDialog;

	private Calendar mTime;
	/**
	 * True while a CountDataTask is pending; refreshView uses it to replace an older task.
	 */
	private boolean isRefreshing;
	private DayReviewAdapter mAdapter;
	private LayoutInflater mLayoutInflater;
	private ListView mListView;
	private ViewGroup mView;
	private SimpleDateFormat mTimeFormat;
	private NumberFormat mPercentFormat;
	private CountDataTask mCountDataTask;

	/**
	 * createView must run before refreshView or any click, because the views and database helpers
	 * are created there.
	 */
	public ReviewDayView(Context context) {
		mContext = context;
	}

	public View createView(Calendar time) {
		mLayoutInflater = LayoutInflater.from(mContext);
		// The inflated layout must keep the list as child 0 and the loading overlay as child 1.
		mView = (ViewGroup) mLayoutInflater.inflate(R.layout.review_list, null);
		mListView = (ListView) mView.getChildAt(0);
		mLoadingView = mView.getChildAt(1);
		mTime = time;

		mBillDataBaseHelper = new BillDataBaseHelper(mContext);
		mBudgetDataBaseHelper = new BudgetDataBaseHelper(mContext);
		mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mPercentFormat = NumberFormat.getPercentInstance();

		initListView();
		refreshView();
		return mView;
	}

	private void initListView() {
		View header = mLayoutInflater.inflate(R.layout.review_day_list_header,
				null);
		header.findViewById(R.id.day_perBtn).setOnClickListener(this);
		header.findViewById(R.id.day_nextBtn).setOnClickListener(this);
		header.findViewById(R.id.day_add_bill).setOnClickListener(this);
		// 幸福指数提示框
		header.findViewById(R.id.happy_index_notice).setOnClickListener(this);
		mChartBarView = (LinearLayout) header.findViewById(R.id.ll_chart_bar);

		mDateTextView = (TextView) header.findViewById(R.id.time);
		// 走势图
		mChartLinearLayout = (LinearLayout) header
				.findViewById(R.id.ll_chart_bar);
		// 当日总支出
		mTotalSpendTextView = (TextView) header.findViewById(R.id.total_spend);
		// 与日均相比
		mCompareAvgTextView = (TextView) header.findViewById(R.id.compare_avg);
		// 与昨日相比
		mCompareYesTextView = (TextView) header.findViewById(R.id.compare_yes);
		mCompareAvgStateImageView = (ImageView) header
				.findViewById(R.id.compare_avg_state);
		mCompareYesStateImageView = (ImageView) header
				.findViewById(R.id.compare_yes_state);
		// 当日预算使用
		mBudgetSpendTextView = (TextView) header
				.findViewById(R.id.budget_spend);
		// 当日蜕变
		mPropertyRemainTextView = (TextView) header
				.findViewById(R.id.property_remain);
		// 当日成就
		mAchievementWrapView = header.findViewById(R.id.achievement_wrap);
		mAchievementTextView = (TextView) header.findViewById(R.id.achievement);
		// 当日幸福指数
		mCircleProgressBar = (CircleProgressBar) header
				.findViewById(R.id.progress);
		mHappinessUserPercentTextView = (TextView) header
				.findViewById(R.id.happiness_user_percent);
		mHappinessIncreaseTextView = (TextView) header
				.findViewById(R.id.happiness_increase);
		// 当日花钱总数
		mListTitleTextView = (TextView) header.findViewById(R.id.list_title);
		mTotalBillAvgTextView = (TextView) header
				.findViewById(R.id.total_bill_avg);
		mTotalBillTextView = (TextView) header.findViewById(R.id.total_bill);

		mListView.addHeaderView(header);
		mListView.addFooterView(mLayoutInflater.inflate(
				R.layout.bill_list_footer, null));

		mAdapter = new DayReviewAdapter(mContext, mList, null);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header, so bill index is position - 1; the footer sits at
				// mList.size() + 1 and fails the bound check. With 3 bills, positions 1 to 3 open
				// bills 0 to 2 and position 4 does nothing.
				if (position > 0 && position - 1 < mList.size()) {
					MobclickAgent.onEvent(mContext, "mm32");

					Bill itemData = mList.get(position - 1);
					Bundle bd = new Bundle();

					bd.putSerializable("bill", itemData);
					ActivityUtil.next((Activity) mContext,
							BillInfoActivity.class, bd, -1);
				}
			}
		});
	}

	/**
	 * If a task is still running it is cancelled, the flag is cleared, and the recursive call then
	 * starts a fresh task, so only the latest mTime is loaded.
	 */
	public void refreshView() {

		mTodayDate = DateUtil.getDayStart(new Date());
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
	 * doInBackground runs on a worker thread; onPreExecute, onPostExecute and onCancelled run on
	 * the UI thread.
	 */
	private class CountDataTask extends AsyncTask {

		private String mUserId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The user id is read on the UI thread before the background work starts.
			mUserId = UserManager.getUserId();
			mLoadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			countData(mUserId);
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			// Everything here reads fields written by countData, so it can only run after
			// doInBackground has finished; isRefreshing is cleared last.
			getRankingFromServer();
			fillDataInViews();
			initChart();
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

	/**
	 * Runs on the worker thread and only writes fields; it touches no views.
	 */
	private void countData(String userId) {
		Date start = DateUtil.getDayStart(mTime.getTime());
		Date end = DateUtil.getDayEnd(mTime.getTime());

		// Yesterday's range is the selected day's start and end, each moved back one calendar day.
		Calendar yesTime = Calendar.getInstance();
		yesTime.setTime(start);
		yesTime.add(Calendar.DATE, -1);
		Date yesStart = yesTime.getTime();

		yesTime.setTime(end);
		yesTime.add(Calendar.DATE, -1);
		Date yesEnd = yesTime.getTime();

		// Number of days in the selected month; for example a budget of 3000 in a 30-day month
		// gives a daily average of 100.
		int days = mTime.getActualMaximum(Calendar.DAY_OF_MONTH);

		mTotalSpend = mBillDataBaseHelper.countLifeBillAmountSum(userId,
				"2", start, end);
		Budget budget = mBudgetDataBaseHelper.getMonthBudget(start, userId);
		// With no monthly budget the budget and daily average are 0, and the budget-usage text
		// later shows "0.00%".
		if (budget != null) {
			mBudget = Double.parseDouble(budget.amount);
		} else {
			mBudget = 0;
		}
		mDayAvg = mBudget / days;
		mChartData = new double[7];
		mChartTodayData = new double[7];
		mChartXLableText = new String[7];
		// Both calendars are moved to the Monday of the selected week; with Monday as first day of
		// week a Sunday moves back six days. start keeps its day-start time and end keeps its
		// day-end time.
		Calendar startTime = Calendar.getInstance();
		startTime.setFirstDayOfWeek(Calendar.MONDAY);
		startTime.setTime(start);
		Calendar endTime = Calendar.getInstance();
		endTime.setFirstDayOfWeek(Calendar.MONDAY);
		endTime.setTime(end);
		startTime.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		endTime.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for (int i = 0; i < 7; i++) {
			// The first pass uses the Monday itself; each later pass moves both bounds forward one
			// day.
			if (i != 0) {
				startTime.add(Calendar.DATE, 1);
				endTime.add(Calendar.DATE, 1);
			}
			mChartData[i] = mBillDataBaseHelper.countLifeBillAmountSum(
					userId, "2", startTime.getTime(),
					endTime.getTime());
			// 所选日期的支出单独作为一组数据，其余为0
			if (startTime.getTime().equals(start)) {
				mChartTodayData[i] = mChartData[i];
			} else {
				mChartTodayData[i] = 0;
			}
			// The x label reads "今日" for the real current day, else "MM.dd", for example "03.14".
			if (startTime.getTime().equals(mTodayDate)) {
				mChartXLableText[i] = "今日";
			} else {
				mChartXLableText[i] = mTimeFormat1.format(startTime.getTime());
			}
		}
		mYesTotalSpend = mBillDataBaseHelper.countLifeBillAmountSum(userId,
				"2", yesStart, yesEnd);
		mTodayProperty = PropertyUtil.getProperty(mContext, userId, end);
		mYesProperty = PropertyUtil.getProperty(mContext, userId, yesEnd);
		// Bills between the day's start and end, with both bounds passed as yyyyMMddHHmmss
		// strings.
		ArrayList<Bill> list = mBillDataBaseHelper.getBillList(userId, DateUtil
				.dateToStr(start, "yyyyMMddHHmmss"), DateUtil.dateToStr(end,
				"yyyyMMddHHmmss"));
		mListData.clear();
		mListData.addAll(list);
		mBillTotal = new int[3];
		for (int i = 0; i < mListData.size(); i++) {
			Bill item = mListData.get(i);
			if (item.getValue().equals("0")) {
				mBillTotal[0]++;
			} else if (item.getValue().equals("2")) {
				mBillTotal[1]++;
			} else {
				mBillTotal[2]++;
			}
		}

		mDayAvgBills = ReviewUtil.countDayAvgBills(mContext, userId);
		mAchievementList = ReviewUtil.countAchievement(mContext, mTime
				.getTime());
		thisDayHappy = ReviewUtil.countHappinessIndex(mContext, start, end);
		lastDayHappy = ReviewUtil.countHappinessIndex(mContext, yesStart,
				yesEnd);
	}

	/**
	 * Runs on the UI thread after countData, and assumes every field it reads has already been set
	 * there.
	 */
	private void fillDataInViews() {
		DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");

		double diff;
		String temp;

		Date start = DateUtil.getDayStart(mTime.getTime());
		if (start.equals(mTodayDate)) {
			mDateTextView.setText(DateUtil.dateToStr(mTime.getTime(),
					"今日(EEEE)"));
		} else {
			mDateTextView.setText(DateUtil.dateToStr(mTime.getTime(),
					"MM.dd(EEEE)"));
		}
		mTotalSpendTextView.setText("￥" + Utils.formatMoneyNoUnit(mTotalSpend));
		// The arrow is up when today's spending is at or above the daily average; the text shows
		// the absolute gap. Spending 120 against an average of 100 shows an up arrow and ￥20.
		diff = mTotalSpend - mDayAvg;
		if (diff >= 0) {
			mCompareAvgStateImageView.setImageResource(R.drawable.review_up);
		} else {
			mCompareAvgStateImageView.setImageResource(R.drawable.review_down);
		}
		temp = Utils.formatMoneyNoUnit(String.valueOf(Math.abs(diff)));
		mCompareAvgTextView.setText("￥" + temp);
		diff = mTotalSpend - mYesTotalSpend;
		if (diff >= 0) {
			mCompareYesStateImageView.setImageResource(R.drawable.review_up);
		} else {
			mCompareYesStateImageView.setImageResource(R.drawable.review_down);
		}
		temp = Utils.formatMoneyNoUnit(String.valueOf(Math.abs(diff)));
		mCompareYesTextView.setText("￥" + temp);

		// Share of the monthly budget spent on this day; 150 of 3000 shows "5.00%". The zero check
		// avoids dividing by an absent budget.
		if (mBudget == 0) {
			temp = "0.00";
		} else {
			temp = decimalFormat.format((mTotalSpend * 100) / mBudget);
		}
		mBudgetSpendTextView.setText(temp + "%");
		mPropertyRemainTextView.setText("￥"
				+ Utils.formatMoneyNoUnit(mTodayProperty));

		// Achievements are joined one per line; the whole block is hidden when there are none.
		if (mAchievementList.size() == 0) {
			mAchievementWrapView.setVisibility(View.GONE);
		} else {
			mAchievementWrapView.setVisibility(View.VISIBLE);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mAchievementList.size(); i++) {
				if (i != 0) {
					sb.append("\n");
				}
				sb.append(mAchievementList.get(i));
			}
			mAchievementTextView.setText(sb.toString());
		}
		mCircleProgressBar.setProgress(thisDayHappy);
		// The change in happiness score is shown as a percent; 72 today against 80 yesterday gives
		// "比上一日下降8%".
		int happyDiff = thisDayHappy - lastDayHappy;
		if (happyDiff == 0) {
			mHappinessIncreaseTextView.setText("与上一日一致");
		} else if (happyDiff < 0) {
			mHappinessIncreaseTextView.setText("比上一日下降" + Math.abs(happyDiff) + "%");
		} else {
			mHappinessIncreaseTextView.setText("比上一日上升" + Math.abs(happyDiff) + "%");
		}
		mListTitleTextView.setText("当日共" + mListData.size() + "笔记录");

		mTotalBillTextView.setText("开心：" + mBillTotal[0] + "笔   一般："
				+ mBillTotal[1] + "笔   不爽：" + mBillTotal[2] + "笔");
		mTotalBillAvgTextView.setText("(日均" + decimalFormat.format(mDayAvgBills)
				+ "笔)");
		mList.clear();

		mList.addAll(mListData);

		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Draws two bar series, all seven days and the selected day on its own, plus a line at
	 * mDayAvg, then swaps the chart into the header.
	 */
	private void initChart() {

		int gray = mContext.getResources().getColor(R.color.text_little_gray);

		double maxVal = PropertyUtil.compareMax(mChartData);
		// The y-axis top is 10% above the larger of the highest day and the daily average, so bars
		// and line both fit; a maximum of 200 with an average of 100 gives 220.
		maxVal = Math.max(maxVal, mDayAvg) * 1.1;

		String[] types = new String[] { "支出", "当日支出" };
		List<double[]> values = new ArrayList<double[]>();
		values.add(mChartData);
		values.add(mChartTodayData);

		// 绑定数据
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// The label formatter below treats bar x positions as 1 to 7, one per weekday.
		for (int i = 0; i < types.length; i++) {
			CategorySeries series = new CategorySeries(types[i]);
			double[] v = values.get(i);
			for (double element : v) {
				series.add(element);
			}
			dataset.addSeries(series.toXYSeries());
		}
		// 增加水平参考线
		XYSeries lastSeries = new XYSeries("水平线");
		// The line runs from 0.25 to 7.5, the same span as the x-axis range set on the renderer,
		// so it crosses the whole plot.
		lastSeries.add(0.25, mDayAvg);
		lastSeries.add(7.0, mDayAvg);// 中间点使用Bar的整数点
		lastSeries.add(7.5, mDayAvg);// 多设置一个点，防止线不到尽头
		dataset.addSeries(lastSeries);

		// Types and colours must follow the dataset order: two bar series, then the line.
		String[] mTypes = new String[] { "Bar", "Bar", "Line" };
		int[] mColors = new int[] { -472122, -767950, -767950 };
		// 构建自定义渲染器
		XYMultipleSeriesRenderer renderer = ChartBuilder.buildBarRenderer(mColors);

		((XYSeriesRenderer) renderer.getSeriesRendererAt(0))
				.setDisplayChartValues(false);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(1))
				.setDisplayChartValues(false);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(2))
				.setDisplayChartValues(false);

		// 设置渲染器的信息
		renderer.setClickEnabled(true);
		renderer.setYAxisMax(maxVal);
		renderer.setYAxisMin(0);
		renderer.setXAxisMax(7.5);
		renderer.setXAxisMin(0.25);
		renderer.setXLabels(10);
		renderer.setYLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYAxisAlign(Paint.Align.LEFT, 0);
		// Y轴标签垂直偏移
		renderer.setYLabelsVerticalPadding(-UiUtils.dp2px(mContext, 4));
		renderer.setLabelsTextSize(UiUtils.dp2px(mContext, 10));
		renderer.setXLabelsColor(gray);

		renderer.setXLabelsPadding(UiUtils.dp2px(mContext, 5));
		renderer.setYLabelsPadding(UiUtils.dp2px(mContext, 5));

		renderer.setXAxisColor(Color.argb(0xFF, 0xE5, 0xE5, 0xE5));
		renderer.setYAxisColor(Color.argb(0xFF, 0xE5, 0xE5, 0xE5));
		// x轴标签替换成日期
		renderer.setXLabelFormat(new NumberFormat() {

			@Override
			public StringBuffer format(double value, StringBuffer buffer,
					FieldPosition field) {
				// x is truncated and shifted to an array index; 3.0 gives index 2, the Wednesday
				// label. Values below 1 or from 8 upward get no label.
				int val = (int) value;
				val--;
				if (val >= 0 && val < 7) {
					buffer.append(mChartXLableText[val]);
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
			}
		});
		// y轴标签以百为单位显示
		renderer.setYLabelFormat(new NumberFormat() {

			@Override
			public StringBuffer format(double value, StringBuffer buffer,
					FieldPosition field) {
				// y labels are shown in hundreds and truncated, so 250 reads as "2".
				buffer.append((int) (value / 100));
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
		renderer.setMarginsColor(Color.argb(0x00, 0xFF, 0x00, 0x00)); // 去除默认颜色
		renderer.setBackgroundColor(Color.argb(0x00, 0x29, 0xAC, 0xE1));
		renderer.setShowLegend(false);
		int[] margins = new int[] { 10, 60, 5, 20 };
		renderer.setMargins(margins);
		renderer.setPanEnabled(false, false);
		renderer.setZoomRate(1.0f);
		renderer.setInScroll(true);
		renderer.setBarSpacing(1.0);// 设置柱之间的间隔
		renderer.setBarWidth(0.5f);// 设置柱的宽度
		renderer.setShowGridX(true);// 添加网格线
		renderer.setGridColor(0x10000000);// 网格线颜色
		// 获取视图
		View view = ChartFactory.getCombinedXYChartView(mContext, dataset,
				renderer, mTypes);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// Chart height is 450/720 of the screen width; a 1080-pixel-wide screen gives a 675-pixel
		// chart.
		int height = (width * 450) / 720;
		// Old charts are removed so each refresh replaces the chart instead of stacking a new one.
		mChartBarView.removeAllViews();
		mChartBarView.addView(view, new LinearLayout.LayoutParams(width, height));
	}

	/**
	 * Sets the day to show, then refreshes; the Calendar is kept, not copied.
	 */
	public void refreshView(Calendar time) {
		mTime = time;
		refreshView();
	}

	/**
	 * 联网获取花钱排名
	 */
	private void getRankingFromServer() {
		RequestParams params = new RequestParams();
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", UserManager.getUserId());
			json.put("happy_index", (double) this.thisDayHappy / 100);
			json.put("time", mTimeFormat.format(mTime.getTime()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Resets the label first so the previous day's rate does not stay visible while the
		// request is pending.
		mHappinessUserPercentTextView.setText("0%");
		params.put("param", json.toString());
		MmClientApi.post(mContext, "happyIndexRate/getRate.do", params,
				new HappyRankParser(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(IType content) {
						super.onSuccess(content);
						HappyRank rank = (HappyRank) content;

						// A reply is shown only if its time matches the currently selected time,
						// so a late reply for a day the user has left is ignored.
						if (mTimeFormat.format(mTime.getTime()).equals(
								rank.time)) {
							mHappinessUserPercentTextView.setText(mPercentFormat
									.format(rank.rate));
						}
					}
				});
	}

	/**
	 * Cancels the pending count task and passes the context to MmClientApi.cancel for the network
	 * requests started here.
	 */
	public void onDestoryView() {
		if (mCountDataTask != null) {
			mCountDataTask.cancel(true);
		}
		MmClientApi.cancel(mContext, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Going back a day is always allowed.
		case R.id.day_perBtn: {
			Calendar prevDay = Calendar.getInstance();
			prevDay.setTime(mTime.getTime());
			prevDay.add(Calendar.DATE, -1);
			refreshView(prevDay);
			break;
		}
		case R.id.day_nextBtn: {
			Calendar nextDay = Calendar.getInstance();
			nextDay.setTime(mTime.getTime());
			nextDay.add(Calendar.DATE, 1);
			Date nextDayStart = DateUtil.getDayStart(nextDay.getTime());
			Date nowDate = DateUtil.getDayStart(new Date());
			// Moving past today is refused with a toast, so mTime never goes past the current day
			// through these buttons.
			if (nextDayStart.after(nowDate)) {
				((BaseActivity) mContext).showToastMsg("明天还没有到呢！");
			} else {
				refreshView(nextDay);
			}

			break;
		}
		case R.id.happy_index_notice:
			// The dialog is built once on first tap and reused afterwards.
			if (mHappindexNoticeDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("你本日花钱开心程度");
				builder.setMessage("花钱越开心，分数越高哦！\n但是尽量别超出预算，会减分的^_^！");
				mHappindexNoticeDialog = builder.create();
				mHappindexNoticeDialog.setCanceledOnTouchOutside(true);
			}
			mHappindexNoticeDialog.show();
			break;
		case R.id.day_add_bill: {
			Bundle bd = new Bundle();
			// The new bill's date is the selected day joined to the current clock time, yyyyMMdd
			// then HHmmss, for 14 characters; at 14:05:09 it ends in "140509".
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
			String day = dayFormat.format(mTime.getTime());
			SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
			String time = timeFormat.format(Calendar.getInstance().getTime());
			String tempDate = day + time;
			bd.putString("bill_date", tempDate);
			ActivityUtil.next((BaseActivity) mContext, BillEditActivity.class,
					bd, -1);
			break;
		}
		default:
			break;
		}
	}

}
