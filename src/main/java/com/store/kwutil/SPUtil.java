/*
 * Reads and writes string values in a named private SharedPreferences file; loadData returns ""
 * for a missing key, and saveData writes synchronously through commit before returning.
 */
package com.store.kwutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * SP公共操作类
 * 
 *
 */
public class SPUtil {


	public static String loadData(Context context,String name, String key) {
		SharedPreferences sharedP = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		String value = sharedP.getString(key, "");

		
		return value;
	}
	public static void saveData(Context context,String name, String key, String value) {
		SharedPreferences sharedP = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedP.edit();
		editor.putString(key, value);

		editor.commit();
	}
}
