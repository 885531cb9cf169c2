/*
 * Static helpers that read and write single values in a named, app-private SharedPreferences file.
 * Each call opens the file by name, so callers share nothing but that name. Every write uses
 * commit, which writes to disk before returning. Readers fall back to fixed defaults: 0 for ints,
 * "" for strings, and true for booleans unless the caller passes its own default.
 */
package cn.com.elrotor.android.oa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CustomSharedPreferences {

	public static void saveSharedPreferences(Context context,String sharedPreferencesName,String key,String value){
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		// The boolean returned by commit is ignored, so a failed write is not reported to the
		// caller.
		preferences.edit().putString(key, value).commit();
	}
	public static void saveSharedPreferences(Context context,String sharedPreferencesName,String key,int value){
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		preferences.edit().putInt(key, value).commit();
	}

	public static int getSharedPreferencesIntValue(Context context,String sharedPreferencesName,String key){
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		int value = preferences.getInt(key, 0);
		return value;
	}

	public static void saveSharedPreferences(Context context,String sharedPreferencesName,String key,boolean value){
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(key, value).commit();
	}
	public static boolean getSharedPreferencesBooleanValueFromDefValue(Context context,String sharedPreferencesName,String key, boolean defValue){
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		boolean value = preferences.getBoolean(key, defValue);
		return value;
	}
	public static boolean getSharedPreferencesBooleanValue(Context context,String sharedPreferencesName,String key){
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		// The default is true, so a key that was never saved reads as enabled; use the variant
		// that takes defValue when absence should mean false.
		boolean value = preferences.getBoolean(key, true);
		return value;
	}

	public static void saveSharedPreferences(Context context,String sharedPreferencesName,HashMap<String,String> map){
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    Set<Map.Entry<String, String>> _entries = map.entrySet();
    // Each entry gets its own edit and commit, so a map of three entries makes three separate disk
    // writes. If one fails, the entries before it stay saved. Every key and value is also logged
    // at error level.
    for(Iterator<Map.Entry<String, String>> iter = _entries.iterator(); iter.hasNext();) {
       Map.Entry<String, String> _entry = iter.next();
       Log.e("debug","saveSharedPreferences "+_entry.getKey()+"--->"+ _entry.getValue());
      preferences.edit().putString(_entry.getKey(), _entry.getValue()).commit();
    }
	}


	public static String getSharedPreferencesValue(Context context,String sharedPreferencesName,String key){
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		// A missing key returns "" rather than null, so callers cannot tell a missing key from one
		// saved as an empty string.
		String value = preferences.getString(key, "");
		return value;
	}

	public static void clearSharedPreferences(Context context,String sharedPreferencesName){
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		// Removes every key in the named file, including keys written through any other method
		// here.
		preferences.edit().clear().commit();
	}
}
