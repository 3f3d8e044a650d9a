/*
 * Computes the review screen's figures for one account by running aggregate SQL over the bill
 * table, sometimes joined with the category table. Each method that takes Date bounds turns them
 * into epoch milliseconds and matches bill_date inclusively; every method counts only rows with
 * data_state 0, and each one except getFirstBillDate also requires budget_type 0. Each call opens
 * a readable database, reads one result row and closes everything before returning, so the methods
 * share no state and can be called in any order.
 */
package com.valnovio.mm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnovio.mm.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 回顾页面
 *
 */
public class ReviewHelper {

	
	private Context context;
	private final MmSQLiteOpenHelper mMmSQLiteOpenHelper;
	
	public ReviewHelper(Context context) {
		this.context = context;
		mMmSQLiteOpenHelper = new MmSQLiteOpenHelper(context);
	}
	
	/**
	 * 好的支出笔数和好的支出金额占比
	 * @param account
	 * @param start
	 * @param end
	 * @return
	 */
	public Map<String,String> countLifeBillGoodSpending(String account, Date start, Date end) {
		// Bounds as millisecond strings, matching how bill_date is stored; both ends are
		// inclusive.
		String startDate = start.getTime() + "";
		String endDate = end.getTime() + "";
		Map<String,String> res = new HashMap<String, String>();
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		// bill_type 2 and bill_value 0 select the spending this method counts as good; the later
		// queries reuse these filters, with the second dropping bill_value to cover all spending
		// of type 2.
		String[] whereArgs = new String[] {"2", "0", account, "0", String.valueOf(0), startDate, endDate};
		Cursor c = db.rawQuery("SELECT count (_id) AS bill_count FROM " + MmSQLiteOpenHelper.TABLE_BILL 
									+ " WHERE bill_type = ? AND bill_value = ? AND bill_to_account = ? AND data_state=? AND budget_type=? AND bill_date>=? AND bill_date<=?"
									 , whereArgs);
		c.moveToFirst();
		// Stored under the key bills as a decimal string.
		res.put("bills", String.valueOf(c.getInt(c.getColumnIndex("bill_count"))));
		c.close();
		String[] whereArgs1 = new String[] {"2", account, "0", String.valueOf(0), startDate, endDate};
		Cursor allCursor = db.rawQuery("SELECT sum(bill_amount) AS all_amount FROM " + MmSQLiteOpenHelper.TABLE_BILL 
				+ " WHERE bill_type = ? AND  bill_to_account = ? AND data_state=? AND budget_type=? AND bill_date>=? AND bill_date<=?"
				 , whereArgs1);
		allCursor.moveToFirst();
		// Total of all type 2 spending in range; SQLite's sum converts the VARCHAR amounts to
		// numbers.
		double all_amount = allCursor.getDouble(allCursor.getColumnIndex("all_amount"));
		allCursor.close();
		String[] whereArgs2 = new String[] {"2", "0", account, "0", String.valueOf(0), startDate, endDate};
		Cursor goodCursor = db.rawQuery("SELECT sum(bill_amount) AS good_amount FROM " + MmSQLiteOpenHelper.TABLE_BILL 
				+ " WHERE bill_type = ? AND bill_value = ? AND  bill_to_account = ? AND data_state=? AND budget_type=? AND bill_date>=? AND bill_date<=?"
				 , whereArgs2);
		goodCursor.moveToFirst();
		double good_amount = goodCursor.getDouble(goodCursor.getColumnIndex("good_amount"));
		double rate = 0;
		// Guards the division so that no spending gives a rate of 0 instead of NaN. Example: good
		// 30 and all 120 give 0.25, stored under rate as Utils.formatNumber(25.0) followed by %.
		if(all_amount == 0){
			rate = 0;
		} else {
			rate = good_amount/all_amount;
		}
		res.put("rate", Utils.formatNumber(100 * rate) + "%");
		goodCursor.close();
		db.close();
		return res;
	}
	
	/**
	 * 通过好的开支和坏的开支的笔数，获取账单的类别
	 * @param account 所属账户
	 * @param type 账单的好坏
	 * @param start 开始时间 
	 * @param end 结束时间
	 * @return
	 */
	public String countLifeBillGoodOrBadCategory(String account, String type, Date start, Date end) {
		String startDate = start.getTime() + "";
		String endDate = end.getTime() + "";
		String res = null;
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		//find the most used category among the matching spending
		String[] whereArgs = new String[] {"2", type, account, "0", String.valueOf(0), startDate, endDate};
		// Rows come grouped by category with the largest count first, so the first row is the most
		// frequent category; equal counts come back in no defined order.
		Cursor c = db.rawQuery("SELECT count(bill_category) AS bill_count,bill_category FROM " + MmSQLiteOpenHelper.TABLE_BILL 
								+ " WHERE bill_type = ? AND bill_value = ? AND  bill_to_account = ? AND data_state=? AND budget_type=? AND bill_date>=? AND bill_date<=? GROUP BY bill_category ORDER BY bill_count DESC "
								 , whereArgs);
		c.moveToFirst();
		int bills = 0;
		String bill_category_id = null;
		if (!c.isAfterLast()) {
			bills = c.getInt(c.getColumnIndex("bill_count"));
			bill_category_id = c.getString(c.getColumnIndex("bill_category"));
		}
		c.close();
		
		// bills stays 0 when nothing matched, and the method then returns null without the name
		// lookup; null also results when no category row exists for this account and id.
		if (bills != 0) {
			//find the category name
			String[] whereArgs1 = new String[] {account, bill_category_id};
			c = db.query(MmSQLiteOpenHelper.TABLE_BILL_CATEGORY, new String[] {"name"}, "to_account=? and _id=?", whereArgs1, null, null, null);
			c.moveToFirst();
			if (!c.isAfterLast()) {
				res = c.getString(c.getColumnIndex("name"));
			}
			c.close();
		}
		db.close();
		return res;
	}
	
	/**
	 * 第一笔账目日期
	 * @param account
	 * @return
	 */
	public Date getFirstBillDate(String account) {
		Date res = null;
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		String[] whereArgs = new String[] {account, "0"};
		// Earliest bill_date among the account's non-deleted bills of every type, with no
		// bill_type or budget_type filter.
		Cursor c = db.rawQuery("SELECT min(bill_date) AS first FROM " + MmSQLiteOpenHelper.TABLE_BILL 
								+ " WHERE bill_to_account = ? AND data_state=? " 
								 , whereArgs);
		c.moveToFirst();
		long t = c.getLong(c.getColumnIndex("first"));
		// A time of 0 is treated as no bill and returns null.
		if (t != 0) {
			Calendar ca = Calendar.getInstance();
			ca.setTimeInMillis(t);
			res = ca.getTime();
		}
		c.close();
		db.close();
		return res;
	}	
	
	/**
	 * 对一级分类的账目金额求和
	 * @param account 所属账户
	 * @param id 一级分类ID
	 * @param start
	 * @param end
	 * @return
	 */
	public double countLifeBillAmountSumByOneLevelCategory(String account, String id, Date start, Date end) {
		String startDate = start.getTime() + "";
		String endDate = end.getTime() + "";
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		String[] whereArgs = new String[] {account, id, String.valueOf(0), startDate, endDate};
		// The join conditions in the ON clause do all the filtering: a bill is summed only when
		// its category's parent_id equals id, so bills filed on a category whose own parent_id
		// differs from id are left out. No bill_type filter applies.
		Cursor c = db.rawQuery("select sum(bill_amount) as amount from table_bill as b inner join table_bill_category as c "
								+ "on b.bill_to_account=? and b.data_state=0 and b.bill_category=c._id and c.parent_id=? AND b.budget_type=? and b.bill_date>=? and b.bill_date<=?"
								, whereArgs);
		c.moveToFirst();
		double res = c.getDouble(c.getColumnIndex("amount"));
		c.close();
		db.close();
		return res;
	}
	
	/**
	 * 统计一级分类的账目笔数
	 * @param account 所属账户
	 * @param oneLevelCategoryId 一级分类ID
	 * @param start
	 * @param end
	 * @return
	 */
	public int countLifeBillByOneLevelCategory(String account, String oneLevelCategoryId, Date start, Date end) {
		String startDate = start.getTime() + "";
		String endDate = end.getTime() + "";
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		String[] whereArgs = new String[] {account, oneLevelCategoryId, String.valueOf(0), startDate, endDate};
		// Same join and filters as countLifeBillAmountSumByOneLevelCategory, counting bills
		// instead of summing, so both results describe the same set of bills.
		Cursor c = db.rawQuery("select count(b._id) as bills from table_bill as b inner join table_bill_category as c "
								+ "on b.bill_to_account=? and b.data_state=0 and b.bill_category=c._id and c.parent_id=? AND b.budget_type=?  and b.bill_date>=? and b.bill_date<=?"
								, whereArgs);
		c.moveToFirst();
		int res = c.getInt(c.getColumnIndex("bills"));
		c.close();
		db.close();
		return res;
	}
	
	/**
	 * 根据账单类型的好坏，对账单金额求和
	 * @param account 所属账户
	 * @param billValue 账单的好坏
	 * @param start 开始时间
	 * @param end 结束时间
	 * @return
	 */
	public double countLifeBillAmountSunByBillValue(String account, String billValue, Date start, Date end) {
		String startDate = start.getTime() + "";
		String endDate = end.getTime() + "";
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		// Only bill_type 2 with the given bill_value; passing 0 gives the same good_amount that
		// countLifeBillGoodSpending sums for the same account and range.
		String[] whereArgs = new String[] {account, "2", billValue, String.valueOf(0), startDate, endDate};
		Cursor c = db.rawQuery("select sum(bill_amount) as amount from table_bill WHERE bill_to_account = ? AND data_state=0 and bill_type=? and bill_value=? AND budget_type=? and bill_date>=? and bill_date<=?"
								, whereArgs);
		c.moveToFirst();
		double res = c.getDouble(c.getColumnIndex("amount"));
		
		if(c != null){
			c.close();
		}
		db.close();
		return res;
	}
}
