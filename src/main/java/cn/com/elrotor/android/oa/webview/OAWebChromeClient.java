/*
 * Shows a page's alert and confirm calls as native dialogs and passes the user's tap back to the
 * JsResult the page script waits on.
 */
package cn.com.elrotor.android.oa.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class OAWebChromeClient extends WebChromeClient {
	private Context mContext;

	public OAWebChromeClient(Context context) {
		mContext = context;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// Returning true tells the WebView that this method handles the dialog. Because the dialog
		// cannot be cancelled, its single button, which calls confirm, is the only way to release
		// the script.
		new AlertDialog.Builder(mContext).setMessage(message).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).show();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		// The positive button answers true to the script through confirm, and the negative button
		// answers false through cancel.
		new AlertDialog.Builder(mContext).setMessage(message).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).show();
		return true;
	}
}
