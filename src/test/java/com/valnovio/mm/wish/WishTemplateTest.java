/*
 * Checks the wish template list in its two uses. Opened for a result from the add screen, a tap
 * returns the chosen template, and the add screen fills the name, amount, end date and tags from
 * it. Opened with isFromGuideActivity, the list shows its add button, a tap opens the add screen
 * itself, and the list closes once that screen returns OK. templates unwraps the list's header
 * adapter, choose builds a fresh template screen and taps one row, and timeText builds the
 * expected date text.
 */
package com.valnovio.mm.wish;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valnovio.mm.R;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.wish.AddOrModifyWishActivity;
import com.valnovio.mm.ui.wish.SelectWishTemplateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/** The nine templates, in the add screen and in guide mode. */
@RunWith(RobolectricTestRunner.class)
public class WishTemplateTest extends WishTestBase {

	private static ListAdapter templates(Activity activity) {
		// The wrapped adapter indexes templates from 0, skipping the header view.
		return ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.list)).getAdapter()).getWrappedAdapter();
	}

	/** Taps template i; returns the template screen. */
	private static SelectWishTemplateActivity choose(Intent intent, int i) {
		// Each call builds a new screen from the same intent, so each screen sees one tap.
		SelectWishTemplateActivity screen = Robolectric.buildActivity(SelectWishTemplateActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		tap(templates(screen).getView(i, null, list));
		return screen;
	}

	private static String timeText(int months) {
		// Months are added to today's date and the day count spans that gap, for example 6 or 60
		// months.
		LocalDate end = LocalDate.now().plusMonths(months);
		return end + " (剩余" + ChronoUnit.DAYS.between(LocalDate.now(), end) + "天)";
	}

	@Test
	public void aChosenTemplateFillsTheAddScreen() {
		AddOrModifyWishActivity add = Robolectric.buildActivity(AddOrModifyWishActivity.class,
				new Intent(app, AddOrModifyWishActivity.class).putExtra("BUNDLE_KEY_TYPE", true)).setup().get();
		((EditText) add.findViewById(R.id.tag)).setText("结婚，");
		tap(add.findViewById(R.id.select_template));
		// The template list is started for a result, which is fed back by hand below.
		ShadowActivity.IntentForResult request = Shadows.shadowOf(add).getNextStartedActivityForResult();
		assertEquals(SelectWishTemplateActivity.class.getName(), request.intent.getComponent().getClassName());

		SelectWishTemplateActivity screen = Robolectric.buildActivity(SelectWishTemplateActivity.class, request.intent).setup().get();
		assertEquals("热门梦想", text(screen, R.id.title));
		assertEquals(View.GONE, screen.findViewById(R.id.add).getVisibility());
		ListAdapter rows = templates(screen);
		// Nine rows, the first and last checked by name; amounts show with two decimals.
		assertEquals(9, rows.getCount());
		assertEquals("拥有500万元存款，实现财务自由", text(rows.getView(0, null, null), R.id.name));
		assertEquals("送TA一个生日礼物", text(rows.getView(8, null, null), R.id.name));
		assertEquals("5000000.00", text(rows.getView(0, null, null), R.id.amount));

		screen = choose(request.intent, 6);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		// The chosen template's result intent is passed back to the add screen as if the platform
		// had delivered it.
		Shadows.shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(screen).getResultIntent());
		assertEquals("和TA去西藏旅行", text(add, R.id.name));
		assertEquals("8000.00", text(add, R.id.amount));
		assertEquals(timeText(6), text(add, R.id.time));
		assertEquals("度假，旅行，放松心情", text(add, R.id.tag));

		// The birthday template has no tags: the ones typed before go (they once stayed).
		screen = choose(request.intent, 8);
		Shadows.shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(screen).getResultIntent());
		assertEquals("送TA一个生日礼物", text(add, R.id.name));
		// The tags typed earlier are replaced by the template's empty tag list.
		assertEquals("", text(add, R.id.tag));

		tap(add.findViewById(R.id.save_wish));
		Wish saved = wishes.getWishList(USER, null, null, null).get(0);
		assertEquals("送TA一个生日礼物", saved.getName());
		// Stored as 500000 cents, with no tags.
		assertEquals(500000, saved.getBudgetAmount(), 0.001);
		assertEquals("", saved.getTag());
	}

	@Test
	public void inGuideModeATapOpensTheAddScreen() {
		Intent guide = new Intent(app, SelectWishTemplateActivity.class).putExtra("isFromGuideActivity", true);
		SelectWishTemplateActivity screen = choose(guide, 3);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add).getVisibility());
		// In guide mode the tap starts the add screen for a result instead of finishing the list.
		assertFalse(screen.isFinishing());
		ShadowActivity.IntentForResult open = Shadows.shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AddOrModifyWishActivity.class.getName(), open.intent.getComponent().getClassName());

		AddOrModifyWishActivity add = Robolectric.buildActivity(AddOrModifyWishActivity.class, open.intent).setup().get();
		assertEquals("添加梦想", text(add, R.id.title));
		assertEquals("为孩子存20万教育基金", text(add, R.id.name));
		assertEquals("200000.00", text(add, R.id.amount));
		// Template 3 sets the end 60 months ahead.
		assertEquals(timeText(60), text(add, R.id.time));
		tap(add.findViewById(R.id.save_wish));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());
		// The template's tags are saved with the wish.
		assertEquals("子女，教育，理财", wishes.getWishList(USER, null, null, null).get(0).getTag());

		// Back with the wish added, the template list closes too.
		Shadows.shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, Shadows.shadowOf(add).getResultIntent());
		assertTrue(screen.isFinishing());
	}
}
