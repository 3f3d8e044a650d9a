/*
 * Shared base for the app's screens. On creation it removes the title bar and registers the
 * activity with the application singleton, and on destroy it unregisters it. Subclasses fill a
 * title bar through the setHeader variants. They can also show a reused toast or tips toast, a
 * reused loading dialog, or a waiting dialog that is replaced on each call, and they can hide the
 * soft keyboard.
 */
package com.valnovio.mm.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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

public class BaseActivity extends Activity {
	private Toast msgToast;
	private TipsToast tipsToast;
	private LoadingDialog mDialog;
	private LoadingDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before content is set, so subclasses that call
		// super.onCreate before setContentView get this in time.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MmApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering comes before super.onDestroy, so the application's list stops referring to
		// this activity as it is torn down.
		MmApplication.getInstance().removeActivity(this);
		System.gc();
		super.onDestroy();
	}

	/**
	 * Each setHeader variant looks views up in the current layout, so it must be called after
	 * setContentView. The layout must contain these ids, or findViewById returns null and the call
	 * throws.
	 */
	public void setHeader(String title) {
		TextView header = (TextView) findViewById(R.id.title);
		header.setText(title);
	}

	public void setHeader(String title, final View.OnClickListener listener) {
		TextView header = (TextView) findViewById(R.id.title);
		header.setText(title);

		Button back = (Button) findViewById(R.id.btn_left);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(listener);
	}

	/**
	 * rightesId is a drawable resource set as the right button's background.
	 */
	public void setHeader(String title, int rightesId,
			final View.OnClickListener leftListener, final View.OnClickListener rightListener) {
		TextView header = (TextView) findViewById(R.id.title);
		header.setText(title);

		Button back = (Button) findViewById(R.id.btn_left);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(leftListener);

		Button right = (Button) findViewById(R.id.btn_right);
		right.setBackgroundResource(rightesId);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(rightListener);

	}

	/**
	 * A single toast is created lazily and then reused, so later messages update its text instead
	 * of creating new toasts.
	 */
	@SuppressLint("NewApi")
	public void showToastMsg(String msg) {
		if (msgToast != null) {
			// Below ICE_CREAM_SANDWICH the old toast is cancelled before it is re-shown; from that
			// version on it is only updated and shown again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				msgToast.cancel();
			}
		} else {
			msgToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		}
		// A null or empty message becomes "", so setText always gets a non-null string.
		if (TextUtils.isEmpty(msg)) {
			msg = "";
		}
		msgToast.setText(msg);
		msgToast.show();
	}

	@SuppressLint("NewApi")
	public void showTips(int icon, String msg) {
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			// The tips toast is built from the application's base context rather than this
			// activity. Later calls change its icon through setIcon.
			tipsToast = TipsToast.makeText(getApplication()
					.getBaseContext(), icon, Toast.LENGTH_LONG);
		}
		if (TextUtils.isEmpty(msg)) {
			msg = "";
		}
		tipsToast.setIcon(icon);
		tipsToast.setText(msg);
		tipsToast.show();
	}

	/**
	 * The dialog is built once, with the first message. Later calls reuse it and keep that first
	 * text, and it is shown only when not already visible.
	 */
	public void showDialog(String msg) {
		if (mDialog == null) {
			mDialog = new LoadingDialog(this, msg);
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void hideDialog() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	/**
	 * Any previous waiting dialog is dismissed and a new one created, so the new message always
	 * appears and at most one waiting dialog exists.
	 */
	protected void showWaiting(String message) {
		stopWaiting();

		mProgressDialog = new LoadingDialog(this, message);
		mProgressDialog.show();
	}

	protected void showWaiting(String message, DialogInterface.OnCancelListener listener) {
		stopWaiting();

		mProgressDialog = new LoadingDialog(this, message);
		mProgressDialog.setOnCancelListener(listener);
		mProgressDialog.show();
	}

	protected void stopWaiting() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// The field is cleared after dismissal, so isWaitingShowing returns false and a
			// repeated stopWaiting does nothing.
			mProgressDialog = null;
		}
	}

	protected boolean isWaitingShowing() {
		return mProgressDialog != null ? mProgressDialog.isShowing() : false;
	}

	public void hideSoftInput() {
		// The keyboard is hidden only when a focused view is attached to a window. HIDE_NOT_ALWAYS
		// leaves it open if the user opened it explicitly.
		if (getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
