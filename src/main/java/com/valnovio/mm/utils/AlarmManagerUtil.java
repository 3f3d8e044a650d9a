/*
 * Schedules reminder broadcasts through the system AlarmManager: a daily one at 21:00, a weekly
 * one, and one-shot ones at 9:00 on a month's last day or the next month's first day, each aimed
 * at its own receiver class. Every PendingIntent wraps an explicit Intent with request code 0, so
 * rebuilding the same Intent in a cancel method matches the alarm the send method set, and
 * scheduling again replaces the earlier alarm. The date helpers derive the target days with
 * Calendar, and two more methods record per app version whether the guide was shown.
 */
package com.valnovio.mm.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valnovio.mm.recevier.AlarmMontheReceiver;
import com.valnovio.mm.recevier.AlarmMonthsReceiver;
import com.valnovio.mm.recevier.AlarmReceiver;
import com.valnovio.mm.recevier.AlarmWeekReceiver;

import java.util.Calendar;
import java.util.Date;

/**
 * 周期服务管理类。
 * 
 * 
 */
public class AlarmManagerUtil {

	/** 提醒时间,每日21点提醒 */
	private static final int DAY_NOTIF_HOUR = 21;

	/** 提醒时间,9点提醒 */
	private static final int MONTH_NOTIF_HOUR = 9;

	/**
	 * 获取周期服务管理类
	 * 
	 * @return AlarmManager实例
	 */
	public static AlarmManager getAlarmManager(Context ctx) {
		return (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * 天提醒广播：每天21点提醒一次
	 * 
	 */
	public static void sendDayNotifyBroadcast(Context ctx) {
		// 添加广播
		AlarmManager am = getAlarmManager(ctx);
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
				intent, 0);
		Date date = new Date();
		int currentHour = date.getHours();
		date.setHours(DAY_NOTIF_HOUR);
		date.setMinutes(0);
		date.setSeconds(0);
		// From 21:00 on, today's 21:00 has passed, so the first reminder is tomorrow's.
		if (currentHour >= DAY_NOTIF_HOUR) {
			// Date normalises an out-of-range day, so on a month's last day this rolls into the
			// next month's 1st.
			date.setDate(date.getDate() + 1);
		}
		// RTC fires on wall-clock time without waking a sleeping device; after the first trigger
		// the alarm repeats every 24 hours.
		am.setRepeating(AlarmManager.RTC, date.getTime(),
				AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	/**
	 * 每月提醒服务，isFirst 为 true 时在当月最后一天，false 时在下个月最后一天
	 * 
	 */
	public static void sendMontheNotifyBroadcast(Context ctx, boolean isFirst) {
		Date date = null;
		// With isFirst false a month is skipped, e.g. on 15 March the target is 30 April instead
		// of 31 March.
		if (isFirst) {
			date = getMontheDate();
		} else {
			date = getNextMonthDate();
		}
		// The helpers keep the current time of day, which these three lines replace with 9:00:00.
		date.setHours(MONTH_NOTIF_HOUR);
		date.setMinutes(0);
		date.setSeconds(0);
		// One-shot alarm via set(), unlike the repeating daily and weekly ones.
		sendNotifyBroadcast(ctx, date, AlarmMontheReceiver.class);
	}

	/**
	 * 下个月1号的提醒服务
	 */
	public static void sendMonthsNotifyBroadcast(Context ctx) {
		// E.g. on 31 January the target becomes 1 February at 9:00:00.
		Date date = getMonthsDate();
		date.setHours(MONTH_NOTIF_HOUR);
		date.setMinutes(0);
		date.setSeconds(0);
		sendNotifyBroadcast(ctx, date, AlarmMonthsReceiver.class);
	}

	/**
	 * 取消广播
	 */
	public static void cancelBroadcast(Context ctx) {
		// Rebuilds the Intents the daily and both monthly send methods use so cancel() matches
		// their PendingIntents; the weekly alarm is left to cancelWeekNotifyBroadcast.
		AlarmManager am = getAlarmManager(ctx);
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
				intent, 0);
		am.cancel(pendingIntent);
		intent = new Intent(ctx, AlarmMontheReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		am.cancel(pendingIntent);
		intent = new Intent(ctx, AlarmMonthsReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		am.cancel(pendingIntent);
	}

	/**
	 * 当月最后一天
	 */
	public static Date getMontheDate() {
		Calendar lastDate = Calendar.getInstance();
		lastDate.set(Calendar.DATE, 1);// 设为当前月的1号
		lastDate.add(Calendar.MONTH, 1);// 加一个月，变为下月的1号
		// E.g. from any day in February: 1 February, then 1 March, then the last day of February,
		// 28 or 29.
		lastDate.add(Calendar.DATE, -1);// 减去一天，变为当月最后一天
		return lastDate.getTime();
	}

	/**
	 * 下一个月最后一天
	 */
	public static Date getNextMonthDate() {
		Calendar lastDate = Calendar.getInstance();
		lastDate.set(Calendar.DATE, 1);// 设为当前月的1号
		lastDate.add(Calendar.MONTH, 2);// 加2个月，变为下下月的1号
		lastDate.add(Calendar.DATE, -1);// 减去一天，变为下月最后一天
		return lastDate.getTime();
	}

	/**
	 * 下一个月的第一天
	 */
	public static Date getMonthsDate() {

		Calendar lastDate = Calendar.getInstance();

		// Adding first lets Calendar clamp the day, e.g. 31 January becomes 28 or 29 February, and
		// setting day 1 then gives 1 February.
		lastDate.add(Calendar.MONTH, 1);// 加1个月，变为下一个月的当前日
		lastDate.set(Calendar.DATE, 1);// 设为下一个月的1号
		return lastDate.getTime();
	}

	/**
	 * 周提醒服务
	 */
	public static void sendWeekNotifyBroadcast(Context ctx) {
		// 添加广播
		AlarmManager am = getAlarmManager(ctx);
		Intent intent = new Intent(ctx, AlarmWeekReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
				intent, 0);
		// The first trigger is one week from now, then every 7 days.
		am.setRepeating(AlarmManager.RTC, getWeekDate().getTime(),
				AlarmManager.INTERVAL_DAY * 7, pendingIntent);
	}

	/**
	 * 当前日期的下一个星期的今天
	 */
	public static Date getWeekDate() {
		Calendar lastDate = Calendar.getInstance();
		// The current time of day is kept, so the result is the same clock time seven days on.
		lastDate.set(Calendar.DATE, new Date().getDate());// 设为今天
		lastDate.add(Calendar.DATE, 7);// 加一星期，变为下星期的此时天
		return lastDate.getTime();
	}

	/**
	 * 取消周提醒服务
	 */
	public static void cancelWeekNotifyBroadcast(Context ctx) {
		AlarmManager am = getAlarmManager(ctx);
		Intent intent = new Intent(ctx, AlarmWeekReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
				intent, 0);
		am.cancel(pendingIntent);
	}

	/**
	 * 发送通知的广播
	 * 
	 * @param date 提醒时间
	 */
	public static void sendNotifyBroadcast(Context ctx, Date date, Class clazz) {
		// 添加广播
		AlarmManager am = getAlarmManager(ctx);
		// clazz picks the receiver; a later call with the same class replaces its pending one-shot
		// alarm.
		Intent intent = new Intent(ctx, clazz);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
				intent, 0);
		am.set(AlarmManager.RTC, date.getTime(), pendingIntent);
	}

	/**
	 * 记录已经引导过
	 */
	public static void setGuided(Context context) {
		String key_guide_activity = "isFirstEnter";
		PackageInfo pkg = null;
		try {
			pkg = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The key carries the version code, e.g. 12 gives isFirstEnter12, so each new version
		// counts as unguided again.
		key_guide_activity += pkg.versionCode;
		SharedPreferences settings = context.getSharedPreferences(
				"isFirstEnter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key_guide_activity, false);
		editor.commit();

	}

	/**
	 * 判断是否是第一次进入app
	 */
	public static boolean isFirstEnter(Context context) {

		String key_guide_activity = "isFirstEnter";
		PackageInfo pkg = null;
		try {
			pkg = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		key_guide_activity += pkg.versionCode;

		SharedPreferences prefs = context.getSharedPreferences(
				"isFirstEnter", Context.MODE_WORLD_READABLE);

		// Returns true while no value is stored for this version's key, i.e. until setGuided has
		// run for it.
		return prefs.getBoolean(key_guide_activity, true);

	}
}
