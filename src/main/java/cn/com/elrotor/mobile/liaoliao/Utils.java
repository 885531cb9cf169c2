/*
 * Reads the push api key from the manifest meta-data, and keeps the push bind ids in a private
 * preferences file that hasBind checks.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Push helpers: the api key from the manifest meta-data and the bind info the push receiver saves.
 */
public class Utils {
	private static final String BINDINFO = "pushbindinfo";

	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Returns null when the app has no meta-data block, or when the key is missing or not
			// a string.
			return ai.metaData == null ? null : ai.metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean hasBind(Context context) {
		// Both ids must be non-empty, and a missing key reads as the empty default.
		return !TextUtils.isEmpty(getBindInfo(context, "userId"))
				&& !TextUtils.isEmpty(getBindInfo(context, "channelId"));
	}

	public static String getBindInfo(Context context, String key) {
		return context.getSharedPreferences(BINDINFO, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setBind(Context context, String userId, String channelId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(BINDINFO,
				Context.MODE_PRIVATE).edit();
		editor.putString("userId", userId);
		editor.putString("channelId", channelId);
		// commit writes synchronously, so hasBind sees the ids as soon as setBind returns. A null
		// id removes its key and leaves hasBind false.
		editor.commit();
	}
}
