/*
 * Stand-in for the ShareSDK social sign-in/share SDK: one social platform. No network.
 * authorize() and showUser() sign in the user given by the settings sharesdk.user.id,
 * sharesdk.user.name and sharesdk.user.icon (System properties, with plain defaults); share()
 * succeeds unless sharesdk.share.error holds an error text; listFriend() answers an empty list.
 * Results reach the PlatformActionListener on the main thread, after the call returns.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String mName;
	private final PlatformDb mDb;
	private PlatformActionListener mListener;

	/** What a share carries. */
	public static class ShareParams {
		public String text;
		public String imagePath;
	}

	protected Platform(Context context, String name) {
		mName = name;
		mDb = new PlatformDb(context, name);
	}

	public String getName() {
		return mName;
	}

	public PlatformDb getDb() {
		return mDb;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** Single sign-on through the platform's own app: nothing to switch in the stand-in. */
	public void SSOSetting(boolean disabled) {
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(mDb.getToken());
	}

	public void authorize() {
		signIn();
		complete(ACTION_AUTHORIZING, new HashMap<String, Object>());
	}

	/** The signed-in user's profile; signs in first when there is no session. */
	public void showUser(String account) {
		if (!isValid()) {
			signIn();
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", mDb.getUserId());
		res.put("name", mDb.getUserName());
		res.put("icon", mDb.getUserIcon());
		complete(ACTION_USER_INFOR, res);
	}

	/** Following an account: the stand-in has no one to follow, so it does nothing. */
	public void followFriend(String account) {
	}

	/** The friend list, always empty here (key "users"). */
	public void listFriend(int count, int page, String account) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("users", new ArrayList<HashMap<String, Object>>());
		complete(ACTION_GETTING_FRIEND_LIST, res);
	}

	public void share(ShareParams params) {
		final String error = System.getProperty("sharesdk.share.error");
		if (TextUtils.isEmpty(error)) {
			complete(ACTION_SHARE, new HashMap<String, Object>());
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onError(Platform.this, ACTION_SHARE, new Throwable(error));
				}
			}
		});
	}

	public void removeAccount() {
		mDb.clear();
	}

	private void signIn() {
		String userId = System.getProperty("sharesdk.user.id", "10000");
		mDb.save("token-" + userId, userId, System.getProperty("sharesdk.user.name", "用户"),
				System.getProperty("sharesdk.user.icon", ""));
	}

	private void complete(final int action, final HashMap<String, Object> res) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onComplete(Platform.this, action, res);
				}
			}
		});
	}

	private void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
