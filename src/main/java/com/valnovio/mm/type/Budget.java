/*
 * Budget record with a local id and serverId. GlobalObject parses amount as a number and uses
 * endDate as the end of the month's spending range.
 */
package com.valnovio.mm.type;

import java.io.Serializable;
import java.util.Date;

public class Budget implements Serializable, IType {
	private static final long serialVersionUID = 1L;
	public String id; // ID
	public String serverId; // 网络ID
	public int type; // 预算分类
	public String amount; // 金额
	public int planState; // 预算计划完成状态
	public Date finishDate; // 预算完成日期
	public String name; // 名字
	public String account; // 账号
	public int order;
	public int syncState = 1; // 同步状态
	public Date startDate; // 预算开始日期
	public Date endDate; // 预算结束日期
	public int dataState = 0; // 标记是否已删除
}
