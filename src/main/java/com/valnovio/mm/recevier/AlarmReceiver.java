/*
 * When the alarm fires, this sums today's spending bills for the logged-in user and finds the
 * largest single one. It then opens DayNotifyActivity with both as extras.
 */
package com.valnovio.mm.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.ui.notify.DayNotifyActivity;
import com.valnovio.mm.utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Daily 21:00 reminder: opens the day notice with today's spending and the day's largest expense.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent intentShow = new Intent(context, DayNotifyActivity.class);
		// A receiver's context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intentShow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Date start = DateUtil.getDayStart(new Date());
		Date end = DateUtil.getDayEnd(new Date());
		BillDataBaseHelper billDataBaseHelper = new BillDataBaseHelper(context);
		// 今日支出,单位分
		double todaySpend = billDataBaseHelper.countLifeBillAmountSum(
				UserManager.getUserId(), "2", start, end);

		// 今日单笔最高支出
		ArrayList<Bill> bills = billDataBaseHelper.getBillList(UserManager.getUserId(),
				DateUtil.dateToStr(start, "yyyyMMddHHmmss"), DateUtil.dateToStr(end, "yyyyMMddHHmmss"));
		Bill bestBill = null;
		for (Bill bill : bills) {
			// Only type "2" bills count. A strictly larger amount replaces the holder, so among
			// equal amounts the first listed wins: 500, 800, 800 keeps the first 800.
			if ("2".equals(bill.getType())
					&& (bestBill == null || Double.parseDouble(bill.getAmount()) > Double
							.parseDouble(bestBill.getAmount()))) {
				bestBill = bill;
			}
		}

		intentShow.putExtra("today_spend", todaySpend);
		// With no spending today the best_bill extra is not set, so the notice must handle its
		// absence.
		if (bestBill != null) {
			intentShow.putExtra("best_bill", bestBill);
		}
		context.startActivity(intentShow);
	}
}
