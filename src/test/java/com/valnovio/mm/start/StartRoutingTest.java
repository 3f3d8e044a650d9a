package com.valnovio.mm.start;

import static com.valnovio.mm.start.StartFixtures.budget;
import static com.valnovio.mm.start.StartFixtures.expenseCategory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.ui.DataSyncActivity;
import com.valnovio.mm.ui.LoginActivity;
import com.valnovio.mm.ui.SplashActivity;
import com.valnovio.mm.ui.guide.GuideActivity;
import com.valnovio.mm.ui.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Where SplashActivity sends the user after its one second. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
	}

	/** Starts the splash as the launcher does and returns the screen it went to. */
	private static Intent start(Intent launch) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertNull("nothing before the second is up", Shadows.shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		return next;
	}

	private static String start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).getComponent().getClassName();
	}

	@Test
	public void splashRoutesByUserBudgetCategoriesAndGuide() {
		// a new user meets the login screen, which opens
		Intent next = start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(LoginActivity.class, next).setup();

		// signed in but never saved a budget: logged out, back to login
		AppTestSupport.signIn("20001");
		assertEquals(LoginActivity.class.getName(), start());
		UserManager.initUser();
		assertNull(UserManager.getUser());

		// last month's budget only: this month's is made from it, then on to the first download
		AppTestSupport.signIn("20002");
		budget(-1, 150000);
		assertEquals(DataSyncActivity.class.getName(), start());
		Budget made = new BudgetDataBaseHelper(RuntimeEnvironment.getApplication()).getMonthBudget(new Date(), "20002");
		assertEquals(150000, Double.parseDouble(made.amount), 0.001);

		// categories there, no wish yet: the wish guide, once
		expenseCategory("午餐");
		assertEquals(GuideActivity.class.getName(), start());

		// then the main screen, with the launch extras passed on
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("from", "notify");
		next = start(launch);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("notify", next.getStringExtra("from"));

		// the day-review launch goes straight to the main screen
		next = start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("go_day_review", true));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFromNotify", false));
	}
}
