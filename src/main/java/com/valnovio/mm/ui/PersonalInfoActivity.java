/*
 * Shows the user's avatar and nick, and lets them change two settings, open the expense or income
 * category screens, or log out. Each switch writes its preference, mirrors it into a GlobalObject
 * flag and applies it at once. The reminder switch schedules or cancels alarms; the shortcut
 * switch shows or removes the budget notification. Logout asks first, then clears the user and
 * returns to LoginActivity.
 */
package com.valnovio.mm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valnovio.mm.MmApplication;
import com.valnovio.mm.R;
import com.valnovio.mm.data.PreferencesManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.User;
import com.valnovio.mm.ui.bill.CategoryManageIncomeActivity;
import com.valnovio.mm.ui.bill.CategoryManagerOneLevelActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.AlarmManagerUtil;
import com.valnovio.mm.utils.UiUtils;

/**
 * 个人信息：avatar and nick, the daily reminder ("NOTIF") and ongoing budget notification
 * ("SHORT_ACCOUNT") switches, category management and logout.
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private PreferencesManager mPreferencesManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);

		setHeader("个人信息", this);
		// Uses the application instance, so the preferences object holds no reference to this
		// activity.
		mPreferencesManager = new PreferencesManager(MmApplication.getInstance());

		User user = UserManager.getUser();
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		ImageLoader.getInstance().displayImage(UserManager.getAvatar(), avatar, GlobalObject.avatarImageOptions);
		TextView name = (TextView) findViewById(R.id.name);
		// With no user saved, the name shows empty.
		name.setText(user != null ? user.nick : "");

		// The switches show the saved settings; the listener is set after, so showing them applies nothing.
		CompoundButton notifySwitch = (CompoundButton) findViewById(R.id.notify_flag);
		// Both settings default to on when never saved.
		notifySwitch.setChecked(mPreferencesManager.getBoolean("NOTIF", true));
		notifySwitch.setOnCheckedChangeListener(this);
		CompoundButton shortAccountSwitch = (CompoundButton) findViewById(R.id.short_account_switch);
		shortAccountSwitch.setChecked(mPreferencesManager.getBoolean("SHORT_ACCOUNT", true));
		shortAccountSwitch.setOnCheckedChangeListener(this);

		findViewById(R.id.bill_category_expeness).setOnClickListener(this);
		findViewById(R.id.bill_category_income).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.notify_flag:
			// 每日消费提醒
			mPreferencesManager.putBoolean("NOTIF", isChecked);
			// Kept in step with the preference, so code reading GlobalObject sees the change
			// without re-reading preferences.
			GlobalObject.isNotif = isChecked;
			if (isChecked) {
				// Turning on schedules the daily reminder; the two month reminders below are
				// scheduled with it.
				AlarmManagerUtil.sendDayNotifyBroadcast(this);
				// cancelBroadcast also cancelled the month-start and month-end reminders
				AlarmManagerUtil.sendMonthsNotifyBroadcast(this);
				AlarmManagerUtil.sendMontheNotifyBroadcast(this, true);
			} else {
				AlarmManagerUtil.cancelBroadcast(this);
			}
			break;
		case R.id.short_account_switch:
			// 通知栏快捷记账
			mPreferencesManager.putBoolean("SHORT_ACCOUNT", isChecked);
			GlobalObject.isOpenShortAccount = isChecked;
			if (isChecked) {
				GlobalObject.showBudgetNotification(this);
			} else {
				GlobalObject.removeNotification();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored, so one double tap cannot open two category screens.
		if (!UiUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.btn_left:
				ActivityUtil.goBack(this);
				break;
			case R.id.bill_category_expeness:
				ActivityUtil.next(this, CategoryManagerOneLevelActivity.class);
				break;
			case R.id.bill_category_income:
				ActivityUtil.next(this, CategoryManageIncomeActivity.class);
				break;
			case R.id.logout:
				// Logout waits for confirmation; 取消 passes a null listener, which just closes the
				// dialog.
				new AlertDialog.Builder(this).setMessage("确定退出登录?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The user is logged out before navigating, so the login screen
								// opens only after the user is cleared.
								UserManager.logoutUser();
								ActivityUtil.backActivityWithClearTop(PersonalInfoActivity.this, LoginActivity.class);
							}
						}).setNegativeButton("取消", null).show();
				break;
			default:
				break;
			}
		}
	}
}
