/*
 * Creates and opens the local SQLite cache database with one message table, whose rows
 * MessageDataBaseHelper reads and writes.
 */
package com.valnovio.mm.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheSQLiteOpenHelper extends SQLiteOpenHelper {

	protected static final String TABLE_MESSAGE = "table_message";

	private static final String DB_NAME = "mm_cache_db";
	private static final int DB_VERSION = 1;

	public CacheSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column is VARCHAR and none is a key or unique, so the same _id can be stored more
		// than once, even for one account.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE_MESSAGE
				+ " (_id VARCHAR,"
				+ "account VARCHAR ,"
				+ "image_url VARCHAR,"
				+ "location VARCHAR, "
				+ "message_name VARCHAR ," 
				+ "creation_time VARCHAR,"
				+ "message_brief_content VARCHAR,"
				+ "message_state VARCHAR"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
