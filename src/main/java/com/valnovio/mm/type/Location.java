/*
 * Serializable point with latitude, longitude, address and date, plus two remark strings and a
 * toAccount.
 */
package com.valnovio.mm.type;

import java.io.Serializable;

public class Location implements IType,Serializable {
	private static final long serialVersionUID = 1L;
	
	public int id;
	public String remark1;
	public String remark2;
	public String date;
	public double latitude;
	public double longitude;
	public String address;
	public String toAccount;
	
}
