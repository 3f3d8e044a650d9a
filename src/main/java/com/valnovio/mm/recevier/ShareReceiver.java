/*
 * Handles taps on share notifications. A resend tap shares the serialized ShareContent again and
 * reports the outcome through NotifyUtil. Any other tap only shows the earlier result carried in
 * the share_result extra. Success is shown as a text notice, and failure as a notice built from
 * the content.
 */
package com.valnovio.mm.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

import com.valnovio.mm.share.Share;
import com.valnovio.mm.share.ShareContent;
import com.valnovio.mm.share.ShareListener;
import com.valnovio.mm.type.SinaWeiboUser;
import com.valnovio.mm.utils.NotifyUtil;

import java.util.List;

/**
 * Handles taps from the share notification, either resending the failed share to its platform or
 * reporting the last share result.
 */
public class ShareReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// 是否为点击重发按钮
		boolean isAgain = intent.getBooleanExtra("share_again", false);
		// 分享的内容, 带着分享平台
		final ShareContent content = (ShareContent) intent.getSerializableExtra("content");
		if (isAgain) {
			Share share = new Share(context);
			NotifyUtil.show(context, "分享发送中....");
			// The listener is set before shareAgain so the callbacks reach it. Only error and
			// completion show a notice; cancel, friend-list and authorization callbacks do
			// nothing.
			share.setShareListener(new ShareListener() {

				@Override
				public void shareErro(String message) {
					// Any failure shows the platform's failure notice again.
					NotifyUtil.show(context, content);
				}

				@Override
				public void shareComplete() {
					NotifyUtil.show(context, "分享成功");

				}

				@Override
				public void shareCancel() {
				}

				@Override
				public void friendslistErro() {
				}

				@Override
				public void friendslistComplete(List<SinaWeiboUser> resultList) {
				}

				@Override
				public void authorizeErro() {
				}

				@Override
				public void authorizeComplete(Platform platform) {
				}

				@Override
				public void authorizeCancel() {
				}
			});
			share.shareAgain(content);
		} else {
			// 是否分享成功
			boolean isSuccess = intent.getBooleanExtra("share_result", false);
			if (isSuccess) {
				NotifyUtil.show(context, "分享成功");
			} else {
				NotifyUtil.show(context, content);
			}
		}
	}
}
