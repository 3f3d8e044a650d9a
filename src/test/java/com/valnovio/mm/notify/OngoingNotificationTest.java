/*
 * Checks the ongoing budget notification that GlobalObject.showBudgetNotification posts. The test
 * fetches id 10 from the shadow NotificationManager and inflates its RemoteViews into a
 * FrameLayout, so texts and visibilities can be read from real views. ReminderData writes the
 * budgets, categories and bills, all in cents, to the app's own databases. The tests cover the
 * signed-out, no-budget, spending and overspending layouts, the refresh after BillEditActivity
 * saves a bill, the rebuild by BootReceiver and the LED colour value.
 */
package com.valnovio.mm.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.data.PreferencesManager;
import com.valnovio.mm.recevier.BootReceiver;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.SplashActivity;
import com.valnovio.mm.ui.bill.BillEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Date;

/** The ongoing budget notification (id 10) that GlobalObject keeps. */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {
	private Application app;
	private NotificationManager manager;

	@Before
	public void setUp() throws Exception {
		// Clears the signed-in user and the shared statics. The first test relies on this, since
		// it starts signed out.
		ReminderData.resetStatics();
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer();
	}

	@Test
	public void showsLoginNoBudgetOrSpendAgainstBudget() {
		// While signed out, the text is a login prompt, the quick-add button is hidden and a tap
		// opens SplashActivity.
		GlobalObject.showBudgetNotification(app);
		View shown = shown();
		assertEquals("未登录,点击进入", text(shown, R.id.login));
		assertEquals(View.INVISIBLE, shown.findViewById(R.id.short_add).getVisibility());
		Intent tap = Shadows.shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

		AppTestSupport.signIn("u-ongoing");
		GlobalObject.showBudgetNotification(app);
		assertEquals("未设置预算", text(shown(), R.id.login));

		// Amounts are cents. A 300000 budget and a 5000 expense today leave 295000, shown as
		// ￥2,950.00, with ￥50.00 spent today.
		ReminderData.saveBudget(app, 300000);
		ReminderData.addBill(app, ReminderData.addExpenseCategory(app, "午餐"), "2", 5000, new Date());
		GlobalObject.showBudgetNotification(app);
		shown = shown();
		assertEquals(View.INVISIBLE, shown.findViewById(R.id.login).getVisibility());
		assertEquals("剩余￥2,950.00", text(shown, R.id.short_total));
		assertEquals("今日￥50.00", text(shown, R.id.short_useage));
		// The bar works in raw cents: its max is the budget and its progress is the amount spent.
		ProgressBar progress = (ProgressBar) shown.findViewById(R.id.progress);
		assertEquals(300000, progress.getMax());
		assertEquals(5000, progress.getProgress());
		// FLAG_NO_CLEAR stops the notification from being removed when the user clears all
		// notifications.
		assertTrue((notification().flags & Notification.FLAG_NO_CLEAR) != 0);
	}

	@Test
	public void refreshedAfterABillIsSavedAndItsPlusOpensBillEdit() throws Exception {
		AppTestSupport.startServer();
		AppTestSupport.signIn("u-ongoing");
		ReminderData.saveBudget(app, 300000);
		ReminderData.addExpenseCategory(app, "午餐");
		GlobalObject.showBudgetNotification(app);
		View shown = shown();
		// No bills exist yet, so the balance is the full 300000 cents.
		assertEquals("剩余￥3,000.00", text(shown, R.id.short_total));

		shown.findViewById(R.id.short_add).performClick();
		Intent add = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(BillEditActivity.class.getName(), add.getComponent().getClassName());
		// The plus button's intent carries isFromNotification. It is replayed into
		// BillEditActivity to save a bill.
		assertTrue(add.getBooleanExtra("isFromNotification", false));

		BillEditActivity edit = Robolectric.buildActivity(BillEditActivity.class, add).setup().get();
		((TextView) edit.findViewById(R.id.et_amount)).setText("120.5");
		AppTestSupport.allowTap();
		// Saving 120.5 updates the notification without another showBudgetNotification call:
		// 300000 minus 12050 cents leaves ￥2,879.50.
		edit.findViewById(R.id.btn_save).performClick();
		shown = shown();
		assertEquals("剩余￥2,879.50", text(shown, R.id.short_total));
		assertEquals("今日￥120.50", text(shown, R.id.short_useage));
	}

	/** Rule: past the budget, the overspend shows and the balance hides. */
	@Test
	public void overspendShowsInstead() {
		AppTestSupport.signIn("u-ongoing");
		ReminderData.saveBudget(app, 300000);
		// 310000 spent against a 300000 budget is 10000 cents over, shown as ￥100.00.
		ReminderData.addBill(app, ReminderData.addExpenseCategory(app, "房租"), "2", 310000, new Date());
		GlobalObject.showBudgetNotification(app);

		View shown = shown();
		assertEquals("超支￥100.00", text(shown, R.id.short_useage));
		assertEquals(View.INVISIBLE, shown.findViewById(R.id.short_total).getVisibility());
	}

	@Test
	public void bootRebuildsItWhenShortAccountIsOn() {
		AppTestSupport.signIn("u-ongoing");
		ReminderData.saveBudget(app, 200000);
		// GlobalObject.notification is cleared, so the notification seen after boot must come from
		// BootReceiver's path.
		GlobalObject.notification = null;

		// SHORT_ACCOUNT has not been written yet, and the receiver still posts the notification.
		// 200000 cents shows as ￥2,000.00.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("剩余￥2,000.00", text(shown(), R.id.short_total));

		// cancelAll empties the manager, so a missing id 10 below can only mean the receiver
		// posted nothing.
		manager.cancelAll();
		new PreferencesManager(app).putBoolean("SHORT_ACCOUNT", false);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(Shadows.shadowOf(manager).getNotification(10));
	}

	/** Regression: the LED colour was a resource id (R.color.black), not a colour. */
	@Test
	public void ledColourIsAColour() {
		GlobalObject.showBudgetNotification(app);
		// getColor resolves the resource to its ARGB value. The second check rules out the raw
		// resource id.
		assertEquals(app.getResources().getColor(R.color.black), notification().ledARGB);
		assertNotEquals(R.color.black, notification().ledARGB);
	}

	private Notification notification() {
		Notification n = Shadows.shadowOf(manager).getNotification(10);
		assertNotNull(n);
		return n;
	}

	/** The notification's view as the status bar draws it. */
	private View shown() {
		// RemoteViews.apply inflates the layout as the status bar would. The FrameLayout only
		// serves as the parent for inflation.
		return notification().contentView.apply(app, new FrameLayout(app));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
