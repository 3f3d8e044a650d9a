/*
 * Wraps one private SharedPreferences file, "mm_preferences", with typed getters and setters. Each
 * write commits synchronously, so a value is readable right after its put and the call waits for
 * storage. Instances are cheap to create per use, since all open the same named file.
 */
package com.valnovio.mm.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and signed-in user, kept in one private SharedPreferences file.
 */
public class PreferencesManager {

	private static final String PREFS_NAME = "mm_preferences";

	private final SharedPreferences mPreferences;

	public PreferencesManager(Context context) {
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit blocks until written; its boolean result is not checked.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public void remove(String key) {
		mPreferences.edit().remove(key).commit();
	}
}
