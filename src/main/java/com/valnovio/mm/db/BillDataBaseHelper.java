/*
 * Stores and reads bills in the SQLite table table_bill through MmSQLiteOpenHelper, with
 * BillDataBaseBuilder turning a Bill into ContentValues and a cursor row back into a Bill. Each
 * method opens a database from the helper, runs one lookup, write or aggregate, then closes its
 * cursor and the database before returning, so no connection is shared between calls.
 * getLifeBillListCursor is the exception: it returns its cursor still open. bill_date holds epoch
 * milliseconds, so callers' yyyyMMddHHmmss strings or Date objects are converted to milliseconds
 * before any range filter. Most reads are limited to one bill_to_account and data_state=0, while
 * the upload queries select on sync_state=1 instead.
 */
package com.valnovio.mm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.valnovio.mm.type.Bill;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.LogTool;

import java.util.ArrayList;
import java.util.Date;

public class BillDataBaseHelper {
    private final MmSQLiteOpenHelper mMmSQLiteOpenHelper;
    /**
     * Projection shared by the lookups whose rows go to BillDataBaseBuilder.build, so every row it
     * receives carries all of these columns.
     */
    String[] columns = new String[]{
            "_id",
            "sid",
            "bill_type",
            "bill_amount",
            "bill_locale_image",
            "bill_server_image",
            "bill_category",
            "bill_date",
            "bill_address",
            "longitude",
            "latitude",
            "bill_value",
            "budget_id",
            "budget_type",
            "data_state",
            "sync_state",
            "bill_to_account",
            "remark1",
            "remark2"
    };

    private Context context;

    public BillDataBaseHelper(Context context) {
        this.context = context;
        mMmSQLiteOpenHelper = new MmSQLiteOpenHelper(context);
    }

    /**
     * Upsert keyed on _id = bill.getCid(). An update is tried first and an insert only if it
     * matched nothing. For a cid not yet in the table, update gives 0, insert gives a row id,
     * row_count becomes 1 and the result is true.
     */
    public boolean updateBill(Bill bill) {
        int row_count = 0;
        SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
        BillDataBaseBuilder builder = new BillDataBaseBuilder();
        ContentValues values = builder.deconstruct(bill);
        // String concatenation turns a null cid into the text "null", so the update then matches
        // no row and the insert path runs.
        String whereValue = "" + bill.getCid();
        String[] whereArgs = {whereValue};
        row_count = db.update("table_bill", values, "_id=?", whereArgs);
        if (row_count == 0) {
            // insert returns the new row id, or -1 on failure
            row_count = db.insert("table_bill", null, values) != -1 ? 1 : 0;
        }
        db.close();
        // An update that touched more than one row also yields false.
        return row_count == 1;
    }

    /**
     * Writes a bill received for syncing. A row with this _id is inserted if absent, but an
     * existing row is overwritten only while its sync_state is 0, so a row in the sync_state=1
     * state that getUnuploadBill selects keeps its local values.
     */
    public void updateBillSync(Bill bill) {
        SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
        BillDataBaseBuilder builder = new BillDataBaseBuilder();
        ContentValues values = builder.deconstruct(bill);
        String whereValue = bill.getCid();
        String[] whereArgs = {whereValue};
        //查询是否存在
        Cursor cursor = db.query("table_bill", columns, "_id=?", whereArgs, null, null, null);
        int row_count = cursor.getCount();
        if (row_count == 0) {
            db.insert("table_bill", null, values);
        } else {
            db.update("table_bill", values, "_id=? and sync_state= 0", whereArgs);
        }
        if (cursor != null) {
            cursor.close();
        }

        db.close();
    }

    public boolean addBill(Bill bill) {
        // The account is a bind argument below, and Android's query rejects a null bind value, so
        // null is replaced by an empty string and logged.
        if (bill.getToAccount() == null) {
            bill.setToAccount("");
            LogTool.e("所属账户不能为空");
        }
        SQLiteDatabase db = mMmSQLiteOpenHelper.getWritableDatabase();
        // The bill's yyyyMMddHHmmss date is turned into epoch milliseconds so it compares equal to
        // the stored bill_date.
        String dateMillis = "" + DateUtil.strToDate(bill.getDate(), "yyyyMMddHHmmss").getTime();
        String whereValue = bill.getCid();
        String[] whereArgs = {whereValue, dateMillis, bill.getToAccount()};
        String[] columns = {"_id"};
        //查询是否存在
        Cursor cursor = db.query("table_bill", columns, "_id=? and bill_date=? and bill_to_account=?", whereArgs, null, null, null);
        int row_count = cursor.getCount();
        if (row_count == 0) {
            BillDataBaseBuilder builder = new BillDataBaseBuilder();
            ContentValues values = builder.deconstruct(bill);
            db.insert("table_bill", null, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        // The result reports only that the lookup found no match; the insert's own return value
        // does not change it.
        return row_count == 0;
    }

    /**
     * Shorthand for budget type 0 with no budget_id filter.
     */
    public ArrayList<Bill> getBillList(String account, String start, String end) {
        return getBillList(account, 0, null, start, end);
    }

    /**
     * Builds the selection step by step. The budget_id clause is added only for a non-empty
     * budgetid, and the date bounds are written into the SQL as numeric literals rather than
     * placeholders, so the argument count stays at two or three.
     */
    public ArrayList<Bill> getBillList(String account, int budgetType, String budgetid, String start, String end) {
        String selection = "bill_to_account=? and budget_type = ? and data_state=0";
        if (!TextUtils.isEmpty(budgetid)) {
            selection += " and budget_id=?";
        }
        if (start != null) {

            String startll = String.valueOf(DateUtil.strToDate(start, "yyyyMMddHHmmss").getTime());
            selection += " and bill_date>=" + startll;
        }
        if (end != null) {
            String endll = String.valueOf(DateUtil.strToDate(end, "yyyyMMddHHmmss").getTime());
            selection += " and bill_date<=" + endll;
        }
        ArrayList<Bill> list = new ArrayList<>();

        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        // Must stay in step with the budget_id check above: an empty budgetid gives {account,
        // type}, otherwise a third argument fills the extra placeholder.
        String[] selectionArgs = TextUtils.isEmpty(budgetid)
                ? new String[]{account, budgetType + ""}
                : new String[]{account, budgetType + "", budgetid};


        Cursor cursor = db.query("table_bill", columns, selection, selectionArgs, null, null, "bill_date DESC");
        if (cursor != null) {
            Bill bill;
            // On an empty cursor moveToFirst leaves it after the last row, so the loop never runs
            // and an empty list comes back.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                bill = new BillDataBaseBuilder().build(cursor);
                list.add(bill);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * Lists live bills (data_state=0) of one account and bill_type ("1" income, "2" expense) of
     * every budget type, newest first. Bounds are inclusive yyyyMMddHHmmss strings; a null bound
     * is left out.
     */
    public ArrayList<Bill> getBillListForType(String account, String billType, String start, String end) {
        String selection = "bill_to_account=? and bill_type=? and data_state=0";
        // Each "?" appended to the selection gets its value appended here in the same order,
        // keeping placeholders and arguments aligned.
        ArrayList<String> args = new ArrayList<>();
        args.add(account);
        args.add(billType);
        if (start != null) {
            selection += " and bill_date>=?";
            args.add(String.valueOf(DateUtil.strToDate(start, "yyyyMMddHHmmss").getTime()));
        }
        if (end != null) {
            selection += " and bill_date<=?";
            args.add(String.valueOf(DateUtil.strToDate(end, "yyyyMMddHHmmss").getTime()));
        }
        ArrayList<Bill> list = new ArrayList<>();
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("table_bill", columns, selection, args.toArray(new String[0]), null, null, "bill_date DESC");
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(new BillDataBaseBuilder().build(cursor));
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * Bills of one bill_category with budget_type fixed to "0" by the third argument, newest
     * first; null bounds are left out.
     */
    public ArrayList<Bill> getLifeBillListByCategory(String account, String CategoryId, String start, String end) {
        String selection = "bill_to_account=? and bill_category=? and budget_type=? and data_state=0";
        if (start != null) {

            String startll = String.valueOf(DateUtil.strToDate(start, "yyyyMMddHHmmss").getTime());
            selection += " and bill_date>=" + startll;
        }
        if (end != null) {
            String endll = String.valueOf(DateUtil.strToDate(end, "yyyyMMddHHmmss").getTime());
            selection += " and bill_date<=" + endll;
        }
        ArrayList<Bill> list = new ArrayList<>();

        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {account, CategoryId, "0"};


        Cursor cursor = db.query("table_bill", columns, selection, selectionArgs, null, null, "bill_date DESC");
        if (cursor != null) {
            Bill bill;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                bill = new BillDataBaseBuilder().build(cursor);
                list.add(bill);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return list;
    }
    //只返回几条数据 给首页使用，减少查询

    public ArrayList<Bill> getLifeBillListForHomeFragment(String account, int many) {
        // Rows are read newest first and the loop stops once many bills have been added.
        String selection = "bill_to_account=? and budget_type=? and data_state=0";

        ArrayList<Bill> list = new ArrayList<>();
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {account, "0"};
        Cursor cursor = db.query("table_bill", columns, selection, selectionArgs, null, null, "bill_date DESC");
        if (cursor != null) {
            Bill bill;
            int num = 0;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                bill = new BillDataBaseBuilder().build(cursor);
                list.add(bill);
                // With many = 3, rows are added at num 0, 1 and 2, and the break fires at num 2
                // after the third add. If many is 0 or below, num never equals many - 1, so every
                // row is returned.
                if (num == many - 1) {
                    break;
                }
                num = num + 1;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * Returns the newest bill of the account with sync_state 1, whatever its data_state, or null
     * when none exists.
     */
    public Bill getUnuploadBill(String accout) {
        Bill bill = null;
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {accout, "1"};

        Cursor cursor = db.query("table_bill", columns, " bill_to_account=? and sync_state=?", selectionArgs, null, null, "bill_date DESC");
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                bill = new BillDataBaseBuilder().build(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return bill;
    }

    /**
     * Counts the account's sync_state=1 rows from the size of the full-column query.
     */
    public int getUnuploadBillNum(String accout) {
        int value = 0;
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {accout, "1"};
        Cursor cursor = db.query("table_bill", columns, " bill_to_account=? and sync_state=?", selectionArgs, null, null, null);
        if (cursor != null) {
            value = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return value;
    }

    /**
     * Each row overwrites bill, so if several live rows shared the id, the last one in bill_date
     * DESC order, the earliest-dated, would be returned; no match gives null.
     */
    public Bill getBillById(String id) {
        Bill bill = null;
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {id};

        Cursor cursor = db.query("table_bill", columns, "_id=? and data_state=0", selectionArgs, null, null, "bill_date DESC");
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                bill = new BillDataBaseBuilder().build(cursor);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return bill;
    }

    /**
     * Returns the live rows of budget type "0" for the account as an open cursor, newest first;
     * neither the cursor nor the database is closed here.
     */
    public Cursor getLifeBillListCursor(String account) {
        String selection = "bill_to_account=? and budget_type=? and data_state=0";
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {account, "0"};
        return db.query("table_bill", columns, selection, selectionArgs, null, null, "bill_date DESC");
    }

    /**
     * Fixes the budget type to "0".
     */
    public double countLifeBillAmountSum(String account, String billType, Date start, Date end) {
        return countBillAmountSum(account, billType, "0", start, end);
    }

    /**
     * Sums bill_amount over live rows of one type. An empty budgetType drops both the budget_type
     * clause and its argument, and date bounds are inlined as millisecond literals.
     */
    public double countBillAmountSum(String account, String billType, String budgetType, Date start, Date end) {
        double res = 0;
        // The trailing space lets the optional budget_type clause be appended directly.
        String sql = "select sum(bill_amount) as amount_sum from table_bill where bill_to_account=? and data_state=0 and bill_type=? ";
        if (!TextUtils.isEmpty(budgetType)) {
            sql += "and budget_type=?";
        }

        if (start != null) {
            String startll = String.valueOf(start.getTime());
            sql += " and bill_date>=" + startll;
        }
        if (end != null) {
            String endll = String.valueOf(end.getTime());
            sql += " and bill_date<=" + endll;
        }
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = TextUtils.isEmpty(budgetType)
                ? new String[]{account, billType}
                : new String[]{account, billType, budgetType};
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            // SUM yields a single row, so only the first row is read and the loop breaks at once.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                res = cursor.getDouble(cursor.getColumnIndex("amount_sum"));
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return res;

    }

    /**
     * Same sum restricted to one bill_category and budget_type "0".
     */
    public double countLifeBillAmountSumByTwoLevelCategory(String account, String categoryid, Date start, Date end) {
        double res = 0;
        String sql = "select sum(bill_amount) as amount_sum from table_bill where bill_to_account=? and data_state=0 and bill_category=? and budget_type=? ";
        if (start != null) {
            String startll = String.valueOf(start.getTime());
            sql += " and bill_date>=" + startll;
        }
        if (end != null) {
            String endll = String.valueOf(end.getTime());
            sql += " and bill_date<=" + endll;
        }
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {account, categoryid, "0"};
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                res = cursor.getDouble(cursor.getColumnIndex("amount_sum"));
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return res;
    }

    /**
     * Counts the matching rows rather than summing them; the count is returned as a double.
     */
    public double countLifeBillSumByTwoLevelCategory(String account, String categoryid, Date start, Date end) {
        double res = 0;
        String sql = "select * from table_bill where bill_to_account=? and data_state=0 and bill_category=? and budget_type=? ";
        if (start != null) {
            String startll = String.valueOf(start.getTime());
            sql += " and bill_date>=" + startll;
        }
        if (end != null) {
            String endll = String.valueOf(end.getTime());
            sql += " and bill_date<=" + endll;
        }
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {account, categoryid, "0"};
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            res = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return res;
    }

    public double countLifeBillSumByType(String account, String type, Date start, Date end) {
        double res = 0;
        // The date clauses are collected first and appended after the fixed conditions in the
        // query below.
        String selection = "";
        if (start != null) {
            String startll = String.valueOf(start.getTime());
            selection += " and bill_date>=" + startll;
        }
        if (end != null) {
            String endll = String.valueOf(end.getTime());
            selection += " and bill_date<=" + endll;
        }
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {account, type, "0"};
        Cursor cursor = db.query("table_bill", columns, "bill_to_account=? and data_state=0 and bill_type=? and budget_type=? " + selection, selectionArgs, null, null, null);
        if (cursor != null) {
            res = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return res;
    }

    public ArrayList<Bill> getLifeBillByOneCategory(String account, String id, String start, String end) {
        // Both bounds are converted unconditionally, unlike the other list methods, which skip a
        // null bound.
        String startll = String.valueOf(DateUtil.strToDate(start, "yyyyMMddHHmmss").getTime());
        String endll = String.valueOf(DateUtil.strToDate(end, "yyyyMMddHHmmss").getTime());
        ArrayList<Bill> list = new ArrayList<>();
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {account, id, "0", startll, endll};
        // The inner join keeps only bills whose category row has parent_id equal to id, so it
        // gathers every bill filed under any child of that category. The filters sit in the ON
        // clause, which for an inner join acts like a WHERE clause, and b.* keeps only bill
        // columns for the builder.
        Cursor cursor = db.rawQuery("select b.* from table_bill as b inner join table_bill_category as c on b.bill_to_account=? and b.data_state=0 and b.bill_category=c._id and c.parent_id=? and b.budget_type=? and b.bill_date>=? and b.bill_date<=?", selectionArgs);
        if (cursor != null) {
            Bill bill;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                bill = new BillDataBaseBuilder().build(cursor);
                list.add(bill);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * Sums live bills linked to one budget_id with budget_type "1" and the given bill_type; the
     * single SUM row is read the same way as in countBillAmountSum.
     */
    public double countWishBillAmountSum(String account, String wishid, String billType, Date start, Date end) {
        double res = 0;
        String sql = "select sum(bill_amount) as amount_sum from table_bill where bill_to_account=? and data_state=0 and budget_id=? and budget_type=? and bill_type=?";

        if (start != null) {
            String startll = String.valueOf(start.getTime());
            sql += " and bill_date>=" + startll;
        }
        if (end != null) {
            String endll = String.valueOf(end.getTime());
            sql += " and bill_date<=" + endll;
        }
        SQLiteDatabase db = mMmSQLiteOpenHelper.getReadableDatabase();
        String[] selectionArgs = {account, wishid, "1", billType};
        Cursor cursor = db.rawQuery(sql, selectionArgs);

        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                res = cursor.getDouble(cursor.getColumnIndex("amount_sum"));
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return res;

    }


}
