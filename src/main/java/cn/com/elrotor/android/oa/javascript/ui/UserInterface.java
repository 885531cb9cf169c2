/*
 * Exposes one MessageBox, built on the same WebView, to page JavaScript; every getMessageBox call
 * returns that same instance, so its title, message and callbacks are shared.
 */
package cn.com.elrotor.android.oa.javascript.ui;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class UserInterface {

	private Context mContext = null;
	private MessageBox mMessageBox;

	public UserInterface(Context ctx, WebView webview) {
		mContext = ctx;
		mMessageBox = new MessageBox(ctx, webview);
	}

	@JavascriptInterface
	public MessageBox getMessageBox() {
		return mMessageBox;
	}
}
