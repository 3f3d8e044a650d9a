/*
 * Stand-in for the ShareSDK social sign-in/share SDK: a platform's signed-in session (token and
 * user), kept in shared preferences per platform name.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
	private final SharedPreferences mPrefs;

	PlatformDb(Context context, String platformName) {
		mPrefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
	}

	public String getToken() {
		return mPrefs.getString("token", null);
	}

	public String getUserId() {
		return mPrefs.getString("user_id", null);
	}

	public String getUserName() {
		return mPrefs.getString("user_name", null);
	}

	public String getUserIcon() {
		return mPrefs.getString("user_icon", null);
	}

	void save(String token, String userId, String userName, String userIcon) {
		mPrefs.edit().putString("token", token).putString("user_id", userId)
				.putString("user_name", userName).putString("user_icon", userIcon).commit();
	}

	void clear() {
		mPrefs.edit().clear().commit();
	}
}
