/*
 * Declares one callback, onListener, taking no arguments and returning nothing.
 */
package cn.com.elrotor.android.oasdk.filebrowser.utils;

public  interface CustomListener {
	void onListener();
}
