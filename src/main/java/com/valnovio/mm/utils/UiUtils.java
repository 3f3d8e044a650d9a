package com.valnovio.mm.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.File;

/**
 * Screen sizes, dp conversion, double-tap guard and local file checks for views.
 */
public class UiUtils {

	// 两次点击的最短间隔(毫秒)
	private static final long CLICK_INTERVAL = 500;
	private static long lastClickTime;

	/**
	 * True when this tap follows the previous one within CLICK_INTERVAL, so the caller ignores it.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long interval = time - lastClickTime;
		if (interval >= 0 && interval < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * Whether a local picture exists; takes a path or a "file://" address, false for empty.
	 */
	public static boolean fileIsExists(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		return new File(path.replace("file://", "")).exists();
	}
}
