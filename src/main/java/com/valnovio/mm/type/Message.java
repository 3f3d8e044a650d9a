/*
 * Serializable message entry. isReaded defaults to false, so a new Message counts as unread until
 * it is set.
 */
package com.valnovio.mm.type;

import java.io.Serializable;

public class Message implements IType,Serializable { 
	private static final long serialVersionUID = 1L; 
	public boolean isReaded; //是否已读
	
	public String id;//id
	public String title; //标题
	public String time; //时间
	public String content; //内容
	public String url; //h5,url
	public String picUrl; //默认图片
}
