/*
 * Lets page script ask for a detail page by url and hands the request to a listener on the main
 * thread.
 */
package cn.com.elrotor.android.yuqingmobile.javascript;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class Detail {
	private GoToDetailViewListener mListener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public Detail(Context context, WebView webView) {
	}

	public void setGoToDetailViewListener(GoToDetailViewListener listener) {
		mListener = listener;
	}

	/**
	 * 页面脚本调用，跳转到详情页
	 */
	@JavascriptInterface
	public void toDetail(final String url) {
		// Posting to the main looper moves the call off the thread that runs script calls. The
		// listener is read when the post runs, so one set later still receives the call.
		handler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.OnToDetail(url);
				}
			}
		});
	}
}
