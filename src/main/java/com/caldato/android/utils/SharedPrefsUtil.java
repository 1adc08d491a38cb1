package com.caldato.android.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences; every value is kept as a String.
 */
public class SharedPrefsUtil {

	public static String getValue(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	public static void putValue(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Stored as a String, so getValue reads it back (e.g. member_id, which is parsed after reading).
	 */
	public static void putValue(Context context, String key, int value) {
		putValue(context, key, String.valueOf(value));
	}
}
