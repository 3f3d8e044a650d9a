package com.valnovio.mm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.ui.DataSyncActivity;
import com.valnovio.mm.ui.LoginActivity;
import com.valnovio.mm.ui.SplashActivity;
import com.valnovio.mm.ui.guide.AddBudgetActivity;
import com.valnovio.mm.ui.guide.GuideActivity;
import com.valnovio.mm.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its host would: the backend stand-in on 127.0.0.1, then SplashActivity from the
 * launcher, once for a new user and once for a returning one, printing where each start lands.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppTestSupport.startServer();
		try {
			System.out.println("StartApp: new user       -> " + launch());

			// The user signs in with QQ, and the guide saves the first month budget.
			Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			Intent next = tap(login, R.id.qq_login);
			Activity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
			Activity step = Robolectric.buildActivity(AddBudgetActivity.class, tap(guide, R.id.go_budget)).setup().get();
			tap(step, R.id.btn_right);
			String budget = new BudgetDataBaseHelper(step).getMonthBudget(new Date(), UserManager.getUserId()).amount;
			// Next start: the first download of the user's data, which then goes on by itself.
			if (launch().equals("DataSyncActivity")) {
				Activity sync = Robolectric.buildActivity(DataSyncActivity.class).setup().get();
				AppTestSupport.waitFor(() -> Shadows.shadowOf(sync).peekNextStartedActivity() != null);
			}
			int categories = new BillCategoryBaseHelper(step).getTwoLevelUsedAllList(UserManager.getUserId(), "2").size();
			System.out.println("StartApp: (signed in through LoginActivity as server user " + UserManager.getUserId()
					+ ", month budget " + Utils.formatMoneyNoUnit(budget) + ", " + categories
					+ " expense categories downloaded)");

			System.out.println("StartApp: returning user -> " + launch());
		} finally {
			AppTestSupport.stopServer();
		}
	}

	/** Opens the app from the launcher, lets the splash's second pass, and returns the screen it went to. */
	private static String launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		String screen = next.getComponent().getClassName();
		return screen.substring(screen.lastIndexOf('.') + 1);
	}

	/** A user's tap, a while after the last one (the app ignores taps within half a second); returns the screen it opened. */
	private static Intent tap(Activity a, int id) {
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		View v = a.findViewById(id);
		v.performClick();
		AppTestSupport.waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
		return Shadows.shadowOf(a).getNextStartedActivity();
	}
}
