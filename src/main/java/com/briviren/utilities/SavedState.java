package com.briviren.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

//___________________________________________________________________________
// App-wide key/value store over the app's default SharedPreferences, the same store the settings
// screens write. initInstance must run first (BoatCoachApplication.onCreate).
public class SavedState {
	private static SharedPreferences preferences;
	//_______________________________________________________________________
	public static void initInstance(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	//_______________________________________________________________________
	public static String getSavedString(String key) {
		return preferences.getString(key, "");
	}
	//_______________________________________________________________________
	public static void setSavedString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}
	//_______________________________________________________________________
	public static boolean getSavedBoolean(String key) {
		return preferences.getBoolean(key, false);
	}
	//_______________________________________________________________________
	public static void setSavedBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}
	//_______________________________________________________________________
	public static void setSavedInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}
	//_______________________________________________________________________
	public static long getSavedLong(String key) {
		return preferences.getLong(key, 0);
	}
	//_______________________________________________________________________
	public static void setSavedLong(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}
}
