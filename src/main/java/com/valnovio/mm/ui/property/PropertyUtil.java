/*
 * Computes a user's asset figures from the bill, budget, wish and property tables. These are a
 * running balance, that balance at a chosen date, the part left free after this month's reserves,
 * a rank label for a balance, and six months of income and expense totals. Every method is static
 * and creates its own database helpers on each call, so the only shared state is the pair of
 * parallel rank tables.
 */
package com.valnovio.mm.ui.property;

import android.content.Context;

import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.db.PropertyDataBaseHelper;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.Property;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PropertyUtil {
	
	//资产状态
	private static String[] state = new String[]{"加油吧","温饱一段","温饱二段","温饱三段","温饱四段","温饱五段","小康一段","小康二段"
		,"小康三段","小康四段","小康五段","殷实一段","殷实二段","殷实三段","殷实四段","殷实五段","富裕一段","富裕二段"
		,"富裕三段","富裕四段","富裕五段","豪门一段","豪门二段","豪门三段","豪门四段","豪门五段"};
	//资产等级
	private static double[] ruling=new double[]{0,200*10000,400*10000,600*10000,800*10000,1000*10000,1500*10000,2000*10000,
		2500*10000,3000*10000,4000*10000,5000*10000,6000*10000,7000*10000,8000*10000,1e8,1.5e8,2.2e8,3e8,4e8,5e8,6e8,7e8,8e8,1e9,Double.MAX_VALUE};
	
	/**
	 * Subtracts two reserves from getProperty's balance. The first is what is left of this month's
	 * budget after this month's type "2" life bills. The second adds up, for each STATE_NORMAL
	 * wish, what is left of its storage amount after this month's bills for that wish. A reserve
	 * counts only when it is positive. Example: balance 10000, budget 1000 with 400 spent, and one
	 * wish storing 500 with 200 spent gives 10000 - 600 - 300 = 9100.
	 */
	public static double getDivisibleProperty(Context mContext,String account) {
		double allPorperty = getProperty(mContext, account);
		BillDataBaseHelper mDb = new BillDataBaseHelper(mContext);
		BudgetDataBaseHelper mBudgetHelper = new BudgetDataBaseHelper(mContext);
		WishDataBaseHelper mwishHelper = new WishDataBaseHelper(mContext);
		double budgetReserve = 0;
		double wishReserve = 0;

		// 可支配资产
		Date now = new Date();
		// With no budget row for this month the budget reserve stays 0. budget.amount is a string,
		// so Double.parseDouble throws if it is not numeric.
		Budget budget = mBudgetHelper.getMonthBudget(now, UserManager.getUserId());
		if (budget != null) {
			double life = mDb.countLifeBillAmountSum(UserManager.getUserId(), "2", DateUtil.getMonthStart(now),
					DateUtil.getMonthEnd(now));
			if (life < Double.parseDouble(budget.amount)) {
				budgetReserve = Double.parseDouble(budget.amount) - life;
			}
		}
		ArrayList<Wish> wishs = mwishHelper.getWishList(UserManager.getUserId(), Wish.STATE_NORMAL + "", null, null);
		for (int i = 0; i < wishs.size(); i++) {
			Wish item = wishs.get(i);
			double spend = mDb.countWishBillAmountSum(UserManager.getUserId(), item.getId(), "2",
					DateUtil.getMonthStart(now), DateUtil.getMonthEnd(now));
			if (spend < item.getStorageAmount()) {
				wishReserve += item.getStorageAmount() - spend;
			}
		}
		return allPorperty - budgetReserve - wishReserve;
	}
	
	/**
	 * Same arithmetic as getDivisibleProperty, but the caller supplies the balance and the budget,
	 * so neither the property table nor the budget table is read.
	 */
	public static double getGuideDivisibleProperty(Context mContext,String account,double propertyAmount, double budgetAmount) {
		BillDataBaseHelper mDb = new BillDataBaseHelper(mContext);
		WishDataBaseHelper mwishHelper = new WishDataBaseHelper(mContext);
		double budgetReserve = 0;
		double wishReserve = 0;

		// 可支配资产
		Date now = new Date();
		double life = mDb.countLifeBillAmountSum(UserManager.getUserId(), "2", DateUtil.getMonthStart(now),
				DateUtil.getMonthEnd(now));
		if (life < budgetAmount) {
			budgetReserve = budgetAmount - life;
		}
		
		ArrayList<Wish> wishs = mwishHelper.getWishList(UserManager.getUserId(), Wish.STATE_NORMAL + "", null, null);
		for (int i = 0; i < wishs.size(); i++) {
			Wish item = wishs.get(i);
			double spend = mDb.countWishBillAmountSum(UserManager.getUserId(), item.getId(), "2",
					DateUtil.getMonthStart(now), DateUtil.getMonthEnd(now));
			if (spend < item.getStorageAmount()) {
				wishReserve += item.getStorageAmount() - spend;
			}
		}
		return propertyAmount - budgetReserve - wishReserve;
	}
	
	// 资产计算
		public static double getProperty(Context mContext,String account) {
			// 获取最新资产settime
			PropertyDataBaseHelper mPropertyHelper = new PropertyDataBaseHelper(mContext);
			// Null means no asset snapshot is stored, so the balance is rebuilt from all bills up
			// to now.
			Property property = mPropertyHelper.getProperty(account);
			BillDataBaseHelper mDb = new BillDataBaseHelper(mContext);
			Date now = new Date();
			double balance;
			if (property == null) {
				// 收入 - 支出
				balance = mDb.countBillAmountSum(account, "1", null, null, now)
						- mDb.countBillAmountSum(account, "2", null, null, now);
			} else {
				// 收入
				double income = mDb.countBillAmountSum(account, "1", null, property.date, now);
				// 支出
				double spend = mDb.countBillAmountSum(account, "2", null, property.date, now);

				// Only bills from the snapshot date onward are applied, e.g. snapshot 5000, income
				// 800, spend 300 gives 5500.
				balance = property.amount + income - spend;
			}
			return balance;
		}
		
		//选择年月获取资产信息
		public static double getProperty(Context mContext, String account, Date date) {
			BillDataBaseHelper mDb = new BillDataBaseHelper(mContext);
			//当前资产
			double nowProperty = getProperty(mContext,UserManager.getUserId());
			Date now = new Date();
			
			double balance;
			// For a date not after now it works backward from the current balance: income since
			// the date is removed and spending since the date is added back. Example: 5000 now,
			// income 1000 and spend 300 since the date gives 4300. For a later date the bills from
			// now up to that date are added on.
			if (!date.after(now)) {
				// 收入
				double income = mDb.countBillAmountSum(account, "1", null, date, now);
				// 支出
				double spend = mDb.countBillAmountSum(account, "2", null, date, now);
				balance = nowProperty - income + spend;
			} else {
				// 收入
				double income = mDb.countBillAmountSum(account, "1", null, now, date);
				// 支出
				double spend = mDb.countBillAmountSum(account, "2", null, now, date);
				balance = nowProperty + income - spend;
			}
			return balance;
		}
		
		//返回资产状态
		public static String[] getPropertyInfo(double balance){
			// Stops at the first threshold above the balance, so state[i] is the rank and the gap
			// to ruling[i] names state[i+1]; the two arrays are parallel and both hold 26 entries.
			// Example: 3000000 passes 0 and 2000000 and stops at i=2, giving state[2] with a gap
			// of 1000000 to state[3]. The last threshold, Double.MAX_VALUE, gets a fixed message
			// because state[i+1] would be out of range.
			String[] strings = new String[2];
			for(int i=0;i<ruling.length;i++){
				if(balance<ruling[i]){
					strings[0] = state[i];
					if(i==ruling.length-1){
						strings[1] = "好好享受人生吧";
					}else{
						strings[1] = "还差￥"+Utils.formatMoneyNoUnit(ruling[i]-balance) + "达到"+state[i+1];
					}
					break;
				}
			}
			return strings;
		}
		
		
	/**
	 * Columns run from five months ago (0) to the current month (5). Rows hold income, expense as
	 * a negative value, their sum, and the month 1-12. Helper sums are divided by 100.0.
	 */
	public static double[][] countLastSixMonthData(Context mContext, String account) {
		double[][] res = new double[4][6];
		BillDataBaseHelper mDb = new BillDataBaseHelper(mContext);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, 1);// 把日期设置为当月第一天
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MONTH, 1);
		for (int i = 5; i >= 0; i--) {
			// Stepping back 1 ms from a month's first instant lands on the last instant of the
			// previous month, which becomes end; the calendar is then reset to that month's start.
			// In March the columns get months 10, 11, 12, 1, 2, 3.
			calendar.add(Calendar.MILLISECOND, -1);
			Date end = calendar.getTime();
			calendar.set(Calendar.DATE, 1);// 把日期设置为当月第一天
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Date start = calendar.getTime();

			res[0][i] = mDb.countLifeBillAmountSum(account, "1", start, end) / 100.0;// 收入
			res[1][i] = -mDb.countLifeBillAmountSum(account, "2", start, end) / 100.0;// 支出
			res[2][i] = res[0][i] + res[1][i];// 结余
			res[3][i] = calendar.get(Calendar.MONTH) + 1;// 月份
		}
		return res;
	}
		
		/**
		 * Starts from 0, so an empty or all-negative array returns 0.
		 */
		public static double compareMax(double[] arr){
			double res = 0;
			for(int i=0;i<arr.length;i++){
				if(arr[i]>res){
					res = arr[i];
				}
			}
			return res;
		}
		
		/**
		 * Starts from 0, so an empty or all-positive array returns 0.
		 */
		public static double compareMin(double[] arr){
			double res = 0;
			for(int i=0;i<arr.length;i++){
				if(arr[i]<res){
					res = arr[i];
				}
			}
			return res;
		}

}
