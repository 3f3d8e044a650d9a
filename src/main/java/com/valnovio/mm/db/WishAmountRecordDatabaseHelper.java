/*
 * Stores wish amount records in table_wish_record and converts between WishAmountRecord objects
 * and table rows. Each method opens its own database from the shared MmSQLiteOpenHelper and closes
 * it before returning, so the calls need no set-up order. deconstruct turns a record into
 * ContentValues for inserts and updates, and build reads the current cursor row back into a
 * record. addLog, updateOrAdd and updateSync write through deconstruct, while getUnupload reads
 * through build. Records made by addLog carry sync_state 1, the same value getUnupload filters on.
 */
package com.valnovio.mm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valnovio.mm.type.WishAmountRecord;
import com.valnovio.mm.utils.Utils;

import java.util.Date;

// 心愿记录
public class WishAmountRecordDatabaseHelper {
	private final MmSQLiteOpenHelper mMmSQLiteOpenHelper;
	/**
	 * Projection used by getUnupload and updateSync; build looks each column up by name, so every
	 * column it reads must appear here.
	 */
	String[] columns = { BaseColumns._ID, account_id, wish_id, type, amount, remark, time,
						 data_state, sync_state };  
	private static final String id = BaseColumns._ID;
	private static final String account_id = "account_id";
	private static final String wish_id = "wish_id";
	private static final String type = "type";
	private static final String amount = "amount";
	private static final String remark = "remark";
	private static final String time = "time";
	private static final String data_state = "data_state";
	private static final String sync_state = "sync_state";
	
	public WishAmountRecordDatabaseHelper(Context ctx) { 
		mMmSQLiteOpenHelper = new MmSQLiteOpenHelper(ctx);
	}

	/**
	 * 记录心愿的变化
	 * @param account_id 账户ID
	 * @param wishId 心愿ID
	 * @param type 类型
	 * @param amount 金额
	 */
	public void addLog(String account_id ,String wishId,int type ,double amount) {
		// Always creates a new row rather than changing one: the id is a fresh UUID, the remark is
		// empty and the time is the moment of the call.
		WishAmountRecord record = new WishAmountRecord();
		record.setId(Utils.getUUID());
		record.setAccountId(account_id);
		record.setWishId(wishId);
		record.setAmount(amount);
		record.setRemark(null);
		record.setType(type);
		record.setTime(new Date());
		// sync_state 1 makes the new row visible to getUnupload, which filters on that value.
		record.setSyncState(1);
		record.setDataState(0);
		
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		ContentValues values = deconstruct(record);
		db.insert("table_wish_record", null, values);
		db.close(); 
	}
	
	public void updateOrAdd(WishAmountRecord record){
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		// A row counts as existing only when both the account and the id match, so an id stored
		// under another account leads to an insert attempt rather than an update.
		String whereclause = account_id + "=?" + " and " + id + "=?";
		String[] whereargs = { record.getAccountId(), record.getId() };
		Cursor query = db.query("table_wish_record", new String[] { id },
				whereclause, whereargs, null, null, null);
		int row_count = query.getCount();
		ContentValues values = deconstruct(record);
		if (row_count == 0)
			db.insert("table_wish_record", null, values);
		else
			db.update("table_wish_record", values, whereclause,
					whereargs);
		if (query != null) {
			query.close();
		}
		db.close();
	}
	
	public WishAmountRecord getUnupload(String accout) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		String whereclause = account_id + "=?" + " and " + sync_state + "=?";
		// Returns the first matching row in whatever order SQLite yields, or null when the account
		// has no row with sync_state 1.
		String[] whereargs = { accout, "1" };
		Cursor cursor = db.query("table_wish_record", columns,
				whereclause, whereargs, null, null, null);

		WishAmountRecord record = null;
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false) {
				record = build(cursor);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return record;
	}
	
	public void updateSync(WishAmountRecord record) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		ContentValues values = deconstruct(record);
		// Matches on the id alone, unlike updateOrAdd, which also checks the account.
		String whereclause = " _id=? ";
		String[] whereargs = { record.getId() };
		Cursor query = db.query("table_wish_record", columns,
				whereclause, whereargs, null, null, null);
		int row_count = query.getCount();
		if (row_count == 0)
			db.insert("table_wish_record", null, values);
		else 
			db.update("table_wish_record", values, whereclause
					+ " and sync_state= 0", whereargs);
		if (query != null) {
			query.close();
		}
		db.close();
	}

    public static WishAmountRecord build(Cursor c)
    {
    	WishAmountRecord record = new WishAmountRecord();
    	
    	record.setId(c.getString(c.getColumnIndex(id)));
    	record.setAccountId(c.getString(c.getColumnIndex(account_id)));
    	record.setWishId(c.getString(c.getColumnIndex(wish_id)));
    	record.setAmount(c.getDouble(c.getColumnIndex(amount)));
    	record.setRemark(c.getString(c.getColumnIndex(remark)));
    	record.setType(c.getInt(c.getColumnIndex(type)));
    	// Times are stored as epoch milliseconds, and a stored 0 leaves the record's time unset.
    	long recordTime = c.getLong(c.getColumnIndex(time));
    	if(recordTime != 0)
    		record.setTime(new Date(recordTime));
    	
    	record.setSyncState(c.getInt(c.getColumnIndex(sync_state)));
    	record.setDataState(c.getInt(c.getColumnIndex(data_state)));
        return record;
    }
    
    public static ContentValues deconstruct(WishAmountRecord record)
    {
        ContentValues values = new ContentValues();
        values.put(id, record.getId());
        values.put(account_id, record.getAccountId());
    	values.put(type, record.getType());
    	values.put(amount, record.getAmount());    	
        values.put(sync_state, record.getSyncState());
        values.put(data_state, record.getDataState());
        values.put(remark, record.getRemark());
    	// With no time, the column is left out of the values, so an update keeps the stored time
    	// instead of clearing it.
    	if(record.getTime() != null)
    		values.put(time, record.getTime().getTime());  
    	values.put(wish_id, record.getWishId());
        return values;        
    }
    
}
