package com.valnovio.mm.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

import com.valnovio.mm.share.Share;
import com.valnovio.mm.share.ShareListener;
import com.valnovio.mm.type.SinaWeiboUser;
import com.valnovio.mm.utils.NotifyUtil;

import java.util.List;

/**
 * Handles taps from the share notification, either resending the weibo or reporting the last share
 * result.
 */
public class ShareReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// 是否为点击重发按钮
		boolean isAgain = intent.getBooleanExtra("share_again", false);
		if (isAgain) {
			Share share = new Share(context);
			// The resend begins before the listener is set, so a result delivered during
			// shareAgain() would reach no listener.
			share.shareAgain();
			NotifyUtil.show(context, "微博发送中...");
			share.setShareListener(new ShareListener() {

				@Override
				public void shareErro(String message) {
					// Any failure shows the default notice. Failures are not retried here.
					NotifyUtil.show(context);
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
		} else {
			// 是否分享成功
			boolean isSuccess = intent.getBooleanExtra("share_result", false);
			// A missing "share_result" counts as failure.
			if (isSuccess) {
				NotifyUtil.show(context, "分享成功");
			} else {
				NotifyUtil.show(context);
			}
		}
	}
}
