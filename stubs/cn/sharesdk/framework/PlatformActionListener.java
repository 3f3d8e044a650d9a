/*
 * Stand-in for the ShareSDK social sign-in/share SDK: the callbacks a Platform answers through.
 * action: 1 authorize, 2 friend list, 8 user info, 9 share.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	public void onComplete(Platform platform, int action, HashMap<String, Object> res);

	public void onError(Platform platform, int action, Throwable t);

	public void onCancel(Platform platform, int action);
}
