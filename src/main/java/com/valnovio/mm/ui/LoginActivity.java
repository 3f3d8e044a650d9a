/*
 * Login screen with a paged guide, a three-dot page indicator and two third-party login buttons. A
 * click records the platform type, shows a waiting dialog and asks Share to authorize.
 * mShareListener receives the result and, when a platform user id is present, builds a User and
 * posts it to user/login.do. On success the server's userId is stored and server budgets are
 * written locally. The next screen is then chosen from local budget and bill-category data.
 * Whether the waiting dialog was visible is saved across recreation, and back exits the
 * application.
 */
package com.valnovio.mm.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.parser.UserParser;
import com.valnovio.mm.share.Share;
import com.valnovio.mm.share.ShareListener;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.SinaWeiboUser;
import com.valnovio.mm.type.User;
import com.valnovio.mm.ui.budget.BudgetUtil;
import com.valnovio.mm.ui.guide.GuideActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.wish.WishUtil;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.widget.GuideView;
import com.valnovio.mm.widget.Pointer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private GuideView mGuide;
	private Pointer pointer;
	private Share share;
	/**
	 * Set in onClick to 0 for QZone or 1 for Sina Weibo, then sent to the server as platform_type.
	 */
	private int mUserType;

	/**
	 * Only the authorization callbacks act; the share and friend-list callbacks are empty.
	 */
	private ShareListener mShareListener = new ShareListener() {

		@Override
		public void shareErro(String erro) {
		}

		@Override
		public void shareComplete() {
		}

		@Override
		public void shareCancel() {
		}

		@Override
		public void friendslistErro() {
		}

		@Override
		public void friendslistComplete(List<SinaWeiboUser> users) {
		}

		@Override
		public void authorizeErro() {
			// Every failed or cancelled authorization path dismisses the waiting dialog, because
			// onClick showed it before authorizing.
			stopWaiting();
			showToastMsg("授权失败,请重试");
		}

		@Override
		public void authorizeComplete(Platform platform) {
			// A null platform user id is treated the same as a failed authorization.
			String userId = platform.getDb().getUserId();
			if(userId != null){
				User user = new User();
				user.id = userId;
				// The avatar comes from UserManager.getUserBigIcon, given the platform's icon and
				// name.
				user.avatar = UserManager.getUserBigIcon(platform.getDb().getUserIcon(), platform.getName());
				user.nick = platform.getDb().getUserName();
				user.userType = mUserType;
				if(platform.getName().equals(SinaWeibo.NAME)) {
					platform.followFriend("钱钱理财");
				}
				// The waiting dialog stays up during the server login and is closed in that
				// request's onFinish.
				goLoginToMySever(user);
			}else{
				stopWaiting();
				showToastMsg("授权失败,请重试");
			}
		}

		@Override
		public void authorizeCancel() {
			stopWaiting();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Whether the waiting dialog is visible is stored so onCreate can show it again after
		// recreation.
		outState.putBoolean("isShowing", isWaitingShowing());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		pointer = (Pointer) findViewById(R.id.pointer_layout);
		pointer.setPointerCount(3);
		pointer.initUI(this);
		mGuide = (GuideView) findViewById(R.id.guide);

		mGuide.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int pageNo) {
				mGuide.destoryTimer();
				mGuide.createTimer();
				// Pages map onto the three dots modulo 3; for example, page 4 gives index 1. The
				// guide timer is restarted on every page change.
				int index = pageNo % 3;
				pointer.setCurrentIndex(index);
			}
		});

		findViewById(R.id.qq_login).setOnClickListener(this);
		findViewById(R.id.sina_login).setOnClickListener(this);

		// The SDK is initialised before Share is created and given its listener.
		ShareSDK.initSDK(this);
		share = new Share(this);
		share.setShareListener(mShareListener);
		
		// The dialog is re-shown with the same text when the saved flag is true.
		if(savedInstanceState != null) {
			if(savedInstanceState.getBoolean("isShowing")) {
				showWaiting("登录中,请稍后...");
			}
		}
	}

	private void goLoginToMySever(final User user){
		RequestParams requestParams = new RequestParams();
		JSONObject object = new JSONObject();
		// A JSONException is only logged; the request is still sent with whatever fields were put.
		try {
			object.put("platform_id", user.id);
			object.put("platform_type", String.valueOf(user.userType));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request body is one "param" field holding the JSON text.
		requestParams.put("param", object.toString());
		MmClientApi.post(this, "user/login.do", requestParams, new UserParser(), new AsyncHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
				// stopWaiting is called here rather than in onSuccess or onFailure.
				stopWaiting();
			}
			
			@Override
			public void onSuccess(IType utype) {
				super.onSuccess(utype);
				User userForServer = (User)utype;
				// Only userId comes from the server; id, nick, avatar and type come from the
				// platform.
				user.userId = userForServer.userId;
				UserManager.setUser(user);
				UserManager.saveUser();
				
				BillCategoryBaseHelper bcDb = new BillCategoryBaseHelper(LoginActivity.this);
				boolean isSync = false;
				// If the local bill-category query for this user returns nothing, isSync routes to
				// the full data sync screen below.
				if(bcDb.getList(UserManager.getUserId(), "2", true).size() == 0) {
					isSync = true;
				}
				
				BudgetDataBaseHelper db = new BudgetDataBaseHelper(LoginActivity.this);
				// Server budgets are saved through updateSync before the local month list is read,
				// so the checks below include them.
				for(int i = 0; i < userForServer.budgets.size(); i++) {
					db.updateSync(userForServer.budgets.get(i));
				}
				
				ArrayList<Budget> lists = db.getMonthBudgetList(UserManager.getUserId());
				// With no month budgets the guide screen opens, whatever isSync says.
				if(lists.size() == 0) {
					ActivityUtil.next(LoginActivity.this, GuideActivity.class, R.anim.fade_in,
							R.anim.fade_out, true);
				} else {
					Budget budget = db.getMonthBudget(new Date(),
							UserManager.getUserId());
					// When budgets exist but none matches the current date, createBudget makes
					// one.
					if(budget == null) {
						BudgetUtil.createBudget();
					}
					if(isSync) {
						// The sync screen itself picks the guide or main screen once the sync
						// succeeds.
						ActivityUtil.next(LoginActivity.this, DataSyncActivity.class, true);
					} else {
						if(WishUtil.isOpenWishGuide()) {
							ActivityUtil.next(LoginActivity.this, GuideActivity.class, R.anim.fade_in,
									R.anim.fade_out, true);
						} else {
							ActivityUtil.next(LoginActivity.this, MainActivity.class, R.anim.fade_in,
									R.anim.fade_out, true);
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable throwable, String content) {
				super.onFailure(throwable, content);
				showToastMsg("登录失败");
				// A failed login also clears the stored user.
				UserManager.logoutUser();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qq_login:
			mUserType = 0;
			showWaiting("登录中,请稍后...");
			share.authorize(QZone.NAME);
			// An analytics event is sent for each login attempt, keyed per platform.
			MobclickAgent.onEvent(LoginActivity.this, "mm0");
			break;
		case R.id.sina_login:
			mUserType = 1;
			showWaiting("登录中,请稍后...");
			share.authorize(SinaWeibo.NAME);
			MobclickAgent.onEvent(LoginActivity.this, "mm1");
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The waiting dialog and the guide's timer are stopped so neither outlives the activity.
		stopWaiting();
		if (mGuide != null) {
			mGuide.destoryTimer();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		// A first back press exits the whole application through MmApplication and reports the key
		// as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isExit = true;
			MmApplication.getInstance().exit();
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;
	}
}
