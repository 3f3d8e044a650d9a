/*
 * Wraps ShareSDK for authorizing, sharing to Sina Weibo, QZone or WeChat Moments, and listing
 * Weibo follows. Every public operation first calls initPlatform, which replaces mPlatform and
 * registers this object as its action listener. SDK results therefore arrive at onCancel,
 * onComplete and onError and are forwarded to the ShareListener, which must be set beforehand.
 * shareAgain repeats a failed share on that share's own platform.
 */
package com.valnovio.mm.share;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valnovio.mm.parser.SinaWeiboUserParser;
import com.valnovio.mm.utils.ShareUtil;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享
 *
 */
public class Share implements PlatformActionListener, Serializable {
	private Platform mPlatform;
	private ShareListener listener;
	private Context mContext;
	/**
	 * This is static, so all Share instances share it. share sets it and onComplete clears it
	 * after a share.
	 */
	private static ShareContent mCurrentShare = null;
	private String mPlatformName;

	public Share(Context context) {
		ShareSDK.initSDK(context);
		mContext = context;
	}

	public void authorize(String plantformname) {
		initPlatform(plantformname);
		// An already valid session reports completion straight to the listener without calling the
		// SDK, so no onComplete callback follows.
		if (mPlatform.isValid()) {
			listener.authorizeComplete(mPlatform);
		} else {
			mPlatform.authorize();
		}
	}

	/**
	 * 分享反馈
	 */
	public void shareFeedBack(ShareContent shareContent) {
		// Always posts to Sina Weibo, with text only and no image or link.
		initPlatform(SinaWeibo.NAME);
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.text = shareContent.getText() + "@示例应用 ";
		mPlatform.share(sp);
	}

	/**
	 * 分享失败后重试
	 */
	public void shareAgain(ShareContent shareContent) {
		// Posts again to the platform of the failed share. Does nothing while the session is
		// invalid.
		initPlatform(shareContent.getPlatform_name());
		if (mPlatform.isValid()) {
			if (mPlatformName.equals(QZone.NAME)) {
				ShareUtil.updateQQPic(shareContent, mPlatform, listener);
				return;
			}
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.text = shareContent.getText() + "@示例应用 "
					+ "http://203.0.113.10:800/index.html";
			sp.imagePath = shareContent.getImg_path();
			mPlatform.share(sp);
		}
	}

	/**
	 * 分享
	 */
	public void share(ShareContent shareContent) {
		initPlatform(shareContent.getPlatform_name());
		// The content is stored before branching so a share held back for authorization can be
		// resumed by shareAgain.
		mCurrentShare = shareContent;
		// Weibo and QZone without a valid session pass the platform to authorizeComplete. Any
		// other name is treated as WeChat Moments, where an invalid platform becomes an error
		// message.
		if (mPlatformName.equals(SinaWeibo.NAME)) {
			if (mPlatform.isValid()) {
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.text = shareContent.getText() + "@示例应用 "
						+ "http://203.0.113.10:800/index.html";
				sp.imagePath = shareContent.getImg_path();
				mPlatform.share(sp);
			} else {
				listener.authorizeComplete(mPlatform);
			}
		} else if (mPlatformName.equals(QZone.NAME)) {
			if (mPlatform.isValid()) {
				ShareUtil.updateQQPic(shareContent, mPlatform, listener);
			} else {
				listener.authorizeComplete(mPlatform);
			}

		} else {
			if (mPlatform.isValid()) {
				WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
				sp.text = shareContent.getText();
				sp.title = shareContent.getText();
				sp.imagePath = shareContent.getImg_path();
				sp.shareType = 2;// 图片信息
				mPlatform.share(sp);
			} else {
				listener.shareErro("目前您的微信版本过低或未安装微信，需安装微信才能使用");
			}
		}
	}

	public void setShareListener(ShareListener listener) {
		this.listener = listener;
	}

	/**
	 * 初始化授权平台
	 */
	public void initPlatform(String plantformname) {
		mPlatformName = plantformname;
		mPlatform = ShareSDK.getPlatform(mContext, mPlatformName);
		mPlatform.SSOSetting(false);
		mPlatform.setPlatformActionListener(this);
	}

	/**
	 * 获取关注列表
	 */
	public void getFriendsList(int count, int page) {
		initPlatform(SinaWeibo.NAME);
		mPlatform.listFriend(count, page, null);
	}

	// action: 1 授权, 2 获取关注列表, 其它为分享
	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_AUTHORIZING) {
			listener.authorizeCancel();
		} else {
			listener.shareCancel();
		}
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == Platform.ACTION_GETTING_FRIEND_LIST) {
			listener.friendslistComplete(SinaWeiboUserParser.getUsers(res));

		} else if (action == Platform.ACTION_AUTHORIZING) {
			listener.authorizeComplete(platform);
		} else {
			listener.shareComplete();
			mCurrentShare = null;
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_GETTING_FRIEND_LIST) {
			listener.friendslistErro();
		} else if (action == Platform.ACTION_AUTHORIZING) {
			listener.authorizeErro();
		} else {
			String errString = "分享失败";
			Log.i("ttt", t.toString());
			try {
				// The error text is parsed as JSON after a fixed-length prefix. One particular
				// error_code swaps in a specific message, and unparseable or shorter text keeps the
				// generic one.
				JSONObject json = new JSONObject(t.toString().substring(20));
				String erroCode = json.optString("error_code");
				if (erroCode.equals("20019")) {
					errString = "不可以在短时间内分享相同的微博内容";
				}
			} catch (JSONException | StringIndexOutOfBoundsException e) {
				errString = "分享失败";
				e.printStackTrace();
			}

			listener.shareErro(errString);
		}
	}

}
