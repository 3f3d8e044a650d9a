/*
 * Drives the wish detail screen and its store and take-out keypad under Robolectric, seeding
 * wishes and bills through the base class helpers and checking the result in three places: the
 * views, the local wish store and, after waitUploaded, the server copy. Amounts go in as cents and
 * show as yuan, so a seeded budget of 1000000 reads ￥10,000.00. Each test opens its own screens
 * and tears them down at the end through pause, stop and destroy. The billRows, started, home and
 * records helpers read list adapters, started intents and the wish record table.
 */
package com.valnovio.mm.wish;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.db.MmSQLiteOpenHelper;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.type.WishAmountRecord;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.wish.AddOrModifyWishActivity;
import com.valnovio.mm.ui.wish.WishInfoActivity;
import com.valnovio.mm.ui.wish.WishInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The wish detail, and storing into and taking out of a wish (WishBudget keypad). */
@RunWith(RobolectricTestRunner.class)
public class WishDetailTest extends WishTestBase {

	/**
	 * Unwraps the header adapter so only bill rows are counted, not the list's header views.
	 */
	private static int billRows(Activity activity) {
		return ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.list)).getAdapter()).getWrappedAdapter().getCount();
	}

	private static Intent started(Activity activity, Class<?> screen) {
		// Takes the next started intent off the shadow's queue, so each call consumes one start;
		// it fails if that start went to a different screen.
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void detailShowsTheWishAddsBillsAndFinishesAfterConfirmation() throws Exception {
		// The end lies 3 days and 2 hours out, so the countdown still shows 3 days however long
		// the test runs, and only the start of the text is compared. A budget of 1000000 and a
		// stored 200000 cents give the ￥2,000.00/￥10,000.00 line.
		Wish wish = saveWish("环游世界", 1000000, 200000, new Date(System.currentTimeMillis() + 3 * DAY + 2 * 3600000));
		saveBill("2", "12000", 1, wish.getId(), 60);
		saveBill("2", "3050", 1, wish.getId(), 0);
		// This bill is tied to a month budget id, not to the wish, so the amount is 120.00 + 30.50
		// = 150.50 and the list holds 2 rows.
		saveBill("2", "999", 0, USER + "202401", 0);
		ActivityController<WishInfoActivity> controller = openDetail(wish);
		WishInfoActivity detail = controller.get();
		assertEquals("环游世界", text(detail, R.id.name));
		assertEquals("旅行 度假", text(detail, R.id.tag));
		assertTrue(text(detail, R.id.time), text(detail, R.id.time).startsWith("倒计时：3天 0"));
		assertEquals("150.50", text(detail, R.id.amount));
		assertEquals("￥2,000.00/￥10,000.00", text(detail, R.id.info));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.finish).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.finish_time).getVisibility());
		assertEquals(2, billRows(detail));

		tap(detail.findViewById(R.id.btn_right));
		Intent edit = started(detail, AddOrModifyWishActivity.class);
		assertEquals(wish.getId(), edit.getStringExtra("BUNDLE_MODIFY_WISH_ID"));
		// BUNDLE_KEY_TYPE false opens the editor in edit mode for this id.
		assertFalse(edit.getBooleanExtra("BUNDLE_KEY_TYPE", true));

		// Add a bill to the wish through the bill editor.
		tap(detail.findViewById(R.id.add));
		Intent addBill = started(detail, BillEditActivity.class);
		assertEquals(wish.getId(), addBill.getStringExtra("WISH_ID"));
		ActivityController<BillEditActivity> editor = Robolectric.buildActivity(BillEditActivity.class, addBill).setup();
		// Waits until the editor has filled its paged layout before typing, then gives it window
		// focus as a running screen would have.
		AppTestSupport.waitFor(() -> ((ViewGroup) editor.get().findViewById(R.id.scroll_layout)).getChildCount() > 0);
		editor.windowFocusChanged(true);
		typeOnKeypad("88");
		confirmKeypad();
		tap(editor.get().findViewById(R.id.btn_save));
		assertTrue(editor.get().isFinishing());
		// Saving in the editor refreshes the detail that is still open: 150.50 + 88 = 238.50, over
		// 3 rows.
		assertEquals(3, billRows(detail));
		assertEquals("238.50", text(detail, R.id.amount));
		waitUploaded();
		// Or with a photo: capture and crop, then the bill editor, for this wish too.
		tap(detail.findViewById(R.id.camera));
		Uri photo = takePhoto(detail);
		crop(detail);
		Intent photoBill = started(detail, BillEditActivity.class);
		// The captured photo's Uri and the wish id both travel to the bill editor.
		assertEquals(photo, photoBill.getParcelableExtra("imageUrl"));
		assertEquals(wish.getId(), photoBill.getStringExtra("WISH_ID"));

		// Finish, after confirmation.
		tap(detail.findViewById(R.id.finish));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该梦想已达成？", Shadows.shadowOf(confirm).getMessage().toString());
		// After the positive button, the main looper is idled so that work posted by the
		// confirmation runs before the views are checked.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.finish_time).getVisibility());
		// A finished wish swaps the countdown and the finish button for the date it was reached,
		// today, and hides the edit button.
		assertEquals(new SimpleDateFormat("于yyyy.MM.dd达成").format(new Date()), text(detail, R.id.finish_time));
		assertEquals(View.GONE, detail.findViewById(R.id.count_down).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.finish).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_right).getVisibility());
		assertEquals(Wish.STATE_FINISH, wishes.getWish(wish.getId()).getState());
		waitUploaded();
		// finish_state on the server row carries the same state value as the local wish.
		assertEquals(Wish.STATE_FINISH, serverWishes().getJSONObject(0).getInt("finish_state"));
		controller.pause().stop().destroy();
	}

	@Test
	public void detailIsRebuiltWhenTheSystemRecreatesIt() {
		// A plain ongoing wish, 30 days out with nothing stored, used only to survive a recreate.
		Wish wish = saveWish("学钢琴", 3000000, 0, new Date(System.currentTimeMillis() + 30 * DAY));
		ActivityController<WishInfoActivity> controller = openDetail(wish);
		// Regression: the fragment had no no-arg constructor and kept its id outside its arguments.
		controller.recreate();
		WishInfoActivity detail = controller.get();
		// The rebuilt fragment is looked up in the content container and must carry the wish id in
		// its arguments, which the framework restores on recreation.
		Fragment fragment = detail.getFragmentManager().findFragmentById(R.id.content);
		assertTrue(fragment instanceof WishInfoFragment);
		assertEquals(wish.getId(), fragment.getArguments().getString(WishInfoActivity.BUNDLE_WISH_ID));
		assertEquals("学钢琴", text(detail, R.id.name));
		assertEquals("one detail, not two", 1, detail.getFragmentManager().getFragments().size());
		controller.pause().stop().destroy();
	}

	/** The home list's header and its first wish row. */
	private static View[] home(MainActivity main) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) ((ListView) main.findViewById(R.id.list)).getAdapter();
		// Each call builds fresh views with no convertView, so they reflect the data at the moment
		// of the call.
		return new View[] { adapter.getView(0, null, null), adapter.getView(1, null, null) };
	}

	/** Amount records logged for the wish: "type:cents". */
	private List<String> records(Wish wish) {
		List<String> list = new ArrayList<String>();
		// Rows for this wish and this user only, oldest first; each amount is a cent value stored
		// as a double and cut to a long for the string.
		try (Cursor c = new MmSQLiteOpenHelper(app).getReadableDatabase().query("table_wish_record",
				new String[] { "type", "amount" }, "wish_id=? AND account_id=?", new String[] { wish.getId(), USER },
				null, null, "time")) {
			while (c.moveToNext()) {
				list.add(c.getInt(0) + ":" + (long) c.getDouble(1));
			}
		}
		return list;
	}

	@Test
	public void storeAndTakeOutWithinTheirLimitsUpdateHomeAndDetail() {
		// 500 yuan earned, no balance set: the balance is 500, of which the wish keeps 20.
		saveBill("1", "50000", 0, USER, 0);
		// Budget 10000 and stored 2000 cents: the home header shows 500 - 20 = 480 divisible, and
		// the wish row shows 20 of 100.
		Wish wish = saveWish("新相机", 10000, 2000, new Date(System.currentTimeMillis() + 60 * DAY));
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		assertEquals("￥480.00", text(home(main)[0], R.id.divisible));
		assertEquals("￥20.00/￥100.00", text(home(main)[1], R.id.budget));

		ActivityController<WishInfoActivity> controller = openDetail(wish);
		Activity detail = controller.get();
		assertEquals("￥20.00/￥100.00", text(detail, R.id.info));

		// Store: at most what the budget still lacks (80), the balance being free enough.
		tap(detail.findViewById(R.id.store));
		View keypad = latestPopup().getContentView();
		assertEquals("可存入", text(keypad, R.id.type));
		// The upper bound is min(100 - 20 lacking, 480 divisible) = 80, so 90 draws the over-limit
		// toast and the popup stays open.
		assertEquals("0~80.00", text(keypad, R.id.max));
		typeOnKeypad("90");
		confirmKeypad();
		assertEquals("超出最大存入金额", ShadowToast.getTextOfLatestToast());
		assertTrue(latestPopup().isShowing());
		// Two deletes clear the typed 90 before 30 is entered.
		keypad.findViewById(R.id.btn_delete).performClick();
		keypad.findViewById(R.id.btn_delete).performClick();
		typeOnKeypad("30");
		assertEquals("30.00", text(keypad, R.id.tv_amount));
		confirmKeypad();
		assertFalse(latestPopup().isShowing());
		// 2000 + 3000 = 5000 cents stored; the home header falls by the same 30 to 450 without the
		// home screen being reopened.
		assertEquals(5000, wishes.getWish(wish.getId()).getStorageAmount(), 0.001);
		assertEquals("￥50.00/￥100.00", text(detail, R.id.info));
		assertEquals("￥450.00", text(home(main)[0], R.id.divisible));
		assertEquals("￥50.00/￥100.00", text(home(main)[1], R.id.budget));

		// Take out: at most what is stored.
		tap(detail.findViewById(R.id.take_out));
		assertEquals("可取出", text(latestPopup().getContentView(), R.id.type));
		// The take-out bound is the stored 50; 60 is refused, and the popup is dismissed by hand
		// before a new one is opened.
		assertEquals("0~50.00", text(latestPopup().getContentView(), R.id.max));
		typeOnKeypad("60");
		confirmKeypad();
		assertEquals("超出最大取出金额", ShadowToast.getTextOfLatestToast());
		latestPopup().dismiss();
		tap(detail.findViewById(R.id.take_out));
		typeOnKeypad("20");
		confirmKeypad();
		// 5000 - 2000 = 3000 cents; the record table logs the save and then the take.
		assertEquals(3000, wishes.getWish(wish.getId()).getStorageAmount(), 0.001);
		assertEquals("￥30.00/￥100.00", text(detail, R.id.info));
		assertEquals("￥30.00/￥100.00", text(home(main)[1], R.id.budget));
		assertEquals(List.of(WishAmountRecord.TYPE_SAVE + ":3000", WishAmountRecord.TYPE_TAKE + ":2000"), records(wish));

		// The stored amount drops (a sync) while the keypad is open: taking 20 is refused.
		tap(detail.findViewById(R.id.take_out));
		Wish synced = wishes.getWish(wish.getId());
		// The keypad opened with 30 stored; the store now drops to 10 and a data-change message is
		// posted, so confirming 20 is checked against the new amount, refused, and adds no record.
		synced.setStorageAmount(1000);
		wishes.addOrUpdateWish(synced);
		DataChangeManager.getInstance().sendDataChangedMessage(0);
		ShadowLooper.idleMainLooper();
		typeOnKeypad("20");
		confirmKeypad();
		assertEquals("余额不足！", ShadowToast.getTextOfLatestToast());
		assertEquals(1000, wishes.getWish(wish.getId()).getStorageAmount(), 0.001);
		assertEquals(2, records(wish).size());
		controller.pause().stop().destroy();
		home.pause().stop().destroy();
	}
}
