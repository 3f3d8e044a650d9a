/*
 * One deposit into or withdrawal from a wish, as table_wish_record keeps it. amount is cents.
 */
package com.valnovio.mm.type;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable like Wish, so a record can travel in an Intent extra.
 */
public class WishAmountRecord implements IType, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A deposit of 5.00 is stored as TYPE_SAVE with amount 500.
	 */
	public static final int TYPE_SAVE = 1; // 存入
	public static final int TYPE_TAKE = 2; // 取出

	private String id; // 本地ID (UUID)
	private String accountId; // 所属账户
	/**
	 * Id of the Wish the amount belongs to, matching Wish.getId.
	 */
	private String wishId; // 心愿ID
	/**
	 * A new record starts with type 0, which is neither TYPE_SAVE nor TYPE_TAKE, so it must be set
	 * before use.
	 */
	private int type; // TYPE_SAVE / TYPE_TAKE
	/**
	 * Cents as a double, so 12.34 is 1234.0.
	 */
	private double amount; // 金额(分)
	private String remark;
	/**
	 * A Date, unlike Bill's yyyyMMddHHmmss text.
	 */
	private Date time; // 时间
	private int dataState; // 1 已删除
	private int syncState; // 1 待上传

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getWishId() {
		return wishId;
	}

	public void setWishId(String wishId) {
		this.wishId = wishId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getDataState() {
		return dataState;
	}

	public void setDataState(int dataState) {
		this.dataState = dataState;
	}

	public int getSyncState() {
		return syncState;
	}

	public void setSyncState(int syncState) {
		this.syncState = syncState;
	}
}
