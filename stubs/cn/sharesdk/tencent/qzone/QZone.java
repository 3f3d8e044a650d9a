/*
 * Stand-in for the ShareSDK social sign-in/share SDK: the QQ (QZone) platform.
 */
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = "QZone";

	public QZone(Context context) {
		super(context, NAME);
	}
}
