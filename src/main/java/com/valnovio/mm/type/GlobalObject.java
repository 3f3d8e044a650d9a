/*
 * Holds app-wide static settings and drives a persistent notification that summarizes the month's
 * budget. showBudgetNotification reads this month's budget and spending from the databases and
 * passes them to initNotification. initNotification builds one of three layouts: not logged in, no budget, or
 * budget summary. refreshNotification then updates the figures. manager and notification are
 * shared statics, so refreshNotification must run only after initNotification. All methods use
 * notification id 10, so each call replaces or cancels the same notification.
 */
package com.valnovio.mm.type;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.ui.SplashActivity;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.valnovio.mm.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class GlobalObject {

	public static boolean isNotif = true;
	/**
	 * When false, showBudgetNotification returns at once, so it neither builds nor refreshes the
	 * notification.
	 */
	public static boolean isOpenShortAccount = true;
	public static String desKey = "11111111";
	// 当前登录用户, kept by UserManager; null when nobody is signed in
	public static User user;
	public static NotificationManager manager;
	/**
	 * Set by initNotification and reused by refreshNotification. Null until initNotification has
	 * run once.
	 */
	public static Notification notification;
	// 头像默认显示
	public static DisplayImageOptions avatarImageOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.bill_cat_icon_person)
			.cacheInMemory(true)
			.showImageForEmptyUri(R.drawable.bill_cat_icon_person).build();

	// 适配器Item加载中显示
	public static DisplayImageOptions adapterImageOption = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.main_record_pic_loading_bg)
			.showImageForEmptyUri(R.drawable.main_record_pic_loading_bg)
			.showImageOnFail(R.drawable.main_record_pic_loading_bg)
			.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
			.build();

	/**
	 * One placeholder image for loading, empty and failed wish images, cached in memory and on
	 * disk.
	 */
	public static DisplayImageOptions wishImageOption = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.wish_default_img)
			.showImageForEmptyUri(R.drawable.wish_default_img)
			.showImageOnFail(R.drawable.wish_default_img).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(true).build();

	public static void initNotification(Context context, double today_spend,
			double totalspend, double total) {
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.logo, null,
				System.currentTimeMillis());
		notification.contentView = new RemoteViews(context.getPackageName(),
				R.layout.notif_layout);
		// Ongoing and no-clear keep the user from dismissing the notification, so
		// removeNotification is how it is taken down.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = context.getResources().getColor(R.color.black);
		notification.ledOnMS = 5000;
		// initUser runs first so the getUser check below sees the current login state.
		UserManager.initUser();
		Intent intent = new Intent(context, SplashActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// With no user, the budget views are hidden and the login text is shown. Tapping the
		// notification opens the splash screen.
		if (UserManager.getUser() == null) {
			notification.contentView.setViewVisibility(R.id.short_total,
					View.INVISIBLE);
			notification.contentView.setViewVisibility(R.id.short_useage,
					View.INVISIBLE);
			notification.contentView.setViewVisibility(R.id.progress,
					View.INVISIBLE);
			notification.contentView.setViewVisibility(R.id.short_add,
					View.INVISIBLE);
			notification.contentView.setViewVisibility(R.id.login,
					View.VISIBLE);
			notification.contentView.setTextViewText(R.id.login, "未登录,点击进入");
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					0, intent, 0);
			notification.contentIntent = pendingIntent;
			manager.notify(10, notification);
		} else {
			// A negative total means there is no budget. showBudgetNotification passes -1 when this
			// month has none.
			if (total < 0) {
				notification.contentView.setViewVisibility(R.id.short_total,
						View.INVISIBLE);
				notification.contentView.setViewVisibility(R.id.short_useage,
						View.INVISIBLE);
				notification.contentView.setViewVisibility(R.id.progress,
						View.INVISIBLE);
				notification.contentView.setViewVisibility(R.id.short_add,
						View.INVISIBLE);
				notification.contentView.setViewVisibility(R.id.login,
						View.VISIBLE);
				notification.contentView.setTextViewText(R.id.login, "未设置预算");
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent, 0);
				notification.contentIntent = pendingIntent;
				manager.notify(10, notification);
			} else {
				notification.contentView.setViewVisibility(R.id.short_total,
						View.VISIBLE);
				notification.contentView.setViewVisibility(R.id.short_useage,
						View.VISIBLE);
				notification.contentView.setViewVisibility(R.id.progress,
						View.VISIBLE);
				notification.contentView.setViewVisibility(R.id.short_add,
						View.VISIBLE);
				notification.contentView.setViewVisibility(R.id.login,
						View.INVISIBLE);
				// Only this layout wires the add button, to BillEditActivity with
				// isFromNotification set. FLAG_UPDATE_CURRENT replaces the extras of an existing
				// matching pending intent.
				Intent intent2 = new Intent(context, BillEditActivity.class);
				Bundle bd = new Bundle();
				bd.putBoolean("isFromNotification", true);
				intent2.putExtras(bd);
				intent2.setAction(Intent.ACTION_MAIN);
				intent2.addCategory(Intent.CATEGORY_LAUNCHER);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pending = PendingIntent.getActivity(context, 0,
						intent2, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentView.setOnClickPendingIntent(R.id.short_add,
						pending);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent, 0);
				notification.contentIntent = pendingIntent;
				// Posting is left to refreshNotification, which fills in the figures before
				// calling notify.
				refreshNotification(today_spend, totalspend, total);
			}
		}
	}

	public static void refreshNotification(double today_spend,
			double total_spend, double total) {
		// The progress maximum is the budget and the progress is the month's spending, both
		// truncated to int. For example, total 3000.0 and spend 1250.7 show 1250 of 3000.
		notification.contentView.setProgressBar(R.id.progress, (int) total,
				(int) total_spend, false);
		// money is the gap between spending and budget in either direction. With budget 3000 and
		// spend 3200, 200 is shown as overspent and short_total is hidden. With spend 1000, 2000
		// is shown as remaining and today's spending goes in short_useage.
		String money = Utils.formatMoneyNoUnit(Math.abs(total_spend - total));
		if (total_spend > total) {
			notification.contentView.setTextViewText(R.id.short_useage, "超支￥"
					+ money);
			notification.contentView.setViewVisibility(R.id.short_total,
					View.INVISIBLE);
		} else {
			notification.contentView.setTextViewText(R.id.short_total, "剩余￥"
					+ money);
			String todaySpend = Utils.formatMoneyNoUnit(today_spend);
			notification.contentView.setTextViewText(R.id.short_useage, "今日￥"
					+ todaySpend);
		}
		manager.notify(10, notification);
	}

	public static void removeNotification() {
		// The null check is needed because manager stays null until initNotification has run.
		if (manager != null)
			manager.cancel(10);
	}

	public static void showBudgetNotification(Context context) {
		if (isOpenShortAccount) {
			BudgetDataBaseHelper budgetDataBaseHelper = new BudgetDataBaseHelper(context);
			// Gets the current user's month budget for today's date. A null result selects the
			// no-budget layout.
			Budget budget = budgetDataBaseHelper.getMonthBudget(new Date(), UserManager.getUserId());
			if (budget != null) {
				Calendar ca = Calendar.getInstance();
				ca.setTime(new Date());
				ca.set(Calendar.DATE, 1);
				ca.set(Calendar.HOUR_OF_DAY, 0);
				ca.set(Calendar.MINUTE, 0);
				ca.set(Calendar.SECOND, 0);
				ca.set(Calendar.MILLISECOND, 0);
				BillDataBaseHelper billDataBaseHelper = new BillDataBaseHelper(context);
				// start and end bound today from 00:00:00 to 23:59:59 for the day's spending sum.
				Date start = new Date();
				start.setHours(0);
				start.setMinutes(0);
				start.setSeconds(0);
				Date end = new Date();
				end.setHours(23);
				end.setMinutes(59);
				end.setSeconds(59);
				double toDaySpend = billDataBaseHelper.countLifeBillAmountSum(UserManager.getUserId(),
						"2", start, end);
				// start is reused here. Moved to midnight on the 1st of the month, it opens the
				// month-to-date range that ends at the budget's endDate.
				start.setHours(0);
				start.setMinutes(0);
				start.setSeconds(0);
				start.setDate(1);
				double spend = billDataBaseHelper.countLifeBillAmountSum(UserManager.getUserId(),
						"2", start, budget.endDate);
				// amount is stored as a String and must parse as a number, or parseDouble throws
				// NumberFormatException.
				initNotification(context, toDaySpend, spend, Double
						.parseDouble(budget.amount));
			} else {
				initNotification(context, 0, 0, -1);
			}
		}
	}

}
