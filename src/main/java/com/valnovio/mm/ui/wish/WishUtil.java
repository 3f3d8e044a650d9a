/*
 * Helpers for the current user's wishes: a sort order, a top-N list of unfinished wishes, the
 * largest amount that can still be moved into a wish, and a one-time check for the wish guide.
 * Each helper reads the application instance and UserManager's current user id instead of taking
 * them as arguments.
 */
package com.valnovio.mm.ui.wish;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.data.PreferencesManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.property.PropertyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class WishUtil {
	/**
	 * Unfinished wishes sort before finished ones. Among unfinished wishes, a higher completion
	 * degree comes first, then an earlier end time; among finished wishes, a later finish time
	 * comes first. Any other pair of states, or a full tie, gives 0. For example, degrees 0.8 and
	 * 0.5 put the 0.8 wish first whatever the end times.
	 */
	public static Comparator comparator = new Comparator<Wish>() {
		@Override
		public int compare(Wish wish1, Wish wish2) {
			int result = 0;
			if (wish1.getState() == Wish.STATE_NORMAL
					&& wish2.getState() == Wish.STATE_NORMAL) {
				double degree1 = wish1.getCompleteDegree();
				double degree2 = wish2.getCompleteDegree();
				Date endTime1 = wish1.getEndTime();
				Date endTime2 = wish2.getEndTime();

				if (degree1 > degree2)
					result = -1;
				else if (degree1 < degree2)
					result = 1;
				else if (endTime1.after(endTime2))
					result = 1;
				else if (endTime1.before(endTime2))
					result = -1;

			} else if (wish1.getState() == Wish.STATE_FINISH
					&& wish2.getState() == Wish.STATE_FINISH) {
				Date finishTime1 = wish1.getFinishTime();
				Date finishTime2 = wish2.getFinishTime();
				if (finishTime1.after(finishTime2))
					result = -1;
				else if (finishTime1.before(finishTime2))
					result = 1;
			} else if (wish1.getState() == Wish.STATE_NORMAL
					&& wish2.getState() == Wish.STATE_FINISH
					|| wish1.getState() == Wish.STATE_FINISH
					&& wish2.getState() == Wish.STATE_NORMAL) {
				result = wish1.getState() == Wish.STATE_NORMAL ? -1 : 1;
			}
			return result;
		}

	};

	/**
	 * Loads only STATE_NORMAL wishes, sorts them with comparator and keeps the first many. With
	 * five wishes and many 3, the loop stops after index 2. With many at zero or below, the break
	 * never fires and every wish is returned.
	 */
	public static ArrayList<Wish> getWishes(int many) {
		WishDataBaseHelper wishDataBaseHelper = new WishDataBaseHelper(
				MmApplication.getInstance());
		ArrayList<Wish> list = wishDataBaseHelper.getWishList(
				UserManager.getUserId(),
				String.valueOf(Wish.STATE_NORMAL), null, null);
		Collections.sort(list, comparator);
		ArrayList<Wish> res = new ArrayList<Wish>();
		for (int i = 0; i < list.size(); i++) {
			res.add(list.get(i));
			if (i == many - 1)
				break;
		}
		return res;
	}

	/**
	 * Reads the current user's divisible amount from PropertyUtil and passes it to the overload
	 * below.
	 */
	public static double getMaxStoreAmount(Wish wish) {
		double divi = PropertyUtil.getDivisibleProperty(
				MmApplication.getInstance(), UserManager.getUserId());
		return getMaxStoreAmount(wish, divi);
	}

	/**
	 * Returns the divisible amount capped at the wish's remaining gap and never below zero. Budget
	 * 1000, stored 700 and divisible 500 give 300, while divisible 200 gives 200. A stored amount
	 * at or above the budget gives 0.
	 */
	public static double getMaxStoreAmount(Wish wish, double divisible) {
		double diviForStore = 0;
		if (wish.getStorageAmount() < wish.getBudgetAmount()) {
			// 如果该梦想的存储金额小于预算金额

			if (divisible <= 0) {
				// 并且可分配金额小于等于0
				diviForStore = 0;
			} else {
				// 并且可分配金额大于0
				if (divisible > wish.getBudgetAmount()
						- wish.getStorageAmount()) {
					// 如果可分配金额大于预算金额与储蓄金额的差值,则只分配该差值
					diviForStore = wish.getBudgetAmount()
							- wish.getStorageAmount();
				} else {
					// 否则依然分配全部可分配金额
					diviForStore = divisible;
				}
			}
		} else {
			// 如果该梦想已经分配的储蓄金额大于等于预算金额,最大可装入金额为0
			diviForStore = 0;
		}
		return diviForStore;
	}

	/**
	 * 说明：当未开启梦想引导时且梦想数量为0则开启。
	 * @return boolean
	 */
	public static boolean isOpenWishGuide() {
		PreferencesManager preferenceManager = new PreferencesManager(
				MmApplication.getInstance());
		boolean isOpenedGuide = preferenceManager
				.getBoolean("isOpenedGuide" + UserManager.getUserId(), false);
		// The flag is written on the first call whatever the wish count, so only that first call
		// per user id can return true. Later calls return false even while the user has no wishes.
		if (!isOpenedGuide)
			preferenceManager.putBoolean("isOpenedGuide" + UserManager.getUserId(), true);
		WishDataBaseHelper wishDataBaseHelper = new WishDataBaseHelper(
				MmApplication.getInstance());
		int number = wishDataBaseHelper.countWishNumbers(
				UserManager.getUserId(), null, null, null);
		return !isOpenedGuide && number == 0;
	}
}
