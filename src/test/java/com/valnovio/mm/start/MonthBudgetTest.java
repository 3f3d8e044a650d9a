/*
 * Checks the screen that sets this month's budget. It can be reached from the life list or from
 * the month-start reminder. Amounts go in through the app's own keypad popup, opened by touching
 * the amount field. saved() reads back the stored amount for user 24001, in cents. One test covers
 * the two ways in and a normal save, one refuses empty and zero input, and one checks rounding of
 * a two-decimal amount.
 */
package com.valnovio.mm.start;

import static com.valnovio.mm.start.StartFixtures.next;
import static com.valnovio.mm.start.StartFixtures.tap;
import static com.valnovio.mm.start.StartFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.ui.budget.MonthBudgetActivity;
import com.valnovio.mm.ui.life.LifeActivity;
import com.valnovio.mm.ui.notify.MonthNotifyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** This month's budget, set from the life list or the month-start reminder. */
@RunWith(RobolectricTestRunner.class)
public class MonthBudgetTest {

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
		// Every test works on user 24001; saved() and the refusal test read budgets for that id.
		AppTestSupport.signIn("24001");
	}

	/** Touches the amount field, which opens the app's keypad, and types on it. */
	private static void type(Activity screen, String keys) {
		// A touch-down, not a click, is dispatched because the popup is opened from the touch.
		View field = screen.findViewById(R.id.amount);
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The keypad is the newest popup window of the application, and its content view holds the
		// keys.
		View pad = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (char c : keys.toCharArray()) {
			// '.' maps to the dot key and '<' to delete; a digit picks its key by c - '0', so '7'
			// gives index 7 and btn_number_7. Any other character would fall outside the array.
			pad.findViewById(c == '.' ? R.id.btn_dot : c == '<' ? R.id.btn_delete : new int[] { R.id.btn_number_0,
					R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3, R.id.btn_number_4, R.id.btn_number_5,
					R.id.btn_number_6, R.id.btn_number_7, R.id.btn_number_8, R.id.btn_number_9 }[c - '0']).performClick();
		}
		// Confirms the typed value into the field; without this the field keeps its old text.
		pad.findViewById(R.id.btn_ensure).performClick();
	}

	/**
	 * Needs a budget for 24001 in the current month, and returns its stored amount string parsed
	 * as a double of cents.
	 */
	private static double saved() {
		return Double.parseDouble(new BudgetDataBaseHelper(RuntimeEnvironment.getApplication())
				.getMonthBudget(new Date(), "24001").amount);
	}

	@Test
	public void monthBudgetIsShownAndSaved() {
		// 300000 cents, which the screen shows as 3000.00.
		StartFixtures.budget(0, 300000);
		// from the life list
		Activity life = Robolectric.buildActivity(LifeActivity.class).setup().get();
		tap(life.findViewById(R.id.set_budget));
		assertEquals(MonthBudgetActivity.class.getName(), next(life));
		// from the month-start reminder
		Intent remind = new Intent(RuntimeEnvironment.getApplication(), MonthNotifyActivity.class)
				.putExtra("hasBudget", true).putExtra("budget", 300000.0);
		Activity notify = Robolectric.buildActivity(MonthNotifyActivity.class, remind).setup().get();
		tap(notify.findViewById(R.id.notify_adjust));
		// The adjust button's intent is kept and used to build the budget screen, so any extras it
		// carries reach that screen.
		Intent intent = Shadows.shadowOf(notify).getNextStartedActivity();
		assertEquals(MonthBudgetActivity.class.getName(), intent.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(MonthBudgetActivity.class, intent).setup().get();
		// Stored cents divided by 100 and shown with two decimals.
		assertEquals("3000.00", text(screen, R.id.amount));
		type(screen, "2500");
		assertEquals("2500.00", text(screen, R.id.amount));
		tap(screen.findViewById(R.id.btn_save));
		// 2500.00 entered becomes 250000 cents.
		assertEquals(250000, saved(), 0.001);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyOrZeroBudgetIsRefused() {
		Activity screen = Robolectric.buildActivity(MonthBudgetActivity.class).setup().get();
		// No budget has been stored for this user in this test, so the field starts empty.
		assertEquals("", text(screen, R.id.amount));
		tap(screen.findViewById(R.id.btn_save));
		assertEquals("输入金额格式有误", ShadowToast.getTextOfLatestToast());
		// ".0" parses to zero, which moves the check from the format toast to the zero toast.
		type(screen, ".0");
		tap(screen.findViewById(R.id.btn_save));
		assertEquals("月度预算不能为0", ShadowToast.getTextOfLatestToast());
		// Neither refused save may write a row, and the screen stays open.
		assertNull(new BudgetDataBaseHelper(screen).getMonthBudget(new Date(), "24001"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aTwoDecimalBudgetIsSavedToTheCent() {
		// 2499.95 times 100 is 249994.99999999997 as a double
		Activity screen = Robolectric.buildActivity(MonthBudgetActivity.class).setup().get();
		type(screen, "2499.95");
		tap(screen.findViewById(R.id.btn_save));
		// A truncating cast would store 249994, outside the 0.001 tolerance, so the test passes
		// only if the value is rounded to the nearest cent.
		assertEquals(249995, saved(), 0.001);
	}
}
