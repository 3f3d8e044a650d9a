/*
 * One bill (a spending or an income) as table_bill keeps it. amount is whole cents as a digit string
 * ("1234" = 12.34) and date is "yyyyMMddHHmmss"; BillDataBaseBuilder maps it to and from rows.
 */
package com.valnovio.mm.type;

import java.io.Serializable;

/**
 * Serializable so a bill can ride in an Intent extra, as AlarmReceiver sends best_bill.
 */
public class Bill implements IType, Serializable {
	/**
	 * Kept at 1 so serialized bills still read back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String cid; // 本地ID (UUID)
	private String sid; // 服务器ID
	/**
	 * Compared as text: AlarmReceiver tests "2".equals(type), so a null type counts as not
	 * spending.
	 */
	private String type; // 1 收入 / 2 支出
	/**
	 * Held as text but parsed with Double.parseDouble to compare amounts, so it must be a plain
	 * number or the parse throws.
	 */
	private String amount; // 金额(分)
	private String localeImage; // 本地图片 file://...
	private String serverImage; // 服务器图片
	private String category; // 分类ID
	/**
	 * Fixed-width digits from year down to second make text order match time order, which lets a
	 * day range be given as two such strings.
	 */
	private String date; // yyyyMMddHHmmss
	private String address; // 地址
	private String longitude;
	private String latitude;
	private String value; // 0 好 / 1 坏 / 2 一般
	/**
	 * budgetType says which of the two this names: 0 points to a budget, 1 to a wish.
	 */
	private String budgetId; // 预算ID或心愿ID
	private int budgetType; // 0 生活 / 1 心愿
	private int syncState; // 1 待上传
	/**
	 * A deleted bill keeps its object and id with dataState 1, so readers must filter on this
	 * flag.
	 */
	private int dataState; // 1 已删除
	private String toAccount; // 所属账户
	private String remark1; // 备注
	private String remark2;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getLocaleImage() {
		return localeImage;
	}

	public void setLocaleImage(String localeImage) {
		this.localeImage = localeImage;
	}

	public String getServerImage() {
		return serverImage;
	}

	public void setServerImage(String serverImage) {
		this.serverImage = serverImage;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getBudgetId() {
		return budgetId;
	}

	public void setBudgetId(String budgetId) {
		this.budgetId = budgetId;
	}

	public int getBudgetType() {
		return budgetType;
	}

	public void setBudgetType(int budgetType) {
		this.budgetType = budgetType;
	}

	public int getSyncState() {
		return syncState;
	}

	public void setSyncState(int syncState) {
		this.syncState = syncState;
	}

	public int getDataState() {
		return dataState;
	}

	public void setDataState(int dataState) {
		this.dataState = dataState;
	}

	public String getToAccount() {
		return toAccount;
	}

	public void setToAccount(String toAccount) {
		this.toAccount = toAccount;
	}

	public String getRemark1() {
		return remark1;
	}

	public void setRemark1(String remark1) {
		this.remark1 = remark1;
	}

	public String getRemark2() {
		return remark2;
	}

	public void setRemark2(String remark2) {
		this.remark2 = remark2;
	}
}
