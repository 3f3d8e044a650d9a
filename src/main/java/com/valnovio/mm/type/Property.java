/*
 * Dated amount for an account, with a local id and serverId. Sync and delete states both start at
 * 0.
 */
package com.valnovio.mm.type;

import java.util.Date;

public class Property  implements IType {
	public String id;
	public String account;
	public double amount;
	public Date date;
	public int syncState = 0; //同步状态
	public int dataState = 0; //数据状态，标记是否删除
	public String serverId;
}
