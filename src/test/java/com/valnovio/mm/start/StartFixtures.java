package com.valnovio.mm.start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.MmApplication;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.utils.DateUtil;

import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/** Data and taps for the start-area tests; dates are relative to now. */
final class StartFixtures {

	private StartFixtures() {
	}

	/** A user's tap: the app drops taps within half a second of the last one, and tests tap faster. */
	static void tap(View v) {
		AppTestSupport.allowTap();
		if (!v.performClick()) {
			throw new AssertionError("view not clickable");
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The class name of the next screen the activity started, or null. */
	static String next(Activity a) {
		Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	static Calendar monthStart(int monthOffset) {
		Calendar ca = Calendar.getInstance();
		ca.set(Calendar.DATE, 1);
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MILLISECOND, 0);
		ca.add(Calendar.MONTH, monthOffset);
		return ca;
	}

	/** A month budget of the signed-in user, as the guide saves it, for the month at monthOffset from now. */
	static Budget budget(int monthOffset, double cents) {
		Calendar ca = monthStart(monthOffset);
		Budget b = new Budget();
		b.id = UserManager.getUserId() + new SimpleDateFormat("yyyyMM").format(ca.getTime());
		b.name = "月度预算";
		b.account = UserManager.getUserId();
		b.amount = String.valueOf(cents);
		b.type = 1;
		b.planState = 1;
		b.order = 1;
		b.startDate = ca.getTime();
		ca.add(Calendar.MONTH, 1);
		ca.add(Calendar.SECOND, -1);
		b.endDate = ca.getTime();
		new BudgetDataBaseHelper(MmApplication.getInstance()).updateOrAddMonthBudget(b);
		return b;
	}

	/** An expense sub-category of the signed-in user; returns its id. */
	static String expenseCategory(String name) {
		BillCategory c = new BillCategory();
		c.setId(UUID.randomUUID().toString());
		c.setName(name);
		c.setType("2");
		c.setToAccount(UserManager.getUserId());
		c.setParentId("p1");
		c.setUseState(1);
		c.setKindId(c.getId());
		c.setUpdateTime("0");
		c.setKeyword("");
		new BillCategoryBaseHelper(MmApplication.getInstance()).add(c);
		return c.getId();
	}

	/** A life bill of the signed-in user at the given time. */
	static Bill bill(String type, String cents, Date date, String category) {
		Bill b = new Bill();
		b.setCid(UUID.randomUUID().toString());
		b.setType(type);
		b.setAmount(cents);
		b.setDate(DateUtil.dateToStr(date, "yyyyMMddHHmmss"));
		b.setCategory(category);
		b.setToAccount(UserManager.getUserId());
		b.setAddress("");
		b.setValue("0");
		b.setSyncState(1);
		new BillDataBaseHelper(MmApplication.getInstance()).addBill(b);
		return b;
	}

	/** A wish in progress of the signed-in user, ending in 30 days. */
	static Wish wish(String name, double budgetCents, double storedCents) {
		Wish w = new Wish();
		w.setId(UUID.randomUUID().toString());
		w.setAccountId(UserManager.getUserId());
		w.setName(name);
		w.setBudgetAmount(budgetCents);
		w.setStorageAmount(storedCents);
		w.setImageUrl("");
		w.setTag("旅行");
		w.setStartTime(new Date());
		w.setEndTime(new Date(new Date().getTime() + 30L * 24 * 3600 * 1000));
		w.setState(Wish.STATE_NORMAL);
		new WishDataBaseHelper(MmApplication.getInstance()).addOrUpdateWish(w);
		return w;
	}
}
