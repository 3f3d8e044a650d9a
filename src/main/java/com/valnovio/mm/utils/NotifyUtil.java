/*
 * Posts status-bar notifications with the legacy Notification constructor and setLatestEventInfo,
 * each flagged FLAG_AUTO_CANCEL so a tap removes it. Both show overloads use id 123, so a newer
 * one replaces an older one. The sync message uses id 95268 and can appear alongside them. The
 * share-failure notification carries the failed content in a "com.valnovio.share" broadcast for a
 * retry, while the sync one reopens the app at SplashActivity.
 */
package com.valnovio.mm.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.tencent.qzone.QZone;

import com.valnovio.mm.R;
import com.valnovio.mm.share.ShareContent;
import com.valnovio.mm.ui.SplashActivity;

public class NotifyUtil {

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void show(Context context, String text) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.logo_small, text, System.currentTimeMillis());

		Intent intent = new Intent();
		// The PendingIntent wraps an intent with no action or component; it is here only because
		// setLatestEventInfo needs a PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, "分享", text, pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Cancelling id 123 right after posting also removes any share-failure notification still
		// showing, since that notification uses the same id.
		nm.notify(123, notification);
		// 自动清除通知栏消息
		nm.cancel(123);
	}


	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void show(Context context, ShareContent content) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Only QZone gets the QQ Zone title; every other platform name, including null, gets the
		// Sina Weibo one.
		String title = QZone.NAME.equals(content.getPlatform_name()) ? "分享到QQ空间失败" : "分享到新浪微博失败";
		Notification notification = new Notification(R.drawable.logo_small, title, System.currentTimeMillis());
		Intent intent = new Intent();
		intent.setAction("com.valnovio.share");
		intent.putExtra("share_again", true);
		intent.putExtra("content", content);
		// Tapping sends the "com.valnovio.share" broadcast with share_again set to true and the
		// failed content, and FLAG_AUTO_CANCEL removes the entry once tapped.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// With request code 0 and FLAG_UPDATE_CURRENT, a later failure overwrites the extras of
		// the existing PendingIntent, so a tap retries only the latest failed content.
		notification.setLatestEventInfo(context, title, "点击重试", pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		nm.notify(123, notification);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void showSyncInfo(Context context, String text) {
		NotificationManager mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.logo, text,
				System.currentTimeMillis());
		// The launcher action and category plus RESET_TASK_IF_NEEDED make a tap act like the
		// home-screen icon. NEW_TASK is needed because the context may not be an activity.
		Intent intent = new Intent(context, SplashActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingintent = PendingIntent.getActivity(context, 0,
				intent, 0);
		notification.setLatestEventInfo(context, "同步信息提示", text, pendingintent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNM.notify(95268, notification);
	}
}
