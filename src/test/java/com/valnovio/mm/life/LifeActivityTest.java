/*
 * Drives LifeActivity and DayReviewActivity under Robolectric against a local test server,
 * checking the rendered text, chart series and started intents. The data is seeded with
 * LifeFixture helpers. Each test signs in, clears statics and stores the category tree before
 * starting the server, and stops the server afterwards. The review lists count on a background
 * task, so every check that follows a navigation first waits through reviews or settled until the
 * loading overlay hides. Clicks guarded against fast double taps are preceded by tap().
 */
package com.valnovio.mm.life;

import static com.valnovio.mm.life.LifeFixture.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.dayreview.DayReviewActivity;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.adapter.MainRecordAdapter;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.life.IncomeListActivity;
import com.valnovio.mm.ui.life.LifeActivity;
import com.valnovio.mm.ui.life.ReviewCategoryActivity;
import com.valnovio.mm.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * LifeActivity: the bill list tab, the day review reached from a day title or the reminder, the
 * week and month reviews.
 */
@RunWith(RobolectricTestRunner.class)
public class LifeActivityTest {
	/**
	 * Set only by openTab and read by next(), so next() is valid only after openTab has built this
	 * activity.
	 */
	private LifeActivity activity;

	@Before
	public void setUp() {
		// reset comes first so the categories and every later bill belong to the signed-in ME, and
		// no listener left by an earlier test reacts to this test's change messages.
		reset();
		categories();
		// Started after seeding; report() posts to it, and the happiness and balance percentages
		// on the screens are fetched from it.
		AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer();
	}

	/**
	 * The leading space is part of the pattern, so "今天" + week(day) rebuilds the day word, a space
	 * and the weekday name exactly as the titles show them.
	 */
	private static String week(Date day) {
		return DateUtil.dateToStr(day, " EEEE");
	}

	@Test
	public void billsGroupByDayUnderTheBudgetBarAndADayTitleOpensItsReview() {
		// 100000 cents is 1000 yuan for the current month, which the header shows as 剩余 ￥1,000
		// while nothing has been spent.
		budget(new Date(), 100000);
		ActivityController<LifeActivity> controller = Robolectric.buildActivity(LifeActivity.class).setup();
		LifeActivity activity = controller.get();
		// Waits for all three review counts before any view is read; the host view returned here
		// is used later for the day review.
		View review = reviews(activity);
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Position 0 is the list header, because row() goes through the HeaderViewListAdapter and
		// that adapter hands back the live header view, which later updates in place.
		View header = row(list, 0);
		assertEquals(View.VISIBLE, header.findViewById(R.id.nothing).getVisibility());
		// Amounts are split across views: name holds "已用 ￥0." and amount holds "剩余 ￥1,000.", with
		// the fraction digits kept in separate short views.
		assertEquals("已用 ￥0. 剩余 ￥1,000.", text(header, R.id.name, R.id.amount));

		// Bills saved as the editor saves them, then its change message.
		spend(1250, "lunch", day(0), "0");
		spend(750, "dinner", day(0), "2");
		income(50000, "salary", day(0));
		income(10000, "bonus", day(-1));
		// Idling the main looper lets the list reload on the change message, and reviews() then
		// waits again for the recounts it triggers.
		DataChangeManager.getInstance().sendDataChangedMessage(2);
		ShadowLooper.idleMainLooper();
		reviews(activity);

		assertEquals(View.GONE, header.findViewById(R.id.nothing).getVisibility());
		// 1250 + 750 = 2000 cents gives "￥20." plus "00" in name_short, and 1000 − 20 = 980
		// remains; the two incomes do not change either figure.
		assertEquals("已用 ￥20. 00 剩余 ￥980.", text(header, R.id.name, R.id.name_short, R.id.amount));
		// Four bills make four wrapped rows, at list positions 1 to 4 behind the header: today's
		// three at positions 1–3 and yesterday's at 4.
		assertEquals(4, wrapped(list).getCount());

		// Today: one day title over three rows, showing spending only; yesterday had income only.
		View today = row(list, 1);
		// Only the first row of a day group shows the title; the second row of the same day hides
		// it.
		assertEquals(View.VISIBLE, today.findViewById(R.id.title).getVisibility());
		// Today's title sums only its spending, 12.50 + 7.50 = 20, and leaves out the 500 salary.
		// Yesterday had no spending, so its title shows the 100 bonus as 收入 instead.
		assertEquals("今天" + week(day(0)) + " 支出 ￥20.", text(today, R.id.date, R.id.spending));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.title).getVisibility());
		View yesterday = row(list, 4);
		assertEquals("昨天" + week(day(-1)) + " 收入 ￥100.", text(yesterday, R.id.date, R.id.spending));

		// The pinned header says the same as the row headers (spending, not income + spending).
		MainRecordAdapter adapter = (MainRecordAdapter) wrapped(list);
		// A detached title view lets configurePinnedHeader be checked directly, with no scrolling.
		View pinned = LayoutInflater.from(activity).inflate(R.layout.main_record_item_title, list, false);
		// Position 2 lies in today's group, so the pinned view shows today's figures with the "00"
		// fraction in spending_short. Position 4 shows yesterday's income.
		adapter.configurePinnedHeader(pinned, 2, 255);
		assertEquals("今天" + week(day(0)) + " 支出 ￥20. 00", text(pinned, R.id.date, R.id.spending, R.id.spending_short));
		adapter.configurePinnedHeader(pinned, 4, 255);
		assertEquals("收入 ￥100.", text(pinned, R.id.spending));
		// Positions 1 and 3 are both today's rows, but only 3 is the last one before another day's
		// title, so only 3 gives state 2.
		assertEquals(1, adapter.getPinnedHeaderState(1));
		assertEquals("pushed up by the next day", 2, adapter.getPinnedHeaderState(3));

		// Tapping yesterday's title shows yesterday's day review.
		tap();
		yesterday.findViewById(R.id.title).performClick();
		ShadowLooper.idleMainLooper();
		// A title click switches to the review tab: the review banner becomes selected and the
		// list fragment is hidden.
		assertTrue(activity.findViewById(R.id.banner_review).isSelected());
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.list_fragment).isHidden());
		ListView dayList = reviewList(review, 0);
		settled(dayList);
		View dayHeader = row(dayList, 0);
		// Yesterday's day review shows ￥0.00 because its only bill was income.
		assertEquals(DateUtil.dateToStr(day(-1), "MM.dd(EEEE)") + " ￥0.00", text(dayHeader, R.id.time, R.id.total_spend));

		// The chosen tab survives recreation.
		controller.recreate();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.findViewById(R.id.banner_review).isSelected());
		assertFalse(activity.findViewById(R.id.banner_list).isSelected());
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.list_fragment).isHidden());
		assertFalse(activity.getFragmentManager().findFragmentById(R.id.review_fragement).isHidden());
	}

	/**
	 * Returns the resource id that the ImageView's drawable was created from, read through its
	 * shadow.
	 */
	private static int image(View parent, int id) {
		return Shadows.shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void dayFiguresAchievementsHappinessRankChartAndDayNavigation() throws Exception {
		// A month budget of days × 10000 cents averages 100 yuan a day whatever the month's
		// length.
		int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		budget(day(0), days * 10000); // 100 yuan a day
		spend(12000, "taxi", day(-1), "2");
		spend(3000, "lunch", day(0), "0");
		spend(4500, "dinner", day(0), "1");
		// Two other users' happiness for the same moment: one below and one above 0.46.
		String time = DateUtil.dateToStr(day(0), "yyyy-MM-dd HH:mm:ss");
		// The 50% user percent checked below follows from this data: of the two reported indices,
		// only 0.1 lies under today's 0.46.
		report("happyIndexRate/getRate.do", "u2", "happy_index", 0.1, time);
		report("happyIndexRate/getRate.do", "u3", "happy_index", 0.9, time);

		LifeActivity activity = Robolectric.buildActivity(LifeActivity.class).setup().get();
		View review = reviews(activity);
		ListView bills = (ListView) activity.findViewById(R.id.list);
		tap();
		// Row 1 is today's first bill and carries the day title, so this opens today's day review.
		row(bills, 1).findViewById(R.id.title).performClick();
		ListView list = reviewList(review, 0);
		settled(list);
		// The header is the live header view, so after the day changes the same instance shows the
		// new figures.
		View header = row(list, 0);

		// Spent 75 yuan: 25 under the daily budget, 45 less than yesterday.
		assertEquals(DateUtil.dateToStr(day(0), "今日(EEEE)") + " ￥75.00 ￥25.00 ￥45.00 "
				+ String.format("%.2f%%", 7500.0 * 100 / (days * 10000)) + " ￥-195.00", text(header, R.id.time,
				R.id.total_spend, R.id.compare_avg, R.id.compare_yes, R.id.budget_spend, R.id.property_remain));
		// Both arrows point down: 75 is under the 100 daily budget and under yesterday's 120. The
		// budget share is 7500 × 100 / (days × 10000), e.g. 2.42% in a 31-day month. The remaining
		// −195.00 equals 120 + 75 spent with no income.
		assertEquals(R.drawable.review_down, image(header, R.id.compare_avg_state));
		assertEquals(R.drawable.review_down, image(header, R.id.compare_yes_state));
		assertEquals(View.VISIBLE, header.findViewById(R.id.achievement_wrap).getVisibility());
		assertEquals("餐饮类消费金额已超出上月", text(header, R.id.achievement));
		// 开心 3000 and 不爽 4500 give 46; yesterday's 一般 12000 gave 50.
		assertEquals("比上一日下降4%", text(header, R.id.happiness_increase));
		// The user percent comes from the server's reply, which arrives asynchronously, so the
		// test polls until it appears.
		AppTestSupport.waitFor(() -> "50%".equals(text(header, R.id.happiness_user_percent)));
		// 1.50 bills a day is 3 bills spread over the 2 days that have bills.
		assertEquals("当日共2笔记录 开心：1笔   一般：0笔   不爽：1笔 (日均1.50笔)",
				text(header, R.id.list_title, R.id.total_bill, R.id.total_bill_avg));

		// Monday-to-Sunday bars, the selected day's bar apart, and the daily budget line.
		View chart = header.findViewById(R.id.ll_chart_bar);
		// DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so adding 5 modulo 7 gives Monday index 0
		// and Sunday index 6; e.g. Wednesday (4) maps to 2.
		int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Series 1 sums to the selected day's 7500 alone, so all its other six bars are zero.
		double[] selected = series(chart, 1);
		assertEquals(7, selected.length);
		assertEquals(7500, selected[weekday], 0.001);
		assertEquals(7500, Arrays.stream(selected).sum(), 0.001);
		// Series 2 is the daily budget line at 10000 cents, i.e. 100 yuan.
		assertEquals(10000, series(chart, 2)[0], 0.001);

		// A bill row opens the bill.
		assertEquals(2, wrapped(list).getCount());
		// Which of today's two bills sorts first isn't fixed, so the extra amount is checked
		// against both.
		list.performItemClick(row(list, 1), 1, 1);
		Intent info = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(BillInfoActivity.class.getName(), info.getComponent().getClassName());
		String amount = ((Bill) info.getSerializableExtra("bill")).getAmount();
		assertTrue(amount, Arrays.asList("3000", "4500").contains(amount));

		header.findViewById(R.id.day_nextBtn).performClick();
		// Moving past today is refused with a toast, and the day stays on today.
		assertEquals("明天还没有到呢！", ShadowToast.getTextOfLatestToast());
		header.findViewById(R.id.day_perBtn).performClick();
		// Stepping back starts a recount, so the test waits before reading yesterday's 120.00 and
		// its one bill.
		settled(list);
		assertEquals(DateUtil.dateToStr(day(-1), "MM.dd(EEEE)") + " ￥120.00 当日共1笔记录",
				text(header, R.id.time, R.id.total_spend, R.id.list_title));
	}

	@Test
	public void reminderOpensTodaysReviewAndBackGoesHome() {
		spend(3000, "lunch", day(0), "0");
		// The isFromNotify extra opens the review as if launched from the reminder, which changes
		// what back does below.
		Intent intent = new Intent(app(), DayReviewActivity.class).putExtra("isFromNotify", true);
		DayReviewActivity activity = Robolectric.buildActivity(DayReviewActivity.class, intent).setup().get();
		assertEquals("日回顾", text(activity.getWindow().getDecorView(), R.id.title));
		// The day review list sits in the first child of the first child of the content view.
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0)).getChildAt(0);
		settled(list);
		assertEquals(DateUtil.dateToStr(day(0), "今日(EEEE)") + " ￥30.00", text(row(list, 0), R.id.time, R.id.total_spend));

		// Back from a reminder-launched review starts MainActivity and finishes this activity.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		Intent home = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/** Two quick taps on previous: the first count's cancel leaves the second's loading shown. */
	@Test
	public void aCancelledDayOrWeekCountLeavesItsReplacementLoading() throws Exception {
		// No data is needed: only the loading overlay during two overlapping counts is checked.
		View review = reviews(Robolectric.buildActivity(LifeActivity.class).setup().get());
		// Runs the same sequence for the day review (tab 0) and the week review (tab 1).
		for (int tab = 0; tab < 2; tab++) {
			ListView list = reviewList(review, tab);
			View loading = ((ViewGroup) list.getParent()).getChildAt(1);
			View previous = row(list, 0).findViewById(R.id.day_perBtn);
			CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
			// The first click starts a count. The blocker is then queued on the same serial
			// executor, so the count started by the second click cannot run until it is released.
			previous.performClick();
			// holds the count thread after the first count, so the second count waits
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				held.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			previous.performClick();
			// Once the blocker runs, the count ahead of it on the executor has ended.
			assertTrue(held.await(15, TimeUnit.SECONDS));
			ShadowLooper.idleMainLooper(); // the first count's onCancelled
			// The second count is still pending behind the blocker, so its loading overlay must
			// remain visible even though the first count was cancelled.
			assertEquals("tab " + tab, View.VISIBLE, loading.getVisibility());
			// Releasing the blocker lets the second count finish, so settled can see the overlay
			// hide before the next tab starts.
			release.countDown();
			settled(list);
		}
	}

	/** Opens the review tab, then the week (1) or month (2) tab; returns that review's list. */
	private ListView openTab(int tab, int id) {
		// A fresh activity, kept in the field so next() can read the intents it starts.
		activity = Robolectric.buildActivity(LifeActivity.class).setup().get();
		View review = reviews(activity);
		// Each of the two clicks needs its own pass through the fast-double-click guard.
		tap();
		activity.findViewById(R.id.banner_review).performClick();
		tap();
		review.findViewById(id).performClick();
		// The animator's displayed child must match the tab index that reviewList reads.
		assertEquals(tab, ((ViewAnimator) review.findViewById(R.id.viewAnimator)).getDisplayedChild());
		return reviewList(review, tab);
	}

	private static String category(View row) {
		// Reads a category row as name, bill count, amount and change against the previous period.
		return text(row, R.id.tv_category_name, R.id.tv_nums, R.id.tv_amount, R.id.tv_compare);
	}

	private Intent next() {
		// Returns the most recent intent started by the field activity, or null if none was
		// started since the last read.
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void weekReviewTotalsChartsAndCategoriesAgainstLastWeek() {
		// 40000 cents is 400 yuan for the month holding the week start; the week review compares
		// against a quarter of it, 100.
		budget(DateUtil.getWeekStart(new Date()), 40000); // 100 yuan a week
		spend(6000, "lunch", day(0), "0");
		spend(2000, "taxi", day(0), "1");
		// Last week's 40 makes 80 − 40 = 40 more. 餐饮 goes from 40 to 60, i.e. +50%, and 交通 from 0
		// to 20 shows +100%. The 20.00% is 80 of the 400 month budget, and −120 is all 60 + 20 +
		// 40 spent with no income.
		spend(4000, "lunch", day(-7), "2");
		ListView list = openTab(1, R.id.week);
		View header = row(list, 0);

		assertTrue(text(header, R.id.time).startsWith("本周("));
		// Spent 80 yuan: 20 under the weekly budget, 40 more than last week.
		assertEquals("￥80.00 ￥20.00 ￥40.00 20.00% ￥-120.00", text(header, R.id.total_spend, R.id.compare_avg,
				R.id.compare_yes, R.id.budget_spend, R.id.property_remain));
		// The tallest bar is today's 8000 cents, which is all of this week's spending.
		assertEquals(8000, Arrays.stream(series(header.findViewById(R.id.ll_chart_bar), 1)).max().getAsDouble(), 0.001);
		// 60 of 80 is 75% and 20 of 80 is 25%.
		assertEquals(Arrays.asList("餐饮:75.00%", "交通:25.00%"), slices(header.findViewById(R.id.ll_chart_pie)));
		assertEquals(2, wrapped(list).getCount());
		assertEquals("餐饮 1笔 60.00 比上周 +50%", category(row(list, 1)));
		assertEquals("交通 1笔 20.00 比上周 +100%", category(row(list, 2)));

		list.performItemClick(row(list, 1), 1, 1);
		Intent intent = next();
		assertEquals(ReviewCategoryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("餐饮", ((BillCategory) intent.getSerializableExtra("category")).getName());
		// A category opened from the week review carries type 0; from the month review it carries
		// 1.
		assertEquals(0, intent.getIntExtra("type", -1));
		assertEquals(DateUtil.getWeekStart(new Date()), intent.getSerializableExtra("start_date"));

		header.findViewById(R.id.day_nextBtn).performClick();
		// Moving past the current week is refused with a toast.
		assertEquals("下周还没有到呢！", ShadowToast.getTextOfLatestToast());
		header.findViewById(R.id.day_perBtn).performClick();
		settled(list);
		// The previous week holds only the 40 yuan lunch.
		assertEquals("￥40.00", text(header, R.id.total_spend));
	}

	@Test
	public void monthReviewTotalsChartsAndSpendIncomeSwitch() {
		// 100 yuan this month. The header then shows 100 − 80 = 20 left, income 6000 − 80 = 5920,
		// and a total balance of (6000 + 4000) − (80 + 40) = 9880.
		budget(day(0), 10000);
		spend(6000, "lunch", day(0), "0");
		spend(2000, "taxi", day(0), "1");
		income(500000, "salary", day(0));
		income(100000, "bonus", day(0));
		spend(4000, "lunch", month(-1), "2");
		income(400000, "salary", month(-1));
		ListView list = openTab(2, R.id.month);
		View header = row(list, 0);

		assertEquals("本月 ￥80.00 ￥6,000.00 ￥20.00 ￥5,920.00 总结余：￥9,880.00", text(header, R.id.time,
				R.id.total_spend, R.id.total_income, R.id.budget_spend, R.id.property_spend, R.id.property_remain));
		// The calendar quarter's spend and income bars.
		int inQuarter = Calendar.getInstance().get(Calendar.MONTH) % 3;
		View bars = header.findViewById(R.id.ll_chart_bar);
		// MONTH % 3 is the month's index within its calendar quarter, e.g. May (4) gives 1.
		assertEquals(8000, series(bars, 0)[inQuarter], 0.001);
		assertEquals(600000, series(bars, 1)[inQuarter], 0.001);
		assertEquals(Arrays.asList("餐饮:75.00%", "交通:25.00%"), slices(header.findViewById(R.id.ll_chart_pie_spend)));
		assertEquals("餐饮 1笔 60.00 比上月 +50%", category(row(list, 1)));
		assertEquals("交通 1笔 20.00 比上月 +100%", category(row(list, 2)));
		// Happiness 77 against last month's 50; one good bill of 60 in 80 yuan.
		assertEquals("比上一月上升27% 1 75.00% 午餐 打车", text(row(list, 3), R.id.happiness_increase,
				R.id.good_bills, R.id.good_rate, R.id.best_category, R.id.bad_category));

		// Switching to income swaps the spending pie for the income pie, and the category rows
		// list income instead.
		header.findViewById(R.id.income_switch).performClick();
		assertEquals(View.GONE, header.findViewById(R.id.ll_chart_pie_spend).getVisibility());
		assertEquals(View.VISIBLE, header.findViewById(R.id.ll_chart_pie_income).getVisibility());
		// 5000 of 6000 is 83.33% and 1000 of 6000 is 16.67%. Salary against last month's 4000 is
		// +25%, and the bonus against 0 shows +100%.
		assertEquals(Arrays.asList("工资:83.33%", "奖金:16.67%"), slices(header.findViewById(R.id.ll_chart_pie_income)));
		assertEquals("工资 1笔 5000.00 比上月 +25%", category(row(list, 1)));
		assertEquals("奖金 1笔 1000.00 比上月 +100%", category(row(list, 2)));
		// An income category opens IncomeListActivity bounded by this month's start and end, not
		// ReviewCategoryActivity.
		list.performItemClick(row(list, 1), 1, 1);
		Intent intent = next();
		assertEquals(IncomeListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("工资", ((BillCategory) intent.getSerializableExtra("category")).getName());
		assertEquals(DateUtil.getMonthStart(new Date()), intent.getSerializableExtra("start_date"));
		assertEquals(DateUtil.getMonthEnd(new Date()), intent.getSerializableExtra("end_date"));

		header.findViewById(R.id.spending_switch).performClick();
		// Back on spending, a category opens ReviewCategoryActivity again, now with the month's
		// type 1.
		list.performItemClick(row(list, 1), 1, 1);
		intent = next();
		assertEquals(ReviewCategoryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("餐饮", ((BillCategory) intent.getSerializableExtra("category")).getName());
		assertEquals(1, intent.getIntExtra("type", -1));

		header.findViewById(R.id.day_nextBtn).performClick();
		assertEquals("下月还没有到呢！", ShadowToast.getTextOfLatestToast());
		// The previous month holds the 40 yuan lunch and the 4000 yuan salary.
		header.findViewById(R.id.day_perBtn).performClick();
		settled(list);
		assertEquals(DateUtil.dateToStr(month(-1), "yyyy年MM月") + " ￥40.00 ￥4,000.00",
				text(header, R.id.time, R.id.total_spend, R.id.total_income));
	}
}
