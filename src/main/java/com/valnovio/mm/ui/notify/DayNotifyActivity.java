/*
 * Pops up a full-width panel at the bottom of the screen showing today's spending. The text is
 * built from the intent's today_spend amount and best_bill, the day's largest bill, whose category
 * name is looked up in the local category table. The panel plays the default notification sound
 * when it opens. Its buttons either close it or open the day review.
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
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.dayreview.DayReviewActivity;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * 每日提醒
 */
public class DayNotifyActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notify_day);

		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		win.setAttributes(lp);

		findViewById(R.id.close_notify).setOnClickListener(this);
		findViewById(R.id.go_more).setOnClickListener(this);
		TextView notify_content = (TextView) findViewById(R.id.notify_content);
		Intent i = getIntent();
		Bill bill = (Bill) i.getSerializableExtra("best_bill");
		// Without best_bill, the panel says nothing has been spent today. With it, the bill's
		// category must exist for this user, because ca is used without a check.
		if (bill != null) {
			BillCategoryBaseHelper helper = new BillCategoryBaseHelper(this);
			BillCategory ca = helper.getBillCategoryById(UserManager.getUserId(), bill.getCategory());
			// The amounts sit inside font tags, so the text is passed through Html.fromHtml to
			// show them in colour.
			String text = "今日支出:<font color='#01afe4'>" + Utils.formatMoney(i.getDoubleExtra("today_spend", 0)) + "</font>,单笔最高支出" + ca.getName()
					+ "<font color='#01afe4'>" + Utils.formatMoney(bill.getAmount()) + "</font>";
			notify_content.setText(Html.fromHtml(text));
		} else {
			notify_content.setText("亲,你今天还没消费哦");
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
			MobclickAgent.onEvent(this, "mm58");
			Bundle bd = new Bundle();
			bd.putBoolean("isFromNotify", true);
			// isFromNotify is passed to the review screen. Finishing right after keeps this panel
			// off the back stack.
			ActivityUtil.next(DayNotifyActivity.this, DayReviewActivity.class, bd, 0, R.anim.fade_in, R.anim.fade_out);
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
