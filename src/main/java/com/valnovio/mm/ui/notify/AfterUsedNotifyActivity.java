/*
 * Shows the weekly usage reminder as a full-width window at the bottom of the screen and plays the
 * default notification sound when it opens. Each of its three buttons ends the screen: rating
 * opens the app's market page, continuing just closes it, and feedback opens OtherFeedbackActivity
 * with a fade.
 */
package com.valnovio.mm.ui.notify;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valnovio.mm.R;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.OtherFeedbackActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.AlarmManagerUtil;

/**
 * 每周使用提醒：去评分、继续使用或意见反馈
 */
public class AfterUsedNotifyActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notify_after_used);

		// The window attributes are changed after setContentView, stretching the window to full
		// width and pinning it to the bottom.
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		win.setAttributes(lp);

		findViewById(R.id.praise).setOnClickListener(this);
		findViewById(R.id.user_again).setOnClickListener(this);
		findViewById(R.id.go_feedback).setOnClickListener(this);
		playNotifyRing();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.praise:
			// 去应用市场评分,评过后不再每周提醒
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// This runs only after startActivity returns, so when no market app is found the
				// exception skips this cancel and the weekly reminder stays.
				AlarmManagerUtil.cancelWeekNotifyBroadcast(AfterUsedNotifyActivity.this);
			} catch (ActivityNotFoundException e) {
				showToastMsg("没有找到应用市场");
			}
			finish();
			break;
		case R.id.user_again:
			finish();
			break;
		case R.id.go_feedback:
			ActivityUtil.next(AfterUsedNotifyActivity.this, OtherFeedbackActivity.class, R.anim.fade_in, R.anim.fade_out);
			finish();
			break;
		default:
			break;
		}
	}

	public void playNotifyRing() {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// getRingtone can return null, in which case the reminder opens silently.
		Ringtone r = RingtoneManager.getRingtone(this.getApplicationContext(), notification);
		if (r != null) {
			r.play();
		}
	}
}
