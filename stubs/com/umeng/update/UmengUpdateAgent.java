/*
 * Stand-in for the Umeng self-update SDK: the update checks MainActivity starts. There is no
 * update server, so no update is ever found and the calls do nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void setDefault() {
	}

	public static void silentUpdate(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}
