/*
 * Exercises the reminder alarms that AlarmManagerUtil and MainActivity schedule. Each alarm is
 * then delivered through its receiver, and the popup activity it starts is opened. Alarms are
 * found in the shadow AlarmManager by the receiver class their PendingIntent names. fire cancels
 * one-shot alarms before running the receiver, so any alarm the receiver schedules again is the
 * only one left to find. Expected times are worked out with Calendar in the default time zone.
 * Popup texts are checked against bills and budgets that ReminderData writes in cents.
 */
package com.valnovio.mm.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.dayreview.DayReviewActivity;
import com.valnovio.mm.recevier.AlarmMontheReceiver;
import com.valnovio.mm.recevier.AlarmMonthsReceiver;
import com.valnovio.mm.recevier.AlarmReceiver;
import com.valnovio.mm.recevier.AlarmWeekReceiver;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.OtherFeedbackActivity;
import com.valnovio.mm.ui.budget.MonthBudgetActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.notify.AfterUsedNotifyActivity;
import com.valnovio.mm.ui.notify.DayNotifyActivity;
import com.valnovio.mm.ui.notify.MonthEndNotifyActivity;
import com.valnovio.mm.ui.notify.MonthNotifyActivity;
import com.valnovio.mm.utils.AlarmManagerUtil;
import com.valnovio.mm.utils.BillUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Daily, month-start, month-end and weekly reminders: alarms, receivers and their popups. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	/**
	 * One day in milliseconds. It is the daily alarm's repeat interval, and seven of it is the
	 * weekly one's.
	 */
	private static final long DAY = AlarmManager.INTERVAL_DAY;

	private Application app;
	private AlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		ReminderData.resetStatics();
		// BillUtil.budget is static, so a value set in one test (see
		// monthReceiversUseTheLoadedBudget) would otherwise carry into the next.
		BillUtil.budget = null;
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		AppTestSupport.signIn("u-notify");
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer();
	}

	@Test
	public void mainScreenSchedulesTheReminders() {
		AppTestSupport.startServer();
		// before and after bracket the setup, so times derived from "now" can be checked as a
		// range.
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(MainActivity.class).setup();
		long after = System.currentTimeMillis();

		// Month start is the 1st of next month at 09:00. Month end is the last day of this month
		// at 09:00.
		assertAt(alarm(AlarmMonthsReceiver.class), 1, 1, 9);
		assertAt(alarm(AlarmMontheReceiver.class), 0, -1, 9);
		ScheduledAlarm week = alarm(AlarmWeekReceiver.class);
		assertEquals(7 * DAY, week.getIntervalMs());
		// The weekly alarm first fires seven calendar days after setup and then repeats every 7 *
		// DAY.
		assertTrue(week.getTriggerAtMs() >= plusDays(before, 7) && week.getTriggerAtMs() <= plusDays(after, 7));
		assertDailyRule(before, after);
	}

	@Test
	public void noDailyReminderWhenNotificationsAreOff() {
		AppTestSupport.startServer();
		// With isNotif false the daily alarm is left out, while the month alarms are still
		// scheduled.
		GlobalObject.isNotif = false;
		Robolectric.buildActivity(MainActivity.class).setup();

		assertNotNull(alarm(AlarmMonthsReceiver.class));
		assertNull(alarm(AlarmReceiver.class));
	}

	@Test
	public void dailyReminderShowsTodaysSpendAndOpensDayReview() {
		String lunch = ReminderData.addExpenseCategory(app, "午餐");
		Date now = new Date();
		ReminderData.addBill(app, lunch, "2", 1200, now);
		ReminderData.addBill(app, lunch, "2", 5000, now);
		// neither income nor another day counts
		ReminderData.addBill(app, lunch, "1", 90000, now);
		ReminderData.addBill(app, lunch, "2", 80000, new Date(now.getTime() - 2 * DAY));

		long before = System.currentTimeMillis();
		AlarmManagerUtil.sendDayNotifyBroadcast(app);
		assertDailyRule(before, System.currentTimeMillis());
		// The scheduled alarm's own saved intent is fired, so the popup shows what the alarm would
		// deliver.
		Activity popup = open(DayNotifyActivity.class, fire(savedIntent(alarm(AlarmReceiver.class))));

		// Only today's expenses count: 1200 + 5000 = 6200 cents, shown as 62.00. The largest
		// single expense, 5000, shows as 50.00.
		assertEquals("今日支出:62.00,单笔最高支出午餐50.00", text(popup, R.id.notify_content));
		popup.findViewById(R.id.go_more).performClick();
		Intent review = Shadows.shadowOf(popup).getNextStartedActivity();
		assertEquals(DayReviewActivity.class.getName(), review.getComponent().getClassName());
		assertTrue(review.getBooleanExtra("isFromNotify", false));
		// Opening the review also finishes the popup.
		assertTrue(popup.isFinishing());
	}

	@Test
	public void dailyReminderWithoutSpend() {
		// With no bills, the popup shows the no-spend text, and close only finishes it.
		Activity popup = open(DayNotifyActivity.class, fire(new Intent(app, AlarmReceiver.class)));

		assertEquals("亲,你今天还没消费哦", text(popup, R.id.notify_content));
		popup.findViewById(R.id.close_notify).performClick();
		assertTrue(popup.isFinishing());
	}

	/** Asked at 22:00 (a zone where it is 22:00 now), the daily reminder starts tomorrow at 21:00. */
	@Test
	public void dailyReminderAskedAfterNineStartsTomorrow() {
		TimeZone zone = TimeZone.getDefault();
		// offset is the zone that makes the local time 22:xx now. At 14:00 UTC, (22 - 14 + 24) %
		// 24 = 8, which gives GMT+08:00. At 03:00 UTC it is 19, which is folded to -5 as
		// GMT-05:00.
		int offset = (22 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
		try {
			long before = System.currentTimeMillis();
			AlarmManagerUtil.sendDayNotifyBroadcast(app);
			// Confirms the premise that the local hour is already 21 or later, so the next 21:00
			// is tomorrow's.
			assertTrue(hour(before) >= 21);
			assertDailyRule(before, System.currentTimeMillis());
		} finally {
			// The default zone is shared by the whole JVM, so it is restored even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void monthStartReminderShowsBudgetAndSchedulesTheNext() {
		ReminderData.saveBudget(app, 300000);
		// A weekly alarm is scheduled first, so that it can be checked to survive once the budget
		// screen opens.
		AlarmManagerUtil.sendWeekNotifyBroadcast(app);
		AlarmManagerUtil.sendMonthsNotifyBroadcast(app);
		// If the month-start alarm is one-shot, fire removes it, so the alarm found afterwards is
		// the one the receiver scheduled for next month.
		Activity popup = open(MonthNotifyActivity.class, fire(alarm(AlarmMonthsReceiver.class)));

		// A budget of 300000 cents shows as 3000.00 for the month.
		assertEquals("本月计划开支:3000.00,日均可用:100.00", text(popup, R.id.notify_content));
		assertAt(alarm(AlarmMonthsReceiver.class), 1, 1, 9);
		popup.findViewById(R.id.notify_adjust).performClick();
		assertEquals(MonthBudgetActivity.class.getName(),
				Shadows.shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(popup.isFinishing());
		// adjusting the budget keeps the other reminders
		assertNotNull(alarm(AlarmWeekReceiver.class));
		assertAt(alarm(AlarmMonthsReceiver.class), 1, 1, 9);
	}

	@Test
	public void monthEndReminderShowsOverspendAndSchedulesTheNext() {
		ReminderData.saveBudget(app, 300000);
		String rent = ReminderData.addExpenseCategory(app, "房租");
		ReminderData.addBill(app, rent, "2", 200000, new Date());
		ReminderData.addBill(app, rent, "2", 120000, new Date());
		AlarmManagerUtil.sendMontheNotifyBroadcast(app, true);
		Activity popup = open(MonthEndNotifyActivity.class, fire(alarm(AlarmMontheReceiver.class)));

		// 200000 + 120000 = 320000 cents spent against a 300000 budget, which shows as 3200.00
		// spent and 200.00 over.
		assertEquals("月支出:3200.00,较预算超支:200.00", text(popup, R.id.notify_content));
		// After firing, the next month-end alarm is on the last day of next month at 09:00.
		assertAt(alarm(AlarmMontheReceiver.class), 1, -1, 9);
		popup.findViewById(R.id.go_more).performClick();
		Intent main = Shadows.shadowOf(popup).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("isFromNotify", false));
	}

	/** Regression: both month receivers read BillUtil.budget (set by nothing) instead of the budget they load. */
	@Test
	public void monthReceiversUseTheLoadedBudget() {
		Budget stale = new Budget();
		stale.amount = "100";
		// A static budget of 100 is planted. The checks pass only if the receivers use the 300000
		// budget read from the database.
		BillUtil.budget = stale;
		ReminderData.saveBudget(app, 300000);
		String food = ReminderData.addExpenseCategory(app, "早餐");
		ReminderData.addBill(app, food, "2", 1000, new Date());

		Intent start = fire(new Intent(app, AlarmMonthsReceiver.class));
		// Extras are cents held as doubles. over_spend is spend minus budget, 1000 - 300000 =
		// -299000, so it is negative when under budget.
		assertEquals(300000.0, start.getDoubleExtra("budget", 0), 0.001);
		Intent end = fire(new Intent(app, AlarmMontheReceiver.class));
		assertEquals(1000.0, end.getDoubleExtra("month_spend", 0), 0.001);
		assertEquals(1000.0 - 300000, end.getDoubleExtra("over_spend", 0), 0.001);
		// under budget shows no overspend
		assertEquals("月支出:10.00,较预算超支:0.00", text(open(MonthEndNotifyActivity.class, end), R.id.notify_content));
	}

	@Test
	public void monthRemindersWithoutBudget() {
		// No budget was saved, so both popups show the same no-budget text.
		Activity start = open(MonthNotifyActivity.class, fire(new Intent(app, AlarmMonthsReceiver.class)));
		Activity end = open(MonthEndNotifyActivity.class, fire(new Intent(app, AlarmMontheReceiver.class)));

		assertEquals("你还未设置预算", text(start, R.id.notify_content));
		assertEquals("你还未设置预算", text(end, R.id.notify_content));
	}

	@Test
	public void weeklyReminderOpensAfterUsedPopup() {
		long before = System.currentTimeMillis();
		AlarmManagerUtil.sendWeekNotifyBroadcast(app);
		ScheduledAlarm week = alarm(AlarmWeekReceiver.class);
		assertEquals(7 * DAY, week.getIntervalMs());
		// Only the lower bound is checked, since the first trigger is seven days after the call.
		assertTrue(week.getTriggerAtMs() >= plusDays(before, 7));

		// A repeating alarm stays scheduled, because fire cancels only alarms with a zero
		// interval.
		Activity popup = open(AfterUsedNotifyActivity.class, fire(week));
		popup.findViewById(R.id.go_feedback).performClick();
		assertEquals(OtherFeedbackActivity.class.getName(),
				Shadows.shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(popup.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	/** The scheduled alarm whose broadcast goes to the receiver, or null. */
	private ScheduledAlarm alarm(Class<? extends BroadcastReceiver> receiver) {
		// Matches on the class of the saved intent's component and returns the first match, so an
		// older alarm for the same receiver would hide a newer one.
		for (ScheduledAlarm a : Shadows.shadowOf(alarms).getScheduledAlarms()) {
			if (receiver.getName().equals(savedIntent(a).getComponent().getClassName())) {
				return a;
			}
		}
		return null;
	}

	private static Intent savedIntent(ScheduledAlarm alarm) {
		return Shadows.shadowOf(alarm.operation).getSavedIntent();
	}

	/** Delivers the alarm as the system does (a one-shot alarm is gone once fired). */
	private Intent fire(ScheduledAlarm alarm) {
		// A zero interval means one-shot. Cancelling it matches the system dropping a delivered
		// alarm, so alarm() later finds only what the receiver scheduled anew.
		if (alarm.getIntervalMs() == 0) {
			alarms.cancel(alarm.operation);
		}
		return fire(savedIntent(alarm));
	}

	/** Runs the receiver the intent names and returns the activity it starts. */
	private Intent fire(Intent broadcast) {
		try {
			// The receiver is created by reflection from the intent's component, so it needs a
			// public no-argument constructor. Reflection failures are turned into assertion
			// errors.
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName())
					.newInstance();
			receiver.onReceive(app, broadcast);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// The receiver runs on the application context, so the activity it starts must carry
		// NEW_TASK. A missing start or a missing flag fails here.
		Intent started = Shadows.shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return started;
	}

	private static Activity open(Class<? extends Activity> type, Intent intent) {
		// Checks that the intent targets the expected popup before taking it through the full
		// lifecycle.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static long plusDays(long millis, int days) {
		// Adding to Calendar.DATE moves by calendar days in the default zone, so across a daylight
		// saving change the result can differ from adding 7 * DAY.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.add(Calendar.DATE, days);
		return c.getTimeInMillis();
	}

	/** The rule: daily from the next 21:00 on (today's when asked before 21:00, else tomorrow's). */
	private void assertDailyRule(long before, long after) {
		ScheduledAlarm daily = alarm(AlarmReceiver.class);
		assertNotNull(daily);
		// RTC is wall-clock time that does not wake the device.
		assertEquals(AlarmManager.RTC, daily.getType());
		assertEquals(DAY, daily.getIntervalMs());
		// %tT formats the trigger as local HH:mm:ss, so it must fall exactly on 21:00:00.
		assertEquals("21:00:00", String.format("%tT", daily.getTriggerAtMs()));
		// The trigger must be strictly after the call and no more than a day after it ends, which
		// allows today's 21:00 or tomorrow's.
		assertTrue(daily.getTriggerAtMs() > before && daily.getTriggerAtMs() <= plusDays(after, 1));
	}

	private static int hour(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Asserts the alarm goes off at hour:00:00 on a day relative to now: monthOffset months on, day
	 * 1..31, -1 for the month's last day, 0 for today.
	 */
	private static void assertAt(ScheduledAlarm alarm, int monthOffset, int day, int hour) {
		assertNotNull(alarm);
		Calendar want = Calendar.getInstance();
		// A day of 0 leaves want on today's date.
		if (day != 0) {
			// Starts from the 1st, moves monthOffset months, then sets the day. A day of -1
			// resolves to getActualMaximum, for example 30 for April.
			want.set(Calendar.DATE, 1);
			want.add(Calendar.MONTH, monthOffset);
			want.set(Calendar.DATE, day > 0 ? day : want.getActualMaximum(Calendar.DATE));
		}
		Calendar got = Calendar.getInstance();
		got.setTimeInMillis(alarm.getTriggerAtMs());
		// The date is compared as yyyy-MM-dd and the time separately, so a failure message shows
		// which part differs.
		assertEquals(String.format("%tF", want), String.format("%tF", got));
		assertEquals(String.format("%02d:00:00", hour), String.format("%tT", got));
	}
}
