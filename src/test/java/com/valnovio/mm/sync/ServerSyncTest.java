/*
 * Runs sign-in, the first download and upload sync against the local server started around each
 * test. login() drives LoginActivity with a platform user id passed through a system property,
 * then waits for the next screen or the failure toast. makeRows() writes one unsent row of each
 * synced kind: two categories, a bill with an image, a month budget, a wish with an image and a
 * save record, and an asset. The upload tests wait until sync is idle and nothingUnsent() holds.
 * They then read back through server(), which sends encrypted requests the way DataSync does, and
 * find() picks rows out of the returned lists.
 */
package com.valnovio.mm.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.db.MmSQLiteOpenHelper;
import com.valnovio.mm.db.PropertyDataBaseHelper;
import com.valnovio.mm.db.WishAmountRecordDatabaseHelper;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.http.SyncHttpRequest;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.Property;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.type.WishAmountRecord;
import com.valnovio.mm.ui.DataSyncActivity;
import com.valnovio.mm.ui.LoginActivity;
import com.valnovio.mm.ui.guide.GuideActivity;
import com.valnovio.mm.ui.home.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/** Sign-in, first download and upload sync against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

	/**
	 * The application context shared by every database helper and preference lookup in these
	 * tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetStatics();
		AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer();
		// login() sets this property, so it is cleared here to keep one test's platform id out of
		// the next.
		System.clearProperty("sharesdk.user.id");
	}

	@Test
	public void qqLoginSavesTheServerUserAndOpensTheGuide() {
		Intent next = login("qq-1", R.id.qq_login);

		// A first sign-in goes to the guide screen.
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		String userId = UserManager.getUserId();
		assertFalse(userId.isEmpty());
		assertEquals("qq-1", UserManager.getUser().id);
		// The QQ button gives user type 0.
		assertEquals(0, UserManager.getUserType());
		// saved: a restarted app finds the same user
		GlobalObject.user = null;
		UserManager.initUser();
		assertEquals(userId, UserManager.getUserId());
	}

	@Test
	public void loginWithoutTheServerSaysLoginFailedAndLeavesNoUser() {
		// Stopping the server before sign-in makes the platform step succeed while the call to the
		// app's server fails.
		AppTestSupport.stopServer();
		Intent next = login("qq-2", R.id.qq_login);

		assertNull(next);
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertNull(UserManager.getUser());
		UserManager.initUser();
		assertNull(UserManager.getUser());
		// A failed sign-in must not leave the QQ Zone platform authorized.
		assertFalse(ShareSDK.getPlatform(app, QZone.NAME).isValid());
	}

	@Test
	public void startSendDataUploadsEveryUnsyncedRowAndTheServerListsIt() throws Exception {
		String userId = "30001";
		AppTestSupport.signIn(userId);
		Rows rows = makeRows(userId);
		DataSync.getInstance().startSendData(userId);
		// Both conditions are needed: sync may go idle with rows still pending, or rows may be
		// marked sent while requests are still running.
		AppTestSupport.waitFor(() -> AppTestSupport.syncIdle() && nothingUnsent(userId));

		Bill bill = new BillDataBaseHelper(app).getBillById(rows.billId);
		// A synced row has sync state 0, against 1 when makeRows wrote it.
		assertEquals(0, bill.getSyncState());
		assertFalse(bill.getSid().isEmpty());
		// The uploaded local image is replaced by a URL on the local server.
		assertTrue(bill.getServerImage(), bill.getServerImage().startsWith("http://127.0.0.1"));
		assertFalse(new BillCategoryBaseHelper(app).getBillCategoryById(userId, rows.childCategoryId).getSid().isEmpty());
		assertFalse(new BudgetDataBaseHelper(app).getMonthBudget(new Date(), userId).serverId.isEmpty());
		Wish wish = new WishDataBaseHelper(app).getWish(rows.wishId);
		assertTrue(wish.getImageUrl(), wish.getImageUrl().startsWith("http://127.0.0.1"));

		// The request body shared by the list calls that only need the user id.
		String user = "{\"user_id\":\"" + userId + "\"}";
		// Rows are matched by remote_unique_id, which holds the local id the client sent.
		JSONObject listedBill = find(server("accounting/list.do", user).getJSONArray("accounting_list"),
				"remote_unique_id", rows.billId);
		assertEquals("1250", listedBill.getString("amount"));
		assertEquals(rows.childCategoryId, listedBill.getString("kind_id"));
		assertEquals(bill.getServerImage(), listedBill.getString("image_url"));
		// The empty kind_type asks for categories of every type.
		JSONObject child = find(server("userKind/listNew.do", "{\"user_id\":\"" + userId + "\",\"kind_type\":\"\"}")
				.getJSONArray("kind_list"), "remote_unique_id", rows.childCategoryId);
		assertEquals("猫粮", child.getString("show_name"));
		// The child keeps its link to the top category through the upload.
		assertEquals(rows.topCategoryId, child.getString("parent_id"));
		JSONObject plan = find(server("userPlan/list.do", "{\"user_id\":\"" + userId + "\",\"type\":\"\"}")
				.getJSONArray("plan_list"), "remote_unique_id", rows.budgetId);
		assertEquals("150000", plan.getString("amount"));
		// The wish list is paged and its rows carry the wish id under "id"; 50 rows is enough for
		// the one wish made here.
		JSONObject listedWish = find(server("userWish/list.do", "{\"user_id\":\"" + userId + "\",\"page\":1,\"rows\":50}")
				.getJSONArray("rows"), "id", rows.wishId);
		assertEquals("相机", listedWish.getString("name"));
		assertEquals(wish.getImageUrl(), listedWish.getString("image_url"));
		JSONArray records = server("wishAccess/list.do", user).getJSONArray("access_list");
		// Exactly the one save record written by makeRows.
		assertEquals(1, records.length());
		assertEquals(rows.wishId, records.getJSONObject(0).getString("wish_id"));
		assertEquals(88000, server("userAsset/findByUserId.do", user).getJSONObject("userAsset").getDouble("amount"), 0.001);
	}

	@Test
	public void dataMadeOnOneDeviceIsDownloadedOnAFreshOne() throws Exception {
		// device 1: Sina sign-in, local data, upload; one bill deleted afterwards
		login("wb-7", R.id.sina_login);
		String userId = UserManager.getUserId();
		Rows rows = makeRows(userId);
		BillDataBaseHelper bills = new BillDataBaseHelper(app);
		// An extra 900-cent bill is uploaded first and then deleted, so the second device can be
		// checked for the deletion.
		Bill dropped = bill(userId, rows.childCategoryId, "900");
		bills.addBill(dropped);
		DataSync.getInstance().startSendData(userId);
		AppTestSupport.waitFor(() -> AppTestSupport.syncIdle() && nothingUnsent(userId));
		// Reloaded after the upload so the update below keeps the server id it was given.
		dropped = bills.getBillById(dropped.getCid());
		// Data state 1 marks the bill deleted and sync state 1 marks it unsent, so the second
		// upload sends the deletion.
		dropped.setDataState(1);
		dropped.setSyncState(1);
		bills.updateBill(dropped);
		DataSync.getInstance().startSendData(userId);
		AppTestSupport.waitFor(() -> AppTestSupport.syncIdle() && nothingUnsent(userId));

		// device 2: nothing local; the same Sina account signs in
		UserManager.logoutUser();
		// Deleting the database and clearing the preferences after logout leaves no local data, as
		// on a new device.
		app.deleteDatabase("mm_db");
		app.getSharedPreferences("mm_preferences", Context.MODE_PRIVATE).edit().clear().commit();
		// The same Sina id signs in again, so the server returns the same user.
		Intent next = login("wb-7", R.id.sina_login);

		assertEquals(userId, UserManager.getUserId());
		// The budget is already stored right after sign-in, before DataSyncActivity runs.
		assertEquals("150000", new BudgetDataBaseHelper(app).getMonthBudget(new Date(), userId).amount);
		assertEquals("no categories yet: first download", DataSyncActivity.class.getName(),
				next.getComponent().getClassName());
		DataSyncActivity sync = Robolectric.buildActivity(DataSyncActivity.class, next).setup().get();
		// Finishes once the sync screen starts its next screen, which it does after the download
		// ends.
		AppTestSupport.waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null);

		assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
		assertEquals("a wish came down, so no wish guide", MainActivity.class.getName(),
				shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
		BillCategoryBaseHelper categories = new BillCategoryBaseHelper(app);
		ArrayList<String> used = new ArrayList<String>();
		// Collects the names of the used type "2" categories so a failure message lists what came
		// down.
		for (BillCategory c : categories.getTwoLevelUsedAllList(userId, "2")) {
			used.add(c.getName());
		}
		assertTrue(used.toString(), used.contains("猫粮") && used.contains("午餐"));
		// Type "1" top-level categories must have come down too.
		assertFalse(categories.getOneLevelList(userId, "1").isEmpty());
		Bill bill = bills.getBillById(rows.billId);
		assertEquals("1250", bill.getAmount());
		assertEquals(rows.childCategoryId, bill.getCategory());
		assertTrue(bill.getServerImage().startsWith("http://127.0.0.1"));
		// The deletion sent from the first device keeps the bill from returning.
		assertNull("a deleted bill stays deleted", bills.getBillById(dropped.getCid()));
		Wish wish = new WishDataBaseHelper(app).getWish(rows.wishId);
		assertEquals("相机", wish.getName());
		assertEquals(10000, wish.getStorageAmount(), 0.001);
		assertEquals(500000, wish.getBudgetAmount(), 0.001);
		assertEquals(88000, new PropertyDataBaseHelper(app).getProperty(userId).amount, 0.001);
		// Save records are read with a raw query on table_wish_record; one row for this account,
		// with the wish id and 10000, must be there.
		SQLiteDatabase db = new MmSQLiteOpenHelper(app).getReadableDatabase();
		Cursor records = db.rawQuery("select wish_id, amount from table_wish_record where account_id=?",
				new String[] { userId });
		assertEquals(1, records.getCount());
		records.moveToFirst();
		assertEquals(rows.wishId, records.getString(0));
		assertEquals(10000, records.getDouble(1), 0.001);
		// Cursor and database are closed in that order.
		records.close();
		db.close();
	}

	@Test
	public void noNetworkOrAFailedSyncShowsTheRetryState() throws Exception {
		AppTestSupport.signIn("30003");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The current network is kept in network first, so it can be put back later.
		shadowOf(cm).setActiveNetworkInfo(null);
		DataSyncActivity sync = Robolectric.buildActivity(DataSyncActivity.class).setup().get();
		TextView state = (TextView) sync.findViewById(R.id.sync_state);
		View retry = sync.findViewById(R.id.sync_btn);
		// The no-network state text, with the retry button shown.
		assertEquals("无网络", state.getText().toString());
		assertEquals(View.VISIBLE, retry.getVisibility());

		// network back, server down: the failure must not pass for success
		shadowOf(cm).setActiveNetworkInfo(network);
		AppTestSupport.stopServer();
		retry.performClick();
		// A retry hides the button while the sync runs.
		assertEquals(View.GONE, retry.getVisibility());
		// the sync has ended and its result message has reached the screen
		AppTestSupport.waitFor(() -> AppTestSupport.syncIdle() && retry.getVisibility() == View.VISIBLE);
		assertNotEquals("同步成功", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sync).getNextStartedActivity());
		// The failed-sync state text, with no next screen started.
		assertEquals("同步记录失败", state.getText().toString());
		assertEquals(View.VISIBLE, retry.getVisibility());

		// server back: retry succeeds; no wishes, so the wish guide comes next
		AppTestSupport.startServer();
		retry.performClick();
		AppTestSupport.waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null);
		assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
		// No wishes exist for 30003, so the wish guide follows the sync.
		assertEquals(GuideActivity.class.getName(),
				shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new BillCategoryBaseHelper(app).getTwoLevelUsedAllList("30003", "2").isEmpty());
	}

	// ------------------------------------------------------------------ helpers

	/** Signs in on LoginActivity with the button; the next screen, or null after a failure toast. */
	private Intent login(String platformUserId, int button) {
		// The platform user id is handed over through this system property; tearDown clears it.
		System.setProperty("sharesdk.user.id", platformUserId);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		// Either outcome ends the wait, so on failure getNextStartedActivity returns null.
		AppTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
				|| "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * Ids for the rows makeRows writes; the category and wish ids are made up front, while the
	 * bill and budget ids are filled in as those rows are built.
	 */
	private static class Rows {
		String topCategoryId = UUID.randomUUID().toString();
		String childCategoryId = UUID.randomUUID().toString();
		String billId;
		String budgetId;
		String wishId = UUID.randomUUID().toString();
	}

	/** One unsent row of each kind, as the screens leave them (sync_state 1). */
	private Rows makeRows(String userId) throws Exception {
		Rows rows = new Rows();
		BillCategoryBaseHelper categories = new BillCategoryBaseHelper(app);
		// Parent id "0" makes this the top-level category, and the child below points at it.
		categories.add(category(userId, rows.topCategoryId, "宠物", "0"));
		categories.add(category(userId, rows.childCategoryId, "猫粮", rows.topCategoryId));

		Bill bill = bill(userId, rows.childCategoryId, "1250");
		// The bill points at a local file, which the upload turns into a server image URL.
		bill.setLocaleImage("file://" + picture("bill.png").getPath());
		new BillDataBaseHelper(app).addBill(bill);
		rows.billId = bill.getCid();

		Calendar month = Calendar.getInstance();
		Budget budget = new Budget();
		// Budget id is the user id followed by the six-digit year and month, the same key
		// StartFixtures.budget uses.
		budget.id = userId + new SimpleDateFormat("yyyyMM").format(month.getTime());
		budget.name = "月度预算";
		budget.account = userId;
		budget.type = 1;
		budget.amount = "150000";
		// Start is the first of this month at midnight; adding one month and taking off one second
		// makes the end the month's last second.
		month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
		month.set(Calendar.MILLISECOND, 0);
		budget.startDate = month.getTime();
		month.add(Calendar.MONTH, 1);
		month.add(Calendar.SECOND, -1);
		budget.endDate = month.getTime();
		// Sync state 1 queues the budget for upload, like every other row made here.
		budget.syncState = 1;
		new BudgetDataBaseHelper(app).updateOrAddMonthBudget(budget);
		rows.budgetId = budget.id;

		Wish wish = new Wish();
		wish.setId(rows.wishId);
		wish.setAccountId(userId);
		wish.setName("相机");
		wish.setBudgetAmount(500000);
		wish.setStorageAmount(10000);
		wish.setStartTime(new Date());
		wish.setEndTime(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		wish.setImageUrl("file://" + picture("wish.png").getPath());
		wish.setTag("");
		wish.setSyncState(1);
		new WishDataBaseHelper(app).addOrUpdateWish(wish);
		// One save record of 10000, matching the wish's stored amount.
		new WishAmountRecordDatabaseHelper(app).addLog(userId, rows.wishId, WishAmountRecord.TYPE_SAVE, 10000);

		Property property = new Property();
		property.id = UUID.randomUUID().toString();
		property.account = userId;
		property.amount = 88000;
		property.date = new Date();
		property.syncState = 1;
		new PropertyDataBaseHelper(app).updateOrAdd(property);
		return rows;
	}

	/**
	 * Builds an expense category (type "2") in use and unsent, with kind id set equal to its own
	 * id.
	 */
	private static BillCategory category(String userId, String id, String name, String parentId) {
		BillCategory c = new BillCategory();
		c.setId(id);
		c.setName(name);
		c.setType("2");
		c.setToAccount(userId);
		c.setParentId(parentId);
		c.setKindId(id);
		c.setUseState(1);
		c.setSyncState(1);
		return c;
	}

	/**
	 * A type "2" bill dated now with an empty budget id, left unsent. The amount string is in
	 * cents, for example "1250".
	 */
	private static Bill bill(String userId, String categoryId, String cents) {
		Bill bill = new Bill();
		bill.setCid(UUID.randomUUID().toString());
		bill.setType("2");
		bill.setAmount(cents);
		bill.setCategory(categoryId);
		bill.setDate(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		bill.setToAccount(userId);
		bill.setBudgetId("");
		bill.setSyncState(1);
		return bill;
	}

	/**
	 * Writes a small file into the app's files directory so bills and wishes have a local image to
	 * upload.
	 */
	private File picture(String name) throws Exception {
		File file = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		out.close();
		return file;
	}

	/**
	 * True only when every one of the six helpers finds no unuploaded row for the user.
	 */
	private boolean nothingUnsent(String userId) {
		return new BillCategoryBaseHelper(app).getUnuploadBillType(userId) == null
				&& new BillDataBaseHelper(app).getUnuploadBill(userId) == null
				&& new BudgetDataBaseHelper(app).getUnuploadBudget(userId) == null
				&& new WishDataBaseHelper(app).getUnuploadWish(userId) == null
				&& new WishAmountRecordDatabaseHelper(app).getUnupload(userId) == null
				&& new PropertyDataBaseHelper(app).getUnupload(userId) == null;
	}

	/** The server's data for an encrypted request, as DataSync sends it. */
	private static JSONObject server(String path, String json) throws Exception {
		// The JSON is encrypted the same way DataSync encrypts it and sent as the PACKET parameter
		// in a synchronous post.
		RequestParams params = new RequestParams();
		params.put("PACKET", DataSync.encrySendData(json));
		JSONObject reply = (JSONObject) new SyncHttpRequest().post(MmClientApi.getAbsoluteUrl(path), params);
		// Any code other than "200" fails the test, and the full reply goes into the failure
		// message.
		assertEquals(reply.toString(), "200", reply.getString("code"));
		return reply.getJSONObject("data");
	}

	/**
	 * Scans the list in order and returns the first object whose key matches. optString gives an
	 * empty string for a missing key, so rows without the key are skipped instead of throwing.
	 */
	private static JSONObject find(JSONArray list, String key, String value) throws Exception {
		for (int i = 0; i < list.length(); i++) {
			if (value.equals(list.getJSONObject(i).optString(key))) {
				return list.getJSONObject(i);
			}
		}
		// No match fails the test with the whole list in the message.
		throw new AssertionError(value + " not listed in " + list);
	}

}
