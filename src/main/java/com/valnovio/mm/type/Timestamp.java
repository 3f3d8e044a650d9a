/*
 * Serializable span with an address, start and end times, and attached bills. billList starts
 * empty rather than null.
 */
package com.valnovio.mm.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Timestamp implements IType, Serializable {
	private static final long serialVersionUID = 1L;

	public int id = 0;
	public String address;
	public Date startTime;
	public Date endTime;
	public ArrayList<Bill> billList = new ArrayList<Bill>();

}
