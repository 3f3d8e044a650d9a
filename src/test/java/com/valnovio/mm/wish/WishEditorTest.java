/*
 * Drives the add and edit screen of a wish end to end: the name field, the amount keypad, the date
 * presets and picker, the photo popup with camera, gallery or default picture, the paged tag grid
 * and the delete confirmation. Each test checks the outcome in the local wish store and, after
 * waitUploaded, in the server's wish list, including that a picture is uploaded and referenced by
 * its server URL. The open, tag, pickDate and assertUploadedPicture helpers wrap the intent setup
 * and dialog steps the tests repeat. The last test swaps the photo folder for a plain file and
 * restores it in a finally block.
 */
package com.valnovio.mm.wish;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.valnovio.mm.R;
import com.valnovio.mm.camera.CameraPreviewActivity;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.db.MmSQLiteOpenHelper;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.wish.AddOrModifyWishActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Adding, editing and deleting a wish on AddOrModifyWishActivity. */
@RunWith(RobolectricTestRunner.class)
public class WishEditorTest extends WishTestBase {

	/** The add screen (no id) or the edit screen of a wish. */
	private AddOrModifyWishActivity open(String wishId) {
		// BUNDLE_KEY_TYPE is true exactly when no id is given, which selects add mode; in add mode
		// the id extra is null.
		Intent intent = new Intent(app, AddOrModifyWishActivity.class)
				.putExtra("BUNDLE_KEY_TYPE", wishId == null).putExtra("BUNDLE_MODIFY_WISH_ID", wishId);
		return Robolectric.buildActivity(AddOrModifyWishActivity.class, intent).setup().get();
	}

	/** The tag button at index i of the paged tag grid (six tags a page). */
	private static View tag(Activity activity, int i) {
		// Pages hold six tags each, so index 10 is page 1, slot 4; the view is built fresh from
		// that page's adapter and its tag button is returned.
		GridView page = (GridView) ((ViewGroup) activity.findViewById(R.id.scroll_layout)).getChildAt(i / 6);
		return page.getAdapter().getView(i % 6, null, page).findViewById(R.id.tag);
	}

	/** "选择具体时间" in the preset list, then the date picker's OK. */
	static void pickDate(Activity activity, Calendar day) {
		tap(activity.findViewById(R.id.time));
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are 0-based, as DatePicker expects, so the fields pass through
		// unchanged.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the picker's callback run before the caller checks toasts or
		// text.
		ShadowLooper.idleMainLooper();
	}

	/** The cropped picture went up before the wish: both copies name the server's file. */
	private void assertUploadedPicture(Wish wish, JSONObject row) throws Exception {
		String url = wishes.getWish(wish.getId()).getImageUrl();
		// The stored URL must point under the server's files/ path rather than at a local file,
		// and the server row must name the same URL.
		assertTrue(url, url.startsWith(MmClientApi.getAbsoluteUrl("files/")));
		assertEquals(url, row.getString("image_url"));
	}

	@Test
	public void addWishWithKeypadPresetPhotoAndTagsIsSavedAndSynced() throws Exception {
		AddOrModifyWishActivity activity = open(null);
		assertEquals("添加梦想", text(activity, R.id.title));
		assertEquals(View.GONE, activity.findViewById(R.id.delete_wish).getVisibility());
		((EditText) activity.findViewById(R.id.name)).setText("去冰岛看极光");
		tap(activity.findViewById(R.id.amount));
		// 12345.6 is shown with two decimals and later stored as 1234560 cents.
		typeOnKeypad("12345.6");
		confirmKeypad();
		assertEquals("12345.60", text(activity, R.id.amount));

		// Target date: the "一年" preset.
		tap(activity.findViewById(R.id.time));
		LocalDate inAYear = LocalDate.now().plusYears(1);
		// Preset 3; the field shows the ISO date and the days left until it, computed here the
		// same way.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(inAYear + " (剩余" + ChronoUnit.DAYS.between(LocalDate.now(), inAYear) + "天)",
				text(activity, R.id.time));

		// Picture: camera, then crop.
		tap(activity.findViewById(R.id.img));
		tap(latestPopup().getContentView().findViewById(R.id.btn_take_photo));
		takePhoto(activity);
		crop(activity);

		// Tags from the grid's first and second page.
		tap(tag(activity, 0));
		tap(tag(activity, 10));
		// Each chosen tag is appended in tap order with a trailing full-width comma.
		assertEquals("理财，度假，", text(activity, R.id.tag));

		tap(activity.findViewById(R.id.save_wish));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		// All wishes of the user, unfiltered; exactly one must exist.
		List<Wish> saved = wishes.getWishList(USER, null, null, null);
		assertEquals(1, saved.size());
		Wish wish = saved.get(0);
		assertEquals("去冰岛看极光", wish.getName());
		assertEquals(1234560, wish.getBudgetAmount(), 0.001);
		// Only the day of the end time is compared, so the time of day the preset sets does not
		// matter.
		assertEquals(inAYear.toString(), new SimpleDateFormat("yyyy-MM-dd").format(wish.getEndTime()));
		assertEquals("理财，度假，", wish.getTag());
		assertEquals(Wish.STATE_NORMAL, wish.getState());

		waitUploaded();
		JSONObject row = serverWishes().getJSONObject(0);
		assertEquals(wish.getId(), row.getString("id"));
		assertEquals("去冰岛看极光", row.getString("name"));
		assertEquals(1234560, row.getDouble("plan_amount"), 0.001);
		assertUploadedPicture(wish, row);
	}

	@Test
	public void missingFieldsPastDatesAndNoStorageAreRefused() {
		AddOrModifyWishActivity activity = open(null);
		View save = activity.findViewById(R.id.save_wish);
		// The checks run in the order name, amount, date; each stops the save with its own toast,
		// and nothing is written.
		tap(save);
		assertEquals("请输入梦想名称！", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.name)).setText("买相机");
		tap(save);
		assertEquals("请输入预算金额！", ShadowToast.getTextOfLatestToast());
		tap(activity.findViewById(R.id.amount));
		typeOnKeypad("3000");
		confirmKeypad();
		tap(save);
		assertEquals("请选择预期完成日期！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, wishes.countWishNumbers(USER, null, null, null));

		// The picker refuses yesterday and takes today.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// A refused pick leaves the time field empty; today is accepted with 0 days left.
		pickDate(activity, yesterday);
		assertEquals("预期完成日期不能在今日之前！", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(activity, R.id.time));
		pickDate(activity, Calendar.getInstance());
		assertEquals(LocalDate.now() + " (剩余0天)", text(activity, R.id.time));

		// Without a storage card the camera is not offered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(activity.findViewById(R.id.img));
		tap(latestPopup().getContentView().findViewById(R.id.btn_take_photo));
		assertEquals("存储卡已取出，拍照功能将暂不可用", ShadowToast.getTextOfLatestToast());
		// With no storage card, no camera screen is started.
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

		// The wish saves without a picture; 3000 yuan becomes 300000 cents.
		tap(save);
		assertTrue(activity.isFinishing());
		assertEquals(300000, wishes.getWishList(USER, null, null, null).get(0).getBudgetAmount(), 0.001);
	}

	@Test
	public void editThenDeleteAfterConfirmationAreSynced() throws Exception {
		// A budget of 20000000 cents shows as 200000.00, and an end 100 days out gives the day
		// count shown.
		Wish wish = saveWish("买车", 20000000, 0, new Date(System.currentTimeMillis() + 100 * DAY));
		wish.setImageUrl(MmClientApi.getAbsoluteUrl("files/car.jpg"));
		wishes.addOrUpdateWish(wish);

		AddOrModifyWishActivity edit = open(wish.getId());
		assertEquals("编辑梦想", text(edit, R.id.title));
		assertEquals("买车", text(edit, R.id.name));
		assertEquals("200000.00", text(edit, R.id.amount));
		assertEquals(LocalDate.now().plusDays(100) + " (剩余100天)", text(edit, R.id.time));
		assertEquals("旅行，度假", text(edit, R.id.tag));
		// The target date may not fall before the wish's start (yesterday).
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.add(Calendar.DATE, -2);
		pickDate(edit, twoDaysAgo);
		assertEquals("预期完成时间不能在开始时间之前！", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.name)).setText("买一辆电动车");
		tap(edit.findViewById(R.id.img));
		// The default picture clears the image URL.
		tap(latestPopup().getContentView().findViewById(R.id.default_pic));
		tap(edit.findViewById(R.id.save_wish));
		assertTrue(edit.isFinishing());
		Wish edited = wishes.getWish(wish.getId());
		assertEquals("买一辆电动车", edited.getName());
		assertNull("the default picture", edited.getImageUrl());
		// The refused pick left the end time as it was.
		assertEquals(wish.getEndTime(), edited.getEndTime());
		waitUploaded();
		assertEquals("买一辆电动车", serverWishes().getJSONObject(0).getString("name"));

		// A picture from the gallery, cropped.
		edit = open(wish.getId());
		tap(edit.findViewById(R.id.img));
		tap(latestPopup().getContentView().findViewById(R.id.btn_pick_photo));
		Intent pick = Shadows.shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://gallery/images/7");
		// The content resolver serves photo() bytes for the picked Uri so the screen can read the
		// image, and the picker result is fed back as if the gallery had returned it.
		Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo()));
		Shadows.shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		crop(edit);
		tap(edit.findViewById(R.id.save_wish));
		waitUploaded();
		assertUploadedPicture(wish, serverWishes().getJSONObject(0));

		// Delete: cancelled first, then confirmed.
		AddOrModifyWishActivity delete = open(wish.getId());
		tap(delete.findViewById(R.id.delete_wish));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要删除该梦想吗？", Shadows.shadowOf(confirm).getMessage().toString());
		// Cancel keeps the screen open; only the positive button deletes.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(delete.isFinishing());
		tap(delete.findViewById(R.id.delete_wish));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(delete.isFinishing());
		assertNull(wishes.getWish(wish.getId()));
		waitUploaded();
		assertEquals("the server drops it", 0, serverWishes().length());
		// Delete is soft: getWish returns null and the server no longer lists the wish, but its
		// row stays in table_wish with data_state 1.
		try (Cursor c = new MmSQLiteOpenHelper(app).getReadableDatabase().query("table_wish",
				new String[] { "data_state" }, "_id=?", new String[] { wish.getId() }, null, null, null)) {
			assertTrue("soft delete keeps the row", c.moveToFirst());
			assertEquals(1, c.getInt(0));
		}
		// A deleted wish cannot be opened for editing again.
		assertTrue(open(wish.getId()).isFinishing());
	}

	@Test
	public void cameraScreenWithoutAWritableTargetKeepsNoPicture() throws Exception {
		// (Started, not resumed: the preview needs a real camera surface.) The photo folder is taken
		// by a plain file, so no target file can be made there.
		File folder = new File(MmConfig.BILL_PHOTOPATH);
		// Any real folder is moved aside first and renamed back in the finally block, so later
		// tests see it again.
		File aside = new File(folder.getParent(), "photo-aside");
		assertTrue(!folder.exists() || folder.renameTo(aside));
		folder.getParentFile().mkdirs();
		// A plain file now holds the folder's path, so no photo file can be created under it.
		assertTrue(folder.createNewFile());
		try {
			// With no extras at all, the camera screen finishes during create.
			assertTrue(Robolectric.buildActivity(CameraPreviewActivity.class).create().get().isFinishing());
			// Opened with extras but no target: the gallery is not opened either.
			Intent noTarget = new Intent(app, CameraPreviewActivity.class).putExtra("from", "wish");
			CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, noTarget).create().start().get();
			tap(camera.findViewById(R.id.take_photos));
			assertNull(Shadows.shadowOf(camera).getNextStartedActivity());
			assertEquals("在存储卡中创建图片失败", ShadowToast.getTextOfLatestToast());
		} finally {
			// The blocking file is removed before the saved folder is renamed back.
			folder.delete();
			aside.renameTo(folder);
		}
	}
}
