/*
 * Shows the user's balance screen: the stored balance with a state text, all-time income and
 * spending totals, last month's net, two server-supplied figures (a ranking rate and a user
 * average), and a six-month combined bar, line and scatter chart. onCreate loads the saved
 * Property, then runs setInfo, initPropertyInfo, getExtroInfoFromServer and initChart in order,
 * and registers for data-change events. onDataChanged reruns the same four steps. setInfo must
 * come before getExtroInfoFromServer because the rate request sends the mLastMonthBalance it
 * computes. Editing goes through a number keyboard popup and a confirm dialog, which saves a
 * Property and broadcasts change code 5.
 */
package com.valnovio.mm.ui.property;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.PropertyDataBaseHelper;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.parser.BalanceAvgParser;
import com.valnovio.mm.parser.BalanceRateParser;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.Balance;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.Property;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.bill.ChartBuilder;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.NumberKeyboardPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * <b>PropertyActivity</b> 结余界面，展示并调整结余以及近六个月的收支结余图表
 * </p>
 *
 */
public class PropertyActivity extends BaseActivity implements View.OnClickListener,
		DataChangeListener {
	private TextView mPropertyTextView;
	private TextView mPropertyStateTextView;
	private TextView mPropertyInfoTextView;
	private TextView mSpendingTextView;
	private TextView mSpendingShortTextView;
	private TextView mIncomeTextView;
	private TextView mIncomeShortTextView;
	private TextView mRemainMarkTextView;
	private TextView mRemainTextView;
	private TextView mRemainShortTextView;
	private TextView mMeanTextView;
	private TextView mContrastTextView;
	private LinearLayout mChartBarView;
	/**
	 * Stays null until the user first confirms an edit if getProperty found no record; the edit
	 * path then creates it.
	 */
	private Property mProperty;
	private NumberKeyboardPopupWindow mKeyPopupWindow;
	private PropertyActivity mContext;
	private PropertyDataBaseHelper mdb;
	private double mAllIncome;
	private double mAllSpend;
	/**
	 * Income minus spending for the previous calendar month; it is set by setInfo and sent to the
	 * server by getExtroInfoFromServer.
	 */
	private double mLastMonthBalance;
	/**
	 * In the edit path this holds the typed keyboard value times 100, so a typed "12.5" is stored
	 * as 1250.
	 */
	private double mAllBalance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.property_activity);
		mContext = this;
		mdb = new PropertyDataBaseHelper(this);
		mProperty = mdb.getProperty(UserManager.getUserId());
		initView();
		setInfo();
		initPropertyInfo();
		// Must follow setInfo, since the rate request reads mLastMonthBalance.
		getExtroInfoFromServer();
		initChart();
		// Paired with the unregister call in onDestroy, so onDataChanged stops firing once the
		// activity is gone.
		DataChangeManager.getInstance().registerDataChangeListener(this);
	}

	private void initView() {
		setHeader("结余", this);
		findViewById(R.id.propertyWrap).setOnClickListener(this);
		findViewById(R.id.edit).setOnClickListener(this);
		mPropertyTextView = (TextView) findViewById(R.id.property);
		mPropertyStateTextView = (TextView) findViewById(R.id.property_state);
		mPropertyInfoTextView = (TextView) findViewById(R.id.property_info);
		mSpendingTextView = (TextView) findViewById(R.id.spending);
		mSpendingShortTextView = (TextView) findViewById(R.id.spending_short);
		mIncomeTextView = (TextView) findViewById(R.id.income);
		mIncomeShortTextView = (TextView) findViewById(R.id.income_short);
		mRemainMarkTextView = (TextView) findViewById(R.id.remain_mark);
		mRemainTextView = (TextView) findViewById(R.id.remain);
		mRemainShortTextView = (TextView) findViewById(R.id.remain_short);
		mMeanTextView = (TextView) findViewById(R.id.mean);
		mContrastTextView = (TextView) findViewById(R.id.contrast);
		mChartBarView = (LinearLayout) findViewById(R.id.ll_chart_bar);
	}

	/**
	 * Type "1" is summed into the income total and type "2" into spending; the null date bounds
	 * take every record. The last-month figure repeats both sums inside the window built below.
	 */
	private void setInfo() {
		BillDataBaseHelper mDb = new BillDataBaseHelper(mContext);
		mAllIncome = mDb.countBillAmountSum(UserManager.getUserId(),
				"1", null, null, null);
		mAllSpend = mDb.countBillAmountSum(UserManager.getUserId(),
				"2", null, null, null);
		Calendar ca = Calendar.getInstance();
		// Builds the previous calendar month window. On 15 March, start becomes 1 Feb
		// 00:00:00.000; adding a month and subtracting one second gives an end of 28 Feb 23:59:59.
		ca.add(Calendar.MONTH, -1);
		ca.set(Calendar.DAY_OF_MONTH, 1);
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MILLISECOND, 0);
		Date startDate = ca.getTime();
		ca.add(Calendar.MONTH, 1);
		ca.add(Calendar.SECOND, -1);
		Date endDate = ca.getTime();
		mLastMonthBalance = mDb.countBillAmountSum(UserManager.getUserId(),
				"1", null, startDate, endDate)
				- mDb.countBillAmountSum(UserManager.getUserId(),
						"2", null, startDate, endDate);

		// formatMoneyShort returns two strings; the first goes after the currency sign and the
		// second into the companion short view.
		String[] incomeParts = Utils.formatMoneyShort(String.valueOf(mAllIncome));
		mIncomeTextView.setText("￥" + incomeParts[0]);
		mIncomeShortTextView.setText(incomeParts[1]);
		String[] spendParts = Utils.formatMoneyShort(String.valueOf(mAllSpend));
		mSpendingTextView.setText("￥" + spendParts[0]);
		mSpendingShortTextView.setText(spendParts[1]);
		// The sign is shown in its own view and the amount below uses the absolute value, so a net
		// of exactly zero shows "+".
		if (mLastMonthBalance < 0) {
			mRemainMarkTextView.setText("—");
		} else {
			mRemainMarkTextView.setText("+");
		}
		String[] remainParts = Utils.formatMoneyShort(String.valueOf(Math
				.abs(mLastMonthBalance)));
		mRemainTextView.setText("￥" + remainParts[0]);
		mRemainShortTextView.setText(remainParts[1]);
	}

	/**
	 * Sends two independent posts. Both use a time one month before now, not the first of that
	 * month. Each callback fills only its own view, so their arrival order doesn't matter. If a
	 * JSON put fails, the trace is printed and the request still goes with the fields already
	 * added.
	 */
	private void getExtroInfoFromServer() {
		RequestParams requestParams = new RequestParams();
		JSONObject object = new JSONObject();
		Calendar ca = Calendar.getInstance();
		ca.add(Calendar.MONTH, -1);
		String timeStr = DateUtil.dateToStr(ca.getTime(),
				"yyyy-MM-dd HH:mm:ss");
		try {
			object.put("user_id", UserManager.getUserId());
			object.put("time", timeStr);
			object.put("amount", mLastMonthBalance);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParams.put("param", object.toString());
		MmClientApi.post(this, "userBalance/getRankingRate.do", requestParams,
				new BalanceRateParser(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(IType iType) {
						super.onSuccess(iType);
						// The cast relies on the parser passed to the same post producing a
						// Balance.
						Balance balance = (Balance) iType;
						mContrastTextView.setText(balance.rate + "%");
					}
				});

		RequestParams avgRequestParams = new RequestParams();
		JSONObject avgObject = new JSONObject();
		try {
			avgObject.put("user_id", UserManager.getUserId());
			avgObject.put("time", timeStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		avgRequestParams.put("param", avgObject.toString());
		MmClientApi.post(this, "userBalance/getAvgBalance.do", avgRequestParams,
				new BalanceAvgParser(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(IType iType) {
						super.onSuccess(iType);
						Balance balance = (Balance) iType;
						String str = "用户均值:" + "￥"
								+ Utils.formatMoneyNoUnit(balance.avg);
						mMeanTextView.setText(str);
					}
				});
	}

	/**
	 * Reads the current balance through PropertyUtil, then fills the formatted amount and the two
	 * state strings that getPropertyInfo derives from it.
	 */
	private void initPropertyInfo() {
		mAllBalance = PropertyUtil.getProperty(mContext,
				UserManager.getUserId());
		String balanceText = Utils.formatMoneyNoUnit(String.valueOf(mAllBalance));
		mPropertyTextView.setText(balanceText);
		String[] propertyInfo = PropertyUtil.getPropertyInfo(mAllBalance);
		mPropertyStateTextView.setText(propertyInfo[0]);
		mPropertyInfoTextView.setText(propertyInfo[1]);
	}

	@Override
	public void onClick(View v) {
		// Repeated taps within UiUtils' fast-click window are ignored, so a double tap can't open
		// two keyboards or trigger the back action twice.
		if (UiUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_left:
			onBackPressed();
			break;
		case R.id.propertyWrap:
		case R.id.edit:
			// A new popup is built on each tap. Its listener gets the tapped key view, whose tag
			// carries the entered text. A null or empty tag does nothing.
			mKeyPopupWindow = new NumberKeyboardPopupWindow(mContext,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Object tag = v.getTag();
							if (null != tag
									&& !TextUtils.isEmpty((String) tag)) {

								MobclickAgent.onEvent(mContext, "mm52");

								AlertDialog.Builder builder = new AlertDialog.Builder(
										mContext);
								builder.setMessage("调整后，之前的记录将不再影响结余，确认要调整么？");
								builder.setNegativeButton("取消", null);
								builder.setPositiveButton(
										"确认",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The confirmed text is scaled by 100 before display
												// and saving; "8" becomes 800.0. The views are
												// refreshed here directly, without waiting for the
												// change broadcast.
												mAllBalance = Double
														.parseDouble((String) tag) * 100;
												String balanceText = Utils
														.formatMoneyNoUnit(String
																.valueOf(mAllBalance));
												mPropertyTextView
														.setText(balanceText);
												String[] propertyInfo = PropertyUtil
														.getPropertyInfo(mAllBalance);
												mPropertyStateTextView
														.setText(propertyInfo[0]);
												mPropertyInfoTextView
														.setText(propertyInfo[1]);

												// The first confirmed edit creates a record for the
												// current user with a fresh UUID. Later edits reuse
												// that object and id, so updateOrAdd keeps a single
												// row.
												if (mProperty == null) {
													mProperty = new Property();
													mProperty.account = UserManager
															.getUserId();
													mProperty.id = Utils
															.getUUID();
												}
												// The date, amount and a syncState of 1 are set on
												// every save before the database write.
												mProperty.date = new Date();
												mProperty.amount = mAllBalance;
												mProperty.syncState = 1;
												mdb.updateOrAdd(mProperty);
												// Sends change code 5 through DataChangeManager,
												// with which this activity registered in onCreate.
												DataChangeManager.getInstance()
														.sendDataChangedMessage(5);
											}
										});
								builder.create().show();
							}
						}
					});
			mKeyPopupWindow.showAtLocation(getWindow().getDecorView(),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * The rows from countLastSixMonthData are used as row 0 income, row 1 spending, row 2 balance
	 * and row 3 month numbers for the x labels. The dataset gets a zero baseline first and then
	 * income, spending, balance and balance again. That gives five series whose indices match the
	 * types and colors arrays and the renderer indices set below.
	 */
	private void initChart() {
		final int text_gray = getResources().getColor(R.color.text_little_gray);
		final double[][] data = PropertyUtil.countLastSixMonthData(
				PropertyActivity.this, UserManager.getUserId());
		String[] titles = new String[] { "收入", "支出", "结余", "结余" };
		List<double[]> values = new ArrayList<double[]>();
		values.add(data[0]);
		values.add(data[1]);
		values.add(data[2]);
		values.add(data[2]); // 结余同时用于折线和散点

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		// 填充水平线数据集
		XYSeries waterSeries = new XYSeries("水平线");

		// The baseline runs from x 0 to 7, past the visible 0.5 to 6.5 range, so the zero line
		// crosses the whole plot.
		waterSeries.add(0, 0);
		waterSeries.add(1, 0);
		waterSeries.add(2, 0);
		waterSeries.add(3, 0);
		waterSeries.add(4, 0);
		waterSeries.add(5, 0);
		waterSeries.add(6, 0);
		waterSeries.add(7, 0);

		dataset.addSeries(waterSeries);

		// achartengine's toXYSeries places the k-th value at x = k + 1, so the six months sit at x
		// 1 to 6. The label formatter relies on this.
		for (int i = 0; i < titles.length; i++) {
			CategorySeries series = new CategorySeries(titles[i]);
			double[] v = values.get(i);
			int seriesLength = v.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(v[k]);
			}
			dataset.addSeries(series.toXYSeries());
		}

		String[] types = new String[] { "Line", "Bar",
				"Bar", "Line", "Scatter" };

		int[] colors = new int[] { 0xffd1d1d1, 0xff79b433, 0xfffa4532,
				0xff63665d, 0xff63665d };

		// 主要的渲染设置
		XYMultipleSeriesRenderer renderer = ChartBuilder.buildBarRenderer(colors);
		// 设置各序列的数值显示
		((XYSeriesRenderer) renderer.getSeriesRendererAt(0))
				.setDisplayChartValues(false);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(1))
				.setDisplayChartValues(true);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(2))
				.setDisplayChartValues(true);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(1))
				.setChartValuesTextAlign(Paint.Align.RIGHT);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(2))
				.setChartValuesTextAlign(Paint.Align.RIGHT);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(1))
				.setChartValuesFormat(mChartValuesFormat);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(2))
				.setChartValuesFormat(mChartValuesFormat);

		((XYSeriesRenderer) renderer.getSeriesRendererAt(3))
				.setDisplayChartValues(false);

		((XYSeriesRenderer) renderer.getSeriesRendererAt(3))
				.setLineWidth(UiUtils.dp2px(this, 1.5f));

		((XYSeriesRenderer) renderer.getSeriesRendererAt(1))
				.setChartValuesTextSize(UiUtils.dp2px(this, 8f));
		((XYSeriesRenderer) renderer.getSeriesRendererAt(2))
				.setChartValuesTextSize(UiUtils.dp2px(this, 8f));
		((XYSeriesRenderer) renderer.getSeriesRendererAt(4))
				.setPointStyle(PointStyle.CIRCLE);
		((XYSeriesRenderer) renderer.getSeriesRendererAt(4)).setFillPoints(true);

		// 设置图点击
		renderer.setClickEnabled(true);

		// 查询最大值和最小值，以便设置Y轴的上下限
		double max1 = PropertyUtil.compareMax(data[0]);

		// The spending row is negated here, so spending held as negative values counts by its
		// size. With an income maximum of 800 and a spending minimum of -1000, max is 1000; the
		// axis then runs from -1000 to 1200.
		double max = Math.max(max1, -PropertyUtil.compareMin(data[1]));

		double min;
		// When every value is zero, a fixed range of ±100 keeps the y axis from collapsing to a
		// single point.
		if (max == 0) {
			max = 100;
			min = -100;
		} else {
			min = -max;
			max *= 1.2;
		}
		// A half-unit margin on each side centres the six bars at 1 to 6.
		renderer.setXAxisMin(0.5);
		renderer.setXAxisMax(6.5);
		renderer.setYAxisMin(min);
		renderer.setYAxisMax(max);

		// 设置X Y 轴 文字的尺寸 及颜色
		renderer.setXLabels(7);
		renderer.setLabelsTextSize(UiUtils.dp2px(this, 14f));
		renderer.setXLabelsColor(text_gray);

		renderer.setXLabelsPadding(UiUtils.dp2px(this, 5f));

		renderer.setXLabelFormat(new NumberFormat() {

			@Override
			public StringBuffer format(double value, StringBuffer buffer,
					FieldPosition field) {

				// Only ticks at 1 to 6 get a label. Tick 3 reads data[3][2] and shows it as a
				// Chinese numeral followed by 月; other ticks stay blank.
				if (!(value < 1 || value > 6)) {
					buffer.append(Utils
							.numberToChinese((int) data[3][((int) value - 1)])
							+ "月");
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

		// 设置轴刻度个数及颜色
		renderer.setYLabels(0);
		renderer.setXAxisColor(Color.TRANSPARENT);
		renderer.setYAxisColor(Color.TRANSPARENT);

		// 设置背景
		renderer.setMarginsColor(Color.argb(0, 255, 0, 0));
		renderer.setBackgroundColor(Color.argb(0, 41, 172, 225));

		// 设置是否显示图例
		renderer.setShowLegend(false);
		renderer.setMargins(new int[] { 0, 0, 0, 0 }); // 设置外边框, 上左下右.

		renderer.setPanEnabled(false, false);
		renderer.setZoomRate(1f);

		// 使显示区域在滚动区内
		renderer.setInScroll(true);
		// 设置柱子之间的间距
		renderer.setBarSpacing(0.5);

		View view = ChartFactory.getCombinedXYChartView(this, dataset,
				renderer, types);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// The height keeps a 330:720 ratio to the screen width; a 1080-pixel-wide screen gives
		// 495.
		int height = screenWidth * 330 / 720;
		// Clearing first means a rebuild from onDataChanged replaces the old chart instead of
		// stacking a second one.
		mChartBarView.removeAllViews();
		mChartBarView.addView(view, new LinearLayout.LayoutParams(screenWidth, height));

	}

	/**
	 * Formats the value labels on the income and spending bars. Zero prints "0". Any other value
	 * is made positive and scaled by 100 before formatMoneyNoUnit, so a spending bar at -12.5 is
	 * labelled from 1250. As a field initializer it already exists when onCreate calls initChart.
	 */
	private NumberFormat mChartValuesFormat = new NumberFormat() {
		@Override
		public StringBuffer format(double value, StringBuffer buffer,
				FieldPosition field) {
			if (value == 0) {
				buffer.append(0);
			} else {
				buffer.append(Utils.formatMoneyNoUnit(Math.abs(value) * 100));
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
	};

	@Override
	public void onBackPressed() {
		ActivityUtil.goBack(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Unregisters first, then cancels requests started with this activity as context, then
		// starts sending unsynced data for the current user.
		DataChangeManager.getInstance().unregisterDataChangeListener(this);
		super.onDestroy();
		MmClientApi.cancel(this, true);
		// 开启数据同步，将新增数据同步到服务器
		DataSync.getInstance().startSendData(UserManager.getUserId());
	}

	@Override
	public void onDataChanged(Message message) {
		setInfo();
		initPropertyInfo();
		getExtroInfoFromServer();
		initChart();
	}
}
