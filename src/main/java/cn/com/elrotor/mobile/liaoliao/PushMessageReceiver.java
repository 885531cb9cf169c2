/*
 * Saves the push user id and channel id when a bind finishes without error.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's results (action com.baidu.android.pushservice.action.RECEIVE);
 * a successful bind is saved for MainActivity's savePushId.
 */
public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("method_bind".equals(intent.getStringExtra("method"))
				&& intent.getIntExtra("error_msg", -1) == 0) {
			Utils.setBind(context, intent.getStringExtra("user_id"),
					intent.getStringExtra("channel_id"));
		}
	}
}
