/*
 * Drives the message box screens under Robolectric against the HTTP server that AppTestSupport
 * starts, with USER signed in before each test. Messages go from the server through
 * MessageActivity into an XListView and into MessageDataBaseHelper's per-user cache, and a tapped
 * row opens WebViewActivity. MainActivity's unread dot is checked against the count the server
 * reports. MyReceiver is fed JPush "opened" intents to see which screen it starts, or that it
 * starts none. Helpers read row titles through the list's wrapped adapter and query the server the
 * way MainActivity does, and tearDown stops the server after every test.
 */
package com.valnovio.mm.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.cache.MessageDataBaseHelper;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.PreferencesManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.notify.ReminderData;
import com.valnovio.mm.parser.MessageCountParser;
import com.valnovio.mm.service.MyReceiver;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.Message;
import com.valnovio.mm.type.MessageCount;
import com.valnovio.mm.ui.SplashActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.message.MessageActivity;
import com.valnovio.mm.ui.message.WebViewActivity;
import com.valnovio.mm.widget.XListView;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Message box, unread dot and opened pushes. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {
	/**
	 * User id passed to AppTestSupport.signIn and used as the key for the message cache, the guide
	 * preference and the server count query.
	 */
	private static final String USER = "u-msg";
	/** The server stand-in's first page (ten, newest first). */
	private static final List<String> FIRST_PAGE = Arrays.asList("每日提醒", "我的资产", "分享账单", "心情记账",
			"记录地点", "拍照记账", "分类管理", "月回顾", "周回顾", "月度预算");

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Clears the signed-in user and the statics AppTestSupport resets, so state left by one
		// test does not carry into the next.
		ReminderData.resetStatics();
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.signIn(USER);
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer();
	}

	@Test
	public void messageBoxShowsCachedThenServerMessagesAndOpensOne() {
		AppTestSupport.startServer();
		// The cache is seeded before the activity exists, so the first rows can only come from it.
		cache("上次的消息");
		// The list is read right after create(), before the lifecycle calls below, and at that
		// point it holds only the cached row.
		ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).create();
		final XListView list = (XListView) controller.get().findViewById(R.id.list);
		assertEquals(Collections.singletonList("上次的消息"), titles(list));

		// Window focus is the last step. waitFor then polls until the rows match the server's ten
		// titles, and the cache is then expected to hold that same page.
		controller.start().resume().visible().windowFocusChanged(true);
		AppTestSupport.waitFor(() -> titles(list).equals(FIRST_PAGE));
		assertEquals(FIRST_PAGE, cachedTitles());

		// Position 1 counts the list's header, so it selects the first row, titled 每日提醒, whose
		// page is message/12.html.
		list.performItemClick(null, 1, 1);
		Intent open = Shadows.shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		// The intent MessageActivity built is replayed into a real WebViewActivity to check the
		// title, the loaded URL and the JavaScript interface registered under the name Native.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		assertEquals("每日提醒", ((TextView) web.findViewById(R.id.title)).getText().toString());
		WebView page = (WebView) web.findViewById(R.id.webView);
		ShadowWebView shadow = Shadows.shadowOf(page);
		assertEquals(MmConfig.BASE_URL + "message/12.html", shadow.getLastLoadedUrl());
		assertNotNull(shadow.getJavascriptInterface("Native"));

		// a link to another message stays in the page; one to another site opens in the browser
		shadow.getWebViewClient().shouldOverrideUrlLoading(page, MmConfig.BASE_URL + "message/11.html");
		assertEquals(MmConfig.BASE_URL + "message/11.html", shadow.getLastLoadedUrl());
		shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://www.example.com/news.html");
		// The last loaded URL is still message/11.html because the outside link never reaches the
		// WebView; it goes out as the ACTION_VIEW intent checked next.
		assertEquals(MmConfig.BASE_URL + "message/11.html", shadow.getLastLoadedUrl());
		Intent browser = Shadows.shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/news.html", browser.getDataString());
	}

	/** Rule: ten a page; a full page offers more, a short one ends the list. */
	@Test
	public void loadMoreFetchesTheNextPage() {
		AppTestSupport.startServer();
		ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
		controller.windowFocusChanged(true);
		final XListView list = (XListView) controller.get().findViewById(R.id.list);
		// Ten rows make a full page, so the footer content shows.
		AppTestSupport.waitFor(() -> titles(list).size() == 10);
		View footer = loadMore(list);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.xlistview_footer_content).getVisibility());

		footer.performClick();
		AppTestSupport.waitFor(() -> titles(list).size() == 12);
		// The second page has two titles, so they fill rows 10 and 11 and the list grows to 12.
		assertEquals(Arrays.asList("心愿存钱", "欢迎使用"), titles(list).subList(10, 12));
		assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_content).getVisibility());
		// only the first page is kept for the next opening
		assertEquals(FIRST_PAGE, cachedTitles());
	}

	@Test
	public void serverFailureShowsToastAndKeepsTheCache() {
		// startServer is not called here, so the request fails. The toast is polled for because
		// the failure is only reported after the request returns.
		cache("上次的消息");
		ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
		controller.windowFocusChanged(true);
		AppTestSupport.waitFor(() -> "获取消息失败".equals(ShadowToast.getTextOfLatestToast()));

		XListView list = (XListView) controller.get().findViewById(R.id.list);
		// The failed request leaves the cached row in place.
		assertEquals(Collections.singletonList("上次的消息"), titles(list));
	}

	@Test
	public void unreadDotFromServerAndOpeningMarksAllRead() throws Exception {
		AppTestSupport.startServer();
		// setup() takes MainActivity through create, start and resume. The dot becomes visible
		// once the server reports unread messages, twelve for this user.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View dot = main.findViewById(R.id.unread_message);
		AppTestSupport.waitFor(() -> dot.getVisibility() == View.VISIBLE);
		assertEquals(12, unreadOnServer());

		AppTestSupport.allowTap();
		main.findViewById(R.id.message).performClick();
		// The click hides the dot at once, but the server's count only reaches zero after a later
		// request, hence the wait below.
		assertEquals(View.GONE, dot.getVisibility());
		assertEquals(MessageActivity.class.getName(),
				Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		AppTestSupport.waitFor(() -> unreadOnServer() == 0);
	}

	@Test
	public void openedPushGoesThroughSplashWhenTheAppIsNotRunning() {
		AppTestSupport.startServer();
		ReminderData.saveBudget(app, 300000);
		ReminderData.addExpenseCategory(app, "午餐");
		// The preference key appends the user id, so this guide flag applies to USER only.
		new PreferencesManager(app).putBoolean("isOpenedGuide" + USER, true);

		// a FLAG with no screen opens nothing
		new MyReceiver().onReceive(app, opened("{\"FLAG\":3}"));
		// getNextStartedActivity removes the intent it returns, so each check sees only what was
		// started since the previous one.
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
		new MyReceiver().onReceive(app, opened("{\"FLAG\":0}"));
		Intent launch = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		// No running task is registered here, unlike openedPushWhileRunning, so the push starts
		// SplashActivity. NEW_TASK is needed because the start comes from the application context,
		// not an activity.
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Advances the main looper by one second so the splash screen's timed step runs and starts
		// MainActivity.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent home = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The intent passed on by the splash makes MainActivity forward to the message box, with
		// isFromJPush set.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		Intent box = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), box.getComponent().getClassName());
		assertTrue(box.getBooleanExtra("isFromJPush", false));
	}

	/** Rules: a running app opens the box directly, not without a user; other pushes open nothing. */
	@Test
	public void openedPushWhileRunning() {
		// A task with MainActivity on top and SplashActivity at its base is what the receiver sees
		// as the app already running.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		task.baseActivity = new ComponentName(app, SplashActivity.class);
		Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));

		new MyReceiver().onReceive(app, opened("{\"FLAG\":0}"));
		Intent box = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), box.getComponent().getClassName());
		assertTrue((box.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// a push without extras, another FLAG, or a delivered (not opened) one
		new MyReceiver().onReceive(app, opened(null));
		new MyReceiver().onReceive(app, opened("{\"FLAG\":3}"));
		Intent received = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
		received.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		new MyReceiver().onReceive(app, received);
		UserManager.setUser(null);
		new MyReceiver().onReceive(app, opened("{\"FLAG\":0}"));
		// One assertNull covers all four broadcasts above: the box intent was already taken, so
		// any activity they started would show up here.
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ helpers

	private static Intent opened(String extras) {
		// Builds a JPush notification-opened broadcast with a message id. extras, when given, is
		// the JSON string the receiver reads FLAG from; null leaves EXTRA_EXTRA out entirely.
		Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		intent.putExtra(JPushInterface.EXTRA_MSG_ID, "msg-1");
		if (extras != null) {
			intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		}
		return intent;
	}

	private void cache(String title) {
		// One message with id old, all its text fields set (the unused ones to empty strings),
		// stored under USER.
		Message old = new Message();
		old.id = "old";
		old.title = title;
		old.time = "2015-01-01 00:00:00";
		old.content = "";
		old.url = "";
		old.picUrl = "";
		new MessageDataBaseHelper(app).add(new ArrayList<Message>(Collections.singletonList(old)), USER);
	}

	private List<String> cachedTitles() {
		List<String> titles = new ArrayList<String>();
		// Reads back what the cache holds for USER, in the order MessageDataBaseHelper.get returns
		// it.
		for (Message m : new MessageDataBaseHelper(app).get(USER)) {
			titles.add(m.title);
		}
		return titles;
	}

	/** The titles the rows show. */
	private static List<String> titles(XListView list) {
		// Unwraps the header and footer adapter so only message rows count. Each row view is built
		// fresh with no convertView, and its title is read.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			titles.add(((TextView) rows.getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** The list's "load more" footer (the first footer, right after the rows). */
	private static View loadMore(XListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Headers come first, then rows, so headers plus rows is the position of the first footer.
		// With one header and ten rows, that is position 11.
		return adapter.getView(adapter.getHeadersCount() + adapter.getWrappedAdapter().getCount(), null, list);
	}

	/** The unread count the server holds for the user, asked as MainActivity asks it. */
	private int unreadOnServer() throws Exception {
		// -1 marks that no reply has come yet. The one-element array lets the anonymous handler
		// write a value the method can then read.
		final int[] count = { -1 };
		RequestParams params = new RequestParams();
		// The query is sent as one form field, param, holding JSON with the user id and
		// message_state.
		params.put("param", new JSONObject().put("user_id", USER).put("message_state", "0").toString());
		MmClientApi.post(app, "userMessage/getMessageCount.do", params, new MessageCountParser(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(IType iType) {
						count[0] = ((MessageCount) iType).total;
					}
				});
		// Blocks the test until onSuccess has written a count of zero or more.
		AppTestSupport.waitFor(() -> count[0] >= 0);
		return count[0];
	}
}
