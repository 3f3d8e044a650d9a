/*
 * A Sina Weibo friend as the platform's friend list gives it (see SinaWeiboUserParser).
 */
package com.valnovio.mm.type;

import java.io.Serializable;

public class SinaWeiboUser implements IType, Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String nick; // 昵称
	public String avatar; // 头像地址
}
