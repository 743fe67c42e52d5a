/*
 * Static helpers read, write and clear string values in private SharedPreferences files. Each call
 * looks the file up by name through the given Context, so a value is read back only with the same
 * file name and key it was written under.
 */
package com.fn.kincir.android.db;

import android.content.Context;
import android.content.SharedPreferences;

public class Sharedpref {
	
	private static final String VALUE = "";

	public static String read(String sharedPrefName, String key, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName,
				Context.MODE_PRIVATE);

		// A missing key yields the VALUE default.
		return sharedPref.getString(key, VALUE);
	}
	
	public static void write(String sharedPrefName, String key, String value, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(key, value);
		// commit writes synchronously, so the value is stored when write returns.
		edit.commit();
	}

	/**
	 * <p>
	 * Delete all preference
	 * </p>
	 * 
	 * @param context android {@link Context}
	 * @param prefType preference name
	 */
	public static void clear(Context context, String prefType) {
		SharedPreferences preferences = context.getSharedPreferences(
				prefType, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear().commit();
	}

}
