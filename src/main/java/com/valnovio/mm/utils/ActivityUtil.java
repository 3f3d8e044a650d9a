package com.valnovio.mm.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valnovio.mm.R;

/**
 * Moves between screens. Going forward slides in from the right, going back from the left,
 * unless the caller names other animations. A request code of 0 or more starts the screen for a
 * result; -1 just starts it. With finish true the current screen closes.
 */
public class ActivityUtil {

	public static void next(Activity activity, Class<?> cls) {
		next(activity, cls, null, -1, R.anim.in_from_right, R.anim.out_to_left, false);
	}

	public static void next(Activity activity, Class<?> cls, boolean finish) {
		next(activity, cls, null, -1, R.anim.in_from_right, R.anim.out_to_left, finish);
	}

	public static void next(Activity activity, Class<?> cls, Bundle bundle, int requestCode) {
		next(activity, cls, bundle, requestCode, R.anim.in_from_right, R.anim.out_to_left, false);
	}

	public static void next(Activity activity, Class<?> cls, int enterAnim, int exitAnim) {
		next(activity, cls, null, -1, enterAnim, exitAnim, false);
	}

	public static void next(Activity activity, Class<?> cls, int enterAnim, int exitAnim,
			boolean finish) {
		next(activity, cls, null, -1, enterAnim, exitAnim, finish);
	}

	public static void next(Activity activity, Class<?> cls, Bundle bundle, int requestCode,
			int enterAnim, int exitAnim) {
		next(activity, cls, bundle, requestCode, enterAnim, exitAnim, false);
	}

	public static void next(Activity activity, Class<?> cls, Bundle bundle, int requestCode,
			int enterAnim, int exitAnim, boolean finish) {
		Intent intent = new Intent(activity, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (requestCode >= 0) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			activity.startActivity(intent);
		}
		if (finish) {
			activity.finish();
		}
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	public static void goBack(Activity activity) {
		activity.finish();
		activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * Closes the screen with a result; the bundle (may be null) goes back as the result's extras.
	 */
	public static void goBackWithResult(Activity activity, int resultCode, Bundle bundle) {
		Intent intent = new Intent();
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.setResult(resultCode, intent);
		goBack(activity);
	}

	/**
	 * Opens cls on a cleared task, so no earlier screen is left behind it (e.g. back to login).
	 */
	public static void backActivityWithClearTop(Activity activity, Class<?> cls) {
		Intent intent = new Intent(activity, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
		activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
