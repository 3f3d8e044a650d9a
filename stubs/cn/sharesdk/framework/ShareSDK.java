/*
 * Stand-in for the ShareSDK social sign-in/share SDK: hands out the platform stand-ins by name.
 * No network.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	/** Nothing to set up: the platforms keep their sessions in shared preferences. */
	public static void initSDK(Context context) {
	}

	/** The platform of that name, or null for a name the stand-in does not know. */
	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(context);
		} else if (QZone.NAME.equals(name)) {
			return new QZone(context);
		} else if (WechatMoments.NAME.equals(name)) {
			return new WechatMoments(context);
		}
		return null;
	}
}
