/*
 * Hosts two fragments declared in the layout, a bill list and a review page, and shows one at a
 * time through two banner tabs. goPage hides one fragment, shows the other and marks the matching
 * tab as selected. The starting page comes from the "page" intent extra on first creation and from
 * the saved "page" value on recreation. A day title tapped in the list is sent to the review
 * fragment, which then becomes visible. Analytics sessions are opened in onResume and closed in
 * onPause.
 */
package com.valnovio.mm.ui.life;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.valnovio.mm.R;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.MainRecordAdapter;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.LogTool;
import com.valnovio.mm.utils.UiUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;

public class LifeActivity extends BaseActivity implements View.OnClickListener, MainRecordAdapter.OnClickItemListener {

	private FragmentManager mFragmentManager;
	private LifeBillFragment mListFragment;
	private ReviewFragment mReviewFragment;
	private View mIndexView;
	private View mReview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContentView();
		// The activity itself is the header listener, and its onClick handles R.id.btn_left by
		// going back.
		setHeader("记账", this);
		mFragmentManager = getFragmentManager();
		initView();
		// A fresh start reads the intent extra, while a recreation reads the saved state. Only the
		// value 1 switches to review, and any other value keeps the list page that initView
		// already showed.
		if ((savedInstanceState == null && getIntent().getIntExtra("page", 0) == 1)
				|| (savedInstanceState != null && savedInstanceState.getInt("page") == 1)) {
			goPage(1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A hidden list fragment means the review page was showing, so 1 is saved and onCreate
		// restores that page.
		outState.putInt("page", mListFragment.isHidden() ? 1 : 0);
	}

	private void initContentView() {
		setContentView(R.layout.activity_life_frame);

	}

	private void initView() {
		mIndexView = findViewById(R.id.banner_list);
		mReview = findViewById(R.id.banner_review);
		// Both fragments come from the layout rather than being created here. goPage uses both, so
		// both ids must be present in activity_life_frame.
		mListFragment = (LifeBillFragment) mFragmentManager.findFragmentById(R.id.list_fragment);
		mReviewFragment = (ReviewFragment) mFragmentManager.findFragmentById(R.id.review_fragement);
		// Every start begins on the list page, so onCreate only has to switch when page 1 is
		// requested.
		goPage(0);
		mIndexView.setOnClickListener(this);
		mReview.setOnClickListener(this);
	}

	/**
	 * Page 0 shows the list, and any other value shows the review.
	 */
	private void goPage(int page) {
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		if (page == 0) {
			transaction.hide(mReviewFragment);
			transaction.show(mListFragment);
			transaction.commit();
			mIndexView.setSelected(true);
			mReview.setSelected(false);
		} else {
			transaction.hide(mListFragment);
			transaction.show(mReviewFragment);
			transaction.commit();
			mIndexView.setSelected(false);
			mReview.setSelected(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that come too close together are ignored for all three buttons.
		if (!UiUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.banner_list:
				goPage(0);
				break;
			case R.id.banner_review:
				goPage(1);
				break;
			case R.id.btn_left:
				ActivityUtil.goBack(this);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClickTitle(Date date, View v) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		LogTool.e("点击mReviewFragment" + mReviewFragment);
		mReviewFragment.goReviewDay(calendar);
		goPage(1);
	}

	@Override
	public void onClickShare(Bill bill, View v) {

	}
}
