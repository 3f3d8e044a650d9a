/*
 * Serializable user record. budgets starts as an empty list, so it is never null on a new User.
 */
package com.valnovio.mm.type;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements IType,Serializable {
	
	private static final long serialVersionUID = 1L;

	public String id;
	public String nick;
	public int userType;
	public String avatar;
	public String userId;
	public ArrayList<Budget> budgets = new ArrayList<Budget>();
}
