/*
 * Calls ReviewUtil and PropertyUtil directly on fixed dates in March 2024, with no activity or
 * server. It checks the category sums, the happiness index, the achievements, the average bills
 * per day, and the balance counted from the latest snapshot. Bills are stored through LifeFixture,
 * and change() rewrites stored bills to mark them deleted, tied to a wish, or on another account.
 */
package com.valnovio.mm.life;

import static com.valnovio.mm.life.LifeFixture.*;
import static org.junit.Assert.*;

import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.PropertyDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.Property;
import com.valnovio.mm.ui.life.ReviewUtil;
import com.valnovio.mm.ui.property.PropertyUtil;
import com.valnovio.mm.utils.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/** The sums the reviews and the balance screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPropertyRulesTest {

	@Before
	public void setUp() {
		reset();
		categories();
	}

	private static Date at(String yyyyMMddHHmmss) {
		return DateUtil.strToDate(yyyyMMddHHmmss, "yyyyMMddHHmmss");
	}

	/** A stored bill changed as sync would change it. */
	private static void change(Bill bill, int dataState, int budgetType, String account) {
		bill.setDataState(dataState);
		bill.setBudgetType(budgetType);
		bill.setToAccount(account);
		new BillDataBaseHelper(app()).updateBill(bill);
	}

	/**
	 * Flattens rows into their values for the given keys, each followed by a space, with every row
	 * ending in '|'.
	 */
	private static String names(ArrayList<HashMap<String, Object>> rows, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (HashMap<String, Object> row : rows) {
			for (String key : keys) {
				sb.append(row.get(key)).append(' ');
			}
			sb.append('|');
		}
		return sb.toString();
	}

	@Test
	public void categorySumsCountOnlyLiveLifeBillsOfTheAccountInThePeriod() {
		spend(1000, "lunch", at("20240305120000"), "0");
		spend(2000, "dinner", at("20240320120000"), "0");
		spend(500, "taxi", at("20240310120000"), "0");
		// 23:59:59 on the 31st still falls in March, while the lunch at 00:00:00 on April 1 falls
		// outside it.
		spend(100, "taxi", at("20240331235959"), "0");
		spend(700, "lunch", at("20240210120000"), "0");
		spend(300, "lunch", at("20240401000000"), "0");
		change(spend(9999, "lunch", at("20240306120000"), "0"), 1, 0, ME); // deleted
		change(spend(8888, "lunch", at("20240307120000"), "0"), 0, 1, ME); // a wish's bill
		change(spend(7777, "lunch", at("20240308120000"), "0"), 0, 0, "u9"); // someone else's
		income(50000, "salary", at("20240301000000"));
		income(10000, "bonus", at("20240315120000"));
		income(40000, "salary", at("20240215120000"));
		Date start = at("20240301000000");
		Date end = DateUtil.getMonthEnd(start);
		Date lastStart = at("20240201000000");
		Date lastEnd = DateUtil.getMonthEnd(lastStart);

		ArrayList<HashMap<String, Object>> spend = ReviewUtil.countOneLevelData(app(), "2", start, end, lastStart, lastEnd);
		// 餐饮 is 1000 + 2000 = 3000 over two bills, and February's 700 lunch becomes "last". 交通 is
		// 500 + 100 = 600. The deleted, wish and other-account bills add nothing.
		assertEquals("餐饮 3000.0 2 700.0 |交通 600.0 2 0.0 |", names(spend, "name", "sum", "bills", "last"));
		// With no previous period, the rows carry no "last" key at all.
		assertFalse(ReviewUtil.countOneLevelData(app(), "2", start, end, null, null).get(0).containsKey("last"));
		// Second-level rows come out largest sum first here: 2000, 1000, 600.
		assertEquals("晚餐 2000.0 1 |午餐 1000.0 1 |打车 600.0 2 |",
				names(ReviewUtil.countTwoLevelData(app(), "2", start, end, null, null), "name", "sum", "bills"));
		ArrayList<HashMap<String, Object>> income = ReviewUtil.countTwoLevelData(app(), "1", start, end, lastStart, lastEnd);
		// The salary stamped exactly at 00:00:00 on March 1 is counted in March.
		assertEquals("工资 50000.0 1 40000.0 |奖金 10000.0 1 0.0 |", names(income, "name", "sum", "bills", "last"));
	}

	@Test
	public void happinessWeighsMoodsAndLosesPointsPastTheMonthBudget() {
		Date start = at("20240301000000");
		Date end = DateUtil.getMonthEnd(start);
		assertEquals("no bills", 0, ReviewUtil.countHappinessIndex(app(), start, end));
		spend(1000, "lunch", at("20240305120000"), "0");
		// A single good bill gives the maximum, 100.
		assertEquals(100, ReviewUtil.countHappinessIndex(app(), start, end));
		budget(start, 1000);
		assertEquals("within the budget", 100, ReviewUtil.countHappinessIndex(app(), start, end));
		spend(300, "lunch", at("20240306120000"), "2");
		// (10*1000 + 5*300) / 10 / 1300 = 0.88, times 1 - 300/1000 for the overspend.
		assertEquals(61, ReviewUtil.countHappinessIndex(app(), start, end));
		spend(700, "lunch", at("20240307120000"), "1");
		// 2000 spent is twice the 1000 budget, and the index drops to 0.
		assertEquals("twice the budget", 0, ReviewUtil.countHappinessIndex(app(), start, end));
	}

	@Test
	public void achievementsNameTheMilestonesCrossedThatDay() {
		for (int i = 0; i < 4; i++) {
			// Four 22.50 lunches yesterday. With today's taxi that makes 5 spending bills and 90 +
			// 20 = 110, past 100; today's 20 also overruns the 10 yuan budget.
			spend(2250, "lunch", day(-1), "0");
		}
		budget(day(0), 1000);
		spend(2000, "taxi", day(0), "0");
		income(10000, "salary", day(0));
		assertEquals(Arrays.asList("您累计消费达到5笔", "您累计消费金额超过100", "您的本月预算已超支！", "交通类消费金额已超出上月"),
				ReviewUtil.countAchievement(app(), new Date()));
		// Six bills over two days of bookkeeping.
		assertEquals(3, ReviewUtil.countDayAvgBills(app(), ME), 0.001);
	}

	@Test
	public void balanceRunsFromTheLatestSnapshotAndBackToAnEarlierDate() {
		income(100000, "salary", at("20240301120000"));
		spend(30000, "lunch", at("20240305120000"), "0");
		change(spend(5000, "lunch", at("20240306120000"), "0"), 0, 1, ME); // a wish's bill counts too
		// 1000 − 300 − 50 = 650; the wish's bill is subtracted like any other spending.
		assertEquals(65000, PropertyUtil.getProperty(app(), ME), 0.001);

		Property snapshot = new Property();
		snapshot.id = "p1";
		snapshot.account = ME;
		snapshot.amount = 50000;
		snapshot.date = at("20240310000000");
		// From this snapshot on, the balance starts at 500 and counts only bills after its date.
		new PropertyDataBaseHelper(app()).updateOrAdd(snapshot);
		income(20000, "salary", at("20240315120000"));
		spend(8000, "lunch", at("20240320120000"), "0");
		change(spend(2000, "lunch", at("20240321120000"), "0"), 0, 1, ME); // a wish's bill
		// 500 + 200 − 80 − 20 = 600.
		assertEquals(60000, PropertyUtil.getProperty(app(), ME), 0.001);
		// Up to March 16 only the 200 income follows the snapshot, so 500 + 200 = 700.
		assertEquals(70000, PropertyUtil.getProperty(app(), ME, at("20240316000000")), 0.001);

		// The argument is in cents: −1 is 0.01 short of the first level at 0, and 0 is 20000 yuan
		// short of the second, which 2000000 cents reaches.
		assertArrayEquals(new String[] { "加油吧", "还差￥0.01达到温饱一段" }, PropertyUtil.getPropertyInfo(-1));
		assertArrayEquals(new String[] { "温饱一段", "还差￥20,000.00达到温饱二段" }, PropertyUtil.getPropertyInfo(0));
		assertEquals("温饱二段", PropertyUtil.getPropertyInfo(2000000)[0]);
		assertArrayEquals(new String[] { "豪门五段", "好好享受人生吧" }, PropertyUtil.getPropertyInfo(1e9));
	}
}
