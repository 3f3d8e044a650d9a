package com.valnovio.mm.notify;

import android.content.Context;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/** Data the reminder tests make through the app's own stores (amounts in cents). */
public final class ReminderData {

	private ReminderData() {
	}

	/** Clears the statics the reminders read, as a fresh start leaves them. */
	public static void resetStatics() throws Exception {
		UserManager.setUser(null);
		AppTestSupport.resetStatics();
	}

	/** This month's budget, as the budget screens save it. */
	public static void saveBudget(Context context, long cents) {
		Budget budget = new Budget();
		budget.id = UserManager.getUserId() + new SimpleDateFormat("yyyyMM").format(new Date());
		budget.amount = String.valueOf(cents);
		budget.name = "月度预算";
		budget.account = UserManager.getUserId();
		budget.type = 1;
		budget.planState = 1;
		budget.order = 1;
		budget.startDate = DateUtil.getMonthStart(new Date());
		budget.endDate = DateUtil.getMonthEnd(new Date());
		new BudgetDataBaseHelper(context).updateOrAddMonthBudget(budget);
	}

	/** A second-level expense category in use; returns its id. */
	public static String addExpenseCategory(Context context, String name) {
		BillCategory category = new BillCategory();
		category.setId(UUID.randomUUID().toString());
		category.setName(name);
		category.setType("2");
		category.setToAccount(UserManager.getUserId());
		category.setParentId("20");
		category.setUseState(1);
		category.setSyncState(1);
		new BillCategoryBaseHelper(context).add(category);
		return category.getId();
	}

	/** A life bill of type "1" income or "2" expense. */
	public static void addBill(Context context, String categoryId, String type, long cents, Date date) {
		Bill bill = new Bill();
		bill.setCid(UUID.randomUUID().toString());
		bill.setType(type);
		bill.setAmount(String.valueOf(cents));
		bill.setCategory(categoryId);
		bill.setDate(DateUtil.dateToStr(date, "yyyyMMddHHmmss"));
		bill.setValue("2");
		bill.setBudgetType(0);
		bill.setBudgetId(UserManager.getUserId() + DateUtil.dateToStr(date, "yyyyMM"));
		bill.setToAccount(UserManager.getUserId());
		bill.setSyncState(1);
		new BillDataBaseHelper(context).addBill(bill);
	}
}
