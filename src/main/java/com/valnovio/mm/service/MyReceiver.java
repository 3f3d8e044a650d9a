/*
 * Handles JPush broadcasts. A received notification is only logged. An opened notification is
 * reported back to JPush and then routed to a screen. Routing reads an integer FLAG from the
 * push's JSON extras and checks whether one of the app's tasks is already running. If the app is
 * running with no logged-in user, nothing is opened.
 */
package com.valnovio.mm.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.ui.SplashActivity;
import com.valnovio.mm.ui.message.MessageActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

			// The open is reported with the message id from the same extras, before any screen is
			// chosen, so it is reported even when routing returns early.
			JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
			goActivity(context, bundle);
		}
	}

	/**
	 * 判断程序是在后台还是前台，并打开对应的Activity
	 *
	 * @param context
	 *            上下文
	 * @param bundle
	 *            消息体
	 *
	 */
	private void goActivity(Context context, Bundle bundle) {
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// This scans up to 100 tasks. The app counts as running only when a task's top and base
		// activities both belong to the app's package.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);

		for (ActivityManager.RunningTaskInfo info : list) {

			if (info.topActivity.getPackageName().equals("com.valnovio.mm")
					&& info.baseActivity.getPackageName().equals(
							"com.valnovio.mm")) {
				isAppRunning = true;
				break;
			}
		}

		// A running app with no user opens nothing. When the app is not running, this check is
		// skipped and the splash path is taken regardless of login state.
		if (isAppRunning && UserManager.getUser() == null) {
			return;
		}
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		// The value -1 means no usable FLAG. It stays -1 when the extras are not valid JSON or
		// have no integer FLAG, and then no activity is started.
		int flag = -1;
		JSONObject jsonObject;
		try {
			// 没有附加字段的推送按无 FLAG 处理
			jsonObject = new JSONObject(extras == null ? "{}" : extras);
			flag = jsonObject.getInt("FLAG");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!isAppRunning) {
			// 程序未运行时通过启动页打开
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			ComponentName cn = null;
			// A cold start goes through SplashActivity. It gets MessageActivity as the
			// Serializable "activity" extra plus isFromJPush, and needs NEW_TASK because a
			// receiver context has no task of its own.
			if (flag == 0) {
				Bundle bd = new Bundle();
				bd.putBoolean("isFromJPush", true);
				bd.putSerializable("activity", MessageActivity.class);
				launchIntent.putExtras(bd);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cn = new ComponentName(context.getPackageName(),
						SplashActivity.class.getName());
			}
			// 只打开有对应界面的 FLAG
			if (cn != null) {
				launchIntent.setComponent(cn);
				context.startActivity(launchIntent);
			}
		} else {
			// 程序运行时直接打开Activity
			Intent i = new Intent();
			ComponentName cn = null;
			// 根据通知推送的类型选择界面
			if (flag == 0) {
				// These are the same extras as the cold-start path, so MessageActivity sees
				// isFromJPush either way, but here the component points straight at it.
				Bundle bd = new Bundle();
				bd.putBoolean("isFromJPush", true);
				bd.putSerializable("activity", MessageActivity.class);
				i.putExtras(bd);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cn = new ComponentName(context.getPackageName(),
						MessageActivity.class.getName());
			}
			if (cn != null) {
				i.setComponent(cn);
				context.startActivity(i);
			}
		}
	}
}
