/*
 * Checks the three entries of the main screen's top-right menu, each against the local server that
 * setUp starts and tearDown stops. setUp signs in user 23001, stores a budget for the current
 * month and opens MainActivity. The menu helper opens the dialog, taps one entry and returns the
 * screen that entry started. One test drives the personal-info switches and logout, one waits for
 * a full re-download of categories, and one sends feedback.
 */
package com.valnovio.mm.start;

import static com.valnovio.mm.start.StartFixtures.tap;
import static com.valnovio.mm.start.StartFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.PreferencesManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.recevier.AlarmMontheReceiver;
import com.valnovio.mm.recevier.AlarmMonthsReceiver;
import com.valnovio.mm.recevier.AlarmReceiver;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.LoginActivity;
import com.valnovio.mm.ui.OtherFeedbackActivity;
import com.valnovio.mm.ui.PersonalInfoActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The main screen's top-right menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Built fresh in setUp for each test; menu() and the alarm helpers read from it.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Statics are cleared first so no user, flag or listener from an earlier test is seen
		// here.
		AppTestSupport.resetStatics();
		AppTestSupport.startServer();
		AppTestSupport.signIn("23001");
		// Stores a 300000-cent budget for the current month (offset 0) of the signed-in user,
		// 23001.
		StartFixtures.budget(0, 300000);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The empty loop drains every screen MainActivity started while opening, so later
		// getNextStartedActivity calls see only what the menu starts.
		while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
		}
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer();
	}

	/** Opens the menu and picks one of its three entries; returns the screen it opened, if any. */
	private Intent menu(int action) {
		tap(main.findViewById(R.id.action));
		// The dialog shown by the menu tap is the latest one, so it is looked up here rather than
		// found on the activity.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		tap(dialog.findViewById(action));
		assertFalse(dialog.isShowing());
		// Null when the entry starts no screen, which the re-download test relies on.
		return Shadows.shadowOf(main).getNextStartedActivity();
	}

	private boolean dayAlarmSet() {
		return alarmSet(AlarmReceiver.class);
	}

	/**
	 * Looks for an alarm whose PendingIntent targets the given receiver class, comparing the
	 * component class name of each scheduled alarm with the receiver's name.
	 */
	private boolean alarmSet(Class<?> receiver) {
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(am).getScheduledAlarms()) {
			Intent i = Shadows.shadowOf(alarm.operation).getSavedIntent();
			if (i.getComponent().getClassName().equals(receiver.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void personalInfoSwitchesAreSavedAndAppliedAndLogoutLeadsToLogin() {
		Intent intent = menu(R.id.action1);
		assertEquals(PersonalInfoActivity.class.getName(), intent.getComponent().getClassName());
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, intent).setup().get();
		assertEquals(UserManager.getUser().nick, text(info, R.id.name));
		CheckBox notify = (CheckBox) info.findViewById(R.id.notify_flag);
		CheckBox shortAccount = (CheckBox) info.findViewById(R.id.short_account_switch);
		assertTrue(notify.isChecked());
		assertTrue(shortAccount.isChecked());
		// the daily 21:00 reminder is set at any hour (from 21:00 on, it starts tomorrow)
		assertTrue(dayAlarmSet());

		// Reads the same preferences the screen writes, so each switch's saved value is checked
		// directly.
		PreferencesManager prefs = new PreferencesManager(info);
		NotificationManager nm = (NotificationManager) info.getSystemService(Context.NOTIFICATION_SERVICE);
		notify.performClick();
		// The default is true, so false here proves the click wrote false rather than leaving the
		// key absent.
		assertFalse(prefs.getBoolean("NOTIF", true));
		assertFalse(GlobalObject.isNotif);
		// Turning notifications off must cancel the daily, month-start and month-end alarms
		// together.
		assertFalse(dayAlarmSet());
		assertFalse(alarmSet(AlarmMonthsReceiver.class));
		assertFalse(alarmSet(AlarmMontheReceiver.class));
		notify.performClick();
		// The default is now false, so true proves the second click wrote true.
		assertTrue(prefs.getBoolean("NOTIF", false));
		assertTrue(dayAlarmSet());
		// on again sets back the month-start and month-end reminders that off cancelled
		assertTrue(alarmSet(AlarmMonthsReceiver.class));
		assertTrue(alarmSet(AlarmMontheReceiver.class));

		shortAccount.performClick();
		assertFalse(prefs.getBoolean("SHORT_ACCOUNT", true));
		// Both the saved preference and the global flag must follow the switch.
		assertFalse(GlobalObject.isOpenShortAccount);
		shortAccount.performClick();
		// Switching back on posts a notification with id 10, and the next click removes it.
		assertNotNull("budget notification posted", Shadows.shadowOf(nm).getNotification(10));
		shortAccount.performClick();
		assertNull("and taken down", Shadows.shadowOf(nm).getNotification(10));
		// Leaves both switches off before the screen is opened again.
		notify.performClick();
		// the saved settings show on the next visit
		PersonalInfoActivity again = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.notify_flag)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.short_account_switch)).isChecked());

		tap(info.findViewById(R.id.logout));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted after the confirm button before the next screen is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(LoginActivity.class.getName(), StartFixtures.next(info));
		assertTrue(info.isFinishing());
		// Reloading the user from storage still gives null, so logout also cleared the saved user.
		UserManager.initUser();
		assertNull(UserManager.getUser());
	}

	@Test
	public void reDownloadFetchesAllDataFromTheServer() {
		BillCategoryBaseHelper categories = new BillCategoryBaseHelper(main);
		// Type "2" categories are the expense ones; none exist for 23001 before the download.
		assertEquals(0, categories.getTwoLevelUsedAllList("23001", "2").size());
		// A one-element array lets the lambda write its result; -1 means no change has been
		// reported yet.
		final int[] done = { -1 };
		DataChangeManager.getInstance().registerDataChangeListener(msg -> done[0] = msg.what);
		assertNull(menu(R.id.action2));
		// The download is taken as done once a data-change message with what 0 arrives.
		AppTestSupport.waitFor(() -> done[0] == 0);
		assertTrue(categories.getTwoLevelUsedAllList("23001", "2").size() > 0);
	}

	@Test
	public void feedbackIsSent() {
		Intent intent = menu(R.id.action3);
		assertEquals(OtherFeedbackActivity.class.getName(), intent.getComponent().getClassName());
		OtherFeedbackActivity feedback = Robolectric.buildActivity(OtherFeedbackActivity.class, intent).setup().get();
		tap(feedback.findViewById(R.id.send_feedback));
		// The toast for the empty content field; nothing is sent yet.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望能导出账单");
		tap(feedback.findViewById(R.id.send_feedback));
		// Runs the posted send callback so its toast and finish happen before the checks.
		ShadowLooper.idleMainLooper();
		assertEquals("发送成功,谢谢你的反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
		List<Reply> sent = Conversation.getDefault().getReplyList();
		// The last reply of the default conversation must carry the exact text that was typed.
		assertEquals("希望能导出账单", sent.get(sent.size() - 1).getContent());
	}
}
