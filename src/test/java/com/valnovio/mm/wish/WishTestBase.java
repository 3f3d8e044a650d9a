package com.valnovio.mm.wish;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.http.SyncHttpRequest;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.cropimage.CropImageActivity;
import com.valnovio.mm.ui.wish.WishInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/** What the wish tests share: the server stand-in, a signed-in user, fresh singletons, taps, keypads. */
abstract class WishTestBase {
	static final String USER = "u-wish";
	static final long DAY = 24L * 60 * 60 * 1000;

	Application app;
	WishDataBaseHelper wishes;

	@Before
	public void setUpWishBase() throws Exception {
		AppTestSupport.resetStatics();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.startServer();
		AppTestSupport.signIn(USER);
		wishes = new WishDataBaseHelper(app);
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
	}

	@After
	public void tearDownWishBase() {
		AppTestSupport.stopServer();
	}

	/** The system's media provider as a camera intent needs it (API < 30 apps): the scanned file keeps its Uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A tap as the user makes it: not right after the previous one (the app's double-tap guard). */
	static void tap(View view) {
		AppTestSupport.allowTap();
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static byte[] photo() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	PopupWindow latestPopup() {
		return Shadows.shadowOf(app).getLatestPopupWindow();
	}

	/** Types a yuan amount such as "12.5" on the shown keypad, without confirming. */
	void typeOnKeypad(String yuan) {
		View keys = latestPopup().getContentView();
		for (char c : yuan.toCharArray()) {
			keys.findViewById(c == '.' ? R.id.btn_dot : app.getResources().getIdentifier("btn_number_" + c, "id",
					app.getPackageName())).performClick();
		}
	}

	void confirmKeypad() {
		latestPopup().getContentView().findViewById(R.id.btn_ensure).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** An ongoing wish of the signed-in user, already on the server (sync_state 0). Amounts in cents. */
	Wish saveWish(String name, double budget, double stored, Date end) {
		Wish wish = new Wish();
		wish.setId(UUID.randomUUID().toString());
		wish.setAccountId(UserManager.getUserId());
		wish.setName(name);
		wish.setBudgetAmount(budget);
		wish.setStorageAmount(stored);
		wish.setStartTime(new Date(System.currentTimeMillis() - DAY));
		wish.setEndTime(end);
		wish.setState(Wish.STATE_NORMAL);
		wish.setTag("旅行，度假");
		wish.setTemplateId("");
		wish.setGroupId(wish.getId());
		wishes.addOrUpdateWish(wish);
		return wish;
	}

	/** A bill of the signed-in user; budget type 1 with a wish id files it under that wish. */
	void saveBill(String type, String cents, int budgetType, String budgetId, int minutesAgo) {
		Bill bill = new Bill();
		bill.setCid(UUID.randomUUID().toString());
		bill.setType(type);
		bill.setAmount(cents);
		bill.setDate(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
		bill.setCategory("c1");
		bill.setToAccount(UserManager.getUserId());
		bill.setBudgetType(budgetType);
		bill.setBudgetId(budgetId);
		new BillDataBaseHelper(app).addBill(bill);
	}

	ActivityController<WishInfoActivity> openDetail(Wish wish) {
		Intent intent = new Intent(app, WishInfoActivity.class).putExtra(WishInfoActivity.BUNDLE_WISH_ID, wish.getId());
		return Robolectric.buildActivity(WishInfoActivity.class, intent).setup();
	}

	/** Plays the camera for the capture the activity started: the photo lands at EXTRA_OUTPUT. */
	static Uri takePhoto(Activity activity) throws Exception {
		Intent capture = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(Paths.get(photo.getPath()), photo());
		Shadows.shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		return photo;
	}

	/** Runs the crop screen the activity started and hands its OK back. */
	static void crop(Activity activity) {
		Intent cropIntent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		tap(crop.findViewById(R.id.save));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(crop).getResultCode());
		Shadows.shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, null);
	}

	/** The wishes the backend stand-in lists for the user (deleted ones drop out). */
	static JSONArray serverWishes() throws Exception {
		RequestParams params = new RequestParams();
		params.put("PACKET", DataSync.encrySendData(new JSONObject().put("user_id", USER)
				.put("page", 1).put("rows", 100).toString()));
		JSONObject reply = (JSONObject) new SyncHttpRequest().post(MmClientApi.getAbsoluteUrl("userWish/list.do"), params);
		return reply.getJSONObject("data").getJSONArray("rows");
	}

	/** Waits until the background upload has sent every wish and is done (a later save starts a new one). */
	void waitUploaded() {
		AppTestSupport.waitFor(() -> wishes.getUnuploadWish(USER) == null && AppTestSupport.syncIdle());
	}
}
