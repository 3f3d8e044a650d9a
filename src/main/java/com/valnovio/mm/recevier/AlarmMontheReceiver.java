/*
 * When its alarm broadcast arrives, opens the month-end notice screen with this month's spending
 * figures. It looks up the current user's budget that covers today. If one is found, it sums that
 * user's bills between the budget's start and end dates and passes on the total and its difference
 * from the budget. Otherwise it only sets hasBudget to false.
 */
package com.valnovio.mm.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.ui.notify.MonthEndNotifyActivity;

import java.util.Date;

public class AlarmMontheReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent intentShow = new Intent(context, MonthEndNotifyActivity.class);
		// A receiver's context is not an Activity, so startActivity needs the new-task flag here.
		intentShow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		BudgetDataBaseHelper budgetDataBaseHelper = new BudgetDataBaseHelper(
				context);
		Budget budget = budgetDataBaseHelper.getMonthBudget(new Date(),
				UserManager.getUserId());
		if (budget != null) {

			BillDataBaseHelper billDataBaseHelper = new BillDataBaseHelper(
					context);
			double totalAmount = billDataBaseHelper
					.countLifeBillAmountSum(UserManager.getUserId(), "2",
							budget.startDate, budget.endDate);

			intentShow.putExtra("hasBudget", true);
			intentShow.putExtra("month_spend", totalAmount);
			// budget.amount is text and is parsed to a double. A positive result means over
			// budget: spending 1200 against "1000" gives 200, and spending 800 gives -200.
			intentShow.putExtra("over_spend",
					totalAmount - Double.parseDouble(budget.amount));
		} else {
			intentShow.putExtra("hasBudget", false);
		}
		context.startActivity(intentShow);
	}
}
