/*
 * Shows today's day review by adding a ReviewDayView built for the current date to the content
 * area. It registers with DataChangeManager in onCreate and unregisters in onDestroy, refreshing
 * the review on every message whatever its kind. Both the header's left button and the system back
 * key go through goBack, which opens MainActivity when the screen came from the notification and
 * otherwise leaves through ActivityUtil.goBack.
 */
package com.valnovio.mm.dayreview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.life.ReviewDayView;
import com.valnovio.mm.utils.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

/**
 * 日回顾: today's day review on a screen of its own, opened by the daily reminder's "more". Opened
 * with isFromNotify, leaving it lands in MainActivity.
 */
public class DayReviewActivity extends BaseActivity implements View.OnClickListener, DataChangeListener {

	private ReviewDayView mReviewDayView;
	private boolean isFromNotify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dayreview);
		setHeader("日回顾", this);
		isFromNotify = getIntent().getBooleanExtra("isFromNotify", false);
		mReviewDayView = new ReviewDayView(this);
		((ViewGroup) findViewById(R.id.content)).addView(mReviewDayView.createView(Calendar.getInstance()));
		// Bills added from the review (day_add_bill) show once the editor saves.
		DataChangeManager.getInstance().registerDataChangeListener(this);
	}

	@Override
	public void onDataChanged(Message message) {
		// Any kind of change, sync result, bill or wish, refreshes the whole view; the call
		// arrives on the main thread.
		mReviewDayView.refreshView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			goBack();
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		if (isFromNotify) {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes any screens above an existing MainActivity in the task rather
			// than stacking them under a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			ActivityUtil.goBack(this);
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Without this the manager would keep holding this activity and calling refreshView after
		// it is gone.
		DataChangeManager.getInstance().unregisterDataChangeListener(this);
		mReviewDayView.onDestoryView();
		super.onDestroy();
	}
}
