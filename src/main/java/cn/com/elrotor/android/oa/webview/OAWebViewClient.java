/*
 * Keeps link navigation inside the same WebView by loading each requested url there and reporting
 * it as handled.
 */
package cn.com.elrotor.android.oa.webview;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OAWebViewClient extends WebViewClient {
	public OAWebViewClient(Context context) {
	}

	// 页面内的链接仍在本 WebView 中打开
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
