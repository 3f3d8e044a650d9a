/*
 * Caches lists of Message objects per account in the message table. add turns each message into a
 * row with deconstruct, get turns each matching row back with build, and delete removes every row
 * of an account. Each call opens its own database handle and closes it before returning. add does
 * not remove existing rows, so repeating add for the same messages stores duplicates; call delete
 * for the account first to replace its cache.
 */
package com.valnovio.mm.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnovio.mm.type.Message;

import java.util.ArrayList;

public class MessageDataBaseHelper {

	private final CacheSQLiteOpenHelper mMmSQLiteOpenHelper;
	private static final String id = "_id";
	private static final String account = "account";
	private static final String image_url = "image_url";
	private static final String location = "location";
	private static final String message_name = "message_name";
	private static final String creation_time = "creation_time";
	private static final String message_brief_content = "message_brief_content";
	private static final String message_state = "message_state";
	private Context context;

	public MessageDataBaseHelper(Context context) {
		this.context = context;
		mMmSQLiteOpenHelper = new CacheSQLiteOpenHelper(context);
	}

	/**
	 * build looks columns up by name, so their order here does not matter.
	 */
	String[] columns = { id, account, image_url, location, message_name,
			creation_time, message_brief_content, message_state };

	public void add(ArrayList<Message> messages, String account) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		for (int i = 0; i < messages.size(); i++) {
			Message msg = messages.get(i);
			ContentValues values = MessageDataBaseHelper.deconstruct(msg,
					account);
			// A failed insert returns -1 and is not checked, so the loop goes on with the next
			// message.
			db.insert(CacheSQLiteOpenHelper.TABLE_MESSAGE, null, values);
		}
		db.close();
	}

	public void delete(String account) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		String[] params = { account };
		db.delete(CacheSQLiteOpenHelper.TABLE_MESSAGE, "account=? ", params);
		db.close();
	}

	public ArrayList<Message> get(String accout) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		String[] params = {accout};
		ArrayList<Message> msgList = new ArrayList<Message>();
		Cursor cursor  = db.query(CacheSQLiteOpenHelper.TABLE_MESSAGE, columns, "account=?", params, null, null,null);
		if(cursor !=null){
			// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Message msg=MessageDataBaseHelper.build(cursor);
				msgList.add(msg);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return msgList;
	}
 
	/**
	 * 将游标当前行转化为消息
	 * 
	 * @param c 指向一条消息记录的游标
	 * @return 消息
	 */
	public static Message build(Cursor c) {
		Message message = new Message();
		message.id=c.getString(c.getColumnIndex(id));
		message.picUrl = c.getString(c.getColumnIndex(image_url));
		message.url=c.getString(c.getColumnIndex(location));
		message.title=c.getString(c.getColumnIndex(message_name));
		message.time=c.getString(c.getColumnIndex(creation_time));
		message.content=c.getString(c.getColumnIndex(message_brief_content));
		// Only the string "1" means read; deconstruct writes "1" or "0", so rows it wrote always
		// have a state.
		message.isReaded=c.getString(c.getColumnIndex(message_state)).equals("1");
		return message;
	}
	
	public static ContentValues deconstruct(Message message,String account) {
		ContentValues values = new ContentValues();
		values.put(id, message.id);
		values.put(image_url, message.picUrl);
		values.put(location, message.url);
		values.put(message_name, message.title);
		values.put(creation_time, message.time);
		values.put(message_brief_content, message.content);
		values.put(message_state, message.isReaded?"1":"0");
		// The account is not a Message field, so it comes from the caller and ties the row to that
		// account's cache.
		values.put(MessageDataBaseHelper.account, account);
		return values;
	}
}
