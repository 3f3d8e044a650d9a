package com.valnovio.mm.data;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.User;

/**
 * The signed-in user. It lives in GlobalObject.user and is mirrored to preferences under the
 * USER_KEY_* keys, so it survives a restart: initUser reads it back, saveUser writes it,
 * logoutUser removes it. getUserId is the server's user id, "" when nobody is signed in.
 */
public class UserManager {

	private static final String USER_KEY_ID = "USER_KEY_ID";
	private static final String USER_KEY_USER_ID = "USER_KEY_USER_ID";
	private static final String USER_KEY_NICK = "USER_KEY_NICK";
	private static final String USER_KEY_AVATAR = "USER_KEY_AVATAR";
	private static final String USER_KEY_USER_TYPE = "USER_KEY_USER_TYPE";
	// 自定义预算背景图片的路径
	private static final String USER_KEY_BUDGET_IMAGE = "USER_KEY_BUDGET_IMAGE";

	/**
	 * The platform's avatar address at a bigger size: QZone ends in "100" instead of "50", a Sina
	 * address gets size 180; null for another platform.
	 */
	public static String getUserBigIcon(String iconUri, String platformName) {
		if (platformName.equals(QZone.NAME)) {
			if (!TextUtils.isEmpty(iconUri) && iconUri.length() >= 2) {
				iconUri = iconUri.substring(0, iconUri.length() - 2) + "100";
			}
		} else if (platformName.equals(SinaWeibo.NAME)) {
			if (iconUri != null) {
				String[] parts = iconUri.split("/");
				if (parts.length == 7) {
					iconUri = parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3] + "/180/"
							+ parts[5] + "/" + parts[6];
				}
			}
		} else {
			iconUri = null;
		}
		return iconUri;
	}

	public static void setUser(User user) {
		GlobalObject.user = user;
	}

	public static User getUser() {
		return GlobalObject.user;
	}

	/**
	 * Writes the current user to preferences.
	 */
	public static void saveUser() {
		User user = GlobalObject.user;
		if (user == null) {
			return;
		}
		PreferencesManager preferencesManager = new PreferencesManager(MmApplication.getInstance());
		preferencesManager.putString(USER_KEY_ID, user.id);
		preferencesManager.putString(USER_KEY_USER_ID, user.userId);
		preferencesManager.putString(USER_KEY_NICK, user.nick);
		preferencesManager.putString(USER_KEY_AVATAR, user.avatar);
		preferencesManager.putInt(USER_KEY_USER_TYPE, user.userType);
	}

	/**
	 * Reads the user back from preferences. A stored user counts only with an id, a server user id
	 * and a platform type; otherwise nobody is signed in.
	 */
	public static void initUser() {
		PreferencesManager preferencesManager = new PreferencesManager(MmApplication.getInstance());
		User user = new User();
		user.id = preferencesManager.getString(USER_KEY_ID, "");
		user.userId = preferencesManager.getString(USER_KEY_USER_ID, "");
		user.nick = preferencesManager.getString(USER_KEY_NICK, "");
		user.avatar = preferencesManager.getString(USER_KEY_AVATAR, "");
		user.userType = preferencesManager.getInt(USER_KEY_USER_TYPE, -1);
		if (TextUtils.isEmpty(user.id) || TextUtils.isEmpty(user.userId) || user.userType == -1) {
			GlobalObject.user = null;
		} else {
			GlobalObject.user = user;
		}
	}

	/**
	 * Stops the sync, drops the platform sign-ins and the stored user, and clears the user last.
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
		preferencesManager.remove(USER_KEY_ID);
		preferencesManager.remove(USER_KEY_USER_ID);
		preferencesManager.remove(USER_KEY_NICK);
		preferencesManager.remove(USER_KEY_AVATAR);
		preferencesManager.remove(USER_KEY_USER_TYPE);
		GlobalObject.user = null;
	}

	/**
	 * The server's id of the signed-in user (the key of bills, budgets and wishes); "" when nobody
	 * is signed in.
	 */
	public static String getUserId() {
		User user = GlobalObject.user;
		if (user == null || user.userId == null) {
			return "";
		}
		return user.userId;
	}

	/**
	 * 0 QQ, 1 Sina; -1 when nobody is signed in.
	 */
	public static int getUserType() {
		User user = GlobalObject.user;
		return user == null ? -1 : user.userType;
	}

	/**
	 * The avatar address, "" when there is none.
	 */
	public static String getAvatar() {
		User user = GlobalObject.user;
		if (user == null || user.avatar == null) {
			return "";
		}
		return user.avatar;
	}

	public static void setAvatar(String avatar) {
		if (GlobalObject.user != null) {
			GlobalObject.user.avatar = avatar;
		}
	}

	public static void setNickName(String nick) {
		if (GlobalObject.user != null) {
			GlobalObject.user.nick = nick;
		}
	}

	/**
	 * Path of the user's own budget header picture, "" when none was chosen.
	 */
	public static String getCustomBudgetImage() {
		PreferencesManager preferencesManager = new PreferencesManager(MmApplication.getInstance());
		return preferencesManager.getString(USER_KEY_BUDGET_IMAGE + getUserId(), "");
	}
}
