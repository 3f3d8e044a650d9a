/*
 * Stand-in for the Umeng analytics SDK: the session and event calls the screens make. Nothing is
 * counted or sent; the calls do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
