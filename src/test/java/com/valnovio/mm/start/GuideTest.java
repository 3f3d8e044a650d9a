/*
 * Runs the first-run guide as a new user with no budget: from the guide screen to the wish list,
 * back from a wish pick, through the property and monthly budget step, and on to the main screen,
 * checking what is saved. A second test checks that the budget step refuses a zero budget and
 * stays put until a real amount is entered. The keypad helper types into the number popup that the
 * budget edit button opens.
 */
package com.valnovio.mm.start;

import static com.valnovio.mm.start.StartFixtures.next;
import static com.valnovio.mm.start.StartFixtures.tap;
import static com.valnovio.mm.start.StartFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.db.PropertyDataBaseHelper;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.ui.guide.AddBudgetActivity;
import com.valnovio.mm.ui.guide.GuideActivity;
import com.valnovio.mm.ui.guide.WishListActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.wish.SelectWishTemplateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The first-run guide through wishes and budget, and the zero-budget rule of its last step. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
		// Account "21001" has no budget, so the budget step starts from its defaults.
		AppTestSupport.signIn("21001"); // new user: no budget yet
	}

	/** Types an amount on the number keypad that the tapped edit button opened, then confirms. */
	private static void keypad(String digits) {
		// The keypad is the newest popup, opened by the edit button tapped just before.
		PopupWindow pad = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = pad.getContentView();
		for (char c : digits.toCharArray()) {
			// '.' maps to the dot key and each digit indexes the key table by c - '0'. Any other
			// character would fall outside the table and throw.
			int id = c == '.' ? R.id.btn_dot : new int[] { R.id.btn_number_0, R.id.btn_number_1, R.id.btn_number_2,
					R.id.btn_number_3, R.id.btn_number_4, R.id.btn_number_5, R.id.btn_number_6, R.id.btn_number_7,
					R.id.btn_number_8, R.id.btn_number_9 }[c - '0'];
			// Clicks directly, without the tap helper, because the keypad keys are pressed in
			// quick succession.
			v.findViewById(id).performClick();
		}
		// The ensure key writes the typed amount back to the budget field.
		v.findViewById(R.id.btn_ensure).performClick();
	}

	@Test
	public void guideLeadsThroughWishesAndBudgetToMain() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		tap(guide.findViewById(R.id.go_wish));
		Intent toWishes = Shadows.shadowOf(guide).getNextStartedActivity();
		assertEquals(WishListActivity.class.getName(), toWishes.getComponent().getClassName());
		// The flag tells the wish list it was opened from the guide.
		assertTrue(toWishes.getBooleanExtra("isFromGuideActivity", false));
		assertTrue(guide.isFinishing());

		// the wishes step first sends the user to pick a wish; one comes back
		ActivityController<WishListActivity> wishes = Robolectric.buildActivity(WishListActivity.class, toWishes).setup();
		// A wish list with no wishes starts the wish template picker at once.
		assertEquals(SelectWishTemplateActivity.class.getName(), next(wishes.get()));
		StartFixtures.wish("旅行基金", 500000, 0);
		// Pausing and resuming makes the screen reload its list, now that a wish is stored.
		wishes.pause().resume();
		// The stored target of 500000 hundredths is shown as 5,000.00.
		assertEquals("我有1个梦想共需要￥5,000.00", text(wishes.get(), R.id.header));
		tap(wishes.get().findViewById(R.id.btn_right));
		Intent toBudget = Shadows.shadowOf(wishes.get()).getNextStartedActivity();
		assertEquals(AddBudgetActivity.class.getName(), toBudget.getComponent().getClassName());

		// property by seek bar, month budget by keypad
		Activity step = Robolectric.buildActivity(AddBudgetActivity.class, toBudget).setup().get();
		// The defaults before any change are 20,000.00 of property and a 3,000.00 budget.
		assertEquals("20,000.00", text(step, R.id.property));
		assertEquals("3,000.00", text(step, R.id.budget));
		((SeekBar) step.findViewById(R.id.propertySeekBar)).setProgress(60);
		// A seek bar progress of 60 sets the property to 100,000.00.
		assertEquals("100,000.00", text(step, R.id.property));
		tap(step.findViewById(R.id.budget_edit));
		keypad("4500");
		assertEquals("4,500.00", text(step, R.id.budget));
		// The amount left for wishes is the property less the budget: 100,000 − 4,500 = 95,500.
		assertEquals("可分配给梦想：95,500.00元", text(step, R.id.divisible));

		tap(step.findViewById(R.id.btn_right));
		assertEquals(MainActivity.class.getName(), next(step));
		// 1e7 hundredths is the 100,000.00 chosen on the seek bar.
		assertEquals(1e7, new PropertyDataBaseHelper(step).getProperty("21001").amount, 0.001);
		Budget saved = new BudgetDataBaseHelper(step).getMonthBudget(new Date(), "21001");
		// 450000 hundredths is the 4,500 typed on the keypad.
		assertEquals(450000, Double.parseDouble(saved.amount), 0.001);
		NotificationManager nm = (NotificationManager) step.getSystemService(Context.NOTIFICATION_SERVICE);
		// Finishing the guide posts the budget notification under id 10.
		assertNotNull("the ongoing budget notification", Shadows.shadowOf(nm).getNotification(10));
	}

	@Test
	public void zeroBudgetIsRefusedAndTheGuideStays() {
		// Opens the budget step directly, with the guide flag set as the wish step would set it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddBudgetActivity.class)
				.putExtra("isFromGuideActivity", true);
		Activity step = Robolectric.buildActivity(AddBudgetActivity.class, intent).setup().get();
		tap(step.findViewById(R.id.budget_edit));
		keypad("0");
		tap(step.findViewById(R.id.btn_right));
		assertEquals("月度预算不能为0", ShadowToast.getTextOfLatestToast());
		// After the refusal, no budget exists for this month.
		assertNull("no budget saved", new BudgetDataBaseHelper(step).getMonthBudget(new Date(), "21001"));
		assertNull("stays on the step", next(step));

		// a real amount then goes on
		tap(step.findViewById(R.id.budget_edit));
		keypad("800");
		tap(step.findViewById(R.id.btn_right));
		assertEquals(MainActivity.class.getName(), next(step));
	}
}
