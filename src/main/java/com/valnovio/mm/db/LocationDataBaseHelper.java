/*
 * Stores and reads location records in the location table through MmSQLiteOpenHelper, opening a
 * writable database for each call and closing it before returning. Locations carry dates as
 * yyyyMMddHHmmss strings, but the date column holds epoch milliseconds, so deconstruct and build
 * convert in both directions and range queries compare numbers. addLocation skips a record whose
 * account and timestamp already exist, and updateLocation rewrites the row with the same _id.
 */
package com.valnovio.mm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnovio.mm.type.Location;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.LogTool;

import java.util.ArrayList;
import java.util.Date;

public class LocationDataBaseHelper {
	private Context context;
	private final MmSQLiteOpenHelper mMmSQLiteOpenHelper;

	/**
	 * Column names of the location table built in MmSQLiteOpenHelper.onCreate; the constant longti
	 * names the column long.
	 */
	private static final String id = "_id";
	private static final String lat = "lat";
	private static final String longti = "long";
	private static final String location_to_account = "location_to_account";
	private static final String address = "address";
	private static final String date = "date";
	private static final String remark1 = "remark1";
	private static final String remark2 = "remark2";

	
	public LocationDataBaseHelper(Context context) {
		this.context = context;
		mMmSQLiteOpenHelper = new MmSQLiteOpenHelper(context);
	}

	/**
	 * Returns true when at least one row with the location's _id changed. deconstruct leaves out
	 * _id, so the key is never rewritten while every other column is replaced.
	 */
	public boolean updateLocation(Location location) {
		SQLiteDatabase db =  mMmSQLiteOpenHelper.getWritableDatabase();
		ContentValues contentValues = deconstruct(location);
		String whereClause = id + "=?";
		String[] whereArgs = new String[] {"" + location.id};
		int row_count = db.update(MmSQLiteOpenHelper.TABLE_LOCATION,
								contentValues,
								whereClause,
								whereArgs);
		db.close();
		return row_count != 0;
	}
	
	/**
	 * 插入位置记录，同一账户同一时间已存在时不插入
	 * @param location 
	 * @return 是否插入
	 */
	public boolean addLocation(Location location) {
		if (location.toAccount == null) {
			location.toAccount = "";
			LogTool.e("所属账户不能为空");
		}
		SQLiteDatabase db =  mMmSQLiteOpenHelper.getWritableDatabase();
		// The duplicate check works on the stored form: the date string is parsed with the same
		// pattern deconstruct uses, so the compared milliseconds equal what an insert would write.
		String dateL = "" + DateUtil.strToDate(location.date, "yyyyMMddHHmmss").getTime();
		String whereClause = date + "=? and " + location_to_account + "=?";
		String[] whereArgs = new String[] {dateL, location.toAccount};
		String[] column = new String[] {id};
		Cursor c = db.query(MmSQLiteOpenHelper.TABLE_LOCATION,
								column,
								whereClause,
								whereArgs,
								null,
								null,
								null);
		// The return follows this count taken before the insert, not the result of insert: true
		// means no matching row existed and an insert was made, false means a row with this
		// account and time was already there.
		int row_count = c.getCount();
		if (row_count == 0) {
			ContentValues contentValues = deconstruct(location);
			db.insert(MmSQLiteOpenHelper.TABLE_LOCATION, null, contentValues);
		}
		if(c != null){
			c.close();
		}
		db.close();
		return row_count == 0;
	}
	
	
	/**
	 * Returns locations of every account whose date lies between start and end inclusive, oldest
	 * first; an empty range gives an empty list.
	 */
	public ArrayList<Location> getLocationList(String startDate, String endDate) {
		String startStr = "" + DateUtil.strToDate(startDate, "yyyyMMddHHmmss").getTime();
		String endStr = "" + DateUtil.strToDate(endDate, "yyyyMMddHHmmss").getTime();
		ArrayList<Location> list = new ArrayList<Location>();
		SQLiteDatabase db =  mMmSQLiteOpenHelper.getWritableDatabase();
		String[] columns = new String[] { id, lat, longti, location_to_account, address, date, remark1,remark2};
		String whereClause = date + ">=? and " + date + "<=?";
		String[] whereArgs = new String[] {startStr, endStr};
		String sort = date + " ASC";
		Cursor c = db.query(MmSQLiteOpenHelper.TABLE_LOCATION, columns, whereClause, whereArgs, null, null, sort);
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Location l = LocationDataBaseHelper.build(c);
				list.add(l);
				c.moveToNext();
			}
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * Reads the row at the cursor's current position by column name, so the cursor must include
	 * all eight columns; coordinates are parsed from text and the millisecond date is formatted
	 * back to yyyyMMddHHmmss.
	 */
	public static Location build(Cursor c) {
		int columnid = c.getColumnIndex(id);
		int columnLa = c.getColumnIndex(lat);
		int columnLo = c.getColumnIndex(longti);
		int columnAc = c.getColumnIndex(location_to_account);
		int columnAd = c.getColumnIndex(address);
		int columnDa = c.getColumnIndex(date);
		int columnre1 = c.getColumnIndex(remark1);
		int columnre2 = c.getColumnIndex(remark2);
		Location location = new Location();
		location.id = c.getInt(columnid);
		location.latitude = Double.valueOf(c.getString(columnLa));
		location.longitude = Double.valueOf(c.getString(columnLo));
		location.toAccount = c.getString(columnAc);
		location.address = c.getString(columnAd);
		location.date = DateUtil.dateToStr(new Date(c.getLong(columnDa)), "yyyyMMddHHmmss");
		location.remark1 = c.getString(columnre1);
		location.remark2 = c.getString(columnre2);
		return location;
	}
	
	
	/**
	 * Leaves out _id so the AUTOINCREMENT key is assigned on insert; the date string must parse
	 * with yyyyMMddHHmmss because getTime is called on the result.
	 */
	public static ContentValues deconstruct(Location location) {
		ContentValues content = new ContentValues();
		content.put(lat, location.latitude);
		content.put(longti, location.longitude);
		content.put(location_to_account, location.toAccount);
		content.put(address, location.address);
		content.put(date, DateUtil.strToDate(location.date, "yyyyMMddHHmmss").getTime());
		content.put(remark1, location.remark1);
		content.put(remark2, location.remark2);
		return content;
	}
}
