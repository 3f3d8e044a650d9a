/*
 * Stand-in for the ShareSDK social sign-in/share SDK: the WeChat Moments platform. It needs no
 * sign-in, only the WeChat client, which the stand-in counts as present.
 */
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";

	/** A Moments post: shareType 2 is an image. */
	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public int shareType;
	}

	public WechatMoments(Context context) {
		super(context, NAME);
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
