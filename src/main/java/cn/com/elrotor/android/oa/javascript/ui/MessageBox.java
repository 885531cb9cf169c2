/*
 * Gives page JavaScript a native alert dialog. The page sets the title, the message and the names
 * of its OK and cancel functions, then calls show. These values stay in fields, so a later show
 * reuses them unless they are changed. show and hide post their work to the WebView's thread, and
 * a button click closes the dialog and calls the named page function.
 */
package cn.com.elrotor.android.oa.javascript.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MessageBox {
	private Context mContext = null;
	private String mTitle = "";
	private String mMessage = "";
	AlertDialog mDialog = null;
	private final WebView mWebView;

	public MessageBox(Context ctx, WebView webview) {
		mContext = ctx;
		mWebView = webview;
	}

	@JavascriptInterface
	public void setMessage(String msg) {
		mMessage = msg;
	}

	String fc_ok, fc_cancel;

	@JavascriptInterface
	public void setCallBack(String function_OK, String function_cancel) {
		fc_ok = function_OK;
		fc_cancel = function_cancel;
	}

	@JavascriptInterface
	public void setTitle(String msg) {
		mTitle = msg;
	}

	@JavascriptInterface
	public void show() {
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				showDialog();
			}
		});
	}

	private void showDialog() {
		// Only one dialog is kept: an earlier one is dismissed before the new one replaces
		// mDialog.
		if (mDialog != null) {
			dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(mContext,
						android.R.style.Theme_Holo_Dialog)).setTitle(mTitle)
				.setMessage(mMessage);
		// The OK button appears when an OK function is set or when neither function is set, so the
		// dialog can always be closed; with only a cancel function, only the cancel button
		// appears.
		if (!TextUtils.isEmpty(fc_ok)
				|| (TextUtils.isEmpty(fc_ok) && TextUtils.isEmpty(fc_cancel))) {
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					hide();
					if (!TextUtils.isEmpty(fc_ok)) {
						mWebView.loadUrl("javascript:" + fc_ok + "()");
					}
				}

			});
		}
		if (!TextUtils.isEmpty(fc_cancel)) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					hide();
					if (!TextUtils.isEmpty(fc_cancel)) {
						mWebView.loadUrl("javascript:" + fc_cancel + "()");
					}
				}

			});
		}
		mDialog = builder.create();
		mDialog.show();
	}

	@JavascriptInterface
	public void hide() {
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	private void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@JavascriptInterface
	public boolean isShowing() {
		// False when no dialog has been built, or after dismiss has cleared it.
		return mDialog == null ? false : mDialog.isShowing();
	}
}
