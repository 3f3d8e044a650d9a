/*
 * Before each test it clears the app's statics and then signs in u1. After each test it waits for
 * DataSync to go idle and stops the server, whether or not the test started one. Data is created
 * through the app's helpers, with assertTrue on their results, so a refused setup fails at once.
 * UI steps reach the latest popup, alert and category grid, and the tap guard is reset before each
 * click.
 */
package com.valnovio.mm.bill;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.widget.ScrollLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

/** What the bill tests share: fresh singletons, a signed-in user, taps past the double-tap guard, data made through the app's helpers. */
public abstract class BillTestBase {

	/**
	 * Every helper creates and reads data for this one account, and ids such as the month budget's
	 * u1 plus yyyyMM are built from it.
	 */
	static final String USER = "u1";

	@Before
	public void signedIn() {
		// The reset comes first so the sign-in and everything after it use new DataSync and
		// DataChangeManager instances, not those bound to the previous test's database.
		AppTestSupport.resetStatics();
		AppTestSupport.signIn(USER);
	}

	@After
	public void serverStopped() {
		// stopServer first waits, up to 15 seconds, for DataSync to be idle, so one test's upload
		// cannot run on into the next.
		AppTestSupport.stopServer();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A user's tap; UiUtils ignores taps within 500 ms of wall time, a test taps faster. */
	static void click(View view) {
		AppTestSupport.allowTap();
		// performClick returns false when the view has no click listener, so a tap on a dead view
		// fails the test here.
		assertTrue(view.performClick());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** True when DataSync runs no task and the user has no bill left to send. */
	static boolean synced() {
		// Idle alone could hold before an upload has begun, so also requiring no unsent bill means
		// the upload actually took place.
		return AppTestSupport.syncIdle() && new BillDataBaseHelper(app()).getUnuploadBill(USER) == null;
	}

	static BillCategory category(String id, String name, String type, String parentId, String kindId) {
		BillCategory category = new BillCategory();
		category.setId(id);
		category.setName(name);
		category.setType(type);
		category.setToAccount(USER);
		category.setParentId(parentId);
		category.setKindId(kindId);
		category.setUseState(1);
		// add returns false when it refuses, for example on a live category with the same name.
		assertTrue(new BillCategoryBaseHelper(app()).add(category));
		return category;
	}

	/** 餐饮 with built-in 午餐 and the user's own 夜宵 (expense), 收入 with 工资 (income). */
	static void someCategories() {
		category("food", "餐饮", "2", "0", "20");
		category("lunch", "午餐", "2", "food", "2002");
		category("night", "夜宵", "2", "food", "");
		category("pay", "收入", "1", "0", "10");
		category("salary", "工资", "1", "pay", "1001");
	}

	static BillCategory stored(String id) {
		return new BillCategoryBaseHelper(app()).getBillCategoryById(USER, id);
	}

	static BillCategory named(String type, String name) {
		return new BillCategoryBaseHelper(app()).getBillCategoryByName(USER, type, name).get(0);
	}

	/**
	 * The amount is in cents. The fixed value "1", remark 和同事 and address 徐汇区漕溪北路 are what the
	 * screen tests expect to read back.
	 */
	static Bill bill(String cid, String type, String cents, String category, Date date) {
		Bill bill = new Bill();
		bill.setCid(cid);
		bill.setType(type);
		bill.setAmount(cents);
		bill.setCategory(category);
		bill.setDate(DateUtil.dateToStr(date, "yyyyMMddHHmmss"));
		bill.setValue("1");
		bill.setRemark1("和同事");
		bill.setAddress("徐汇区漕溪北路");
		bill.setToAccount(USER);
		assertTrue(new BillDataBaseHelper(app()).addBill(bill));
		return bill;
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void confirm() {
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button posted to the main looper before the test asserts on its effects.
		ShadowLooper.idleMainLooper();
	}

	/** Types name into the open add/rename dialog and confirms it. */
	static void confirmName(String name) {
		AlertDialog dialog = latestAlert();
		((EditText) dialog.findViewById(R.id.et_name)).setText(name);
		click(dialog.findViewById(R.id.right));
	}

	static View popup() {
		// The keypad and the photo chooser are popup windows, found as the application's latest
		// one.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static GridView firstPage(Activity activity) {
		// Only the ScrollLayout's first child page is looked at, so cell and tapCell cannot find a
		// category beyond the first page.
		return (GridView) ((ScrollLayout) activity.findViewById(R.id.scroll_layout)).getChildAt(0);
	}

	/** Where the category grid's first page shows name, or -1. */
	static int cell(Activity activity, String name) {
		GridView page = firstPage(activity);
		for (int i = 0; i < page.getAdapter().getCount(); i++) {
			if (((BillCategory) page.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	static void tapCell(Activity activity, String name, boolean longPress) {
		GridView page = firstPage(activity);
		int position = cell(activity, name);
		assertTrue(name, position >= 0);
		// The cell view comes from the adapter, not the grid's children, so it exists whether or
		// not the grid has laid itself out. A long press calls the grid's long-click listener
		// directly, and a tap goes through performItemClick.
		View view = page.getAdapter().getView(position, null, page);
		if (longPress) {
			page.getOnItemLongClickListener().onItemLongClick(page, view, position, 0);
		} else {
			page.performItemClick(view, position, 0);
		}
	}
}
