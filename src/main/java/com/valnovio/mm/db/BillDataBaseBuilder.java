/*
 * Converts between Bill objects and rows of a bill table, with one column constant per field.
 * build reads a cursor row by column name, and deconstruct produces ContentValues for an insert or
 * update. Neither method knows the table name or runs a query. bill_date is stored as epoch
 * milliseconds, while Bill carries it as text in the yyyyMMddHHmmss pattern, so each direction
 * converts through DateUtil. budget_type, data_state and sync_state are read as ints, and the
 * amount, the coordinates and the other fields stay strings.
 */
package com.valnovio.mm.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.valnovio.mm.type.Bill;
import com.valnovio.mm.utils.DateUtil;

import java.util.Date;

public class BillDataBaseBuilder {

	private static final String cid = "_id";
	private static final String sid = "sid";
	private static final String billType = "bill_type";
	private static final String billAmount = "bill_amount";
	private static final String billLocaleImage = "bill_locale_image";
	private static final String billServerImage = "bill_server_image";
	private static final String billCategory = "bill_category";
	private static final String billDate = "bill_date";
	private static final String billAddress = "bill_address";
	private static final String longitude = "longitude";
	private static final String latitude = "latitude";
	private static final String billValue = "bill_value";
	private static final String billbudgetID = "budget_id";
	private static final String billbudgetType = "budget_type";
	private static final String billsync_state = "sync_state";
	private static final String billdataState = "data_state";
	private static final String billToAccount = "bill_to_account";
	private static final String remark1 = "remark1";
	private static final String remark2 = "remark2";
	
	/***
	 * 构建数据库对象
	 */
	public Bill build(Cursor c){
		// Indexes are found by name, so the cursor must select every one of these columns for the
		// getters below to read them.
		int columnCid = c.getColumnIndex(cid);
		int columnSid = c.getColumnIndex(sid);
		int columnBillType = c.getColumnIndex(billType);
		int columnBillAmount = c.getColumnIndex(billAmount);
		int columnBillLocaleImage = c.getColumnIndex(billLocaleImage);
		int columnbillServerImage = c.getColumnIndex(billServerImage);
		int columnBillCategory = c.getColumnIndex(billCategory);
		int columnBillDate = c.getColumnIndex(billDate);
		int columnBillAddress = c.getColumnIndex(billAddress);
		int columnBilllongitude = c.getColumnIndex(longitude);
		int columnBilllatitude = c.getColumnIndex(latitude);
		int columnBillValue = c.getColumnIndex(billValue);
		int columnbillsync_state = c.getColumnIndex(billsync_state);
		int columnBillToAccount = c.getColumnIndex(billToAccount);
		int columnbilldataState = c.getColumnIndex(billdataState);
		int columnbillbudgetID = c.getColumnIndex(billbudgetID);
		int columnbillbudgetType = c.getColumnIndex(billbudgetType);
		int columnRemark1 = c.getColumnIndex(remark1);
		int columnRemark2 = c.getColumnIndex(remark2);
		
		Bill bill = new Bill();
		bill.setCid(c.getString(columnCid));
		bill.setSid(c.getString(columnSid));
		bill.setType(c.getString(columnBillType));
		bill.setAmount(c.getString(columnBillAmount));
		bill.setLocaleImage(c.getString(columnBillLocaleImage));
		bill.setServerImage(c.getString(columnbillServerImage));
		
		bill.setCategory(c.getString(columnBillCategory));
		// The stored milliseconds are formatted back to yyyyMMddHHmmss, which keeps whole seconds
		// only; a value 1500 ms past a second is shown at that second.
		bill.setDate(DateUtil.dateToStr(new Date(c.getLong(columnBillDate)), "yyyyMMddHHmmss"));
		
		bill.setAddress(c.getString(columnBillAddress));
		bill.setLongitude(c.getString(columnBilllongitude));
		bill.setLatitude(c.getString(columnBilllatitude));
		bill.setValue(c.getString(columnBillValue));
		bill.setBudgetId(c.getString(columnbillbudgetID));
		bill.setBudgetType(c.getInt(columnbillbudgetType));
		bill.setDataState(c.getInt(columnbilldataState));
		bill.setSyncState(c.getInt(columnbillsync_state));
		bill.setToAccount(c.getString(columnBillToAccount));
		bill.setRemark1(c.getString(columnRemark1));
		bill.setRemark2(c.getString(columnRemark2));
		return bill;
	}
	
	/***
	 * 表字段装换
	 */
	public ContentValues deconstruct(Bill bill) {
		ContentValues values = new ContentValues();

		// The _id column is filled from cid, so an insert uses the bill's own id instead of one
		// chosen by SQLite.
		values.put(cid, bill.getCid());
		values.put(sid, bill.getSid());
		values.put(billType, bill.getType());
		values.put(billAmount, bill.getAmount());
		values.put(billLocaleImage, bill.getLocaleImage());
		values.put(billServerImage, bill.getServerImage());
		values.put(billCategory, bill.getCategory());
		
		// bill.getDate() must follow yyyyMMddHHmmss, because the millisecond value of the parsed
		// Date is what the column stores; build turns it back into the same text.
		values.put(billDate, DateUtil.strToDate(bill.getDate(),"yyyyMMddHHmmss").getTime());
		values.put(billAddress, bill.getAddress());
		values.put(longitude, bill.getLongitude());
		values.put(latitude, bill.getLatitude());
		values.put(billValue, bill.getValue());
		values.put(billbudgetID, bill.getBudgetId());
		values.put(billbudgetType, bill.getBudgetType());
		values.put(billdataState, bill.getDataState());
		values.put(billsync_state, bill.getSyncState());
		values.put(billToAccount, bill.getToAccount());
		values.put(remark1, bill.getRemark1());
		values.put(remark2, bill.getRemark2());
		return values;
	}
	
}
