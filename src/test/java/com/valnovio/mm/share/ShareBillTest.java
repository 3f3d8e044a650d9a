/*
 * Robolectric tests that drive bill sharing from the bill detail screen, through the platform
 * popup and the compose screen, to the send, and check toasts, started screens and their extras,
 * posted notices, the screenshot file and the uploaded QZone photos. setUp signs a user in, clears
 * the recorded notices and the "sharesdk.share.error" property, deletes the screenshot and stores
 * one expense bill with its category. Tests set that property to make the next share fail with its
 * text, and they read outcomes from the shared NoticeLog.posted list. open registers each activity
 * so tearDown can destroy it, and tearDown also stops the server that some tests start.
 */
package com.valnovio.mm.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.SinaWeiboUser;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.ui.bill.ShareContentActivity;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.ScreenShotUtils;
import com.valnovio.mmserver.QQGraphApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Sharing a bill: the popup, composing and sending (QZone through QQ's photo API stand-in), the
 * result notice and its retry (issues 9, 12).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareBillTest.NoticeLog.class)
public class ShareBillTest {

	/** Every notice the app posts, also those it clears at once (NotifyUtil's "分享发送中...."). */
	@Implements(NotificationManager.class)
	public static class NoticeLog extends ShadowNotificationManager {
		/**
		 * Static, so the tests can read it without reaching the shadow instance. setUp clears it
		 * before each test, and the retry tests clear it mid-test to look at one send alone.
		 */
		static final List<String> posted = new ArrayList<String>();

		@Implementation
		@Override
		protected void notify(int id, Notification notification) {
			// Records the ticker before delegating, so a notice that is cancelled right after
			// posting still shows up. String.valueOf turns a null ticker into "null" rather than
			// throwing.
			posted.add(String.valueOf(notification.tickerText));
			// Delegating keeps the shadow's own store filled, which notice() relies on to find the
			// failure notice by its id.
			super.notify(id, notification);
		}
	}

	/**
	 * The application context. The category and bill helpers and the SDK platform lookups all use
	 * it.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Each controller that open() builds goes here, so tearDown can pause, stop and destroy it.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/**
	 * The one bill stored in setUp. openBill passes it as the "bill" extra.
	 */
	private Bill bill;

	@Before
	public void setUp() {
		// Account "20001" is also set as the owner of the category and the bill below.
		AppTestSupport.signIn("20001");
		NoticeLog.posted.clear();
		// Drops any injected error left over from an earlier run, so shares succeed unless a test
		// sets it again.
		System.clearProperty("sharesdk.share.error");
		// Starts each test without a screenshot, so any file that exists later was written by the
		// share flow.
		new File(ScreenShotUtils.SHOT_FILE_PATH).delete();
		BillCategory food = new BillCategory();
		food.setId("cat-food");
		food.setName("餐饮");
		food.setType("2");
		food.setParentId("0");
		food.setToAccount("20001");
		// The detail screen shows this category's name for the bill's "cat-food" id, which
		// shareFromBillDetail checks.
		new BillCategoryBaseHelper(app).add(food);
		bill = new Bill();
		bill.setCid("bill-1");
		bill.setType("2");
		// Amounts are stored in hundredths: "1250" shows as 12.50 in the prefilled share text that
		// composeAndSend checks.
		bill.setAmount("1250");
		bill.setCategory("cat-food");
		bill.setValue("0");
		bill.setAddress("人民广场");
		bill.setRemark1("午饭");
		// Dated now, so the prefilled text begins with the same-day wording that composeAndSend
		// expects.
		bill.setDate(DateUtil.dateToStr(new Date(), "yyyyMMddHHmmss"));
		bill.setToAccount("20001");
		new BillDataBaseHelper(app).addBill(bill);
	}

	@After
	public void tearDown() {
		// Cleared here too, so a failing test does not leave its error behind for the next one.
		System.clearProperty("sharesdk.share.error");
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		AppTestSupport.stopServer();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs create, start and resume. Reporting window focus as well brings the screen
		// to the state it has once it is shown to the user.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
		opened.add(c);
		return c.get();
	}

	private BillInfoActivity openBill(boolean share) {
		// With "share" true, the detail screen opens with the share popup already showing, as
		// pickPlatform asserts.
		Intent it = new Intent(app, BillInfoActivity.class).putExtra("bill", bill).putExtra("share", share);
		return open(BillInfoActivity.class, it);
	}

	/** A tap at the user's pace: the app ignores a tap within 500 ms (wall clock) of the last one. */
	private static void tap(View v) {
		// Resets the app's tap guard so this click is not dropped as too soon after the previous
		// one.
		AppTestSupport.allowTap();
		assertTrue(v.performClick());
		// Runs the work the click posted to the main looper, so its toasts, popups and started
		// screens can be checked.
		ShadowLooper.idleMainLooper();
	}

	private PopupWindow popup() {
		// Returns the newest popup in the whole application. Callers fetch it again after any tap
		// that opens a new one.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens the bill already showing the share popup, picks a platform and returns the next screen. */
	private Intent pickPlatform(int button) {
		BillInfoActivity info = openBill(true);
		assertTrue(popup().isShowing());
		tap(popup().getContentView().findViewById(button));
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// read only once.
		return Shadows.shadowOf(info).getNextStartedActivity();
	}

	private Notification notice() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Failed shares post their notice under id 123. The result is null once a later success
		// has cancelled it.
		return Shadows.shadowOf(nm).getNotification(123);
	}

	@Test
	public void shareFromBillDetail() throws Exception {
		BillInfoActivity info = openBill(false);
		// Confirms the bill's category id resolved to the stored category before sharing starts.
		assertEquals("餐饮", ((TextView) info.findViewById(R.id.tv_bill_category)).getText().toString());
		tap(info.findViewById(R.id.btn_share));
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());

		// WeChat Moments: the card becomes the picture and is shared at once
		tap(popup.getContentView().findViewById(R.id.share_to_friend_circle));
		// Picking a platform closes the popup.
		assertFalse(popup.isShowing());
		File shot = new File(ScreenShotUtils.SHOT_FILE_PATH);
		// A non-empty file shows that the bill card was captured as the picture to share.
		assertTrue(shot.length() > 0);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// Moments shares in place, so no compose screen is started.
		assertNull(Shadows.shadowOf(info).getNextStartedActivity());

		// Sina Weibo: authorize, then compose
		tap(info.findViewById(R.id.btn_share));
		// The earlier popup was dismissed, so the one opened by this tap is fetched anew.
		tap(popup().getContentView().findViewById(R.id.share_to_sina));
		Intent compose = Shadows.shadowOf(info).getNextStartedActivity();
		assertEquals(ShareContentActivity.class.getName(), compose.getComponent().getClassName());
		// PlatformFlag is 1 for Sina Weibo here and 0 for QZone below. The compose screen shows
		// the album picker only for the QZone value.
		assertEquals(1, compose.getIntExtra("PlatformFlag", -1));
		ShareContent content = (ShareContent) compose.getSerializableExtra("content");
		assertEquals(SinaWeibo.NAME, content.getPlatform_name());
		assertEquals(ScreenShotUtils.SHOT_FILE_PATH, content.getImg_path());
		assertEquals("bill-1", ((Bill) compose.getSerializableExtra("bill")).getCid());
		// The detail screen finishes once it hands off to the compose screen.
		assertTrue(info.isFinishing());
		// Choosing Sina Weibo has authorized that platform before compose is opened.
		assertTrue(ShareSDK.getPlatform(app, SinaWeibo.NAME).isValid());

		// QZone, from a detail opened with share=true: authorize, then compose with the album flag
		compose = pickPlatform(R.id.share_to_qqzone);
		assertEquals(0, compose.getIntExtra("PlatformFlag", -1));
		assertEquals(QZone.NAME, ((ShareContent) compose.getSerializableExtra("content")).getPlatform_name());
		assertTrue(ShareSDK.getPlatform(app, QZone.NAME).isValid());
	}

	/** Sharing up to the send: the Sina compose screen with the server's activity joined. */
	private ShareContentActivity composeForSina() {
		// Opens the compose intent that picking Sina Weibo started, as a real activity.
		ShareContentActivity compose = open(ShareContentActivity.class, pickPlatform(R.id.share_to_sina));
		final View joinWrap = compose.findViewById(R.id.join_activity_wrap);
		// The join-activity row is shown only after the server's reply arrives, so this polls
		// instead of asserting at once.
		AppTestSupport.waitFor(() -> joinWrap.getVisibility() == View.VISIBLE);
		return compose;
	}

	@Test
	public void composeAndSend() {
		AppTestSupport.startServer();
		ShareContentActivity compose = composeForSina();
		// Sina Weibo has no album choice. The QZone screen shows one.
		assertEquals(View.GONE, compose.findViewById(R.id.album).getVisibility());
		EditText text = (EditText) compose.findViewById(R.id.share_content);
		String prefilled = text.getText().toString();
		assertTrue(prefilled, prefilled.startsWith("#钱钱爱生活#今天"));
		assertTrue(prefilled, prefilled.endsWith("，我在人民广场，餐饮(午饭)，花费了12.50元，满意!"));
		TextView join = (TextView) compose.findViewById(R.id.join_activity);
		assertEquals("晒账单 赢好礼", join.getText().toString());
		tap(join);
		// The first tap appends the activity's name as a #…# tag to the prefilled text.
		assertEquals(prefilled + "#晒账单 赢好礼#", text.getText().toString());
		tap(join);
		// A second tap removes the tag, giving back exactly the prefilled text.
		assertEquals(prefilled, text.getText().toString());

		// The send needs the picture, which the earlier card capture wrote.
		assertTrue(new File(ScreenShotUtils.SHOT_FILE_PATH).exists());
		tap(compose.findViewById(R.id.btn_right));
		// Sending closes the compose screen. The upload and its notices go on after it.
		assertTrue(compose.isFinishing());
		ShadowLooper.idleMainLooper();
		// Exactly two notices in order: the sending notice, which is cleared at once, then the
		// success notice.
		assertEquals(Arrays.asList("分享发送中....", "分享成功"), NoticeLog.posted);
		// A successful send removes the picture it sent.
		assertFalse("the sent picture is removed", new File(ScreenShotUtils.SHOT_FILE_PATH).exists());
	}

	@Test
	public void failedShareIsNoticedAndRetried() throws Exception {
		AppTestSupport.startServer();
		ShareContentActivity compose = composeForSina();
		// From now on the Sina send fails with this error code.
		System.setProperty("sharesdk.share.error", "{\"error_code\":\"21332\"}");
		tap(compose.findViewById(R.id.btn_right));
		ShadowLooper.idleMainLooper();
		Notification failed = notice();
		assertNotNull(failed);
		assertEquals("分享到新浪微博失败", failed.tickerText.toString());
		// The failure notice names the platform in its ticker and offers a retry in its content
		// text.
		assertEquals("点击重试", Shadows.shadowOf(failed).getContentText().toString());

		// the tap retries on Sina Weibo, which now succeeds
		System.clearProperty("sharesdk.share.error");
		NoticeLog.posted.clear();
		// The notice's PendingIntent replays the same share on Sina Weibo.
		failed.contentIntent.send();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("分享发送中....", "分享成功"), NoticeLog.posted);
		// A success cancels the earlier failure notice.
		assertNull(notice());

		// a retry that fails again puts the notice back
		System.setProperty("sharesdk.share.error", "{\"error_code\":\"21332\"}");
		// Reuses the same PendingIntent. Its second failure posts the notice again under the same
		// id.
		failed.contentIntent.send();
		ShadowLooper.idleMainLooper();
		assertEquals("分享到新浪微博失败", notice().tickerText.toString());
	}

	/** The QZone compose screen, its album list answered by QQ's photo API stand-in. */
	private ShareContentActivity composeForQZone() {
		AppTestSupport.startServer();
		ShareContentActivity compose = open(ShareContentActivity.class, pickPlatform(R.id.share_to_qqzone));
		// Unlike Sina Weibo, the QZone compose screen shows the album choice.
		assertEquals(View.VISIBLE, compose.findViewById(R.id.album).getVisibility());
		// Waits until the album-loading dialog has been shown and dismissed, which signals that
		// the album list request has finished.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		// Makes sure the list was loaded rather than replaced by the failure toast.
		assertNotEquals("获取相册列表失败！", ShadowToast.getTextOfLatestToast());
		// The album picked by default is the phone album, and the test below checks uploads there.
		assertEquals("手机相册", ((TextView) compose.findViewById(R.id.album_name)).getText().toString());
		return compose;
	}

	private static List<QQGraphApi.Photo> qzonePhotos() {
		// Photos stored by the QQ photo API for the signed-in QZone user, in the order they were
		// uploaded.
		return QQGraphApi.photos(ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), QZone.NAME).getDb().getUserId());
	}

	@Test
	public void qzoneShareUploadsToThePhoneAlbum() throws Exception {
		ShareContentActivity compose = composeForQZone();
		String text = ((EditText) compose.findViewById(R.id.share_content)).getText().toString();
		// Reads the picture before sending, because a successful send deletes the file.
		byte[] picture = Files.readAllBytes(new File(ScreenShotUtils.SHOT_FILE_PATH).toPath());
		tap(compose.findViewById(R.id.btn_right));
		// The QZone upload finishes after the send, so this waits for the success notice.
		AppTestSupport.waitFor(() -> NoticeLog.posted.contains("分享成功"));
		assertEquals(Arrays.asList("分享发送中....", "分享成功"), NoticeLog.posted);
		List<QQGraphApi.Photo> photos = qzonePhotos();
		assertEquals(1, photos.size());
		assertEquals(text, photos.get(0).desc);
		// The uploaded photo carries the compose text as its description and the screenshot's
		// bytes unchanged.
		assertTrue(Arrays.equals(picture, photos.get(0).data));
	}

	@Test
	public void qzoneFailureIsNoticedAndRetriedAsQZone() throws Exception {
		ShareContentActivity compose = composeForQZone();
		// signed in to Sina Weibo too: a retry sent there would succeed without reaching QZone
		ShareSDK.getPlatform(app, SinaWeibo.NAME).authorize();
		// Lets the authorization's posted callbacks run before the send.
		ShadowLooper.idleMainLooper();
		// the picture is gone, so the upload goes without it and QQ's API refuses it
		File shot = new File(ScreenShotUtils.SHOT_FILE_PATH);
		// Without a picture the upload is refused, so the share fails.
		assertTrue(shot.delete());
		tap(compose.findViewById(R.id.btn_right));
		AppTestSupport.waitFor(() -> notice() != null);
		Notification failed = notice();
		assertEquals("分享到QQ空间失败", failed.tickerText.toString());
		// The failure notice names QZone in both its ticker and its title.
		assertEquals("分享到QQ空间失败", Shadows.shadowOf(failed).getContentTitle().toString());
		assertTrue(qzonePhotos().isEmpty());

		// the tap retries on QZone, with the picture back
		Files.write(shot.toPath(), new byte[] {1, 2, 3});
		NoticeLog.posted.clear();
		failed.contentIntent.send();
		AppTestSupport.waitFor(() -> NoticeLog.posted.contains("分享成功"));
		// The retry reached QZone, not the Sina Weibo account signed in above: one photo is there
		// now.
		assertEquals(1, qzonePhotos().size());
		// Success cancels the failure notice.
		assertNull(notice());
	}

	@Test
	public void shareErrorsBecomeMessages() {
		BillInfoActivity info = openBill(true);
		// The popup view is fetched once, because this share leaves the same view in place.
		View moments = popup().getContentView().findViewById(R.id.share_to_friend_circle);
		// An error that parses as JSON with code 20019 is shown as its own message, not the
		// generic failure.
		System.setProperty("sharesdk.share.error", "{\"error_code\":\"20019\",\"error\":\"repeat content\"}");
		tap(moments);
		assertEquals("不可以在短时间内分享相同的微博内容", ShadowToast.getTextOfLatestToast());
		// Text that is not JSON falls back to the generic failure toast.
		System.setProperty("sharesdk.share.error", "network timeout");
		// The popup was closed by the earlier pick, so it is reopened before Moments is chosen
		// again.
		tap(info.findViewById(R.id.btn_share));
		tap(popup().getContentView().findViewById(R.id.share_to_friend_circle));
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

		// an error without a message (shorter than the SDK's prefix) is reported, not thrown
		final List<String> errors = new ArrayList<String>();
		// Calls Share's error callback directly, with a listener that records only shareErro.
		Share share = new Share(app);
		share.setShareListener(new ShareListener() {
			public void authorizeCancel() {
			}

			public void authorizeComplete(Platform platform) {
			}

			public void authorizeErro() {
			}

			public void friendslistComplete(List<SinaWeiboUser> users) {
			}

			public void friendslistErro() {
			}

			public void shareCancel() {
			}

			public void shareComplete() {
			}

			public void shareErro(String erro) {
				errors.add(erro);
			}
		});
		// A Throwable with no message. onError must still report the generic failure through
		// shareErro instead of throwing.
		share.onError(ShareSDK.getPlatform(app, WechatMoments.NAME), 9, new Throwable());
		assertEquals(Collections.singletonList("分享失败"), errors);
	}
}
