/*
 * Interface fields are implicitly public static final, so these two are shared constants, not
 * per-object state.
 */
package com.valnovio.mm.type;

public interface IType {
	public String mRespnseCode = "";
	public String mRespnseMsg = "";
}
