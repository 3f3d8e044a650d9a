/*
 * Shows the month's budget plan in a full-width bottom panel: the intent's budget and a daily
 * allowance, or a prompt when hasBudget is false. It schedules the next reminder as it opens and
 * plays the default notification sound. Its buttons either close the panel or open the budget
 * editor.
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
import com.valnovio.mm.ui.budget.MonthBudgetActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.AlarmManagerUtil;
import com.valnovio.mm.utils.Utils;

public class MonthNotifyActivity extends BaseActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notify_month);

		// 设置下次报警时间
		AlarmManagerUtil.sendMonthsNotifyBroadcast(MonthNotifyActivity.this);

		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		win.setAttributes(lp);

		findViewById(R.id.notify_sure).setOnClickListener(this);
		findViewById(R.id.notify_adjust).setOnClickListener(this);

		Intent i = getIntent();
		TextView notify_content = (TextView) findViewById(R.id.notify_content);

		if (i.getBooleanExtra("hasBudget", false)) {
			// A missing budget extra defaults to 0, which gives 0 per day.
			double budget = i.getDoubleExtra("budget", 0);
			String text = "本月计划开支:<font color='#01afe4'>" + Utils.formatMoney(budget) + "</font>,日均可用:<font color='#01afe4'>"
					+ Utils.formatMoney(budget / 30) + "</font>";
			notify_content.setText(Html.fromHtml(text));
		} else {
			notify_content.setText("你还未设置预算");
		}
		playNotifyRing();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notify_sure:
			finish();
			break;
		case R.id.notify_adjust:
			// Opens the budget editor with a fade, then finishes so back does not return to this
			// panel.
			ActivityUtil.next(MonthNotifyActivity.this, MonthBudgetActivity.class, R.anim.fade_in, R.anim.fade_out);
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
