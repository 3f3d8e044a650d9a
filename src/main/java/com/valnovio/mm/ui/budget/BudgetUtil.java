package com.valnovio.mm.ui.budget;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Budget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 月度预算工具
 */
public class BudgetUtil {

	/**
	 * Creates this month's budget for the current user with the amount of the latest month budget
	 * (the list is newest first). False when the user has no month budget to copy or saving fails.
	 */
	public static boolean createBudget() {
		BudgetDataBaseHelper db = new BudgetDataBaseHelper(MmApplication.getInstance());
		ArrayList<Budget> list = db.getMonthBudgetList(UserManager.getUserId());
		if (list.size() == 0) {
			return false;
		}
		Budget budget = newMonthBudget();
		budget.amount = list.get(0).amount;
		return db.updateOrAddMonthBudget(budget);
	}

	/**
	 * This month's budget of the signed-in user, still without an amount: the id is the user id
	 * plus yyyyMM, so each user has one budget per calendar month, and the period runs from
	 * midnight on the 1st to the month's last second (e.g. June 1 00:00:00 to June 30 23:59:59).
	 */
	public static Budget newMonthBudget() {
		Budget budget = new Budget();
		budget.id = UserManager.getUserId() + new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime());
		budget.name = "月度预算";
		budget.account = UserManager.getUserId();
		budget.type = 1; // 预算类型为月预算
		budget.planState = 1;
		budget.order = 1;
		budget.syncState = 1;
		budget.dataState = 0;
		Calendar ca = Calendar.getInstance();
		ca.set(Calendar.DATE, 1);
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MILLISECOND, 0);
		budget.startDate = ca.getTime();
		ca.add(Calendar.MONTH, 1);
		ca.add(Calendar.SECOND, -1);
		budget.endDate = ca.getTime();
		return budget;
	}

	/**
	 * 预算期内的支出总额（分）
	 */
	public static double countSpended(Budget budget) {
		BillDataBaseHelper db = new BillDataBaseHelper(MmApplication.getInstance());
		return db.countLifeBillAmountSum(UserManager.getUserId(), "2", budget.startDate, budget.endDate);
	}
}
