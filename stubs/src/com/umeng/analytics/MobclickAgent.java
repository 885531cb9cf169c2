// Stand-in for the Umeng analytics SDK's MobclickAgent: no analytics are collected.
package com.umeng.analytics;

import android.content.Context;

/**
 * Both calls do nothing here, unlike Umeng's, which record sessions for analytics.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
