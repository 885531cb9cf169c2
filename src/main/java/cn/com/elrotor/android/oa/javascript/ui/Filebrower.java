/*
 * Bridges page JavaScript to a native file upload. The page registers the upload URL and the names
 * of its success and cancel functions, and show hands display of the picker to a ShowFilebrower.
 * Native code then calls OnSucess with the chosen path or OnCancel. OnSucess runs an UploadTask
 * that sends the file with the OAWebView user and password while a LoadingDialog covers the
 * screen, and then passes the escaped reply to the success function. mUrl, fc_ok and fc_cancel are
 * read only when the callbacks run, so the setters must be called before a file is chosen.
 */
package cn.com.elrotor.android.oa.javascript.ui;

import android.R;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.com.elrotor.android.oa.webview.OAWebView;

import java.io.File;

public class Filebrower {

	public static final int FILE_RESULT_CODE = 888888;
	private Context mContext = null;
	private String mUrl = null;
	private String mSession = null;
	private LoadingDialog mLoadingDialog = null;
	private ShowFilebrower mShowFilebrower = null;
	private final WebView mWebView;

	public Filebrower(Context ctx, WebView webview) {
		mContext = ctx;
		mWebView = webview;
		mLoadingDialog = new LoadingDialog(ctx);
	}

	@JavascriptInterface
	public void setuploadurl(String url, String session) {
		mUrl = url;
		mSession = session;
		Log.e("Filebrower", "mUrl=" + mUrl);
	}

	@JavascriptInterface
	public void setcallback(String function_OK, String function_cancel) {
		fc_ok = function_OK;
		fc_cancel = function_cancel;
	}

	/**
	 * 这里设置显示文件浏览器的回调，这种方法是为了让具体显示的工作交给已经实现了ShowFilebrower的类来做
	 */
	@JavascriptInterface
	public void setShowFilebrower(ShowFilebrower mShow) {
		mShowFilebrower = mShow;
	}

	/**
	 * 显示文件浏览器
	 */
	@JavascriptInterface
	public void show() {
		if (mShowFilebrower != null) {
			mShowFilebrower.Show();
		}
	}

	String fc_ok, fc_cancel;

	public void OnSucess(final String filename) {
		Log.e("Filebrower", "OnSucess filename=" + filename);
		// Posted to the WebView's thread so the dialog is shown and the task is started on the UI
		// thread, with the dialog up before the upload begins.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				UploadTask task = new UploadTask();
				mLoadingDialog.show();
				task.execute(mUrl, filename);
			}
		});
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

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	class UploadTask extends AsyncTask<String, R.integer, String> {

		// Do the long-running work in here
		protected String doInBackground(String... params) {
			Log.e("UploadTask", "doInBackground url=" + params[0]);
			Log.e("UploadTask", "doInBackground filename=" + params[1]);

			File file = null;
			String result = "";

			// A path that is not an existing regular file skips the upload and leaves the result
			// empty, so the success function still runs with ''. The upload goes to the mUrl
			// field, and params[0] is only logged.
			file = new File(params[1]);
			if (file != null && file.isFile()) {
				Log.e("UploadTask", "doInBackground OAWebView.mUser="
						+ OAWebView.mUser);

				result = UploadUtil.uploadFile(mUrl, OAWebView.mUser,
						OAWebView.mPassword, file);
			}

			return result;
		}

		protected void onPostExecute(String result) {
			// This method executes in the UIThread, with access to the result
			// from doInBackground()
			super.onPostExecute(result);
			Log.e("UploadTask", "onPostExecute result=" + result);
			Log.e("UploadTask", "onPostExecute fc_ok=" + fc_ok);
			if (mWebView != null && !TextUtils.isEmpty(fc_ok)) {
				mWebView.loadUrl("javascript:" + fc_ok + "('" + escapeJs(result) + "')");
			}
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.hide();
			}
		}
	}
}
