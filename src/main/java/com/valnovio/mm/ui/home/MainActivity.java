/*
 * Hosts the app's main frame. On a fresh start it initialises JPush, checks for updates through
 * Umeng (silently on Wi-Fi, with a prompt on other connections) and starts data upload; every
 * creation then schedules reminder broadcasts, refreshes the avatar and nickname through ShareSDK,
 * and asks the server for the unread message count. A profile fetch that fails with a non-network
 * error or is cancelled posts to mHandler, which logs the user out and returns to the login
 * screen. A lazily built top-right dialog offers profile, full data download and feedback, and
 * Back exits the application.
 */
package com.valnovio.mm.ui.home;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.parser.BaseParser;
import com.valnovio.mm.parser.MessageCountParser;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.MessageCount;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.LoginActivity;
import com.valnovio.mm.ui.OtherFeedbackActivity;
import com.valnovio.mm.ui.PersonalInfoActivity;
import com.valnovio.mm.ui.message.MessageActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.AlarmManagerUtil;
import com.valnovio.mm.utils.NetworkUtil;
import com.valnovio.mm.utils.UiUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页框架
 * 
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	private View mIndexIconView;
	/**
	 * Lets the push redirect in onStart run only on this instance's first start.
	 */
	private boolean isFirst = true;
	/**
	 * Built on the first action tap and reused afterwards.
	 */
	private Dialog mActionDialog;
	private MainActivity mContext;
	/**
	 * Unread-message badge; shown by getMessageNum, hidden when messages are opened.
	 */
	private View mUnreadMessageView;
	/**
	 * what 0 is a no-op sent after an avatar change; 1 (profile error) and 2 (cancel) both log out
	 * and clear back to LoginActivity.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
			case 2:
				showToastMsg("更新用户信息"
						+ "失败，请重新登录！");
				UserManager.logoutUser();
				ActivityUtil.backActivityWithClearTop(mContext, LoginActivity.class);
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_frame);

		// A null state means a fresh launch, so push setup, the update check and data upload are
		// skipped when the activity is recreated.
		if (savedInstanceState == null) {
			// 设置调试模式
			JPushInterface.setDebugMode(true);
			JPushInterface.init(this);
			JPushInterface.resumePush(getApplicationContext());

			if (NetworkUtil.isConnect(this)) {
				if (NetworkUtil.isWifi(this)) {
					// Wifi网络自动更新
					UmengUpdateAgent.setDefault();
					UmengUpdateAgent.silentUpdate(this);
				} else {
					UmengUpdateAgent.setUpdateOnlyWifi(false);
					UmengUpdateAgent.update(this);
				}
			}

			// 启动数据同步
			DataSync.getInstance().startSendData(UserManager.getUserId());
		}
		// Set before updateUserInfo, which builds the platform with this context.
		mContext = this;
		initView();
		updateUserInfo();
		getMessageNum();
	}

	private void initView() {
		// 首次进入时注册各类提醒广播
		if (AlarmManagerUtil.isFirstEnter(this)) {
			AlarmManagerUtil.sendMonthsNotifyBroadcast(this);// 设置月消费提醒
			//第一次发送月报表提醒
			AlarmManagerUtil.sendMontheNotifyBroadcast(this, true);
			AlarmManagerUtil.sendWeekNotifyBroadcast(this);
			AlarmManagerUtil.setGuided(this);
		}
		//如果开启消息推送，则设置消费提醒
		if(GlobalObject.isNotif){
			AlarmManagerUtil.sendDayNotifyBroadcast(this);
		}

		mIndexIconView = findViewById(R.id.index);
		mIndexIconView.setSelected(true);
		mUnreadMessageView = findViewById(R.id.unread_message);

		findViewById(R.id.message).setOnClickListener(this);
		findViewById(R.id.action).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		// Runs before super.onStart; when the launch intent carries isFromJPush, the target
		// Activity class from the "activity" extra is opened with the same extras.
		if (isFirst) {
			isFirst = false;
			// 从推送消息进入时跳转到指定页面
			Bundle bd = getIntent().getExtras();
			if (bd != null) {
				boolean isFromJPush = bd.getBoolean("isFromJPush", false);
				if (isFromJPush) {
					Class aClass = (Class) bd.getSerializable("activity");
					ActivityUtil.next(this, aClass, bd, -1);
				}
			}
		}

		super.onStart();
	}

	@Override
	protected void onResume() {
		// Paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	/**
	 * 更新用户头像和昵称
	 */
	private void updateUserInfo() {
		ShareSDK.initSDK(this);
		Platform plat;

		// User type 0 reads the profile from QZone; any other type from Sina Weibo.
		if (UserManager.getUserType() == 0)
			plat = new QZone(mContext);
		else
			plat = new SinaWeibo(mContext);
		plat.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable e) {
				e.printStackTrace();
				// IOException and its subclasses are treated as network trouble and ignored; any
				// other error logs the user out through message 1.
				if (e instanceof InterruptedIOException 
						|| e instanceof SocketException || e instanceof IOException) {
					// 网络异常不处理

				} else {
					mHandler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> result) {
				// Avatar is replaced only when the big-icon URL differs; nickname is overwritten
				// and the user saved on every completion.
				String url = UserManager.getUserBigIcon(platform.getDb().getUserIcon(),platform.getName());
				if (!UserManager.getAvatar().equals(url)) {
					UserManager.setAvatar(url);
					mHandler.sendEmptyMessage(0);
				}
				UserManager.setNickName(platform.getDb().getUserName());
				UserManager.saveUser();
			}

			@Override
			public void onCancel(Platform platform, int action) {
				mHandler.sendEmptyMessage(2);
			}
		}); 
		// SSO is turned off before showUser starts the request whose outcome reaches the listener
		// above.
		plat.SSOSetting(false);
		plat.showUser(null);
	}

	@Override
	public void onClick(View v) {
		if (!UiUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.message:
				 //取消未读消息提示
				setMessageReaded();
				mUnreadMessageView.setVisibility(View.GONE);
				ActivityUtil.next(this, MessageActivity.class);
				break;

			case R.id.action:
				// First tap builds the dialog pinned to the top-right, shows it and then sets its
				// content; later taps only show it again.
				if (mActionDialog == null) {
					mActionDialog = new Dialog(this, R.style.Theme_dialog);
					View contentView = getLayoutInflater().inflate(
							R.layout.main_action_dialog, null);
					contentView.findViewById(R.id.action1).setOnClickListener(this);
					contentView.findViewById(R.id.action2).setOnClickListener(this);
					contentView.findViewById(R.id.action3).setOnClickListener(this);

					mActionDialog.setCancelable(true);
					mActionDialog.setCanceledOnTouchOutside(true);

					Window dialogWindow = mActionDialog.getWindow();
					WindowManager.LayoutParams lp = dialogWindow.getAttributes();
					dialogWindow.setGravity(Gravity.TOP | Gravity.RIGHT);
					dialogWindow.setAttributes(lp);

					mActionDialog.show();
					mActionDialog.setContentView(contentView);
				} else {
					mActionDialog.show();
				}
				break;
			case R.id.action1:
				// Each action closes the dialog before acting.
				mActionDialog.dismiss();
				MobclickAgent.onEvent(this, "mm4");
				ActivityUtil.next(this, PersonalInfoActivity.class);
				break;

			case R.id.action2:
				mActionDialog.dismiss();
				MobclickAgent.onEvent(this, "mm5");
				// Starts a full download of the user's data.
				DataSync.getInstance().startGetAllData(UserManager.getUserId());
				break;

			case R.id.action3:
				mActionDialog.dismiss();
				ActivityUtil.next(this, OtherFeedbackActivity.class);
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
		// A repeat count of 0 ignores auto-repeat from a held key; the event is consumed and the
		// whole application exits instead of finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			MobclickAgent.onEvent(this, "mm10");
			MmApplication.getInstance().exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 获取是否有未读消息
	 */
	public void getMessageNum() {
		// Sends user_id and message_state "0" as one JSON string under "param"; any non-zero total
		// shows the badge, and zero leaves it as it was.
		RequestParams requestParams = new RequestParams();
		JSONObject object = new JSONObject();
		try {
			object.put("user_id", UserManager.getUserId());
			object.put("message_state", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParams.put("param", object.toString());
		MmClientApi.post(MmApplication.getInstance(),
				"userMessage/getMessageCount.do", requestParams,
				new MessageCountParser(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(IType iType) {
						super.onSuccess(iType);
						MessageCount count = (MessageCount) iType;
						int messageNum = count.total;
						if (messageNum != 0) {
							mUnreadMessageView.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * 将消息设为已读
	 */
	public void setMessageReaded() {
		// Same request shape with message_state "1"; the parser returns null and the default
		// handler ignores the reply.
		RequestParams requestParams = new RequestParams();
		JSONObject object = new JSONObject();
		try {
			object.put("user_id", UserManager.getUserId());
			object.put("message_state", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParams.put("param", object.toString());
		MmClientApi.post(MmApplication.getInstance(),
				"userMessage/updateAllMessageState.do", requestParams,
				new BaseParser() {
					@Override
					public IType parseIType(String jsonString)
							throws JSONException {
						return null;
					}
				}, new AsyncHttpResponseHandler());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Analytics pause is recorded after super.onPause, mirroring onResume's order.
		MobclickAgent.onPause(this);
	}

}
