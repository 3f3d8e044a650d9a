/*
 * Reads and writes wishes in table_wish, mapping Wish objects to rows through deconstruct and rows
 * back to objects through build. Each method opens a database from the helper's own
 * MmSQLiteOpenHelper and closes it before returning. Most reads keep only rows whose data_state is
 * 0, while getUnuploadWish and updateSync ignore data_state and work on sync_state instead.
 * getWishList and countWishNumbers build the same optional filter on account, state and date
 * range; the first returns the matching rows and the second their count.
 */
package com.valnovio.mm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valnovio.mm.type.Wish;

import java.util.ArrayList;
import java.util.Date;

// 心愿
public class WishDataBaseHelper {
	private final MmSQLiteOpenHelper mMmSQLiteOpenHelper;
	/**
	 * Projection shared by the read methods and updateSync; build looks each column up by name, so
	 * every column it reads must be listed here.
	 */
	String[] columns = { BaseColumns._ID, account_id, name, budget_amount,
			storage_amount, image_url, start_time, end_time, finish_time,
			state, data_state, sync_state, remark, tag, template_id,
			template_type, group_id };
	private static final String id = BaseColumns._ID;
	private static final String account_id = "account_id";
	private static final String name = "name";
	private static final String budget_amount = "budget_amount";
	private static final String storage_amount = "storage_amount";
	private static final String image_url = "image_url";
	private static final String start_time = "start_time";
	private static final String end_time = "end_time";
	private static final String finish_time = "finish_time";
	private static final String state = "state";
	private static final String data_state = "data_state";
	private static final String sync_state = "sync_state";
	private static final String remark = "remark";
	private static final String tag = "tag";
	private static final String template_id = "template_id";
	private static final String template_type = "template_type";
	private static final String group_id = "group_id";

	public WishDataBaseHelper(Context context) {
		mMmSQLiteOpenHelper = new MmSQLiteOpenHelper(context);
	}

	public boolean addOrUpdateWish(Wish wish){
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		// The lookup key is the id plus the account, so the same id under a different account is
		// treated as absent and inserted.
		String whereclause = "_id=? and account_id=?";
		String[] whereargs = { wish.getId(), wish.getAccountId() };
		Cursor query = db.query("table_wish", new String[]{"_id"}, whereclause, whereargs, null, null, null);
		int row_count = query.getCount();
		ContentValues values = deconstruct(wish);
		if (row_count == 0)
			db.insert("table_wish", null, values);
		else
			db.update("table_wish", values, whereclause, whereargs);
		
        // Re-runs the same lookup after the write and reports success only when exactly one row
        // now matches the id and account, so a failed insert yields false.
        query.requery();
        int row_count1 = query.getCount();
        if(query != null){
        	query.close();
        }
        db.close();
        return row_count1 == 1;
	}

	public Wish getWish(String wishId) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		// Rows whose data_state is not 0 are skipped, so such a wish returns null just like an
		// unknown id.
		String whereclause = "_id=? AND data_state=0";
		String[] whereargs = { wishId };
		Cursor query = db.query("table_wish", columns, whereclause,
				whereargs, null, null, null);
		Wish wish = null;
		if (query != null) {
			query.moveToFirst();
			if (!query.isAfterLast()) {
				wish = build(query);
			}
		}
		if (query != null) {
			query.close();
		}
		db.close();
		return wish;
	}

	public ArrayList<Wish> getWishList(String accountid, String state,
			Date startTime, Date endTime) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		ArrayList<String> whereargs = new ArrayList<String>();
		// Placeholders and arguments are appended in step, so the nth ? always lines up with the
		// nth entry of whereargs; for state "2", a start date and no end date the clause becomes
		// account_id=? AND data_state=0 AND state=? AND start_time>=? with the account, "2" and
		// the start date in milliseconds.
		sql.append(" account_id=? AND data_state=0");
		whereargs.add(accountid);
		
		if(state != null){
			sql.append(" AND state=?");
			whereargs.add(state);
		}
		
		// Both date bounds are inclusive and compared with the stored millisecond values: a wish
		// passes only if it starts at or after startTime and ends at or before endTime.
		if (startTime != null) {
			sql.append(" AND start_time>=?");
			whereargs.add(startTime.getTime() + "");
		}

		if (endTime != null) {
			sql.append(" AND end_time<=?");
			whereargs.add(endTime.getTime() + "");
		}
		
		String[] whereargs2 = new String[whereargs.size()];
        for(int i = 0; i < whereargs.size(); i++)
        	whereargs2[i] = whereargs.get(i);   
        
        // Finished wishes are listed by finish_time, newest first; any other state, or no state at
        // all, sorts by start_time, newest first.
        String order = "start_time DESC";  
        if(state != null && state.equals(String.valueOf(Wish.STATE_FINISH))){
        	order = "finish_time DESC"; 
        }
        
		Cursor cursor = db.query("table_wish", columns,
				sql.toString(), whereargs2, null, null, order);

		ArrayList<Wish> list = new ArrayList<Wish>();
		if (cursor != null) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				Wish wish = build(cursor);
				list.add(wish);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return list;
	}

	/**
	 * 计算心愿数量
	 */
	public int countWishNumbers(String accountid, String state, Date startTime,
			Date endTime) {
		// Uses the same filter as getWishList; the clause and arguments must stay identical for
		// the count to match the length of that list.
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		ArrayList<String> whereargs = new ArrayList<String>();
		sql.append(" account_id=? AND data_state=0");
		whereargs.add(accountid);
		
		if(state != null){
			sql.append(" AND state=?");
			whereargs.add(state);
		}
		
		if (startTime != null) {
			sql.append(" AND start_time>=?");
			whereargs.add(startTime.getTime() + "");
		}

		if (endTime != null) {
			sql.append(" AND end_time<=?");
			whereargs.add(endTime.getTime() + "");
		}
		
		String[] whereargs2 = new String[whereargs.size()];
        for(int i = 0; i < whereargs.size(); i++)
        	whereargs2[i] = whereargs.get(i);   
        
		Cursor cursor = db.query("table_wish", columns, sql.toString(), whereargs2, null, null, "start_time DESC");
		// num stays 0 when no rows match; otherwise it is the cursor's full row count, so the
		// ordering has no effect on the result.
		int num = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				num = cursor.getCount();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return num;
	}

	// 获取一条未上传的心愿
	public Wish getUnuploadWish(String accout) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		// Ignores data_state, so any wish of the account with sync_state 1 is a candidate; the one
		// with the latest start_time comes first and only that one is returned.
		String whereclause = account_id + "=?" + " and " + sync_state + "=?";
		String[] whereargs = { accout, "1" };
		Cursor cursor = db.query("table_wish", columns,
				whereclause, whereargs, null, null, " start_time DESC");
		Wish wish = null;
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false) {
				wish = build(cursor);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return wish;
	}

	// 用于同步服务器数据
	public void updateSync(Wish wish) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		ContentValues values = deconstruct(wish);
		// Matches by id only and writes every field of the wish, including its sync_state.
		String whereclause = " _id=? ";
		String[] whereargs = { wish.getId() };
		Cursor query = db.query("table_wish", columns, whereclause,
				whereargs, null, null, null);
		int row_count = query.getCount();
		if (row_count == 0)
			db.insert("table_wish", null, values);
		else
			db.update("table_wish", values, whereclause
					+ " and sync_state= 0", whereargs);
		if (query != null) {
			query.close();
		}
		db.close();
	}

	public static Wish build(Cursor c) {
		Wish wish = new Wish();

		wish.setId(c.getString(c.getColumnIndex(id)));
		wish.setAccountId(c.getString(c.getColumnIndex(account_id)));
		wish.setName(c.getString(c.getColumnIndex(name)));
		wish.setBudgetAmount(c.getDouble(c.getColumnIndex(budget_amount)));
		wish.setStorageAmount(c.getDouble(c.getColumnIndex(storage_amount)));
		wish.setImageUrl(c.getString(c.getColumnIndex(image_url)));
		// Time columns hold epoch milliseconds; a 0 leaves the matching Date on the wish unset,
		// mirroring deconstruct, which omits null dates.
		long st = c.getLong(c.getColumnIndex(start_time));
		if (st != 0)
			wish.setStartTime(new Date(st));
		long et = c.getLong(c.getColumnIndex(end_time));
		if (et != 0)
			wish.setEndTime(new Date(et));
		long ft = c.getLong(c.getColumnIndex(finish_time));
		if (ft != 0)
			wish.setFinishTime(new Date(ft));
		wish.setState(c.getInt(c.getColumnIndex(state)));
		wish.setDataState(c.getInt(c.getColumnIndex(data_state)));
		wish.setSyncState(c.getInt(c.getColumnIndex(sync_state)));
		wish.setRemark(c.getString(c.getColumnIndex(remark)));		
		wish.setTag(c.getString(c.getColumnIndex(tag)));
		wish.setTemplateId(c.getString(c.getColumnIndex(template_id)));
		wish.setTemplateType(c.getInt(c.getColumnIndex(template_type)));
		wish.setGroupId(c.getString(c.getColumnIndex(group_id)));
		
		return wish;
	}

	public static ContentValues deconstruct(Wish wish) {
		ContentValues values = new ContentValues();
		values.put(id, wish.getId());
		values.put(account_id, wish.getAccountId());
		values.put(name, wish.getName());
		values.put(budget_amount, wish.getBudgetAmount());
		values.put(storage_amount, wish.getStorageAmount());
		values.put(image_url, wish.getImageUrl());
		// Null dates are left out of the values, so an update keeps the stored time rather than
		// clearing it.
		if (wish.getStartTime() != null)
			values.put(start_time, wish.getStartTime().getTime());
		if (wish.getEndTime() != null)
			values.put(end_time, wish.getEndTime().getTime());
		if (wish.getFinishTime() != null)
			values.put(finish_time, wish.getFinishTime().getTime());
		values.put(state, wish.getState());
		values.put(data_state, wish.getDataState());
		values.put(sync_state, wish.getSyncState());
		values.put(remark, wish.getRemark());
		values.put(tag, wish.getTag());
		values.put(template_id, wish.getTemplateId());
		values.put(template_type, wish.getTemplateType());
		values.put(group_id, wish.getGroupId());
		return values;
	}
}
