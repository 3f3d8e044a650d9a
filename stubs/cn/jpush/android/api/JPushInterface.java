/*
 * Stand-in for the JPush push SDK: the broadcast actions and extras keys the app's receiver reads,
 * and the calls that start and report pushes. No push service runs here; the calls do nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	/** 通知已送达 **/
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	/** 用户点开了通知 **/
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
	/** 推送附带的 JSON 字段 **/
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void resumePush(Context context) {
	}

	public static void reportNotificationOpened(Context context, String msgId) {
	}
}
