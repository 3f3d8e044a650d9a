/*
 * Tests BudgetUtil against the helpers' database: createBudget copies the most recent stored
 * budget into a new one for the current month, and countSpended sums the spending that falls
 * inside a budget's period. Fixtures from StartFixtures add budgets by month offset and bills by
 * type, amount and date for the signed-in account "26001".
 */
package com.valnovio.mm.start;

import static com.valnovio.mm.start.StartFixtures.bill;
import static com.valnovio.mm.start.StartFixtures.budget;
import static com.valnovio.mm.start.StartFixtures.monthStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.ui.budget.BudgetUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** This month's budget made from the latest one, and the spend counted against a budget. */
@RunWith(RobolectricTestRunner.class)
public class BudgetUtilTest {

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
		AppTestSupport.signIn("26001");
	}

	@Test
	public void createBudgetCopiesTheLatestMonthIntoThisMonth() {
		// With no budget stored, createBudget reports false.
		assertFalse("nothing to copy", BudgetUtil.createBudget());

		budget(-1, 200000);
		// Budgets one and two months back. The newer one, 200000 at offset -1, is the one copied.
		budget(-2, 100000);
		assertTrue(BudgetUtil.createBudget());
		Budget made = new BudgetDataBaseHelper(RuntimeEnvironment.getApplication()).getMonthBudget(new Date(), "26001");
		assertEquals(200000, Double.parseDouble(made.amount), 0.001);
		// The new budget's id is the account followed by the current year and month in yyyyMM
		// form.
		assertEquals("26001" + new SimpleDateFormat("yyyyMM").format(new Date()), made.id);
		assertEquals(1, made.type);
		assertEquals(monthStart(0).getTime(), made.startDate);
		// The period ends one second before next month starts, as the next test relies on.
		assertEquals(monthStart(1).getTimeInMillis() - 1000, made.endDate.getTime());
	}

	@Test
	public void countSpendedSumsTheBudgetPeriodsExpenses() {
		Budget budget = budget(0, 300000);
		Calendar in = monthStart(0);
		in.add(Calendar.SECOND, 10);
		// Bills of type "2" are counted and type "1" is not, going by the sums below.
		bill("2", "1250", in.getTime(), "c");
		// A bill dated exactly at endDate is inside the period.
		bill("2", "750", budget.endDate, "c");
		bill("1", "90000", in.getTime(), "c"); // income
		bill("2", "500", new Date(budget.startDate.getTime() - 1000), "c"); // last month
		Bill deleted = bill("2", "300", in.getTime(), "c");
		deleted.setDataState(1);
		new BillDataBaseHelper(RuntimeEnvironment.getApplication()).updateBill(deleted);
		// 1250 + 750 = 2000. The income bill, the bill dated one second before startDate and the
		// deleted bill (data state 1) are all left out.
		assertEquals(2000, BudgetUtil.countSpended(budget), 0.001);
	}
}
