/*
 * Holds a Context passed in at construction and has no other behaviour.
 */
package cn.com.elrotor.android.oasdk.filebrowser;

import android.content.Context;

public class PreparedResource {
	private Context mContext;

	public PreparedResource(Context context) {
		mContext = context;
	}
}
