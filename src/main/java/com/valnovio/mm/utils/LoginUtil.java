/*
 * Keeps the signed-in user in GlobalObject.user and mirrors it to preferences under the USER_KEY_*
 * keys, so saveUser, getUser and logoutUser must share that key set. It also rewrites
 * social-platform avatar links to larger sizes.
 */
package com.valnovio.mm.utils;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.data.PreferencesManager;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.User;

public class LoginUtil {
	public static String getUserBigIcon(String iconUri, String type) {
		if (type.equals(QZone.NAME)) {
			if (!TextUtils.isEmpty(iconUri) && iconUri.length() >= 2) {
				iconUri = iconUri.substring(0, iconUri.length() - 2) + "100";
			}
		} else if (type.equals(SinaWeibo.NAME)) {
			String[] parts = iconUri.split("/");
			if (parts.length == 7) {
				iconUri = parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3] + "/180/" + parts[5] + "/" + parts[6];
			}
		} else {
			iconUri = null;
		}
		return iconUri;
	}

	public static void saveUser(User user) {
		GlobalObject.user = user;
		PreferencesManager preferencesManager = new PreferencesManager(MmApplication.getInstance());
		preferencesManager.putString("USER_KEY_ID", user.id);
		preferencesManager.putString("USER_KEY_USER_ID", user.userId);
		preferencesManager.putString("USER_KEY_NICK", user.nick);
		preferencesManager.putString("USER_KEY_AVATAR", user.avatar);
		preferencesManager.putInt("USER_KEY_USER_TYPE", user.userType);
	}

	public static void getUser() {
		User user = new User();
		PreferencesManager preferencesManager = new PreferencesManager(MmApplication.getInstance());
		user.id = preferencesManager.getString("USER_KEY_ID", "");
		user.userId = preferencesManager.getString("USER_KEY_USER_ID", "");
		user.nick = preferencesManager.getString("USER_KEY_NICK", "");
		user.avatar = preferencesManager.getString("USER_KEY_AVATAR", "");
		user.userType = preferencesManager.getInt("USER_KEY_USER_TYPE", -1);
		// A stored user counts only when id and userId are non-empty and a type was stored.
		// Otherwise the global user is cleared, so callers read null as logged out.
		if (TextUtils.isEmpty(user.id) || TextUtils.isEmpty(user.userId) || user.userType == -1) {
			GlobalObject.user = null;
		} else {
			GlobalObject.user = user;
		}
	}

	/**
	 * Sync stops first, then platform authorizations and stored fields are removed, and the global
	 * user is cleared last.
	 */
	public static void logoutUser() {
		// 移除同步任务
		DataSync.getInstance().stopSync();
		// 移除授权信息
		Platform qZone = ShareSDK.getPlatform(MmApplication.getInstance(), QZone.NAME);
		Platform sinaWeibo = ShareSDK.getPlatform(MmApplication.getInstance(), SinaWeibo.NAME);
		qZone.removeAccount();
		sinaWeibo.removeAccount();
		// 移除User信息
		PreferencesManager preferencesManager = new PreferencesManager(MmApplication.getInstance());
		preferencesManager.remove("USER_KEY_ID");
		preferencesManager.remove("USER_KEY_USER_ID");
		preferencesManager.remove("USER_KEY_NICK");
		preferencesManager.remove("USER_KEY_AVATAR");
		preferencesManager.remove("USER_KEY_USER_TYPE");
		GlobalObject.user = null;
	}
}
