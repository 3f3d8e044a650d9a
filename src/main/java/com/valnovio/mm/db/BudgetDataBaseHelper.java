/*
 * Stores and reads Budget rows in table_budget through MmSQLiteOpenHelper, with the static build
 * and deconstruct mapping between a cursor row and a Budget. Rows are matched on _id and account
 * together, and dates are kept as epoch milliseconds. Month budgets use account followed by the
 * yyyyMM of a month as _id, which getMonthBudget rebuilds from a date to look a budget up.
 * updateOrAddMonthBudget accepts only type 1, while updateSync writes any budget received for
 * syncing and never overwrites a row whose sync_state is not 0. Every method opens and closes its
 * own database.
 */
package com.valnovio.mm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnovio.mm.type.Budget;
import com.valnovio.mm.utils.LogTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BudgetDataBaseHelper {
    /**
     * Column names shared by the projection, build and deconstruct, so a renamed column needs
     * changing in one place only.
     */
    private final static String id = "_id";
    private final static String server_id = "server_id";
    private final static String name = "name";//名称
    private final static String amount = "amount";//金额
    private final static String start_date = "start_date";
    private final static String end_date = "end_date";
    private final static String finished_date = "finished_date";
    private final static String account = "account";
    private final static String type = "type";//类型：1-月度预算
    private final static String order = "order_id";//排序字段
    private final static String plan_state = "plan_state";//计划状态
    private final static String data_state = "data_state";
    private final static String sync_state = "sync_state";
    /**
     * Full projection for queries whose rows go to build, which looks up every one of these
     * columns by name.
     */
    String[] columns = new String[]{
            id,
            server_id,
            name,
            amount,
            start_date,
            end_date,
            finished_date,
            account,
            type,
            order,
            plan_state,
            data_state,
            sync_state
    };
    private final MmSQLiteOpenHelper mMmSQLiteOpenHelper;
    private Context context;

    public BudgetDataBaseHelper(Context context) {
        this.context = context;
        mMmSQLiteOpenHelper = new MmSQLiteOpenHelper(context);
    }

    /**
     * Inserts the budget when no row has its id and account, otherwise updates that row, then
     * reports whether exactly one matching row exists afterwards.
     */
    public boolean updateOrAddMonthBudget(Budget budget) {
        if (budget.type != 1) {
            LogTool.e("不是月度预算");
            return false;
        }
        int row_count = 0;
        SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();

        String[] whereArgs = {budget.id, budget.account};
        String[] idColumns = {id};
        //查询是否存在
        Cursor cursor = db.query("table_budget", idColumns,
                "_id=? and account=?", whereArgs, null, null, null);
        row_count = cursor.getCount();
        if (row_count == 0) {
            ContentValues values = deconstruct(budget);
            db.insert("table_budget", null, values);
        } else {
            ContentValues values = deconstruct(budget);

            db.update("table_budget", values, "_id=? and account=?",
                    whereArgs);
        }
        // Re-runs the same existence query on the same cursor, so the count now reflects the write
        // just made.
        cursor.requery();
        row_count = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return row_count == 1;
    }

    /**
     * Highest order_id for the account, taken from the first row of a descending sort; values 0, 1
     * and 2 give 2, and an account with no budgets gives -1.
     */
    public int getLastOrder(String accout) {
        int value = -1;
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] orderColumns = {order};
        String[] selectionArgs = {accout};
        Cursor cursor = db.query("table_budget", orderColumns, "account=?",
                selectionArgs, null, null, "order_id DESC");
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                value = cursor.getInt(cursor.getColumnIndex(order));
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return value;
    }

    /**
     * The id is the account followed by the six-digit year and month of withinDate, formatted by
     * SimpleDateFormat in the default time zone, so any date in a month finds that month's budget.
     */
    public Budget getMonthBudget(Date withinDate, String account) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
        String id = account + simpleDateFormat.format(withinDate);
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();

        String[] selectionArgs = {id, account};
        Cursor cursor = db.query("table_budget", columns, " _id=? and account=? and type=1",
                selectionArgs, null, null, null);
        Budget budget = null;
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                budget = build(cursor);
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return budget;
    }

    /**
     * Returns the first row with sync_state 1, in no defined order and whatever its data_state, or
     * null when there is none.
     */
    public Budget getUnuploadBudget(String accout) {
        Budget budget = null;
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {accout, "1"};

        Cursor cursor = db.query("table_budget", columns,
                " account=? and sync_state=?", selectionArgs, null, null,
                null);
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                budget = build(cursor);
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return budget;
    }

    /**
     * All type 1 budgets of the account, newest start_date first.
     */
    public ArrayList<Budget> getMonthBudgetList(String account) {
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {account};
        Cursor cursor = db.query("table_budget", columns, " account=? and type=1",
                selectionArgs, null, null, "start_date DESC");

        ArrayList<Budget> list = new ArrayList<>();
        if (cursor != null) {
            Budget budget;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                budget = build(cursor);
                list.add(budget);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * Inserts the budget if no row has its id and account. Otherwise it updates only while the
     * stored sync_state is 0, so a row with local changes keeps them.
     */
    public void updateSync(Budget budget) {
        SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
        ContentValues values = deconstruct(budget);

        String[] whereArgs = {budget.id, budget.account};
        //查询是否存在
        Cursor cursor = db.query("table_budget", columns, "_id=? and account=?", whereArgs, null, null, null);
        int row_count = cursor.getCount();


        if (row_count == 0) {
            db.insert("table_budget", null, values);
        } else {
            db.update("table_budget", values, "_id=? and account=? and sync_state= 0", whereArgs);
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }

    /**
     * Column indexes are looked up by name, so the cursor's column order does not matter, but
     * every listed column must be in the projection.
     */
    public static Budget build(Cursor cursor) {
        int columnid = cursor.getColumnIndex(id);
        int columnserver_id = cursor.getColumnIndex(server_id);
        int columnname = cursor.getColumnIndex(name);
        int columnamount = cursor.getColumnIndex(amount);
        int columnstart_date = cursor.getColumnIndex(start_date);
        int columnend_date = cursor.getColumnIndex(end_date);
        int columnfinished_date = cursor.getColumnIndex(finished_date);
        int columnaccount = cursor.getColumnIndex(account);
        int columntype = cursor.getColumnIndex(type);
        int columnorder = cursor.getColumnIndex(order);
        int columnplan_state = cursor.getColumnIndex(plan_state);
        int columndata_state = cursor.getColumnIndex(data_state);
        int columnsync_state = cursor.getColumnIndex(sync_state);

        Budget res = new Budget();
        res.id = cursor.getString(columnid);
        res.serverId = cursor.getString(columnserver_id);
        res.name = cursor.getString(columnname);
        res.amount = cursor.getString(columnamount);
        res.account = cursor.getString(columnaccount);
        // Stored milliseconds are turned back into Date objects.
        res.startDate = new Date(cursor.getLong(columnstart_date));
        res.endDate = new Date(cursor.getLong(columnend_date));
        res.finishDate = new Date(cursor.getLong(columnfinished_date));
        res.type = cursor.getInt(columntype);
        res.order = cursor.getInt(columnorder);
        res.planState = cursor.getInt(columnplan_state);
        res.dataState = cursor.getInt(columndata_state);
        res.syncState = cursor.getInt(columnsync_state);
        return res;
    }

    /**
     * Maps a Budget to ContentValues keyed by the shared column names, with dates as epoch
     * milliseconds.
     */
    public static ContentValues deconstruct(Budget budget) {
        ContentValues values = new ContentValues();
        values.put(id, budget.id);
        values.put(server_id, budget.serverId);
        values.put(name, budget.name);
        values.put(amount, budget.amount);
        // A null date is left out rather than written, so an update keeps the stored value and an
        // insert leaves that column unset.
        if (budget.startDate != null)
            values.put(start_date, budget.startDate.getTime());
        if (budget.endDate != null)
            values.put(end_date, budget.endDate.getTime());
        if (budget.finishDate != null)
            values.put(finished_date, budget.finishDate.getTime());
        values.put(account, budget.account);
        values.put(type, budget.type);
        values.put(order, budget.order);
        values.put(plan_state, budget.planState);
        values.put(data_state, budget.dataState);
        values.put(sync_state, budget.syncState);
        return values;
    }
}
