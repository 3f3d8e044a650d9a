/*
 * Tests the home screen against stored property, budget, bills and a wish: the amounts shown, the
 * last four bills, the wish row and the screen each button starts. Further tests check that the
 * four bill slots are filled again when the home fragment's view is rebuilt, and that the week
 * chart draws under a locale that uses a comma as its decimal separator. setUp starts the server,
 * which the unread-message dot needs, signs in "22001" and stores one expense category whose id
 * the bills use.
 */
package com.valnovio.mm.start;

import static com.valnovio.mm.start.StartFixtures.bill;
import static com.valnovio.mm.start.StartFixtures.tap;
import static com.valnovio.mm.start.StartFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.db.PropertyDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.Property;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.ui.home.HomeFragment;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.home.QueryWeekBillFragment;
import com.valnovio.mm.ui.life.LifeActivity;
import com.valnovio.mm.ui.property.PropertyActivity;
import com.valnovio.mm.ui.wish.AddOrModifyWishActivity;
import com.valnovio.mm.ui.wish.WishInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The home screen's figures and buttons, and its bill slots when its view is made again. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Id of the expense category named "午餐". Each bill in these tests uses it.
	 */
	private String category;

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
		AppTestSupport.startServer();
		AppTestSupport.signIn("22001");
		// Some of these screens talk to the server, so it runs for every test here and tearDown
		// stops it.
		category = StartFixtures.expenseCategory("午餐");
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer();
	}

	/** The i-th second of this month. */
	private static Date second(int i) {
		Calendar ca = StartFixtures.monthStart(0);
		ca.add(Calendar.SECOND, i);
		return ca.getTime();
	}

	private static Intent started(MainActivity main, Class<?> cls) {
		// Takes the next started intent and checks its target class, so calls must follow the
		// order of the taps.
		Intent i = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void homeShowsFiguresAndOpensItsScreens() {
		Property property = new Property();
		property.id = "p-22001";
		property.account = "22001";
		// 1000000 hundredths is a property of 10,000.00.
		property.amount = 1000000;
		property.date = StartFixtures.monthStart(0).getTime();
		new PropertyDataBaseHelper(RuntimeEnvironment.getApplication()).updateOrAdd(property);
		// A budget of 3,000.00 for the current month.
		StartFixtures.budget(0, 300000);
		Bill newest = null;
		for (int i = 1; i <= 5; i++) {
			// Five expenses of 10 to 50, one second apart, so the last bill (50) is the newest and
			// they total 150.
			newest = bill("2", String.valueOf(i * 1000), second(i), category);
		}
		// The wish aims at 5,000.00 with 200.00 saved toward it.
		Wish wish = StartFixtures.wish("旅行基金", 500000, 20000);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains the intents the main screen started while launching, so started() sees only those
		// the taps start.
		while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
		}

		// property 10,000 less 150 spent; what is free after the budget left and the wish's savings
		assertEquals("￥9,850.00", text(main, R.id.property));
		// 9,850 − 2,850 budget left − 200 wish savings = 6,800.
		assertEquals("￥6,800.00", text(main, R.id.divisible));
		assertEquals(new SimpleDateFormat("MM月开支").format(new Date()), text(main, R.id.budget_title));
		// 3,000 budget − 150 spent = 2,850.
		assertEquals("预算余额￥2,850.00", text(main, R.id.budget_balance));
		// the last four bills, newest first
		View bill0 = main.findViewById(R.id.bill0);
		assertEquals("午餐", text(bill0, R.id.name));
		// The amount is split into its whole part with the point and its two-digit fraction in a
		// separate view.
		assertEquals("￥50.", text(bill0, R.id.amount));
		assertEquals("00", text(bill0, R.id.amount_short));
		assertEquals(new SimpleDateFormat("MM.dd HH:mm").format(second(5)), text(bill0, R.id.time));
		// The fourth slot holds the fourth newest bill, i = 2, which is 20.
		assertEquals("￥20.", text(main.findViewById(R.id.bill3), R.id.amount));
		// the wish
		assertEquals(0, ((ViewSwitcher) main.findViewById(R.id.view_switcher)).getDisplayedChild());
		ListView list = (ListView) main.findViewById(R.id.list);
		View row = list.getChildAt(1);
		assertEquals("旅行基金", text(row, R.id.name));
		// Saved amount over target: 20000 and 500000 hundredths.
		assertEquals("￥200.00/￥5,000.00", text(row, R.id.budget));

		tap(main.findViewById(R.id.property_wrap));
		started(main, PropertyActivity.class);
		tap(main.findViewById(R.id.add_wish));
		assertTrue(started(main, AddOrModifyWishActivity.class).getBooleanExtra("BUNDLE_KEY_TYPE", false));
		// Clicking the row starts the wish's detail screen with the wish's id.
		list.performItemClick(row, 1, 1);
		assertEquals(wish.getId(), started(main, WishInfoActivity.class).getStringExtra("BUNDLE_WISH_ID"));
		tap(bill0);
		Bill shown = (Bill) started(main, BillInfoActivity.class).getSerializableExtra("bill");
		assertEquals(newest.getCid(), shown.getCid());
		tap(main.findViewById(R.id.more_life_bill));
		assertEquals(0, started(main, LifeActivity.class).getIntExtra("page", -1));
		tap(main.findViewById(R.id.more_life_review));
		// The two "more" buttons open the same screen on pages 0 and 1.
		assertEquals(1, started(main, LifeActivity.class).getIntExtra("page", -1));
		tap(main.findViewById(R.id.add_life_bill));
		started(main, BillEditActivity.class);

		// the server has unread messages for a new user
		final View dot = main.findViewById(R.id.unread_message);
		// The unread count comes from the server after the screen is up, so this polls.
		AppTestSupport.waitFor(() -> dot.getVisibility() == View.VISIBLE);
	}

	@Test
	public void billSlotsStayFourWhenTheViewIsMadeAgain() {
		bill("2", "1234", second(1), category);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// hosted in a container, as a fragment whose view is dropped and made again (detach, attach)
		Fragment home = new HomeFragment();
		// commitNow runs each transaction at once, so the view is dropped and rebuilt before the
		// asserts.
		main.getFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
		main.getFragmentManager().beginTransaction().detach(home).commitNow();
		main.getFragmentManager().beginTransaction().attach(home).commitNow();

		// the new view's first slot holds the bill, its others are blank
		View view = home.getView();
		assertEquals("午餐", text(view.findViewById(R.id.bill0), R.id.name));
		// 1234 hundredths shows its whole part as "￥12.".
		assertEquals("￥12.", text(view.findViewById(R.id.bill0), R.id.amount));
		// Slots without a bill are left blank, not filled from the earlier view.
		assertEquals("", text(view.findViewById(R.id.bill1), R.id.name));
	}

	@Test
	public void weekBillChartsDrawWhereTheDecimalSeparatorIsAComma() {
		bill("2", "1250", new Date(), category);
		Locale locale = Locale.getDefault();
		// The German locale uses a comma as its decimal separator. The finally block restores the
		// original locale for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			QueryWeekBillFragment week = QueryWeekBillFragment.newInstance();
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, week).commit();
			// Runs the pending add now, so the fragment's view exists for the checks below.
			host.getSupportFragmentManager().executePendingTransactions();

			// the week's one bill was a good one, and the bars are drawn
			assertEquals("100%", text(week.getView(), R.id.tv_compare));
			assertEquals(1, ((ViewGroup) week.getView().findViewById(R.id.ll_chart_bar)).getChildCount());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
