/*
 * Loads native library mm at class initialization and exposes its getDesKey function.
 */
package com.valnovio.mm.utils;

public class JniUtil {

	static {
		System.loadLibrary("mm");
	}

	public native static String getDesKey();

}
