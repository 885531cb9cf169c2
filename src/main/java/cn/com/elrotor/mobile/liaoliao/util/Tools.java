/*
 * Static helpers for network state, screen size in pixels, format checks on strings, dp-to-pixel
 * conversion and joining query strings.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Tools {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as disconnected.
		return info != null && info.isConnected();
	}

	public static int get_screenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int get_screenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean isEmail(String s) {
		return s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static boolean isMobile(String s) {
		// String.matches needs the whole string to match: eleven digits with a leading 1, so
		// 13800000001 passes and +8613800000001 fails.
		return s.matches("1\\d{10}");
	}

	public static boolean isNumber(String s) {
		return s.matches("\\d+");
	}

	public static int dip2px(Context context, float dp) {
		return DensityUtil.dip2px(context, dp);
	}

	public static String appendUrl(String url) {
		// Returns the separator to put before the next parameter: "a?x=1&" gives nothing, "a?x=1"
		// gives "&", and "a" gives "?".
		if (url.endsWith("?") || url.endsWith("&")) {
			return "";
		}
		return url.contains("?") ? "&" : "?";
	}
}
