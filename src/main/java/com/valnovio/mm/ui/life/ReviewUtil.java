/*
 * Computes review statistics for the current user from the bill, budget, review and category
 * database helpers. It produces an integer happiness score, a list of achievement messages for one
 * day, per-category totals sorted by amount, and an average number of bills per day. Each method
 * builds its own helpers from the given Context. Most queries use UserManager's user id, so calls
 * share no state and need no particular order.
 */
package com.valnovio.mm.ui.life;

import android.content.Context;

import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.db.ReviewHelper;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ReviewUtil {

	// 计算幸福指数
	public static int countHappinessIndex(Context context, Date startTime,
			Date endTime)
	{
		BillDataBaseHelper mBillDataBaseHelper = new BillDataBaseHelper(context);
		ReviewHelper reviewHelper = new ReviewHelper(context);
		BudgetDataBaseHelper budgetDataBaseHelper = new BudgetDataBaseHelper(
				context);

		double valueFactor = 0;
		double budgetFactor = 0;

		// 计算幸福指数
		double sumType0 = reviewHelper.countLifeBillAmountSunByBillValue(
				UserManager.getUserId(), "0", startTime,
				endTime);
		double sumType2 = reviewHelper.countLifeBillAmountSunByBillValue(
				UserManager.getUserId(), "2", startTime,
				endTime);
		double sumType1 = reviewHelper.countLifeBillAmountSunByBillValue(
				UserManager.getUserId(), "1", startTime,
				endTime);
		// The score is a weighted mean of the three sums, using weights 10, 5 and 1, then scaled
		// by 0.1. For example, sums of 60, 30 and 10 give (600+150+10)*0.1/100 = 0.76. When all
		// three sums are zero the division is 0/0.
		valueFactor = (10 * sumType0 + 5 * sumType2 + sumType1) * 0.1
				/ (sumType0 + sumType2 + sumType1);

		// 计算预算执行情况
		double amount = -1;
		// amount keeps its initial -1 when no budget is found for startTime's month. The -1 is
		// checked below as the "no budget" case.
		Budget budget = budgetDataBaseHelper.getMonthBudget(startTime,
				UserManager.getUserId());
		if (budget != null)
		{
			amount = Double.parseDouble(budget.amount);
		}
		// Spending is counted from the start of startTime's month up to endTime. A mid-month
		// startTime is therefore still compared against the whole month-to-date spend.
		Date monthStartTime = DateUtil.getMonthStart(startTime);
		double spend = mBillDataBaseHelper.countLifeBillAmountSum(
				UserManager.getUserId(), "2",
				monthStartTime, endTime);

		// With no budget the factor is 1 and with a zero budget it is 0. Otherwise the factor is 1
		// while spend stays within the budget, and it shrinks in proportion to the overspend.
		if (amount == -1)
		{
			budgetFactor = 1;
		} else if (amount == 0)
		{
			budgetFactor = 0;
		} else
		{
			if (amount - spend >= 0)
			{
				budgetFactor = 1;
			} else
			{
				// Example: amount 1000 and spend 1300 give 1 + (-300)/1000 = 0.7.
				budgetFactor = 1 + (amount - spend) / amount;
			}
			// Overspending by more than the whole budget would go negative. For example, spend
			// 2500 on 1000 gives -0.5, which is clamped to 0.
			if (budgetFactor < 0)
			{
				budgetFactor = 0;
			}
		}
		// Example: valueFactor 0.72 and budgetFactor 0.7 give (int)(50.4) = 50. A NaN valueFactor
		// casts to 0.
		return (int) (valueFactor * budgetFactor * 100);
	}

	/**
	 * 计算可以统计的特殊成就
	 */
	public static ArrayList<String> countAchievement(Context context, Date time)
	{
		ArrayList<String> res = new ArrayList<String>();
		BillDataBaseHelper mBillDataBaseHelper = new BillDataBaseHelper(context);
		String billInfo = null;

		// 记账统计
		Date thisDayStart = DateUtil.getDayStart(time);
		Date thisDayEnd = DateUtil.getDayEnd(time);
		Date thisMonthStart = DateUtil.getMonthStart(time);

		// The counts before and after the given day are compared, so a message appears only on the
		// day a threshold is crossed.
		double startBills = mBillDataBaseHelper.countLifeBillSumByType(
				UserManager.getUserId(), "2", null,
				thisDayStart);
		double endBills = mBillDataBaseHelper.countLifeBillSumByType(
				UserManager.getUserId(), "2", null,
				thisDayEnd);

		if (startBills < 5 && endBills >= 5)
		{
			billInfo = "您累计消费达到5笔";
		}
		// Later checks overwrite billInfo, so at most one count message is added, and it is the
		// last threshold that matched.
		if (startBills < 10 && endBills >= 10)
		{
			billInfo = "您累计消费达到10笔";
		}
		if (startBills < 50 && endBills >= 50)
		{
			billInfo = "您累计消费达到50笔";
		}
		// This catches every multiple of 100 crossed today. For example, 98 before and 103 after
		// give 0 versus 1, and the message reports 100.
		if ((int) (startBills / 100) != (int) (endBills / 100))
		{
			int temp = (int) (endBills / 100);
			temp *= 100;
			billInfo = "您累计消费达到" + temp + "笔";
		}
		if (billInfo != null)
		{
			res.add(billInfo);
		}

		// 消费金额累计
		billInfo = null;
		// Both running totals are divided by 100 before the thresholds are applied. As with the
		// counts, only the last matching threshold is kept.
		double startAmount = mBillDataBaseHelper.countLifeBillAmountSum(
				UserManager.getUserId(), "2", null,
				thisDayStart) / 100;
		double endAmount = mBillDataBaseHelper.countLifeBillAmountSum(
				UserManager.getUserId(), "2", null,
				thisDayEnd) / 100;

		if (startAmount < 100 && endAmount >= 100)
		{
			billInfo = "您累计消费金额超过100";
		}
		if (startAmount < 200 && endAmount >= 200)
		{
			billInfo = "您累计消费金额超过200";
		}
		if (startAmount < 500 && endAmount >= 500)
		{
			billInfo = "您累计消费金额超过500";
		}
		// Multiples of 1000 are detected the same way. For example, 950 to 1020 reports 1000.
		if ((int) (startAmount / 1000) != (int) (endAmount / 1000))
		{
			int temp = (int) (endAmount / 1000);
			temp *= 1000;
			billInfo = "您累计消费金额超过" + temp;
		}
		if (billInfo != null)
		{
			res.add(billInfo);
		}

		ReviewHelper reviewHelper = new ReviewHelper(context);

		// 坚持记账
		Date firstDay = reviewHelper.getFirstBillDate(UserManager.getUserId());
		if (firstDay != null)
		{
			Date firstDayStart = DateUtil.getDayStart(firstDay);
			// The day difference is truncated and then increased by one, so the day of the first
			// bill counts as day 1. A first bill nine days earlier gives days = 10.
			int days = (int) ((thisDayStart.getTime() - firstDayStart.getTime()) / (24 * 60 * 60 * 1000)) + 1;

			if (days > 0)
			{
				// Messages appear only on days 5, 10, 20, 30 and 50, and on every multiple of 100.
				if (days == 5 || days == 10 || days == 20 || days == 30
						|| days == 50 || days % 100 == 0)
				{
					res.add("您已累计记账" + days + "天");
				}
			}
		}

		// 预算超支
		Budget budget = new BudgetDataBaseHelper(context)
				.getMonthBudget(time, UserManager.getUserId());
		if (budget != null)
		{
			// Spending is summed from the start of the month through the end of the given day. A
			// message is added only when it is strictly above the parsed budget amount.
			double monthSpend = mBillDataBaseHelper.countLifeBillAmountSum(
					UserManager.getUserId(), "2",
					thisMonthStart, thisDayEnd);
			if (monthSpend - Double.parseDouble(budget.amount) > 0)
			{
				res.add("您的本月预算已超支！");
			}
		}

		// 类超支
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(DateUtil.getMonthStart(time));
		// Stepping back one millisecond from this month's start gives the last instant of the
		// previous month. The previous month's start is derived from that instant.
		calendar.add(Calendar.MILLISECOND, -1);
		Date lastMonthEnd = calendar.getTime();
		Date lastMonthStart = DateUtil.getMonthStart(lastMonthEnd);
		BillCategoryBaseHelper categoryBaseHelper = new BillCategoryBaseHelper(
				context);
		ArrayList<BillCategory> oneLevels = categoryBaseHelper.getOneLevelList(
				UserManager.getUserId(), "2");
		for (int i = 0; i < oneLevels.size(); i++)
		{
			BillCategory oneLevel = oneLevels.get(i);
			// 上个月总支出
			double lastMonthsum = reviewHelper
					.countLifeBillAmountSumByOneLevelCategory(
							UserManager.getUserId(), oneLevel.getId(),
							lastMonthStart, lastMonthEnd);
			// 本月结束已支出
			double todayEndSum = reviewHelper
					.countLifeBillAmountSumByOneLevelCategory(
							UserManager.getUserId(), oneLevel.getId(),
							thisMonthStart, thisDayEnd);
			// 本月开始已支出
			double todayStartSum = reviewHelper
					.countLifeBillAmountSumByOneLevelCategory(
							UserManager.getUserId(), oneLevel.getId(),
							thisMonthStart, thisDayStart);
			// The message fires only on the day a category's month-to-date spend first passes last
			// month's total. For example, with 500 last month, 480 before today and 520 after
			// today, the message is added.
			if (todayEndSum - lastMonthsum > 0 && todayStartSum - lastMonthsum <= 0)
			{
				// 记账后支出>上个月，开始统计
				res.add(oneLevel.getName() + "类消费金额已超出上月");
			}
		}

		return res;
	}

	/**
	 * 按一级分类统计金额和笔数，按金额从大到小排序
	 */
	public static ArrayList<HashMap<String, Object>> countOneLevelData(
			Context context, String type, Date startTime, Date endTime,
			Date laststartTime, Date lastendTime)
	{
		ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
		ReviewHelper reviewHelper = new ReviewHelper(context);
		BillCategoryBaseHelper categoryBaseHelper = new BillCategoryBaseHelper(
				context);
		ArrayList<BillCategory> oneLevels = categoryBaseHelper
				.getOneLevelAllList(UserManager.getUserId(), type);
		for (int i = 0; i < oneLevels.size(); i++)
		{
			BillCategory oneLevel = oneLevels.get(i);
			double sum = reviewHelper.countLifeBillAmountSumByOneLevelCategory(
					UserManager.getUserId(), oneLevel.getId(), startTime,
					endTime);
			int bills = reviewHelper.countLifeBillByOneLevelCategory(
					UserManager.getUserId(), oneLevel.getId(), startTime,
					endTime);
			// Categories with no bills in the range are left out, even if their amount sum is
			// nonzero.
			if (bills == 0)
			{
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("level", 1);
			map.put("category", oneLevel);
			map.put("name", oneLevel.getName());
			map.put("type", oneLevel.getType());
			map.put("id", oneLevel.getId());
			map.put("color", oneLevel.getColorForName());
			map.put("sum", sum);
			map.put("bills", bills);
			// "last" is present only when both previous-period bounds are given. Readers of the
			// map must handle its absence.
			if (laststartTime != null && lastendTime != null)
			{
				map.put("last",
						reviewHelper
								.countLifeBillAmountSumByOneLevelCategory(
										UserManager.getUserId(),
										oneLevel.getId(), laststartTime,
										lastendTime));
			}
			res.add(map);
		}
		// The sort is descending by "sum". Collections.sort is stable, so equal sums keep the
		// category list's order.
		Collections.sort(res, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> lhs,
					HashMap<String, Object> rhs) {
				double lsum = (Double) lhs.get("sum");
				double rsum = (Double) rhs.get("sum");
				return lsum > rsum ? -1 : (lsum < rsum ? 1 : 0);
			}
		});
		return res;
	}

	/**
	 * 按二级分类统计金额和笔数，按金额从大到小排序
	 */
	public static ArrayList<HashMap<String, Object>> countTwoLevelData(
			Context context, String type, Date startTime, Date endTime,
			Date laststartTime, Date lastendTime)
	{
		ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
		BillDataBaseHelper mBillDataBaseHelper = new BillDataBaseHelper(context);
		BillCategoryBaseHelper categoryBaseHelper = new BillCategoryBaseHelper(
				context);
		ArrayList<BillCategory> oneLevels = categoryBaseHelper
				.getOneLevelAllList(UserManager.getUserId(), type);
		for (int i = 0; i < oneLevels.size(); i++)
		{
			BillCategory oneLevel = oneLevels.get(i);
			// Second-level categories are collected under every first-level one. Each entry takes
			// its colour from its parent category.
			ArrayList<BillCategory> twoLevels = categoryBaseHelper
					.getTwoLevelAllList(UserManager.getUserId(),
							oneLevel.getType(), oneLevel.getId());
			for (int j = 0; j < twoLevels.size(); j++)
			{
				BillCategory twoLevel = twoLevels.get(j);
				double sum = mBillDataBaseHelper
						.countLifeBillAmountSumByTwoLevelCategory(
								UserManager.getUserId(), twoLevel.getId(),
								startTime, endTime);
				// The count is returned as a number and truncated to int before the zero check.
				int bills = (int) mBillDataBaseHelper
						.countLifeBillSumByTwoLevelCategory(
								UserManager.getUserId(), twoLevel.getId(),
								startTime, endTime);
				if (bills == 0)
				{
					continue;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("level", 2);
				map.put("category", twoLevel);
				map.put("name", twoLevel.getName());
				map.put("type", twoLevel.getType());
				map.put("id", twoLevel.getId());
				map.put("sum", sum);
				map.put("bills", bills);
				map.put("color", oneLevel.getColorForName());
				if (laststartTime != null && lastendTime != null)
				{
					map.put(
							"last",
							mBillDataBaseHelper
									.countLifeBillAmountSumByTwoLevelCategory(
											UserManager.getUserId(),
											twoLevel.getId(), laststartTime,
											lastendTime));
				}
				res.add(map);
			}
		}
		Collections.sort(res, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> lhs,
					HashMap<String, Object> rhs) {
				double lsum = (Double) lhs.get("sum");
				double rsum = (Double) rhs.get("sum");
				return lsum > rsum ? -1 : (lsum < rsum ? 1 : 0);
			}
		});
		return res;
	}

	// 计算每天平均记账笔数
	public static double countDayAvgBills(Context context, String account)
	{
		ReviewHelper reviewHelper = new ReviewHelper(context);
		BillDataBaseHelper billDataBaseHelper = new BillDataBaseHelper(context);
		double res = 0;
		// The first bill date is looked up for UserManager's user, while the counts below use the
		// account argument.
		Date firstBillDate = reviewHelper.getFirstBillDate(UserManager
				.getUserId());
		if (firstBillDate != null)
		{
			// The inclusive day span runs from the first bill's day to today, so a first bill
			// today gives 1 and avoids dividing by zero. For example, 45 bills over 15 days gives
			// 3.0.
			int days = (int) ((DateUtil.getDayStart(new Date()).getTime() - DateUtil
					.getDayStart(firstBillDate).getTime()) / (1000 * 60 * 60 * 24)) + 1;
			double total = 0;
			// Bills of types "2" and "1" are added together. Both queries pass null for both date
			// bounds.
			total += billDataBaseHelper.countLifeBillSumByType(account,
					"2", null, null);
			total += billDataBaseHelper.countLifeBillSumByType(account,
					"1", null, null);
			res = total / days;
		}
		// The result stays 0 when no first bill date exists.
		return res;
	}

}
