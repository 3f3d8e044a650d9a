/*
 * A bill category as table_bill_category keeps it. parentId "0" marks a first-level category; a
 * second-level one holds its parent's id. useState 1 shows it in the pick grid, 0 hides it.
 */
package com.valnovio.mm.type;

import android.content.Context;
import android.text.TextUtils;

import com.valnovio.mm.db.BillCategoryBaseHelper;

import java.io.Serializable;

public class BillCategory implements IType, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Colour of a category with no name; colour users treat it as "pick one from your palette".
	 */
	public static final int DefaultColor = 0xFFB0B0B0;

	// 一级分类颜色, chosen by name
	private static final int[] COLORS = { 0xFFFD4A48, 0xFFFFAF32, 0xFF65E133, 0xFF327DFA,
			0xFF643196, 0xFF00CC63, 0xFF01AFE4, 0xFFF06EAA, 0xFFB8860B, 0xFF008B8B, 0xFFDA70D6,
			0xFFFF4500 };

	private String id; // 本地ID
	private String sid; // 服务器ID
	private String name; // 名称
	private String type; // 1 收入 / 2 支出
	private String toAccount; // 所属账户
	private int dataState; // 1 已删除
	private int syncState; // 1 待上传
	private int usedCount; // 使用次数
	private String kindId; // 系统分类ID
	private String parentId; // 父级ID, 一级为0
	private int useState; // 1 使用 / 0 不使用
	private String updateTime; // 更新时间
	private int order; // 排序
	private String keyword; // 搜索关键字

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getToAccount() {
		return toAccount;
	}

	public void setToAccount(String toAccount) {
		this.toAccount = toAccount;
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

	public int getUsedCount() {
		return usedCount;
	}

	public void setUsedCount(int usedCount) {
		this.usedCount = usedCount;
	}

	public String getKindId() {
		return kindId;
	}

	public void setKindId(String kindId) {
		this.kindId = kindId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getUseState() {
		return useState;
	}

	public void setUseState(int useState) {
		this.useState = useState;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * The same name always gets the same colour, so a category keeps its colour across screens.
	 */
	public int getColorForName() {
		if (TextUtils.isEmpty(name)) {
			return DefaultColor;
		}
		return COLORS[(name.hashCode() & 0x7fffffff) % COLORS.length];
	}

	/**
	 * Colour of the parent category, so a second-level cell matches its first-level section.
	 */
	public int getColorForParentId(Context context) {
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(context);
		BillCategory parent = helper.getBillCategoryById(toAccount, parentId);
		if (parent == null) {
			return DefaultColor;
		}
		return parent.getColorForName();
	}
}
