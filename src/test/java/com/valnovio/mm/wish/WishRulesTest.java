/*
 * Checks the wish rules below the screens: the completion degree, the order WishUtil gives ongoing
 * and finished wishes, the store limit drawn from the budget and the divisible balance, and how
 * the parsers handle server replies without a list. Wishes and bills are seeded in cents through
 * the base class helpers, and finished saves a finished wish whose finish time lies a given span
 * before NOW.
 */
package com.valnovio.mm.wish;

import static org.junit.Assert.*;

import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.parser.WishAmountRecordParser;
import com.valnovio.mm.parser.WishParser;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.Group;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.wish.WishUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules under the wish screens: WishUtil and WishDataBaseHelper. */
@RunWith(RobolectricTestRunner.class)
public class WishRulesTest extends WishTestBase {

	/**
	 * One timestamp serves all end and finish times in a run, so their relative order holds.
	 */
	private static final long NOW = System.currentTimeMillis();

	private Wish finished(String name, long finishedAgo) {
		// Fully stored (1000 of 1000) and due tomorrow; only the state and the finish time set it
		// apart.
		Wish wish = saveWish(name, 1000, 1000, new Date(NOW + DAY));
		wish.setState(Wish.STATE_FINISH);
		wish.setFinishTime(new Date(NOW - finishedAgo));
		wishes.addOrUpdateWish(wish);
		return wish;
	}

	private static List<String> names(List<Wish> list) {
		List<String> names = new ArrayList<String>();
		for (Wish wish : list) {
			names.add(wish.getName());
		}
		return names;
	}

	@Test
	public void completionDegreeAndOrderOfWishes() {
		Wish half = saveWish("一半", 10000, 5000, new Date(NOW + 30 * DAY));
		// The degree is stored over budget in percent: 5000/10000 = 50, a zero budget gives 0, and
		// 15000/10000 gives 150 with no cap.
		assertEquals(50, half.getCompleteDegree());
		assertEquals(0, saveWish("无预算", 0, 5000, new Date(NOW + 10 * DAY)).getCompleteDegree());
		assertEquals(150, saveWish("超出", 10000, 15000, new Date(NOW + 90 * DAY)).getCompleteDegree());
		saveWish("一半早", 20000, 10000, new Date(NOW + 20 * DAY));
		finished("早完成", 5 * DAY);
		finished("刚完成", DAY);

		// Ongoing: most complete first, then the nearer end; finished ones are left out.
		assertEquals(List.of("超出", "一半早", "一半", "无预算"), names(WishUtil.getWishes(0)));
		// With 0 the list holds all four ongoing wishes; with 2 it holds only the first two.
		assertEquals(List.of("超出", "一半早"), names(WishUtil.getWishes(2)));
		// All: ongoing before finished, finished by the latest finish.
		List<Wish> all = wishes.getWishList(USER, null, null, null);
		Collections.sort(all, WishUtil.comparator);
		// The tie at 50 goes to the nearer end, 20 days before 30, and of the finished wishes the
		// one finished 1 day ago comes before the one finished 5 days ago.
		assertEquals(List.of("超出", "一半早", "一半", "无预算", "刚完成", "早完成"), names(all));
		assertEquals(List.of("刚完成", "早完成"), names(wishes.getWishList(USER, String.valueOf(Wish.STATE_FINISH), null, null)));
		// 4 normal wishes; the two finished ones are not counted.
		assertEquals(4, wishes.countWishNumbers(USER, String.valueOf(Wish.STATE_NORMAL), null, null));
	}

	@Test
	public void storeLimitIsTheDivisibleAmountCappedByWhatTheBudgetLacks() {
		Wish wish = new Wish();
		wish.setBudgetAmount(1000);
		wish.setStorageAmount(700);
		// The limit is what the budget lacks (1000 - 700 = 300), capped by the divisible amount
		// and never below 0: 500 gives 300, 200 gives 200, 0 and -50 give 0, and a full wish gives
		// 0.
		assertEquals(300, WishUtil.getMaxStoreAmount(wish, 500), 0.001);
		assertEquals(200, WishUtil.getMaxStoreAmount(wish, 200), 0.001);
		assertEquals(0, WishUtil.getMaxStoreAmount(wish, 0), 0.001);
		assertEquals(0, WishUtil.getMaxStoreAmount(wish, -50), 0.001);
		wish.setStorageAmount(1000);
		assertEquals(0, WishUtil.getMaxStoreAmount(wish, 500), 0.001);

		// Divisible: balance (1000 earned less 200 and the wish's 40 spent), less what this month's
		// budget (500) has left, less what each ongoing wish keeps beyond its spending this month
		// (100 less 40).
		saveBill("1", "100000", 0, USER, 0);
		saveBill("2", "20000", 0, USER, 0);
		Budget budget = new Budget();
		budget.id = USER + new SimpleDateFormat("yyyyMM").format(new Date());
		budget.account = USER;
		budget.amount = "50000";
		budget.type = 1;
		new BudgetDataBaseHelper(app).updateOrAddMonthBudget(budget);
		Wish saving = saveWish("存着", 48000, 10000, new Date(NOW + 30 * DAY));
		saveBill("2", "4000", 1, saving.getId(), 0);
		finished("已完成", DAY);
		Wish big = saveWish("大目标", 1000000, 0, new Date(NOW + 300 * DAY));
		// 76000 balance - 30000 budget left - 6000 kept = 40000, which the big wish's lack of
		// 1000000 does not cap; the finished wish's storage is not subtracted.
		assertEquals(76000 - 30000 - 6000, WishUtil.getMaxStoreAmount(big), 0.001);
		// The saving wish lacks 48000 - 10000 = 38000, which is below 40000, so that is its limit.
		assertEquals(38000, WishUtil.getMaxStoreAmount(saving), 0.001);
	}

	@Test
	public void serverListsWithoutTheirArrayAreEmpty() throws Exception {
		// A user with no wishes, and one with no stores or take-outs.
		assertTrue(((Group<?>) new WishParser().parseIType("{\"code\":\"200\",\"data\":{\"total\":0}}")).isEmpty());
		assertTrue(((Group<?>) new WishAmountRecordParser().parseIType("{\"code\":\"200\",\"data\":{}}")).isEmpty());
	}
}
