/*
 * Checks two rules of the app's database helpers, using data made by BillTestBase for user u1.
 * Adding a category whose name matches a soft-deleted one revives that row instead of inserting a
 * new one. Bill sums keep life bills (budget type 0) apart from wish bills (budget type 1) and
 * leave out bills with dataState 1. Each test writes through the helpers and reads back through
 * them, so it pins what the helpers return, not what any screen shows.
 */
package com.valnovio.mm.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.UUID;

/** BillCategoryBaseHelper's add and revive, BillDataBaseHelper's sums past those DataBaseHelpersTest covers. */
@RunWith(RobolectricTestRunner.class)
public class BillRulesTest extends BillTestBase {

	/**
	 * An expense category (type "2") that is not yet stored and has no use state or kind id set,
	 * so the test sees what add fills in or refuses on its own.
	 */
	private static BillCategory unsaved(String id, String name, String parentId) {
		BillCategory category = new BillCategory();
		category.setId(id);
		category.setName(name);
		category.setType("2");
		category.setToAccount(USER);
		category.setParentId(parentId);
		return category;
	}

	/**
	 * A soft delete: writing dataState 1 back with update keeps the row, which is why stored can
	 * still find it by id afterwards.
	 */
	private static void delete(String id) {
		BillCategory category = stored(id);
		category.setDataState(1);
		new BillCategoryBaseHelper(app()).update(category);
	}

	@Test
	public void addingADeletedNameRevivesItsRow() {
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(app());
		someCategories();
		category("fun", "娱乐", "2", "0", "23");
		delete("night");

		// the deleted 夜宵 comes back under the parent asked for, in use, last in order, with its old id
		BillCategory again = unsaved("new-id", "夜宵", "fun");
		// add rewrites the id of the object it was given, so "new-id" becomes "night" and no row
		// with "new-id" is stored.
		assertTrue(helper.add(again));
		assertEquals("night", again.getId());
		assertNull(stored("new-id"));
		BillCategory revived = stored("night");
		assertEquals("fun", revived.getParentId());
		assertEquals(0, revived.getDataState());
		assertEquals(1, revived.getUseState());
		assertEquals(helper.maxOrder(USER, "2"), revived.getOrder());
		assertEquals("night", helper.getUnuploadBillType(USER).getId());

		// a refused top-level add leaves the children the user deleted alone
		delete("lunch");
		// Refused because 餐饮 ("food") is still live, and lunch, deleted just before, keeps
		// dataState 1.
		assertFalse(helper.add(unsaved("food2", "餐饮", "0")));
		assertEquals(1, stored("lunch").getDataState());

		// reviving a deleted top-level category brings its children back
		delete("food");
		assertTrue(helper.add(unsaved("food3", "餐饮", "0")));
		assertEquals(0, stored("food").getDataState());
		assertEquals(0, stored("lunch").getDataState());
		// Only lunch counts here, because the revive above moved night under "fun" and left food
		// with one child.
		assertEquals(1, helper.getTwoLevelList(USER, "2", "food").size());
	}

	private static Bill bill(String type, String cents, String category, int budgetType, String budgetId, Date date) {
		// The base bill() stores the row with addBill, and updateBill then writes the budget type
		// and id set after it. The random cid lets several bills share one category.
		Bill bill = bill(UUID.randomUUID().toString(), type, cents, category, date);
		bill.setBudgetType(budgetType);
		bill.setBudgetId(budgetId);
		new BillDataBaseHelper(app()).updateBill(bill);
		return bill;
	}

	@Test
	public void sumsKeepLifeAndWishBillsApartAndDropDeletedOnes() {
		someCategories();
		BillDataBaseHelper helper = new BillDataBaseHelper(app());
		Date start = DateUtil.strToDate("20240301000000", "yyyyMMddHHmmss");
		Date end = DateUtil.strToDate("20240331235959", "yyyyMMddHHmmss");
		Date march = DateUtil.strToDate("20240310120000", "yyyyMMddHHmmss");
		// Amounts are cents. Life bills (budget type 0) are 1250 + 750 = 2000, wish bills are
		// 20000 under wish-1 and 5000 under wish-2, and all expense bills come to 27000.
		Bill lunch = bill("2", "1250", "lunch", 0, USER + "202403", march);
		bill("2", "750", "night", 0, USER + "202403", march);
		bill("2", "20000", "lunch", 1, "wish-1", march);
		bill("2", "5000", "lunch", 1, "wish-2", march);

		assertEquals(2000, helper.countLifeBillAmountSum(USER, "2", start, end), 0.001);
		assertEquals(27000, helper.countBillAmountSum(USER, "2", "", start, end), 0.001);
		assertEquals(20000, helper.countWishBillAmountSum(USER, "wish-1", "2", start, end), 0.001);
		// Only life bills count per two-level category: of the three lunch bills just the 1250 one
		// counts, so the sum is 1250 and the count 1. Food's life bills are lunch's 1250 and
		// night's 750, two in all.
		assertEquals(1250, helper.countLifeBillAmountSumByTwoLevelCategory(USER, "lunch", start, end), 0.001);
		assertEquals(1, helper.countLifeBillSumByTwoLevelCategory(USER, "lunch", start, end), 0.001);
		assertEquals(2, helper.getLifeBillByOneCategory(USER, "food", "20240301000000", "20240331235959").size());

		// a soft-deleted bill drops out of every figure but stays queued for the server
		lunch.setDataState(1);
		lunch.setSyncState(1);
		helper.updateBill(lunch);
		assertEquals(750, helper.countLifeBillAmountSum(USER, "2", start, end), 0.001);
		assertEquals(0, helper.countLifeBillAmountSumByTwoLevelCategory(USER, "lunch", start, end), 0.001);
		assertEquals(1, helper.getLifeBillByOneCategory(USER, "food", "20240301000000", "20240331235959").size());
		assertNull(helper.getBillById(lunch.getCid()));
		Bill queued = helper.getUnuploadBill(USER);
		assertEquals(lunch.getCid(), queued.getCid());
		assertEquals(1, queued.getDataState());
	}
}
