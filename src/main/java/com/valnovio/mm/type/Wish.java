/*
 * A wish (something saved towards) as table_wish keeps it. Amounts are cents: budgetAmount is the
 * goal, storageAmount what has been put in so far.
 */
package com.valnovio.mm.type;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable, Date fields included, so a whole wish can be put in an Intent or Bundle extra.
 */
public class Wish implements IType, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The STATE_* values go in state; TEMPLATE_TYPE_NEW goes in templateType.
	 */
	public static final int STATE_NORMAL = 0; // 进行中
	public static final int STATE_FINISH = 1; // 已完成
	public static final int TEMPLATE_TYPE_NEW = 0; // 自定义心愿

	private String id; // 本地ID (UUID)
	private String accountId; // 所属账户
	private String name; // 名称
	/**
	 * A double in cents, so a 20.00 goal is 2000; getCompleteDegree divides by it.
	 */
	private double budgetAmount; // 目标金额(分)
	/**
	 * Not capped by budgetAmount; when it passes the goal, getCompleteDegree goes above 100.
	 */
	private double storageAmount; // 已存金额(分)
	private String imageUrl; // 图片
	private Date startTime;
	private Date endTime; // 预期完成日期
	private Date finishTime; // 完成日期
	/**
	 * An int field starts at 0, so a new Wish is STATE_NORMAL until set.
	 */
	private int state; // STATE_NORMAL / STATE_FINISH
	private int dataState; // 1 已删除
	private int syncState; // 1 待上传
	private String remark;
	private String tag; // 标签, 以，分隔
	private String templateId; // 模板ID
	/**
	 * TEMPLATE_TYPE_NEW (0) is also what a new Wish holds here, since an int field starts at 0.
	 */
	private int templateType;
	private String groupId;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getBudgetAmount() {
		return budgetAmount;
	}

	public void setBudgetAmount(double budgetAmount) {
		this.budgetAmount = budgetAmount;
	}

	public double getStorageAmount() {
		return storageAmount;
	}

	public void setStorageAmount(double storageAmount) {
		this.storageAmount = storageAmount;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Date finishTime) {
		this.finishTime = finishTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public int getTemplateType() {
		return templateType;
	}

	public void setTemplateType(int templateType) {
		this.templateType = templateType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * Percent of the goal saved so far, e.g. 620 of 2000 gives 31; 0 when there is no goal.
	 */
	public int getCompleteDegree() {
		// This also handles a zero goal. Double division by zero gives Infinity, which would cast
		// to Integer.MAX_VALUE; a negative goal returns 0 as well.
		if (budgetAmount <= 0) {
			return 0;
		}
		// The cast truncates toward zero, so 1999 of 2000 gives 99, not 100. 2500 of 2000 gives
		// 125, and a negative storage gives a negative percent.
		return (int) (storageAmount * 100 / budgetAmount);
	}
}
