// Stand-in for the Baidu push SDK's PushManager: startWork binds this device as the push service would (ids kept
// in its own preferences) and hands the result to the app's receiver (action com.baidu.android.pushservice.action.RECEIVE).
// No messages or notifications are pushed.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

public class PushManager {

	/**
	 * This stub ignores loginType; the Baidu SDK uses it to tell whether the third argument is an
	 * API key or an access token.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
		String userId = sp.getString("user_id", null);
		String channelId = sp.getString("channel_id", null);
		if (userId == null || channelId == null) {
			Random random = new Random();
			userId = "" + (random.nextLong() & Long.MAX_VALUE);
			channelId = "" + (random.nextLong() & Long.MAX_VALUE);
			sp.edit().putString("user_id", userId).putString("channel_id", channelId).commit();
		}
		Intent intent = new Intent("com.baidu.android.pushservice.action.RECEIVE");
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		intent.putExtra("error_msg", apiKey == null || apiKey.length() == 0 ? 10001 : 0);
		intent.putExtra("user_id", userId);
		intent.putExtra("channel_id", channelId);
		context.sendBroadcast(intent);
	}
}
