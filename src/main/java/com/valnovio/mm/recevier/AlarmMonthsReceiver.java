/*
 * When its alarm fires, opens the month-start notice screen with type set to month_start. If the
 * current user has a budget covering today, hasBudget is set to true and the budget's amount is
 * parsed from text into the budget extra. Without a budget, neither extra is added.
 */
package com.valnovio.mm.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.ui.notify.MonthNotifyActivity;

import java.util.Date;

public class AlarmMonthsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent intentShow = new Intent(context, MonthNotifyActivity.class);
		intentShow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentShow.putExtra("type", "month_start");

		BudgetDataBaseHelper budgetDataBaseHelper = new BudgetDataBaseHelper(
				context);
		Budget budget = budgetDataBaseHelper.getMonthBudget(new Date(),
				UserManager.getUserId());
		if (budget != null) {
			intentShow.putExtra("hasBudget", true);
			intentShow.putExtra("budget",
					Double.parseDouble(budget.amount));
		}
		context.startActivity(intentShow);
	}
}
