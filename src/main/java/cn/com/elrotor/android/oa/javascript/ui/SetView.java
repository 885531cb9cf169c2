/*
 * Lets page JavaScript hide or show the app's bottom bar and title bar. setViewShow turns its two
 * string flags into booleans and sends them in a message to a Handler. The Handler passes them to
 * the registered SetViewShowCallback on the Handler's own thread.
 */
package cn.com.elrotor.android.oa.javascript.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class SetView {
	private Context mContext = null;
	private String mUrl = null;
	private SetViewShowCallback mSetViewShowCallback;
	private final WebView mWebView;

	public SetView(Context ctx, WebView webview) {
		mContext = ctx;
		mWebView = webview;
	}

	@JavascriptInterface
	public void setViewShowCallback(SetViewShowCallback callback) {
		mSetViewShowCallback = callback;
	}

	// 执行切换
	@JavascriptInterface
	public void setViewShow(String bottom, String title) {
		boolean b = false;
		boolean t = false;
		// Only the exact string "true" counts, so "TRUE" or "1" give false; both arguments must be
		// non-null because equals is called on them.
		if (bottom.equals("true")) {
			b = true;
		}
		if (title.equals("true")) {
			t = true;
		}
		Message msg = new Message();
		msg.what = 222;
		Bundle bundle = new Bundle();
		bundle.putBoolean("bottom", b);
		bundle.putBoolean("title", t);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	String fc_ok, fc_cancel;

	/**
	 * Built without a Looper argument, so it handles messages on the thread that created this
	 * SetView; messages other than 222 are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 222:
				Bundle bundle = msg.getData();
				boolean b = bundle.getBoolean("bottom", false); // 当为true时，设置底部栏隐藏；为false时，则显示
				boolean t = bundle.getBoolean("title", false); // 当为true时，设置标题隐藏；为false时，则显示
				/**
				 * 调用具体主要Activity来实现，在这里，找到了这个类实例，做回调则可。
				 */
				if (mSetViewShowCallback != null) {
					mSetViewShowCallback.setview(b, t);
				}
				break;
			}
		}
	};

}
