/*
 * Shows one page inside a WebView with JavaScript on; the page's title and URL come from the
 * launching intent's extras. Every load goes through load: the first one and each link the page
 * follows. load keeps only URLs on the scheme, host and port of MmConfig.BASE_URL in the WebView
 * and hands all other URLs to an external app. Pages can call a Native bridge to get the screen
 * width and to show or hide the shared loading dialog, which page progress also drives. Back steps
 * through the web history before it leaves the activity.
 */
package com.valnovio.mm.ui.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnovio.mm.R;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.LogTool;
import com.valnovio.mm.widget.LoadingDialog;

/**
 * WebView Activity
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	public static final String URL_KEY = "URL_KEY";
	public static final String TITLE_KEY = "TITLE_KEY";
	private WebView mWebView;

	private String mUrl;
	private Handler mHandler = new Handler();
	private Activity mContext;
	/** loading dialog **/
	private ProgressDialog mWaitDialeog;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_web_view);
		mWebView = (WebView) findViewById(R.id.webView);

		// The intent must carry extras with both keys; MessageActivity supplies a message's title
		// and url.
		Bundle bd = getIntent().getExtras();
		setHeader(bd.getString(WebViewActivity.TITLE_KEY), this);

		mUrl = bd.getString(WebViewActivity.URL_KEY);
		LogTool.i("初始链接地址：" + mUrl);

		mWaitDialeog = new LoadingDialog(this, "加载中");
		// Cancelling the dialog also stops the page load it was covering.
		mWaitDialeog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mWebView.stopLoading();
			}
		});

		initWebView();

		load(mUrl);

	}

	/** 只在应用服务器的页面里开放JavaScript和Native接口，其余链接交给浏览器打开 */
	private void load(String url) {
		Uri uri = Uri.parse(url);
		Uri base = Uri.parse(MmConfig.BASE_URL);
		// All three parts must match. Uri.getPort returns -1 when no port is written, so a URL
		// that names the default port explicitly does not match a base that omits it. An http link
		// does not match an https base either.
		if (base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
				&& base.getScheme().equalsIgnoreCase(uri.getScheme()) && base.getPort() == uri.getPort()) {
			mWebView.loadUrl(url);
			return;
		}
		try {
			// Links to other sites open in whichever app handles ACTION_VIEW; if no app does, the
			// user only sees a toast.
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			showToastMsg("暂时无法连接，请稍后再试！");
		}
	}

	private void initWebView() {

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogTool.i("请求的地址：" + url);
				load(url);
				// Returning true means the WebView never follows a link by itself; load decides,
				// so a page cannot move the WebView off the base host.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				view.stopLoading();
				// The failed page is stopped and blanked before the toast, so no partial or error
				// content stays on screen.
				view.clearView();
				showToastMsg("暂时无法连接，请稍后再试！");
			}

		});
		mWebView.addJavascriptInterface(new Object() {
			/** 获取屏幕宽度(dp) **/
			@JavascriptInterface
			public float getWidthDip() {
				DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
				float density = displayMetrics.density;
				float widthPixels = displayMetrics.widthPixels;
				// Width in dp is pixels divided by density; for example, 1080 px at density 3.0
				// gives 360.
				return widthPixels / density;
			}

			@JavascriptInterface
			public void showLoading() {
				// Bridge methods are called off the main thread, so dialog work is posted to
				// mHandler, which was created on the main thread along with the activity.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mWaitDialeog.show();
					}
				});
			}

			@JavascriptInterface
			public void dismissLoading() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mWaitDialeog.dismiss();
					}
				});
			}
		}, "Native");
		// 4.2以下的系统可经接口对象反射调用任意Java方法，不开放Native接口
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.removeJavascriptInterface("Native");
		}
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Any progress below 100 shows the dialog and 100 hides it. isFinishing keeps the
				// dialog from being shown or dismissed while the activity is closing.
				if (newProgress == 100) {
					// 网页加载完成
					if (mWaitDialeog.isShowing() && !isFinishing()) {
						mWaitDialeog.dismiss();
					}
				} else {
					// 加载中
					if (!mWaitDialeog.isShowing() && !isFinishing()) {
						mWaitDialeog.show();
					}
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			goBack();
			break;

		default:
			break;
		}
	}

	private void goBack() {
		// Back goes to the WebView's previous page first and leaves the activity only when there
		// is no history left.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			ActivityUtil.goBack(WebViewActivity.this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			// Consuming the back key stops the system from finishing the activity while web
			// history remains.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
