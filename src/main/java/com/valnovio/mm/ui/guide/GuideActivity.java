/*
 * Start of the first-use guide. One way goes through the wish list (WishListActivity) and on to the
 * property and month budget step; the other goes straight to that step (AddBudgetActivity), which
 * saves the first budget. Both are opened with isFromGuideActivity, and their back leads here.
 */
package com.valnovio.mm.ui.guide;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.R;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.UiUtils;

/**
 * 规划引导
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wish_guide_activity);

		setHeader("规划引导");
		findViewById(R.id.go_wish).setOnClickListener(this);
		findViewById(R.id.go_budget).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!UiUtils.isFastDoubleClick()) {
			Bundle bd = new Bundle();
			bd.putBoolean("isFromGuideActivity", true);
			switch (v.getId()) {
			case R.id.go_wish:
				ActivityUtil.next(this, WishListActivity.class, bd, -1);
				finish();
				break;
			case R.id.go_budget:
				ActivityUtil.next(this, AddBudgetActivity.class, bd, -1);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 按返回键退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			MmApplication.getInstance().exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
