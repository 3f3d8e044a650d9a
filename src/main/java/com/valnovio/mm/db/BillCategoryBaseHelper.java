/*
 * Reads and writes bill categories in table_bill_category, turning rows into BillCategory objects
 * through build and back through deconstruct. Categories form two levels. A top-level row has
 * parent_id 0, and a child stores its parent's id there. Every lookup is scoped by account and
 * bill type. Writers first call maxOrder to give a category the next kind_order, and data_state 1
 * marks a soft-deleted row that add can revive. Each method that touches the database opens it
 * through the helper and closes it before returning, so no handle is kept between calls.
 */
package com.valnovio.mm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnovio.mm.type.BillCategory;

import java.util.ArrayList;
import java.util.Calendar;

public class BillCategoryBaseHelper {

	private Context context;
	private final MmSQLiteOpenHelper mMmSQLiteOpenHelper;

	private final String id = "_id";
	private final String sid = "sid";// ID
	private final String name = "name";// 名称
	private final String type = "type";// 账单类型
	private final String toAccount = "to_account";// 账户(Account)
	private final String sync_state = "sync_state";// 同步状态
	private final String data_state = "data_state";// 数据状态
	private final String used_count = "used_count";// 账本使用累计
	private final String kind_id = "kind_id";// 分类级别
	private final String parent_id = "parent_id";// 父级ID
	private final String use_state = "use_state";// 账本的使用状态
	private final String update_time = "update_time";// 更新的时间
	private final String kind_order = "kind_order";// 排序字段
	private final String keyword = "keyword";// 关键字


	/**
	 * Projection used by every query here; build looks columns up by name, so the order of this
	 * array does not matter.
	 */
	String[] columns = new String[] { id, sid, name, type, toAccount,
			sync_state, data_state, used_count, kind_id, parent_id, use_state,
			update_time, kind_order, keyword };

	public BillCategoryBaseHelper(Context context) {
		this.context = context;
		mMmSQLiteOpenHelper = new MmSQLiteOpenHelper(context);
	}

	/***
	 * 更新账单（id唯一）
	 */
	public boolean update(BillCategory category) {
		// Every save through update moves the category to the end of its account and type
		// ordering, even when the row already exists; with a highest kind_order of 4 the category
		// gets 5.
		category.setOrder(maxOrder(category.getToAccount(),
				category.getType()) + 1);

		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		ContentValues values = deconstruct(category);
		// The row is matched on _id alone; deconstruct also writes _id, so the key is rewritten
		// with the same value.
		String[] whereArgs = new String[] { category.getId() };

		int row_count = db.update(
				"table_bill_category", values, id
						+ "=?", whereArgs);
		
		// Falls back to insert when no row has this id. insert returns the new rowid, or -1 on
		// failure, so a successful insert counts as one row.
		if (row_count == 0) {
			row_count = db.insert(
					"table_bill_category", null, values) == -1 ? 0 : 1;
		}
		db.close();
		// True only when exactly one row was updated or inserted.
		return row_count == 1;
	}

	/***
	 * 更新账单（name唯一）
	 */
	public boolean updateName(BillCategory category) {
		// Any non-deleted category with the same account, type and name blocks the change,
		// including this category's own row when its name is unchanged; then nothing is written
		// and false is returned.
		ArrayList<BillCategory> bc = getBillCategoryByName(
				category.getToAccount(), category.getType(), category.getName());

		boolean flag = false;
		if (bc.size() <= 0) {
			category.setOrder(maxOrder(category.getToAccount(),
					category.getType()) + 1);

			SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
			ContentValues values = deconstruct(category);
			String[] whereArgs = new String[] { category.getId() };

			// Unlike update there is no insert fallback, so an id that is not in the table also
			// gives false.
			int row_count = db.update(
					"table_bill_category", values, id
							+ "=?", whereArgs);
			flag = (row_count == 1);
			db.close();
		}
		return flag;
	}

	/***
	 * 同步更新账单（id唯一，且只有sync_state=0时更新）
	 */
	public void updateSync(BillCategory category) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		ContentValues values = deconstruct(category);
		String[] whereArgs = new String[] { category.getId() };

		// Existence is checked on _id alone, whatever the row's sync_state.
		Cursor query = db.query("table_bill_category",
				columns, id + "=?", whereArgs, null, null, null);

		int row_count = query.getCount();

		if (row_count == 0) {
			db.insert("table_bill_category", null,
					values);
		} else {
			// An existing row is overwritten only while its sync_state is 0; a row with any other
			// sync_state keeps its local values.
			db.update("table_bill_category", values,
					id + "=? and " + sync_state + "= 0", whereArgs);
		}

		if (query != null) {
			query.close();
		}

		db.close();
	}

	/***
	 * 插入账单（name唯一）
	 */
	public boolean add(BillCategory category) {
		// The order is computed before the duplicate check, so it is set on the passed category
		// even when that category is then rejected.
		category.setOrder(maxOrder(category.getToAccount(),
				category.getType()) + 1);

		SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
		String[] whereArgs = new String[] { category.getName(),
				category.getType(), category.getToAccount() };

		// The name match ignores data_state, so soft-deleted rows are found as well; only the
		// first matching row is examined.
		Cursor query = db.query("table_bill_category",
				columns, name + "=? and " + type + "=? and " + toAccount
						+ "=?", whereArgs, null, null, null);
		BillCategory temp = null;
		query.moveToFirst();
		if (!query.isAfterLast()) {
			temp = build(query);
		}

		int row_count = query.getCount();

		// With no row of this name the category is inserted under its own id; a matching row that
		// is not soft-deleted leaves row_count above zero, so nothing is written and false is
		// returned.
		if (row_count == 0) {
			ContentValues values = deconstruct(category);
			db.insert("table_bill_category", null,
					values);
		} else if (temp != null) {
			// A row with data_state 1 under the same name is revived instead of duplicated: it is
			// marked not deleted, in use and needing sync, put under the requested parent and moved
			// to the end of the ordering; the caller's category takes its id. row_count is reset so
			// this path also reports success.
			if (temp.getDataState() == 1) {
				row_count = 0;
				temp.setDataState(0);
				temp.setUseState(1);
				temp.setSyncState(1);
				temp.setParentId(category.getParentId());
				temp.setOrder(maxOrder(category.getToAccount(),
						category.getType()) + 1);
				temp.setUpdateTime(Calendar.getInstance().getTimeInMillis()
						+ "");
				update(temp);
				category.setId(temp.getId());
			}
		}

		if (query != null) {
			query.close();
		}
		db.close();
		

		// For a revived top-level category (parent_id "0"), all of its children are undeleted and
		// flagged for sync too.
		if (temp != null && row_count == 0 && temp.getParentId().equals("0")) {
			ArrayList<BillCategory> list = new ArrayList<BillCategory>();
			list.addAll(getTwoLevelAllList(temp.getToAccount(), temp.getType(),
					temp.getId()));
			for (int i = 0; i < list.size(); i++) {
				list.get(i).setSyncState(1);
				list.get(i).setDataState(0);
				list.get(i).setUpdateTime(
						Calendar.getInstance().getTimeInMillis() + "");
				update(list.get(i));
			}
		}
		// True after an insert attempt or a revival, false when a live category already holds the
		// name.
		return (row_count == 0);
	}

	/***
	 * 根据账户和账单类型获取当前最大排序数
	 */
	public int maxOrder(String account, String type) {
		String[] whereArgs = new String[] { account, type };

		// Rows come back sorted by kind_order ascending, so the last one holds the highest order;
		// deleted rows count too because data_state is not filtered. Orders 1, 3 and 7 give 7, so
		// the next category gets 8; with no rows this returns 0 and the first category gets 1.
		ArrayList<BillCategory> lists = queryList(toAccount + "=? and " + this.type
				+ "=?", whereArgs, true);

		if (lists.size() > 0) {
			return lists.get(lists.size() - 1).getOrder();
		}
		return 0;
	}

	/***
	 * 根据ID获取当前账单实体
	 */
	public BillCategory getBillCategoryById(String account, String _id) {
		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		String[] whereArgs = new String[] { account, _id };

		// Returns the first row matching both account and id, or null when there is none.
		Cursor query = db.query("table_bill_category",
				columns, toAccount + "=? and " + id + "=?", whereArgs, null,
				null, null);
		BillCategory temp = null;
		query.moveToFirst();
		if (!query.isAfterLast()) {
			temp = build(query);
		}

		if (query != null) {
			query.close();
		}
		db.close();

		return temp;
	}

	/***
	 * 根据名称获取当前账单实体
	 */
	public ArrayList<BillCategory> getBillCategoryByName(String toaccount,
			String _type, String _name) {
		String[] whereArgs = new String[] { toaccount, _type, _name };

		// Exact name match among non-deleted rows; the list is empty when the name is free.
		return queryList(toAccount + "=? and " + type + "=? and " + data_state
				+ "=0 and " + name + "=?", whereArgs, false);
	}

	/***
	 * 根据名称获取二级非删除状态的账单实体list
	 */
	public ArrayList<BillCategory> getTwoBillCategoryByName(String toaccount,
			String _type, String _name) {
		// Both LIKE patterns wrap the name in %, so it matches anywhere in name or keyword; for
		// example ea matches Meals.
		String[] whereArgs = new String[] { toaccount, _type,
				"%" + _name + "%", "%" + _name + "%" };

		// Children are told apart from top-level rows by a parent_id that is neither empty nor 0.
		return queryList(toAccount + "=? and " + type + "=? and " + data_state
				+ "=0 and " + parent_id + "!='' and " + parent_id
				+ "!=0 and (" + name + " like ? or " + keyword
				+ " like ?)", whereArgs, false);
	}

	/***
	 * 获取指定账户、账单类型 末级且启用状态不是“删除”状态的list
	 */
	public ArrayList<BillCategory> getTwoLevelUsedAllList(String _account,
			String types) {
		String[] whereArgs = new String[] { _account, types };

		// Only children that are in use (use_state 1) and not deleted, sorted by kind_order.
		return queryList(toAccount + "=? and " + type + "=? and " + use_state
				+ "=1 and " + data_state + "=0 and " + parent_id + "!='' and "
				+ parent_id + "!=0", whereArgs, true);
	}

	/***
	 * 获取指定账户、账单类型顶级的list
	 */
	public ArrayList<BillCategory> getOneLevelAllList(String _account,
			String types) {
		String[] whereArgs = new String[] { _account, types };

		// Top-level rows including soft-deleted ones; getOneLevelList adds the data_state=0
		// filter.
		return queryList(toAccount + "=? and " + type + "=? and " + parent_id
				+ "=0", whereArgs, false);
	}

	/***
	 * 获取指定账户、账单类型顶级且启用状态不是“删除”状态的list
	 */
	public ArrayList<BillCategory> getOneLevelList(String _account, String types) {
		String[] whereArgs = new String[] { _account, types };

		return queryList(toAccount + "=? and " + type + "=? and " + parent_id
				+ "=0 and " + data_state + "=0", whereArgs, false);
	}

	/***
	 * 获取指定账户、账单类型、指定顶级节点且启用状态不是“删除”状态的子节点list
	 */
	public ArrayList<BillCategory> getTwoLevelList(String _account,
			String types, String remote_unique_id) {
		String[] whereArgs = new String[] { _account, types, remote_unique_id };

		return queryList(toAccount + "=? and " + type + "=? and " + parent_id
				+ "=? and " + data_state + "=0", whereArgs, false);
	}

	/***
	 * 获取指定账户、账单类型、指定顶级节点的全部子节点list
	 */
	public ArrayList<BillCategory> getTwoLevelAllList(String _account,
			String types, String remote_unique_id) {
		String[] whereArgs = new String[] { _account, types, remote_unique_id };

		// No data_state filter, so deleted children are returned too; add uses this to undelete
		// every child of a revived parent.
		return queryList(toAccount + "=? and " + type + "=? and " + parent_id
				+ "=?", whereArgs, false);
	}

	/***
	 * 获取指定账户、账单类型list
	 */
	public ArrayList<BillCategory> getList(String account, String types,
			boolean whether) {

		String selection = toAccount + "=? and " + type + "=?";

		// whether set to true keeps soft-deleted rows; false limits the list to data_state 0.
		if (!whether) {
			selection = selection + " and " + data_state + "=0";
		}

		String[] values = new String[] { account, types };

		return queryList(selection, values, false);
	}

	/***
	 * 查询账单list（排序）
	 * 
	 * @param selection
	 * @param selectionArgs
	 */
	public ArrayList<BillCategory> queryList(String selection,
			String[] selectionArgs, boolean whether) {
		ArrayList<BillCategory> categorys = new ArrayList<BillCategory>();

		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();

		String orderBy = "";
		// whether set to true sorts by kind_order ascending, which maxOrder and
		// getTwoLevelUsedAllList depend on; false leaves orderBy empty, so no ORDER BY is applied
		// and SQLite decides the row order.
		if (whether) {
			orderBy = kind_order + " ASC";
		}
		Cursor query = db.query("table_bill_category",
				columns, selection, selectionArgs, null, null, orderBy);

		// Every row is built into a BillCategory; an empty result gives an empty list, never null.
		query.moveToFirst();
		while (!query.isAfterLast()) {
			BillCategory category = build(query);
			categorys.add(category);
			query.moveToNext();
		}

		if (query != null) {
			query.close();
		}
		db.close();
		return categorys;
	}

	/***
	 * 获取未同步的账单
	 * 
	 * @param accout
	 */
	public BillCategory getUnuploadBillType(String accout) {

		SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
		// Returns the first row of the account whose sync_state is 1, or null when there is none.
		String[] whereArgs = new String[] { accout, "1" };

		Cursor query = db.query("table_bill_category",
				columns, toAccount + "=? and " + sync_state + "=?", whereArgs,
				null, null, null);
		BillCategory temp = null;
		query.moveToFirst();
		if (!query.isAfterLast()) {
			temp = build(query);
		}

		if (query != null) {
			query.close();
		}
		db.close();

		return temp;
	}

	/***
	 * 构建数据库对象
	 */
	public BillCategory build(Cursor c) {
		// Indexes are looked up by name, so the cursor must come from a query that selects these
		// columns, such as the columns projection.
		int columnid = c.getColumnIndex(id);
		int columnSid = c.getColumnIndex(sid);
		int columnName = c.getColumnIndex(name);
		int columnType = c.getColumnIndex(type);
		int columnToAccount = c.getColumnIndex(toAccount);
		int columnToDataState = c.getColumnIndex(data_state);
		int columnused_count = c.getColumnIndex(used_count);
		int columnKindId = c.getColumnIndex(kind_id);
		int columnParentId = c.getColumnIndex(parent_id);
		int columnUseState = c.getColumnIndex(use_state);
		int columnUpdateTime = c.getColumnIndex(update_time);
		int columnOrder = c.getColumnIndex(kind_order);
		int columnKeyword = c.getColumnIndex(keyword);

		BillCategory category = new BillCategory();
		category.setId(c.getString(columnid));
		category.setSid(c.getString(columnSid));
		category.setName(c.getString(columnName));
		category.setType(c.getString(columnType));
		category.setToAccount(c.getString(columnToAccount));
		category.setDataState(c.getInt(columnToDataState));
		category.setUsedCount(c.getInt(columnused_count));
		category.setKindId(c.getString(columnKindId));
		category.setParentId(c.getString(columnParentId));
		category.setUseState(c.getInt(columnUseState));
		category.setUpdateTime(c.getString(columnUpdateTime));
		category.setOrder(c.getInt(columnOrder));
		category.setKeyword(c.getString(columnKeyword));
		return category;
	}

	/***
	 * 表字段装换
	 */
	public ContentValues deconstruct(BillCategory category) {
		// Every column is written, _id included, so an insert keeps the caller's id and an update
		// rewrites all fields, not only the changed ones.
		ContentValues values = new ContentValues();

		values.put(id, category.getId());
		values.put(sid, category.getSid());
		values.put(name, category.getName());
		values.put(type, category.getType());
		values.put(toAccount, category.getToAccount());
		values.put(sync_state, category.getSyncState());
		values.put(data_state, category.getDataState());
		values.put(used_count, category.getUsedCount());
		values.put(kind_id, category.getKindId());
		values.put(parent_id, category.getParentId());
		values.put(use_state, category.getUseState());
		values.put(update_time, category.getUpdateTime());
		values.put(kind_order, category.getOrder());
		values.put(keyword, category.getKeyword());

		return values;
	}

}
