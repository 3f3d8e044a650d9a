/*
 * Shows the month-end spending summary in the same bottom-panel layout as the daily reminder and
 * plays the notification sound. The text comes from the intent's hasBudget, month_spend and
 * over_spend extras. The next month-end alarm is scheduled as the panel opens, before any of its
 * views are set up.
 */
package com.valnovio.mm.ui.notify;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.AlarmManagerUtil;
import com.valnovio.mm.utils.Utils;

public class MonthEndNotifyActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notify_day);

		// 设置下次报警时间
		AlarmManagerUtil.sendMontheNotifyBroadcast(MonthEndNotifyActivity.this, false);

		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		win.setAttributes(lp);

		findViewById(R.id.close_notify).setOnClickListener(this);
		findViewById(R.id.go_more).setOnClickListener(this);
		TextView notify_content = (TextView) findViewById(R.id.notify_content);
		Intent i = getIntent();
		// Without hasBudget, the amounts are ignored and only a prompt to set a budget is shown.
		if (i.getBooleanExtra("hasBudget", false)) {

			double overSpend = i.getDoubleExtra("over_spend", 0);
			// A negative overspend means spending stayed under budget, so it is shown as zero; for
			// example, -150 becomes 0.
			if (overSpend < 0) {
				overSpend = 0;
			}
			String text = "月支出:<font color='#01afe4'>" + Utils.formatMoney(i.getDoubleExtra("month_spend", 0)) + "</font>,较预算超支:<font color='#f94b4c'>"
					+ Utils.formatMoney(overSpend) + "</font>";
			notify_content.setText(Html.fromHtml(text));
		} else {
			notify_content.setText("你还未设置预算");
		}
		playNotifyRing();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_notify:
			finish();
			break;
		case R.id.go_more:
			Bundle bd = new Bundle();
			bd.putBoolean("isFromNotify", true);
			// Opens the main screen with isFromNotify set, then finishes so back does not return
			// to this panel.
			ActivityUtil.next(MonthEndNotifyActivity.this, MainActivity.class, bd, 0, R.anim.fade_in, R.anim.fade_out);
			finish();
			break;
		default:
			break;
		}
	}

	public void playNotifyRing() {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(this.getApplicationContext(), notification);
		// getRingtone can return null, and then no sound plays.
		if (r != null) {
			r.play();
		}
	}
}
