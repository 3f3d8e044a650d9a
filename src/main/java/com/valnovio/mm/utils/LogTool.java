/*
 * Wraps android.util.Log and Toast behind a single DEBUG switch, prefixing each log line with the
 * calling class and method; with DEBUG false, its initial value, every method does nothing.
 */
package com.valnovio.mm.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 日志类
 * 
 */
public class LogTool {
	/**
	 * Public and non-final, so other code can switch output on at runtime.
	 */
	public static boolean DEBUG = false;
	public static final String TAG = "base";

	public static void show(Context context, String str) {
		if (DEBUG) {
			Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
		}
	}

	public static void v(String msg) {
		if (DEBUG) {
			Log.v(TAG, buildMessage(msg));
		}
	}

	public static void v(String msg, Throwable thr) {
		if (DEBUG) {
			Log.v(TAG, buildMessage(msg), thr);
		}
	}

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(TAG, buildMessage(msg));
		}
	}

	public static void d(String msg, Throwable thr) {
		if (DEBUG) {
			Log.d(TAG, buildMessage(msg), thr);
		}
	}

	public static void i(String msg) {
		if (DEBUG) {
			Log.i(TAG, buildMessage(msg));
		}
	}

	public static void i(String msg, Throwable thr) {
		if (DEBUG) {
			Log.i(TAG, buildMessage(msg), thr);
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			Log.e(TAG, buildMessage(msg));
		}
	}

	public static void w(String msg) {
		if (DEBUG) {
			Log.w(TAG, buildMessage(msg));
		}
	}

	public static void w(String msg, Throwable thr) {
		if (DEBUG) {
			Log.w(TAG, buildMessage(msg), thr);
		}
	}

	public static void w(Throwable thr) {
		if (DEBUG) {
			Log.w(TAG, buildMessage(""), thr);
		}
	}

	public static void e(String msg, Throwable thr) {
		if (DEBUG) {
			Log.e(TAG, buildMessage(msg), thr);
		}
	}

	// 在消息前加上调用者的类名和方法名
	protected static String buildMessage(String msg) {
		// Index 0 is buildMessage, 1 the LogTool method, 2 its caller, giving e.g. Foo.bar(): msg;
		// calling buildMessage from any other depth would name the wrong frame.
		StackTraceElement caller = new Throwable().fillInStackTrace()
				.getStackTrace()[2];
		return caller.getClassName() + "." + caller.getMethodName() + "(): "
				+ msg;
	}
}
