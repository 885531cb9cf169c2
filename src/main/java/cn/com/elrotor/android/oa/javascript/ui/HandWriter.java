/*
 * Bridges page JavaScript to a native signature screen. The page registers its success and cancel
 * function names with setcallback, and show hands display to a HandWriterCallBack. Native code
 * reports back through OnSucess with a file name or through OnCancel, and each one calls the named
 * page function on the WebView's thread.
 */
package cn.com.elrotor.android.oa.javascript.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class HandWriter {

	public static final int HANDWRITER_RESULT_CODE = 99999;
	private Context mContext = null;
	private String mUrl = null;
	private String mSession = null;
	private LoadingDialog mLoadingDialog = null;
	private HandWriterCallBack mShowCallBack = null;
	private final WebView mWebView;

	public HandWriter(Context ctx, WebView webview) {
		mContext = ctx;
		mWebView = webview;
		mLoadingDialog = new LoadingDialog(ctx);
	}

	@JavascriptInterface
	public void setcallback(String function_OK, String function_cancel) {
		fc_ok = function_OK;
		fc_cancel = function_cancel;
	}

	/**
	 * 这里设置显示回调，这种方法是为了让具体显示的工作交给已经实现了Show的类来做
	 */
	@JavascriptInterface
	public void setShowHandWriter(HandWriterCallBack mShow) {
		mShowCallBack = mShow;
	}

	/**
	 * 显示签名
	 */
	@JavascriptInterface
	public void show() {
		if (mShowCallBack != null) {
			mShowCallBack.Show();
		}
	}

	String fc_ok, fc_cancel;

	@JavascriptInterface
	public void OnSucess(final String filename) {
		Log.e("Filebrower", "OnSucess filename=" + filename);
		// Without a registered success function the result is dropped; with fc_ok "done" and
		// filename "a.png" the page runs done('a.png').
		if (mWebView != null && !TextUtils.isEmpty(fc_ok)) {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:" + fc_ok + "('" + filename + "')");
				}
			});
		}
	}

	@JavascriptInterface
	public void OnCancel() {
		Log.e("Filebrower", "OnCancel ");
		if (mWebView != null && !TextUtils.isEmpty(fc_cancel)) {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:" + fc_cancel + "()");
				}
			});
		}
	}
}
