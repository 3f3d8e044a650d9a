/*
 * Shows the startup screen, starts location updates and, after a 1000 ms delay, picks the next
 * screen. If the launch intent carries the day-review flag, it goes straight to the main screen.
 * Otherwise it checks in order for a signed-in user, at least one monthly budget, and a budget
 * covering today, which it tries to create automatically if missing. A failed check signs the user
 * out and opens the login screen. Once all checks pass, goMainActivity chooses data sync, the wish
 * guide or the main screen.
 */
package com.valnovio.mm.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ViewAnimator;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.valnovio.mm.MmApplication;
import com.valnovio.mm.R;
import com.valnovio.mm.data.PreferencesManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.budget.BudgetUtil;
import com.valnovio.mm.ui.guide.GuideActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.wish.WishUtil;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.LogTool;

import java.util.ArrayList;
import java.util.Calendar;

public class SplashActivity extends BaseActivity {

	/**
	 * Delay in milliseconds between creating the screen and running goHomeOrLogin.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 1000;
	private boolean mGoDayReview;//是否进日回顾
	private ViewAnimator mViewMan = null;
	/**
	 * onDestroy clears every callback this handler still holds.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		ShareSDK.initSDK(this);	
		mGoDayReview = getIntent().getBooleanExtra("go_day_review", false);//是否进日回顾
		initLocation();

		initViewManager();
		// The handler is bound to the main looper, so goHomeOrLogin runs on the UI thread after
		// SPLASH_DISPLAY_LENGHT milliseconds, unless this screen is destroyed first.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				goHomeOrLogin();
			}
		}, SPLASH_DISPLAY_LENGHT);
	}

	/**
	 * Configures the application's shared LocationClient and starts it: GPS on, full address type,
	 * up to 10 points of interest, caching disabled.
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		option.setPoiNumber(10);
		option.disableCache(true);
		LocationClient locClient = MmApplication.getInstance().mLocationClient;
		locClient.setLocOption(option);
		locClient.start();
	}

	private void initViewManager() {
		mViewMan = (ViewAnimator) findViewById(R.id.vm_startup);
		mViewMan.setInAnimation(SplashActivity.this, R.anim.fade_in);
		mViewMan.setOutAnimation(SplashActivity.this, R.anim.fade_out);
	}

	private void goHomeOrLogin() {
		
		// The notification path skips the user and budget checks and passes isFromNotify to the
		// main screen.
		if(mGoDayReview){
			Bundle bd = new Bundle();
			bd.putBoolean("isFromNotify", true);
			ActivityUtil.next(SplashActivity.this, MainActivity.class,bd,0,
					R.anim.fade_in, R.anim.fade_out);
			finish();
		}else{
			// Loads the stored user so that the getUser check below can see it.
			UserManager.initUser();
			// Check whether the user is already login.
			if (UserManager.getUser() == null) {
				ActivityUtil.next(SplashActivity.this, LoginActivity.class,R.anim.fade_in, R.anim.fade_out,true);
			} else {
				PreferencesManager preferenceManager = new PreferencesManager(MmApplication.getInstance());
				// Both switches default to true when the preference has never been stored.
				GlobalObject.isNotif = preferenceManager.getBoolean("NOTIF", true);
				GlobalObject.isOpenShortAccount = preferenceManager.getBoolean("SHORT_ACCOUNT", true);
				BudgetDataBaseHelper db = new BudgetDataBaseHelper(this);
				ArrayList<Budget> list = db.getMonthBudgetList(UserManager.getUserId());
				// A user with no monthly budget at all is signed out and sent back to login.
				if(list.size() == 0){
					UserManager.logoutUser();
					ActivityUtil.next(SplashActivity.this, LoginActivity.class,R.anim.fade_in, R.anim.fade_out,true);
				}else{
					// Looks up the budget for the current date.
					Budget budget = db.getMonthBudget(Calendar.getInstance().getTime(), UserManager.getUserId());
					if(budget == null){
						// When no budget covers today, one is created automatically; if that
						// fails, the user is signed out as in the empty-list case.
						if(BudgetUtil.createBudget()){
							LogTool.i("自动设置月度预算成功");
							goMainActivity();
						}else{
							LogTool.i("自动设置月度预算失败");
							UserManager.logoutUser();
							ActivityUtil.next(SplashActivity.this, LoginActivity.class,R.anim.fade_in, R.anim.fade_out,true);
						}
					}else{
						goMainActivity();
					}	
				}
			}
		}		
	}
	
	private void goMainActivity(){
		// Passes the launch intent's extras on unchanged; getExtras returns null when the intent
		// has none.
		Bundle bd = getIntent().getExtras();
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(SplashActivity.this);
		// Type "2" is the expense type, the default in BillCategoryAdapter; no used expense
		// subcategories sends the user to data sync first.
		if(helper.getTwoLevelUsedAllList(UserManager.getUserId(), "2").size()==0){//无数据，跳转到数据加载准备页面
			ActivityUtil.next(SplashActivity.this, DataSyncActivity.class,bd,-1,R.anim.fade_in, R.anim.fade_out,true);
		}else if(WishUtil.isOpenWishGuide()){
			ActivityUtil.next(SplashActivity.this, GuideActivity.class,bd,-1,R.anim.fade_in, R.anim.fade_out,true);
		}
		else{//有数据，直接跳转
			ActivityUtil.next(SplashActivity.this, MainActivity.class,bd,-1,R.anim.fade_in, R.anim.fade_out,true);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the pending routing callback so it cannot start another screen after this one is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the first Back press so the splash cannot be left mid-routing; auto-repeat
		// events still go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
