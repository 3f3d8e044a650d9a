/*
 * Serializable pair of a time string and a double rate.
 */
package com.valnovio.mm.type;

import java.io.Serializable;

public class HappyRank implements IType, Serializable {
	public String time;
	public double rate;

}
