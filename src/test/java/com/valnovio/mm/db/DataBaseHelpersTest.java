/*
 * Exercises the SQLite helpers for bills, categories, budgets and cached messages, each test
 * creating its own helper on the Robolectric application context. Rows for one account are built
 * in code, written through the helper and read back through its queries. Each assertion therefore
 * checks both the write rules (refused duplicates, sync state, use state, one budget per month)
 * and how the queries filter by account, type, period and dataState. Amounts are passed as integer
 * strings and dates as yyyyMMddHHmmss strings.
 */
package com.valnovio.mm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valnovio.mm.cache.MessageDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.Message;
import com.valnovio.mm.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/** The SQLite helpers through MmSQLiteOpenHelper's real schema. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelpersTest {

	/**
	 * Every row is written to this account; queries with "other" show that one account's rows do
	 * not reach another.
	 */
	private static final String ACCOUNT = "u1";
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A random cid per call keeps bills distinct, so only reusing one object tests the duplicate
	 * check; syncState 1 is the local state the sync test relies on.
	 */
	private static Bill bill(String type, String cents, String date) {
		Bill bill = new Bill();
		bill.setCid(UUID.randomUUID().toString());
		bill.setType(type);
		bill.setAmount(cents);
		bill.setDate(date);
		bill.setCategory("c1");
		bill.setToAccount(ACCOUNT);
		bill.setSyncState(1);
		return bill;
	}

	/**
	 * Uses the same yyyyMMddHHmmss pattern as the bills' date strings, so query bounds and stored
	 * dates compare alike.
	 */
	private static Date at(String yyyyMMddHHmmss) {
		return DateUtil.strToDate(yyyyMMddHHmmss, "yyyyMMddHHmmss");
	}

	@Test
	public void billsAreSummedByTypeAndPeriodAndDeletedOnesDropOut() {
		BillDataBaseHelper helper = new BillDataBaseHelper(context);
		Bill lunch = bill("2", "1250", "20240305120000");
		assertTrue(helper.addBill(lunch));
		// Adding the same object again is refused because its cid is already stored.
		assertFalse("the same bill is not added twice", helper.addBill(lunch));
		helper.addBill(bill("2", "750", "20240320180000"));
		helper.addBill(bill("1", "50000", "20240310090000"));
		helper.addBill(bill("2", "999", "20240401080000"));

		// The March expense sum is 1250 + 750 = 2000; the 999 bill dated April 1 falls outside the
		// period and the 50000 bill is type 1.
		Date start = at("20240301000000");
		Date end = at("20240331235959");
		assertEquals(2000, helper.countLifeBillAmountSum(ACCOUNT, "2", start, end), 0.001);
		assertEquals(50000, helper.countLifeBillAmountSum(ACCOUNT, "1", start, end), 0.001);
		assertEquals(0, helper.countLifeBillAmountSum("other", "2", start, end), 0.001);
		assertEquals(2, helper.getBillListForType(ACCOUNT, "2", "20240301000000", "20240331235959").size());

		// With dataState 1, lunch drops out of the sum (2000 - 1250 = 750) and the typed list;
		// getBillList across types returns the two remaining March bills.
		lunch.setDataState(1);
		assertTrue(helper.updateBill(lunch));
		assertEquals(750, helper.countLifeBillAmountSum(ACCOUNT, "2", start, end), 0.001);
		assertEquals(1, helper.getBillListForType(ACCOUNT, "2", "20240301000000", "20240331235959").size());
		assertEquals(2, helper.getBillList(ACCOUNT, "20240301000000", "20240331235959").size());
	}

	@Test
	public void unsentLocalEditsWinOverServerCopies() {
		// updateBillSync leaves a local row with syncState 1 alone (amount stays 100); once the
		// local copy is saved with 0, the server amount 900 replaces it.
		BillDataBaseHelper helper = new BillDataBaseHelper(context);
		Bill local = bill("2", "100", "20240305120000");
		helper.addBill(local);
		Bill server = bill("2", "900", "20240305120000");
		server.setCid(local.getCid());
		server.setSyncState(0);
		helper.updateBillSync(server);
		assertEquals("100", helper.getBillById(local.getCid()).getAmount());

		local.setSyncState(0);
		helper.updateBill(local);
		helper.updateBillSync(server);
		assertEquals("900", helper.getBillById(local.getCid()).getAmount());
	}

	/**
	 * kindId and type are the same for every row here; only id, name, parent and use state vary.
	 */
	private static BillCategory category(String id, String name, String parentId, int useState) {
		BillCategory category = new BillCategory();
		category.setId(id);
		category.setName(name);
		category.setType("2");
		category.setToAccount(ACCOUNT);
		category.setParentId(parentId);
		category.setUseState(useState);
		category.setKindId("1001");
		return category;
	}

	@Test
	public void categoriesKeepTheirOrderAndUseState() {
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(context);
		// A second live 午餐 of the same type is refused despite its own id; after three adds
		// maxOrder is 3.
		assertTrue(helper.add(category("food", "餐饮", "0", 1)));
		assertTrue(helper.add(category("lunch", "午餐", "food", 1)));
		assertTrue(helper.add(category("snack", "零食", "food", 0)));
		assertFalse("a live namesake is refused", helper.add(category("lunch2", "午餐", "food", 1)));
		assertEquals(3, helper.maxOrder(ACCOUNT, "2"));

		ArrayList<String> used = new ArrayList<String>();
		// Only second-level rows with useState 1 are returned, so snack (0) and the top-level food
		// are left out.
		for (BillCategory c : helper.getTwoLevelUsedAllList(ACCOUNT, "2")) {
			used.add(c.getId());
		}
		assertEquals(Arrays.asList("lunch"), used);
		assertEquals(2, helper.getTwoLevelList(ACCOUNT, "2", "food").size());

		// Switching snack to used gives it order 4, one past the maximum of 3, and it joins lunch
		// in the used list.
		BillCategory snack = helper.getBillCategoryById(ACCOUNT, "snack");
		snack.setUseState(1);
		helper.update(snack);
		assertEquals(4, helper.getBillCategoryById(ACCOUNT, "snack").getOrder());
		assertEquals(2, helper.getTwoLevelUsedAllList(ACCOUNT, "2").size());
	}

	/**
	 * The id is the account plus yyyyMM, so two saves for one month reach the same row; the range
	 * runs from day 1 to day 28.
	 */
	private static Budget monthBudget(String month, String cents) {
		Budget budget = new Budget();
		budget.id = ACCOUNT + month;
		budget.account = ACCOUNT;
		budget.type = 1;
		budget.amount = cents;
		budget.startDate = at(month + "01000000");
		budget.endDate = at(month + "28235959");
		return budget;
	}

	@Test
	public void oneBudgetPerMonth() {
		BudgetDataBaseHelper helper = new BudgetDataBaseHelper(context);
		// The second March save replaces the first, and a budget of type 2 is refused; a mid-March
		// date then finds March with 250000, April finds nothing, and the list holds one budget.
		assertTrue(helper.updateOrAddMonthBudget(monthBudget("202403", "300000")));
		assertTrue(helper.updateOrAddMonthBudget(monthBudget("202403", "250000")));
		Budget other = monthBudget("202404", "100000");
		other.type = 2;
		assertFalse("only month budgets are kept", helper.updateOrAddMonthBudget(other));

		Budget march = helper.getMonthBudget(at("20240315120000"), ACCOUNT);
		assertNotNull(march);
		assertEquals("250000", march.amount);
		assertNull(helper.getMonthBudget(at("20240415120000"), ACCOUNT));
		assertEquals(1, helper.getMonthBudgetList(ACCOUNT).size());
	}

	@Test
	public void cachedMessagesAreReplacedPerAccount() {
		// The same page is cached for two accounts; delete removes only u1's copy, while the other
		// keeps its message and title.
		MessageDataBaseHelper helper = new MessageDataBaseHelper(context);
		Message message = new Message();
		message.id = "m1";
		message.title = "欢迎";
		message.isReaded = true;
		ArrayList<Message> page = new ArrayList<Message>();
		page.add(message);
		helper.add(page, ACCOUNT);
		helper.add(page, "other");
		helper.delete(ACCOUNT);
		assertEquals(0, helper.get(ACCOUNT).size());
		assertEquals(1, helper.get("other").size());
		assertEquals("欢迎", helper.get("other").get(0).title);
	}
}
