/*
 * Turns the result map of a Weibo friend-list call into SinaWeiboUser objects, in list order. Each
 * map in the "users" list gives one user's id, nick and avatar.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.SinaWeiboUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the Weibo follow list that ShareSDK hands to onComplete: "users" holds one map per user.
 */
public class SinaWeiboUserParser {

	@SuppressWarnings("unchecked")
	public static List<SinaWeiboUser> getUsers(HashMap<String, Object> res) {
		List<SinaWeiboUser> users = new ArrayList<SinaWeiboUser>();
		if (res == null || !(res.get("users") instanceof List)) {
			return users;
		}
		for (Object item : (List<Object>) res.get("users")) {
			HashMap<String, Object> map = (HashMap<String, Object>) item;
			SinaWeiboUser user = new SinaWeiboUser();
			// String.valueOf turns a numeric id into text; a missing id becomes the text "null".
			user.id = String.valueOf(map.get("id"));
			user.nick = (String) map.get("screen_name");
			user.avatar = (String) map.get("profile_image_url");
			users.add(user);
		}
		return users;
	}
}
