/*
 * Base activity giving screens shared helpers: title bar setup, a loading dialog, soft keyboard
 * hiding and two reusable toasts. Each instance registers itself through MmApplication.addActivity
 * in onCreate and calls removeActivity in onDestroy before super. The dialog and each toast are
 * created lazily on first use and reused for the life of the activity.
 */
package com.valnovio.mm.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.R;
import com.valnovio.mm.widget.LoadingDialog;
import com.valnovio.mm.widget.TipsToast;

public class BaseFragmentActivity extends FragmentActivity {

	private TipsToast tipsToast;
	private Toast msgToast;
	private LoadingDialog mDialog;

	public void hideDialog() {
		// Does nothing if the dialog was never created or is not showing.
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideSoftInput() {
		// Runs only when some view has focus and is attached to a window, because hiding the
		// keyboard needs that window token.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MmApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		MmApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 设置主标题
	 *
	 * @param headerText
	 */
	public void setHeader(String headerText) {

		// Needs a layout containing R.id.title; every setHeader variant looks up its views again
		// on each call.
		TextView tvTtitle = (TextView) findViewById(R.id.title);
		tvTtitle.setText(headerText);
	}

	/**
	 * 设置标题及监听动作
	 *
	 * @param title 标题
	 * @param background 头右1按钮图片
	 * @param leftListener
	 * @param rightlistener
	 */
	public void setHeader(String title, int background, View.OnClickListener leftListener, View.OnClickListener rightlistener) {

		TextView tvTtitle = (TextView) findViewById(R.id.title);
		tvTtitle.setText(title);

		// Shows the left button; the right button takes the given drawable resource as its
		// background and is also made visible.
		Button leftButton = (Button) findViewById(R.id.btn_left);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(leftListener);

		Button btn_signed = (Button) findViewById(R.id.btn_right);
		btn_signed.setBackgroundResource(background);
		btn_signed.setVisibility(View.VISIBLE);
		btn_signed.setOnClickListener(rightlistener);
	}

	/**
	 * 设置头单按钮
	 *
	 * @param title 标题
	 * @param listener 点击事件
	 */
	public void setHeader(String title, View.OnClickListener listener) {

		TextView tvTtitle = (TextView) findViewById(R.id.title);
		tvTtitle.setText(title);

		Button leftButton = (Button) findViewById(R.id.btn_left);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(listener);
	}

	/**
	 * 显示加载框
	 *
	 * @param msg
	 */
	public void showDialog(String msg) {
		// The dialog is created once, so the text given to the first call is kept; later msg
		// values are ignored.
		if (mDialog == null) {
			mDialog = new LoadingDialog(this, msg);
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * 显示提示框
	 *
	 * @param resId 显示图片资源ID
	 * @param text 显示图片下面的文字
	 */
	public void showTips(int resId, String text) {
		// Below Ice Cream Sandwich the existing toast is cancelled before it is reused; on newer
		// versions it is just updated and shown again. It is built with the application's base
		// context, not with this activity.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText(getApplication().getBaseContext(), resId, Toast.LENGTH_LONG);
		}
		// Null or empty text is shown as an empty string; the same holds in showToastMsg.
		String showText = TextUtils.isEmpty(text) ? "" : text;
		tipsToast.setIcon(resId);
		tipsToast.setText(showText);
		tipsToast.show();
	}

	/**
	 * 显示提示框
	 *
	 * @param msg
	 */
	public void showToastMsg(String msg) {
		if (msgToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				msgToast.cancel();
			}
		} else {
			// Built once with empty text; each later call puts its message on this same toast.
			msgToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		}
		String showText = TextUtils.isEmpty(msg) ? "" : msg;
		msgToast.setText(showText);
		msgToast.show();
	}
}
