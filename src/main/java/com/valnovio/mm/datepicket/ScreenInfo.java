/*
 * Reads the pixel height of an activity's default display once, when constructed; later changes
 * such as rotation are not seen.
 */
package com.valnovio.mm.datepicket;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size of an activity's display, in pixels.
 */
public class ScreenInfo {

	private int height;

	public ScreenInfo(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		height = metric.heightPixels;
	}

	public int getHeight() {
		return height;
	}
}
