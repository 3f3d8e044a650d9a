/*
 * Drives BillEditActivity and BillInfoActivity under Robolectric as signed-in user u1, with taps
 * passed through the double-tap guard. Categories are either written straight to the database or,
 * when a test starts MmServer, downloaded by the screen itself. Each test acts as the user through
 * the keypad popup, the category grid, the date wheel, the photo picker and dialogs. It then
 * checks what the helpers stored and what DataChangeManager reported to the listener registered in
 * listen. Server tests also check that DataSync has sent the bill, and BillTestBase stops the
 * server only after sync is idle.
 */
package com.valnovio.mm.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.MmApplication;
import com.valnovio.mm.R;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.ui.cropimage.CropImageActivity;
import com.valnovio.mm.utils.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Recording a bill, save and share, edit, the detail with delete; and the bill screen's regressions. */
@RunWith(RobolectricTestRunner.class)
public class BillScreensTest extends BillTestBase {

	/**
	 * Every message DataChangeManager hands to the listener, in arrival order, each kept as a copy
	 * made by Message.obtain, so the what and obj read later come from the test's own object.
	 */
	private final ArrayList<Message> changes = new ArrayList<Message>();
	private final BillDataBaseHelper bills = new BillDataBaseHelper(app());

	@Before
	public void listen() {
		// JUnit runs BillTestBase's signedIn first, so this registers on the DataChangeManager
		// created after resetStatics dropped the previous test's instance.
		DataChangeManager.getInstance().registerDataChangeListener(msg -> changes.add(Message.obtain(msg)));
	}

	/**
	 * The keypad shows as a popup window, so each key is looked up in the latest popup and tapped
	 * through click, in the order given.
	 */
	private static void keys(int... ids) {
		for (int id : ids) {
			click(popup().findViewById(id));
		}
	}

	/** Sets the open date wheel to the time and confirms it. */
	private static void pickTime(Calendar time) {
		AlertDialog dialog = latestAlert();
		NumberPicker year = (NumberPicker) dialog.findViewById(R.id.year);
		// on 31 December the next day lies past the wheel's last year
		year.setMaxValue(Math.max(year.getMaxValue(), time.get(Calendar.YEAR)));
		// The month wheel gets Calendar.MONTH + 1 (March is 2 in Calendar, 3 on the wheel), and
		// confirm then presses the positive button and runs what it posted.
		year.setValue(time.get(Calendar.YEAR));
		((NumberPicker) dialog.findViewById(R.id.month)).setValue(time.get(Calendar.MONTH) + 1);
		((NumberPicker) dialog.findViewById(R.id.day)).setValue(time.get(Calendar.DATE));
		((NumberPicker) dialog.findViewById(R.id.hour)).setValue(time.get(Calendar.HOUR_OF_DAY));
		((NumberPicker) dialog.findViewById(R.id.min)).setValue(time.get(Calendar.MINUTE));
		confirm();
	}

	/**
	 * The current time moved by whole calendar days, keeping the time of day; a negative count
	 * goes back.
	 */
	private static Calendar daysFromNow(int days) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.DATE, days);
		return time;
	}

	private static Date day(Calendar month, int date, String time) {
		// Joins the month's yyyyMM, the two-digit day and an HHmmss time, then parses the result;
		// for example, March 2024, day 1 and "000000" give 20240301000000.
		return DateUtil.strToDate(DateUtil.dateToStr(month.getTime(), "yyyyMM") + String.format("%02d", date) + time, "yyyyMMddHHmmss");
	}

	@Test
	public void recordABill() {
		AppTestSupport.startServer();
		Context app = app();
		Calendar now = Calendar.getInstance();
		Budget budget = new Budget();
		// A month budget of 3000000 cents (30,000.00) with id u1 plus yyyyMM, running from the 1st
		// at 00:00:00 to the month's last day at 23:59:59.
		budget.id = USER + DateUtil.dateToStr(now.getTime(), "yyyyMM");
		budget.account = USER;
		budget.type = 1;
		budget.amount = "3000000";
		budget.startDate = day(now, 1, "000000");
		budget.endDate = day(now, now.getActualMaximum(Calendar.DATE), "235959");
		new BudgetDataBaseHelper(app).updateOrAddMonthBudget(budget);
		// a ride an hour ago makes 打车 the most used (the server's ids are user id + kind id)
		bill("ride", "2", "0", USER + "-2102", new Date(System.currentTimeMillis() - 3600000L));
		// The location permission is granted and a last known GPS fix is set, and the saved bill
		// later carries these coordinates as strings.
		Shadows.shadowOf(MmApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.19);
		fix.setLongitude(121.43);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		ActivityController<BillEditActivity> controller = Robolectric.buildActivity(BillEditActivity.class).setup();
		final BillEditActivity screen = controller.get();
		// no local categories: the screen fetches the server's defaults
		AppTestSupport.waitFor(() -> firstPage(screen) != null && cell(screen, "打车") >= 0);
		assertEquals(0, cell(screen, "打车"));
		assertEquals("打车", text(screen, R.id.tv_bill_category));

		// the keypad opens by itself: five integer digits, two decimals
		controller.windowFocusChanged(true);
		// Of the digits 1 to 6, the sixth integer digit is dropped, and of 6, 7, 8 after the dot
		// only two are kept, which gives 12345.67.
		keys(R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3, R.id.btn_number_4, R.id.btn_number_5,
				R.id.btn_number_6, R.id.btn_dot, R.id.btn_number_6, R.id.btn_number_7, R.id.btn_number_8);
		assertEquals("12345.67", text(screen, R.id.et_amount));
		// btn_type switches to income with 工资 preselected. After btn_ensure, tapping the title
		// switches back to expense, and the category returns to 打车, not 工资.
		keys(R.id.btn_type);
		assertEquals("收入", text(screen, R.id.title));
		assertEquals("工资", text(screen, R.id.tv_bill_category));
		keys(R.id.btn_ensure);
		click(screen.findViewById(R.id.title));
		assertEquals("支出", text(screen, R.id.title));
		assertEquals("打车", text(screen, R.id.tv_bill_category));

		tapCell(screen, "午餐", false);
		assertEquals("午餐", text(screen, R.id.tv_bill_category));
		// The good mood is stored as value "0" (checked below), unlike the "1" that BillTestBase's
		// bills carry.
		screen.findViewById(R.id.rb_value_good).performClick();
		String shownDate = text(screen, R.id.tv_date);
		click(screen.findViewById(R.id.tv_date));
		// A time one day ahead is refused with a toast, and the shown date stays as it was.
		pickTime(daysFromNow(1));
		assertEquals("选择时间不能大于当前时间", ShadowToast.getTextOfLatestToast());
		assertEquals(shownDate, text(screen, R.id.tv_date));
		((EditText) screen.findViewById(R.id.et_remark)).setText("和同事");

		// a photo from the gallery, cropped
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Needs the mounted storage state set just above; the chooser popup's pick button starts
		// an ACTION_PICK request for a result.
		click(screen.findViewById(R.id.iv_sel_img));
		click(popup().findViewById(R.id.btn_pick_photo));
		Intent pick = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked uri is served a 400×300 PNG through the shadow content resolver, so the
		// screen reads real image bytes from it.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
		Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image.toByteArray()));
		Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		click(cropper.findViewById(R.id.save));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(cropper).getResultCode());
		// The crop result is fed back with no data intent, and the preview becomes visible.
		Shadows.shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_img).getVisibility());

		click(screen.findViewById(R.id.btn_save));
		assertTrue(screen.isFinishing());
		// The bill is looked up by the downloaded 午餐's id, not "lunch", because this test never
		// called someCategories.
		ArrayList<Bill> lunch = bills.getLifeBillListByCategory(USER, USER + "-2002", null, null);
		assertEquals(1, lunch.size());
		Bill saved = lunch.get(0);
		// 12345.67 is stored as cents, "1234567".
		assertEquals("1234567", saved.getAmount());
		assertEquals("0", saved.getValue());
		assertEquals("和同事", saved.getRemark1());
		assertEquals("121.43", saved.getLongitude());
		assertEquals("31.19", saved.getLatitude());
		assertEquals("file://" + crop.getStringExtra("image-path"), saved.getLocaleImage());

		// uploaded with its picture; home hears of it; the notification shows the month's figures
		AppTestSupport.waitFor(BillTestBase::synced);
		assertTrue(bills.getBillById(saved.getCid()).getServerImage().startsWith(MmConfig.BASE_URL + "files/"));
		assertEquals(2, changes.get(0).what);
		assertEquals(saved.getCid(), changes.get(0).obj);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The RemoteViews of notification id 10 are inflated into a throwaway FrameLayout so their
		// texts can be read like normal views.
		View figures = Shadows.shadowOf(manager).getNotification(10).contentView.apply(app, new FrameLayout(app));
		// Remaining is 30,000.00 − 12,345.67 − 0 (the ride) = 17,654.33, and today's figure is
		// 12,345.67 because the ride added nothing.
		assertEquals("剩余￥17,654.33", ((TextView) figures.findViewById(R.id.short_total)).getText().toString());
		assertEquals("今日￥12,345.67", ((TextView) figures.findViewById(R.id.short_useage)).getText().toString());
	}

	@Test
	public void aWishBillOfAnEarlierDay() {
		someCategories();
		String yesterday = DateUtil.dateToStr(daysFromNow(-1).getTime(), "yyyyMMddHHmmss");
		// WISH_ID makes this a wish bill, read back with budget type 1 and id w1, and bill_date
		// presets its date. Saving with nothing typed still stores a bill.
		Intent start = new Intent().putExtra("WISH_ID", "w1").putExtra("bill_date", yesterday);
		click(Robolectric.buildActivity(BillEditActivity.class, start).setup().get().findViewById(R.id.btn_save));
		// The stored date is exactly the given yyyyMMddHHmmss string, seconds included, not the
		// time of saving.
		assertEquals(yesterday, bills.getBillList(USER, 1, "w1", null, null).get(0).getDate());
	}

	@Test
	public void aBillWithoutCategoryIsRefused() {
		// no server: the category download fails, only "+" shows
		BillEditActivity screen = Robolectric.buildActivity(BillEditActivity.class).setup().get();
		AppTestSupport.waitFor(() -> "无法获取到分类，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, firstPage(screen).getAdapter().getCount());
		assertEquals("选择分类", text(screen, R.id.tv_bill_category));
		// Saving is refused with a toast, the screen stays open and no bill is stored.
		click(screen.findViewById(R.id.btn_save));
		assertEquals("请添加一个分类", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(0, bills.getBillList(USER, null, null).size());
	}

	@Test
	public void anAnswerWithNothingToShowIsNotRequestedAgain() {
		AppTestSupport.startServer();
		BillEditActivity first = Robolectric.buildActivity(BillEditActivity.class).setup().get();
		// The first screen downloads the server's categories into the local database.
		AppTestSupport.waitFor(() -> firstPage(first) != null && cell(first, "午餐") >= 0);
		// the user hid every expense category, not yet sent
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(app());
		for (BillCategory category : helper.getTwoLevelUsedAllList(USER, "2")) {
			category.setUseState(0);
			category.setSyncState(1);
			helper.update(category);
		}
		BillEditActivity second = Robolectric.buildActivity(BillEditActivity.class).setup().get();
		// With every local expense category hidden, the second screen shows the 数据异常 toast and
		// keeps a single cell instead of refilling the grid.
		AppTestSupport.waitFor(() -> "数据异常".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, firstPage(second).getAdapter().getCount());
	}

	@Test
	public void saveAndShare() {
		someCategories();
		ActivityController<BillEditActivity> controller = Robolectric.buildActivity(BillEditActivity.class).setup();
		BillEditActivity screen = controller.get();
		controller.windowFocusChanged(true);
		// Typing 8 and pressing ensure gives 8.00, stored as 800 cents. btn_share then saves,
		// finishes and opens BillInfoActivity with the bill as a Serializable extra.
		keys(R.id.btn_number_8, R.id.btn_ensure);
		click(screen.findViewById(R.id.btn_share));
		assertTrue(screen.isFinishing());
		Intent detail = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(BillInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("800", bills.getBillById(((Bill) detail.getSerializableExtra("bill")).getCid()).getAmount());

		ActivityController<BillInfoActivity> info = Robolectric.buildActivity(BillInfoActivity.class, detail).setup();
		// After window focus, the detail shows a share popup whose friend-circle button has a
		// listener.
		info.windowFocusChanged(true);
		assertEquals("8.00", text(info.get(), R.id.tv_amount));
		assertTrue(Shadows.shadowOf(MmApplication.getInstance()).getLatestPopupWindow().isShowing());
		assertTrue(popup().findViewById(R.id.share_to_friend_circle).hasOnClickListeners());
	}

	@Test
	public void editABillFromItsDetail() {
		someCategories();
		Calendar twoDaysAgo = daysFromNow(-2);
		Bill bill = bill("b1", "2", "1250", "lunch", twoDaysAgo.getTime());
		Intent open = new Intent(app(), BillInfoActivity.class).putExtra("bill", bill);
		BillInfoActivity detail = Robolectric.buildActivity(BillInfoActivity.class, open).setup().get();
		// Editing from the detail finishes it and starts BillEditActivity with the bill.
		click(detail.findViewById(R.id.btn_edit));
		assertTrue(detail.isFinishing());
		Intent edit = Shadows.shadowOf(detail).getNextStartedActivity();

		BillEditActivity screen = Robolectric.buildActivity(BillEditActivity.class, edit).setup().get();
		// The edit screen is prefilled from the stored bill: 1250 cents as 12.50, value "1" as the
		// bad mood, and the date in yyyy-MM-dd HH:mm.
		assertEquals("12.50", text(screen, R.id.et_amount));
		assertEquals("午餐", text(screen, R.id.tv_bill_category));
		assertTrue(((RadioButton) screen.findViewById(R.id.rb_value_bad)).isChecked());
		assertEquals("和同事", text(screen, R.id.et_remark));
		assertEquals(DateUtil.dateToStr(twoDaysAgo.getTime(), "yyyy-MM-dd HH:mm"), text(screen, R.id.tv_date));
		// Tapping the amount reopens the keypad, and 9 replaces 12.50 instead of being appended,
		// so the bill is saved as 900.
		click(screen.findViewById(R.id.et_amount));
		keys(R.id.btn_number_9, R.id.btn_ensure);
		tapCell(screen, "夜宵", false);
		click(screen.findViewById(R.id.tv_date));
		Calendar yesterday = daysFromNow(-1);
		pickTime(yesterday);
		// After picking, the date shows as yyyy.MM.dd HH:mm, not the prefill's yyyy-MM-dd form,
		// and it is saved to the minute with seconds "00".
		assertEquals(DateUtil.dateToStr(yesterday.getTime(), "yyyy.MM.dd HH:mm"), text(screen, R.id.tv_date));
		click(screen.findViewById(R.id.btn_save));

		assertTrue(screen.isFinishing());
		ArrayList<Bill> all = bills.getBillList(USER, null, null);
		// Only one bill, with cid b1, exists afterwards, so saving an edited bill updates it
		// instead of adding another.
		assertEquals(1, all.size());
		assertEquals("b1", all.get(0).getCid());
		assertEquals("900", all.get(0).getAmount());
		assertEquals("night", all.get(0).getCategory());
		assertEquals(DateUtil.dateToStr(yesterday.getTime(), "yyyyMMddHHmm") + "00", all.get(0).getDate());
	}

	@Test
	public void aPhotoDeletedWhileEditingStaysDeleted() throws Exception {
		someCategories();
		Bill bill = bill("b2", "2", "500", "lunch", new Date());
		// The bill has both a local file and a server URL, and after the photo is deleted on
		// screen and the bill saved, both must be empty.
		bill.setLocaleImage("file://" + File.createTempFile("bill", ".jpg").getPath());
		bill.setServerImage(MmConfig.BASE_URL + "files/bill-1.png");
		bills.updateBill(bill);

		Intent edit = new Intent(app(), BillEditActivity.class).putExtra("bill", bill);
		BillEditActivity screen = Robolectric.buildActivity(BillEditActivity.class, edit).setup().get();
		click(screen.findViewById(R.id.iv_delete));
		click(screen.findViewById(R.id.btn_save));
		Bill saved = bills.getBillById("b2");
		assertTrue(TextUtils.isEmpty(saved.getLocaleImage()));
		assertTrue("the server picture would show again", TextUtils.isEmpty(saved.getServerImage()));
	}

	@Test
	public void detailShowsTheBillAndDeletesItAfterConfirmation() {
		AppTestSupport.startServer();
		someCategories();
		Date when = daysFromNow(-2).getTime();
		Bill lunch = bill("b1", "2", "1250", "lunch", when);
		Bill salary = bill("b2", "1", "500000", "salary", when);

		// Income of 500000 cents shows as 5000.00 in green (#00cc63), and the expense lunch of
		// 1250 shows as 12.50 in red (#FD4A48).
		Activity income = Robolectric.buildActivity(BillInfoActivity.class, new Intent().putExtra("bill", salary)).setup().get();
		assertEquals("收入", text(income, R.id.title));
		assertEquals("5000.00", text(income, R.id.tv_amount));
		assertEquals(Color.parseColor("#00cc63"), ((TextView) income.findViewById(R.id.tv_amount)).getCurrentTextColor());
		ActivityController<BillInfoActivity> screen = Robolectric.buildActivity(BillInfoActivity.class, new Intent().putExtra("bill", lunch)).setup();
		Activity detail = screen.get();
		assertEquals("支出", text(detail, R.id.title));
		assertEquals("午餐", text(detail, R.id.tv_bill_category));
		assertEquals("12.50", text(detail, R.id.tv_amount));
		assertEquals(Color.parseColor("#FD4A48"), ((TextView) detail.findViewById(R.id.tv_amount)).getCurrentTextColor());
		assertEquals("和同事", text(detail, R.id.tv_bill_remark));
		assertEquals(DateUtil.dateToStr(when, "MM.dd HH:mm"), text(detail, R.id.tv_date));
		assertEquals("徐汇区漕溪北路", text(detail, R.id.tv_address));
		ImageView mood = (ImageView) detail.findViewById(R.id.iv_value);
		// Value "1" from BillTestBase maps to the main_bad1 drawable.
		assertEquals(R.drawable.main_bad1, Shadows.shadowOf(mood.getDrawable()).getCreatedFromResId());

		click(detail.findViewById(R.id.btn_delete));
		assertEquals("确认要删除记录吗？", Shadows.shadowOf(latestAlert()).getMessage().toString());
		// confirm presses the alert's positive button. After it, b1 no longer reads back by id,
		// and b2 (the salary) is the only bill left in the list.
		confirm();
		assertTrue(detail.isFinishing());
		assertEquals(2, changes.get(0).what);
		assertNull(bills.getBillById("b1"));
		assertEquals(1, bills.getBillList(USER, null, null).size());
		// the system ends the finished screen
		screen.pause().stop().destroy();

		// the delete is sent
		AppTestSupport.waitFor(BillTestBase::synced);
	}

	@Test
	public void aClosedBillScreenLeavesTheLocationClient() throws Exception {
		someCategories();
		// Reads the listener list of the application's LocationClient by reflection, so
		// registrations can be counted.
		Field field = LocationClient.class.getDeclaredField("mListeners");
		field.setAccessible(true);
		List<?> listeners = (List<?>) field.get(MmApplication.getInstance().mLocationClient);
		int before = listeners.size();
		// Three full create-to-destroy cycles: each screen's destroy must remove whatever listener
		// it added, so the count ends where it began.
		for (int i = 0; i < 3; i++) {
			Robolectric.buildActivity(BillEditActivity.class).setup().destroy();
		}
		assertEquals(before, listeners.size());
	}
}
