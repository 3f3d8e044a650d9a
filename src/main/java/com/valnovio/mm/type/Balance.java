/*
 * Serializable pair of an avg string and an int rate.
 */
package com.valnovio.mm.type;

import java.io.Serializable;

public class Balance implements Serializable, IType {
	public String avg;
	public int rate;

}
