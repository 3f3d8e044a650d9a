/*
 * Shows one month's income and expense totals, a pie chart of expenses by category and a budget
 * progress bar, with buttons that step the month back and forward. The month offset in mouth
 * drives every figure: onResume loads expense and income categories and calls countData. countData
 * works out the month's date range, queries bills of each type, sums them per category, sorts the
 * expense sums in descending order with their categories, fills the expense series and calls
 * paintChart. Tapping a total opens BillListActivity for that bill type and the same range.
 * Categories must be loaded before countData runs, because its per-category arrays are sized from
 * those lists.
 */
package com.valnovio.mm.ui.home;

import android.graphics.Color;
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
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.ui.bill.BillListActivity;
import com.valnovio.mm.ui.bill.ChartBuilder;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.LogTool;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.BudgetProgressBarWidget;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class QueryMouthBillFragment extends Fragment implements View.OnClickListener {

	/**
	 * Offset in months from the current month: 0 is the current month and negative values are
	 * earlier months. The next button is hidden whenever a step brings the offset back to 0.
	 */
	private int mouth = 0;

	/**
	 * countData only runs after onResume has rebuilt these lists, and amountSort reorders
	 * categorysExpenses in place so that index i always matches values_expenses[i].
	 */
	private ArrayList<BillCategory> categorysExpenses;
	private ArrayList<BillCategory> categorysIncome;

	private BillDataBaseHelper db;

	/**
	 * Both take the form yyyyMMddHHmmss (dateEnd is parsed with that pattern). countData sets them
	 * and onClick passes them on, so the bill list shows the same range as the totals.
	 */
	private String dateStart;
	private String dateEnd;

	private BudgetProgressBarWidget mBudgetProgressBarWidget;

	/**
	 * Keys for storing the two series in the saved-state bundle.
	 */
	private static final String CURRENT_SERIES_INCOME = "current_series_income";
    private static final String CURRENT_SERIES_EXPENSES = "current_series_expenses";

    private CategorySeries mSeriesIncome = new CategorySeries("");
    private CategorySeries mSeriesExpenses = new CategorySeries("");
	
	/**
	 * Sixteen slice colors, which paintChart reuses in a cycle when there are more slices than
	 * colors.
	 */
	private static int[] COLORS = new int[] { Color.parseColor("#327DFA"), Color.parseColor("#643196"), 
		Color.parseColor("#65E133"), Color.parseColor("#FFAF32"), Color.MAGENTA,
		Color.CYAN, Color.DKGRAY,  Color.RED, Color.YELLOW,
		Color.BLACK , Color.parseColor("#FF4500"), Color.parseColor("#FAF0E6"),
		Color.parseColor("#DA70D6"), Color.parseColor("#B8860B"), Color.parseColor("#00FF00"),
		Color.parseColor("#008B8B")};

	public static QueryMouthBillFragment newInstance() {
		return new QueryMouthBillFragment();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(CURRENT_SERIES_INCOME, mSeriesIncome);
        outState.putSerializable(CURRENT_SERIES_EXPENSES, mSeriesExpenses);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hides the next button while the current month is shown, since the buttons never step
		// past it.
		if (mouth == 0)
			getView().findViewById(R.id.btn_next_mouth)
					.setVisibility(View.INVISIBLE);
		else
			getView().findViewById(R.id.btn_next_mouth).setVisibility(
					View.VISIBLE);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onResume checks that db is non-null before it loads anything, because countData queries
		// through it.
		db = new BillDataBaseHelper(getActivity());
		LogTool.d("QueryMouthBillFragment onCreate");
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.quey_mouth_bill_fragment,
				container, false);
		view.findViewById(R.id.ll_bill_income).setOnClickListener(this);
		view.findViewById(R.id.ll_bill_expenses).setOnClickListener(this);
		view.findViewById(R.id.btn_last_mouth).setOnClickListener(this);
		view.findViewById(R.id.btn_next_mouth).setOnClickListener(this);

		mBudgetProgressBarWidget = new BudgetProgressBarWidget(getActivity(),
				1);

		LinearLayout linearLayout_budget = (LinearLayout) view
				.findViewById(R.id.budget);
		// The widget is as wide as the screen less 32dp; for example, a 1080px screen where 32dp
		// is 96px gives 984px.
		linearLayout_budget.addView(mBudgetProgressBarWidget
				.createView((UiUtils.getScreenWidth() - UiUtils.dp2px(
						getActivity(), 32.0F))));

		LogTool.d("QueryMouthBillFragment onCreateView");

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (db != null && getView() != null) {

			// Type "2" fills the expense list and "1" the income list. Each is copied into a new
			// list, so amountSort's swaps never touch the list the helper returned.
			BillCategoryBaseHelper helper = new BillCategoryBaseHelper(
					getActivity());
			ArrayList<BillCategory> categorysDBE = helper.getList(
					GlobalObject.user.userId, "2", true);
			categorysExpenses = new ArrayList<BillCategory>();
			categorysExpenses.addAll(categorysDBE);

			ArrayList<BillCategory> categorysDBI = helper.getList(
					GlobalObject.user.userId, "1", true);
			categorysIncome = new ArrayList<BillCategory>();
			categorysIncome.addAll(categorysDBI);

			countData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * 统计数据
	 * */
	private void countData() {

		MobclickAgent.onEvent(getActivity(), "mm36");

		// dateMark is today's date shifted by mouth months. The end of the range is the last day
		// of that month plus 235959, so bills up to the last second of the month are included.
		String dateMark = DateUtil.getNextMouth(DateUtil.getStringDateShort(),
				mouth);
		String sDate = DateUtil.sdataFormatShort(dateMark);
		dateStart = sDate + "000000";
		dateEnd = DateUtil.sdataFormatShort(DateUtil
				.getEndDateOfMonth(dateMark)) + "235959";

		LogTool.i(DateUtil.formatSdata(dateStart, 3) + "--------" + DateUtil.formatSdata(dateEnd, 3));

		((TextView) getView().findViewById(R.id.tv_mouth)).setText(DateUtil
				.formatSdataYM(dateStart, 1));

		/******************************************/
		ArrayList<Bill> bills_income = db.getBillListForType(
				GlobalObject.user.userId, "1", dateStart, dateEnd);

		// One slot per income category. A bill whose category matches no category still adds to
		// the total but to no slot.
		double[] values_income = new double[categorysIncome.size()];
		double allBill_income = 0;

		for (int i = 0; i < bills_income.size(); i++) {
			// A non-numeric amount makes parseDouble throw, which ends countData before the views
			// are updated.
			double thisBill = Double.parseDouble(bills_income.get(i)
					.getAmount());
			allBill_income += thisBill;

			for (int j = 0; j < categorysIncome.size(); j++) {
				if (bills_income
						.get(i)
						.getCategory()
						.equals(categorysIncome.get(j).getId())) {
					values_income[j] += thisBill;
				}
			}
		}
		String str_income = Utils.formatMoneyNoUnit(allBill_income);
		TextView tv_income = (TextView) getView().findViewById(R.id.tv_income);
		TextView tv_diencome_short = (TextView) getView().findViewById(
				R.id.tv_income_short);
		// The formatted total is split so its last two characters go to a separate short view: if
		// it were "1234.50", the views would show "1234." and "50". A string shorter than two
		// characters would throw here.
		tv_income.setText(str_income.substring(0, str_income.length() - 2));
		tv_diencome_short.setText(str_income.substring(str_income.length() - 2,
				str_income.length()));

		/******************************************/
		ArrayList<Bill> bills_expenses = db.getBillListForType(
				GlobalObject.user.userId, "2", dateStart, dateEnd);
		double[] values_expenses = new double[categorysExpenses.size()];

		double allBill_expenses = 0;
		for (int i = 0; i < bills_expenses.size(); i++) {
			double thisBill = Double.parseDouble(bills_expenses.get(i)
					.getAmount());
			allBill_expenses += thisBill;

			for (int j = 0; j < categorysExpenses.size(); j++) {
				if (bills_expenses
						.get(i)
						.getCategory()
						.equals(categorysExpenses.get(j)
								.getId())) {
					values_expenses[j] += thisBill;
				}
			}
		}

		// Sorting before the series is built puts the slices in descending order, so colors are
		// handed out by rank.
		amountSort(values_expenses);

		mSeriesExpenses.clear();
		for (int i = 0; i < values_expenses.length; i++) {
			if (values_expenses[i] > 0) {

				// Each slice value is a percentage rounded half-up to two places: 30 out of 120
				// gives 25.00. Only categories with a positive sum become slices, labeled with the
				// name and the formatted amount.
				double rate = new BigDecimal(
						(values_expenses[i] * 100) / allBill_expenses).setScale(2,
						BigDecimal.ROUND_HALF_UP).doubleValue();

				mSeriesExpenses.add(categorysExpenses.get(i).getName() + ":"
						+ Utils.formatMoney(values_expenses[i]), rate);
			}
		}

		String str_expenses = Utils.formatMoneyNoUnit(allBill_expenses);
		TextView tv_expenses = (TextView) getView().findViewById(R.id.tv_expenses);
		TextView tv_expenses_short = (TextView) getView().findViewById(R.id.tv_expenses_short);
		tv_expenses.setText(str_expenses.substring(0, str_expenses.length() - 2));
		tv_expenses_short.setText(str_expenses.substring(str_expenses.length() - 2,
				str_expenses.length()));

		// The current month's budget is measured at the present moment and a past month's at the
		// end of its range.
		if (mouth == 0) {
			mBudgetProgressBarWidget.updateView(Calendar.getInstance().getTime(), false);
		} else {
			mBudgetProgressBarWidget.updateView(DateUtil.strToDate(dateEnd, "yyyyMMddHHmmss"),
					false);
		}

		paintChart();
	}

	/**
	 * Posts the user id and the time range as one JSON string under "param". If JSONException is
	 * thrown, the request still goes out with whatever was put before it. Every callback just
	 * delegates to the base handler.
	 */
	private void httpCountData(String start_time, String end_time) {

		RequestParams requestParams = new RequestParams();
		JSONObject jsonAddBill = new JSONObject();
		try {
			jsonAddBill.put("user_id", GlobalObject.user.userId);
			jsonAddBill.put("start_time", start_time);
			jsonAddBill.put("end_time", end_time);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		requestParams.put("param", jsonAddBill.toString());
		MmClientApi.post(getActivity(), "accounting/report.do",
				requestParams, null, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(IType content) {
						super.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String errorMs) {
						super.onFailure(error, errorMs);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * 绘制圆形图
	 * */
	private void paintChart() {

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		// The chart is 1.2 times as wide as it is tall: a 1080px-wide display gives a height of
		// 900.
		int height = (int) (width / 1.2);

		LinearLayout ll_chart = (LinearLayout) getView().findViewById(
				R.id.ll_chart_expenses);
		// Clearing first stops charts from piling up when countData runs again after a month
		// change.
		ll_chart.removeAllViews();

		if (mSeriesExpenses.getItemCount() > 0) {
			
			int[] thisColor = new int[mSeriesExpenses.getItemCount()];
			for(int i=0;i<mSeriesExpenses.getItemCount();i++) {
				if(i<COLORS.length) {
					thisColor[i] = COLORS[i];
				}else{
					// The same as i % COLORS.length: slice 17 takes COLORS[1].
					thisColor[i] = COLORS[i-(i/COLORS.length)*COLORS.length];
				}
				
				// keep the last slice from sharing the first slice's color
				if(i == mSeriesExpenses.getItemCount() - 1 && i-(i/COLORS.length)*COLORS.length == 0){
					// With 17 slices, the last index 16 would map to COLORS[0] and sit next to
					// slice 0 around the pie, so it takes COLORS[1] instead.
					thisColor[i] = COLORS[1];
				}
				
			}
			
            ll_chart.addView(ChartFactory.getPieChartView(getActivity(),
                    mSeriesExpenses, ChartBuilder.buildCategoryRenderer(thisColor)),
                    new LinearLayout.LayoutParams(width, height));

		}

	}

	/**
	 *  从大到小排序*
	 *  */
	public void amountSort(double[] amount) {
		// Swap-based descending sort that mirrors each swap in categorysExpenses, so it needs that
		// list to be at least as long as the array. Trace: amounts [5,20,10] with categories A,B,C
		// become [20,5,10] B,A,C and then [20,10,5] B,C,A.
		for (int i = 0; i < amount.length - 1; i++)
			for (int j = i + 1; j < amount.length; j++)
				if (amount[i] < amount[j]) {
					double temp = amount[i];
					amount[i] = amount[j];
					amount[j] = temp;

					BillCategory billc = categorysExpenses.get(i);
					categorysExpenses.set(i, categorysExpenses.get(j));
					categorysExpenses.set(j, billc);
				}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_last_mouth:
			// After a step back there is always a later month to return to, so the next button is
			// shown again.
			mouth--;
			getView().findViewById(R.id.btn_next_mouth).setVisibility(View.VISIBLE);
			countData();
			break;
		case R.id.btn_next_mouth:
			mouth++;
			if (mouth == 0) {
				v.setVisibility(View.INVISIBLE);
			}
			countData();
			break;
		case R.id.ll_bill_income:
			MobclickAgent.onEvent(getActivity(), "mm37");
			// Type "1" with the range on display opens the income bills that make up the total;
			// the expense branch below does the same with type "2".
			Bundle bundle_income = new Bundle();
			bundle_income.putString("bill_type", "1");
			bundle_income.putString("date_start", dateStart);
			bundle_income.putString("date_end", dateEnd);
			ActivityUtil.next(getActivity(), BillListActivity.class,
					bundle_income, 0);
			break;
		case R.id.ll_bill_expenses:
			MobclickAgent.onEvent(getActivity(), "mm40");
			Bundle bundle_expenses = new Bundle();
			bundle_expenses.putString("bill_type",
					"2");
			bundle_expenses.putString("date_start",
					dateStart);
			bundle_expenses.putString("date_end",
					dateEnd);
			ActivityUtil.next(getActivity(), BillListActivity.class,
					bundle_expenses, 0);
			break;
		}
	}
}
