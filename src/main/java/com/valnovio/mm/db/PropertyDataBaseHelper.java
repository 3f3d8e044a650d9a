/*
 * Keeps property records in the property table, each identified by account plus _id and holding an
 * amount, a start_date in epoch milliseconds and data and sync flags. Writes go through
 * updateOrAdd, which inserts or overwrites, or updateSync, which inserts or overwrites only rows
 * whose sync_state is 0. Reads return one Property or null. Every method opens its own database
 * handle and closes it before returning, with build and deconstruct converting between rows and
 * Property objects.
 */
package com.valnovio.mm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnovio.mm.type.Property;

import java.util.Date;

public class PropertyDataBaseHelper {

	private final MmSQLiteOpenHelper mMmSQLiteOpenHelper;
	private Context context;
	private static final String id = "_id";
	private static final String server_id = "server_id";
	private static final String amount = "amount";
	private static final String start_date = "start_date";
	private static final String account = "account";
	private static final String data_state = "data_state";
	private static final String sync_state = "sync_state";

	/**
	 * Columns read by the query methods; build looks them up by name, so any cursor passed to it
	 * must include all seven.
	 */
	String[] columns = new String[] { id, server_id, amount, start_date, account, data_state, sync_state };

	public PropertyDataBaseHelper(Context context) {
		this.context = context;
		mMmSQLiteOpenHelper = new MmSQLiteOpenHelper(context);
	}

	/**
	 * Looks up account plus _id, inserts on no match and otherwise updates every matching row,
	 * then re-runs the same query. Returns true only when exactly one row matches afterwards: a
	 * fresh insert gives 1, while two earlier rows with the same key stay at 2 and give false.
	 */
	public boolean updateOrAdd(Property property) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		String whereClause = account + "=? and " + id + "=? ";
		String[] whereArgs = new String[] { property.account, property.id };
		String[] column = new String[] { account };
		Cursor cursor = db.query(MmSQLiteOpenHelper.TABLE_PROPERTY, column, whereClause, whereArgs, null, null, null);
		int row_count = cursor.getCount();
		if (row_count == 0) {
			ContentValues contentValues = deconstruct(property);
			db.insert(MmSQLiteOpenHelper.TABLE_PROPERTY, null, contentValues);
		} else {
			ContentValues contentValues = deconstruct(property);
			db.update(MmSQLiteOpenHelper.TABLE_PROPERTY, contentValues, whereClause, whereArgs);
		}
		cursor.requery();
		row_count = cursor.getCount();
		if (cursor != null) {
			cursor.close();
		}
		db.close();

		return row_count == 1;
	}

	public Property getProperty(String accout) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		String whereClause = account + "=?";
		String[] whereArgs = new String[] { accout };
		Property property = null;
		// Newest start_date first, so the first row is the latest record of the account; null when
		// it has none.
		Cursor cursor = db
				.query(MmSQLiteOpenHelper.TABLE_PROPERTY, columns, whereClause, whereArgs, null, null, start_date + " DESC");
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				property = build(cursor);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return property;
	}

	public Property getUnupload(String accout) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		String whereClause = account + "=? and " + sync_state + "=?";
		// Returns only the first row with sync_state 1, in no defined order, or null when none
		// exists.
		String[] whereArgs = new String[] { accout, "1" };
		Property property = null;
		Cursor cursor = db.query(MmSQLiteOpenHelper.TABLE_PROPERTY, columns, whereClause, whereArgs, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				property = build(cursor);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return property;
	}

	/**
	 * 只有数据库中没有，或者sync_state=0,会更新数据库.
	 * 
	 * @param property
	 */
	public void updateSync(Property property) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		ContentValues contentValues = deconstruct(property);
		String whereClause = account + "=? and " + id + "=?";
		String[] whereArgs = new String[] { property.account, property.id };
		Cursor cursor = db.query(MmSQLiteOpenHelper.TABLE_PROPERTY, columns, whereClause, whereArgs, null, null, null);
		int row_count = cursor.getCount();
		if (row_count == 0) {
			db.insert(MmSQLiteOpenHelper.TABLE_PROPERTY, null, contentValues);
		} else {
			// The appended condition has no placeholder, so the same two whereArgs still fill
			// account and _id; a row with any other sync_state keeps its stored values.
			db.update(MmSQLiteOpenHelper.TABLE_PROPERTY, contentValues, whereClause + " and " + sync_state + "= 0", whereArgs);
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
	}

	public static Property build(Cursor c) {

		int columnid = c.getColumnIndex(id);
		int columnserver_id = c.getColumnIndex(server_id);
		int columnamount = c.getColumnIndex(amount);
		int columnstart_date = c.getColumnIndex(start_date);
		int columnaccount = c.getColumnIndex(account);
		int columndata_state = c.getColumnIndex(data_state);
		int columnsync_state = c.getColumnIndex(sync_state);

		Property savemoney = new Property();
		savemoney.id = c.getString(columnid);
		savemoney.serverId = c.getString(columnserver_id);
		// amount sits in a VARCHAR column; getDouble has SQLite convert the text to a number.
		savemoney.amount = c.getDouble(columnamount);
		savemoney.account = c.getString(columnaccount);
		savemoney.date = new Date(c.getLong(columnstart_date));
		savemoney.dataState = c.getInt(columndata_state);
		savemoney.syncState = c.getInt(columnsync_state);

		return savemoney;
	}

	public static ContentValues deconstruct(Property property) {
		ContentValues content = new ContentValues();
		content.put(id, property.id);
		content.put(server_id, property.serverId);
		content.put(amount, property.amount);
		// start_date is set only when a date exists, so an update with a null date keeps the
		// stored value and an insert leaves the column null.
		if (property.date != null) {
			content.put(start_date, property.date.getTime());
		}
		content.put(account, property.account);
		content.put(data_state, property.dataState);
		content.put(sync_state, property.syncState);
		return content;
	}

}
