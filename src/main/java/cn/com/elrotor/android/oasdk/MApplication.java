/*
 * Keeps a static handle to the running Application and builds one shared PreparedResource at
 * process start.
 */
package cn.com.elrotor.android.oasdk;

import android.app.Application;
import android.os.Environment;

import cn.com.elrotor.android.oasdk.filebrowser.PreparedResource;

public class MApplication extends Application {
	private static MApplication instance = null;
	/**
	 * Fixed at class load from the external storage root.
	 */
	public static String CACHE_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/vocoa/imgcache/";
	/**
	 * Returns null until onCreate has run.
	 */
	public static MApplication getInstance() {
		return instance;
	}

	private PreparedResource mResource;

	public PreparedResource getPreparedResource() {
		return mResource;
	}

	@Override
	public void onCreate() {
		instance = this;
		
		mResource = new PreparedResource(this);
	}
}
