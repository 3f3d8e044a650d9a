package com.valnovio.mm.life;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.parser.BaseParser;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Data made through the app's helpers, and reading what the life screens show. */
final class LifeFixture {
	static final String ME = "u1";

	private LifeFixture() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signed-in user, no stale data-change listeners from earlier tests, taps not taken as double taps. */
	static void reset() {
		AppTestSupport.signIn(ME);
		AppTestSupport.resetStatics();
	}

	/** Lets the next tap through UiUtils.isFastDoubleClick. */
	static void tap() {
		AppTestSupport.allowTap();
	}

	/** 餐饮(food: lunch, dinner), 交通(traffic: taxi), 收入(inc: salary, bonus); as "id name type parent". */
	static void categories() {
		for (String row : new String[] { "food 餐饮 2 0", "lunch 午餐 2 food", "dinner 晚餐 2 food", "traffic 交通 2 0",
				"taxi 打车 2 traffic", "inc 收入 1 0", "salary 工资 1 inc", "bonus 奖金 1 inc" }) {
			String[] f = row.split(" ");
			BillCategory category = new BillCategory();
			category.setId(f[0]);
			category.setName(f[1]);
			category.setType(f[2]);
			category.setParentId(f[3]);
			category.setToAccount(ME);
			category.setUseState(1);
			new BillCategoryBaseHelper(app()).add(category);
		}
	}

	/** A life bill: type "1" income / "2" spending, cents, value "0" good / "2" so-so / "1" bad. */
	static Bill bill(String type, double cents, String category, Date date, String value) {
		Bill bill = new Bill();
		bill.setCid(UUID.randomUUID().toString());
		bill.setType(type);
		bill.setAmount(String.valueOf((long) cents));
		bill.setCategory(category);
		bill.setDate(DateUtil.dateToStr(date, "yyyyMMddHHmmss"));
		bill.setValue(value);
		bill.setToAccount(ME);
		bill.setSyncState(1);
		new BillDataBaseHelper(app()).addBill(bill);
		return bill;
	}

	static Bill spend(double cents, String category, Date date, String value) {
		return bill("2", cents, category, date, value);
	}

	static Bill income(double cents, String category, Date date) {
		return bill("1", cents, category, date, "2");
	}

	/** The month budget of the month holding the date, as the budget screens save it. */
	static void budget(Date within, double cents) {
		Budget budget = new Budget();
		budget.id = ME + new SimpleDateFormat("yyyyMM").format(within);
		budget.account = ME;
		budget.type = 1;
		budget.name = "月度预算";
		budget.amount = String.valueOf((long) cents);
		budget.startDate = DateUtil.getMonthStart(within);
		budget.endDate = DateUtil.getMonthEnd(within);
		new BudgetDataBaseHelper(app()).updateOrAddMonthBudget(budget);
	}

	/** 00:00:01 today (a bill at 00:00:00 counts as before the day), moved by days. */
	static Date day(int days) {
		return move(Calendar.DATE, days);
	}

	static Date month(int months) {
		return move(Calendar.MONTH, months);
	}

	private static Date move(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(DateUtil.getDayStart(new Date()).getTime() + 1000));
		c.add(field, amount);
		return c.getTime();
	}

	/** Another user reports a figure to the server first (happy index or last month's balance). */
	static void report(String path, String userId, String key, double value, String time) throws Exception {
		final boolean[] taken = new boolean[1];
		RequestParams params = new RequestParams();
		params.put("param", new JSONObject().put("user_id", userId).put(key, value).put("time", time).toString());
		MmClientApi.post(app(), path, params, new BaseParser() {
			@Override
			public IType parseIType(String json) {
				return null;
			}
		}, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(IType content) {
				taken[0] = true;
			}
		});
		AppTestSupport.waitFor(() -> taken[0]);
	}

	/** The list of the day (0), week (1) or month (2) review inside a review host view. */
	static ListView reviewList(View host, int index) {
		ViewGroup animator = (ViewGroup) host.findViewById(R.id.viewAnimator);
		return (ListView) ((ViewGroup) animator.getChildAt(index)).getChildAt(0);
	}

	/** LifeActivity's review tab, once its day, week and month reviews have counted. */
	static View reviews(Activity activity) {
		View host = activity.getFragmentManager().findFragmentById(R.id.review_fragement).getView();
		for (int i = 0; i < 3; i++) {
			settled(reviewList(host, i));
		}
		return host;
	}

	/** Waits for the review list's count task (its loading overlay hides when done). */
	static void settled(ListView list) {
		View loading = ((ViewGroup) list.getParent()).getChildAt(1);
		AppTestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
	}

	/** Row view at a list position, headers and footers included. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static ListAdapter wrapped(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The texts of the views, joined by spaces. */
	static String text(View parent, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() > 0 ? " " : "").append(((TextView) parent.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** Slice labels of the pie chart drawn in a chart container. */
	static List<String> slices(View container) {
		CategorySeries series = (CategorySeries) field(((ViewGroup) container).getChildAt(0), "mPieSeries");
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < series.getItemCount(); i++) {
			res.add(series.getCategory(i));
		}
		return res;
	}

	/** The y values of series s of the XY chart drawn in a chart container. */
	static double[] series(View container, int s) {
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) field(((ViewGroup) container).getChildAt(0), "mDataset");
		double[] res = new double[dataset.getSeriesAt(s).getItemCount()];
		for (int i = 0; i < res.length; i++) {
			res[i] = dataset.getSeriesAt(s).getY(i);
		}
		return res;
	}

	/** A private field of target (a Class for a static one); with a value, sets it. */
	private static Object field(Object target, String name, Object... value) {
		try {
			Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			if (value.length > 0) {
				f.set(target, value[0]);
			}
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
