/*
 * Callbacks for a WebView page starting, finishing, or failing with an HTTP error code,
 * description and failing URL.
 */
package cn.com.elrotor.android.oa.webview;

import android.webkit.WebView;

public interface WebViewListener {
	
	public  void onPageStarted(WebView view ,String url);	//WebView now state
	public  void onPageFinished(WebView view,String url);
	public void onReceivedError(WebView view, int errorCode, 
			String description, String failingUrl);				//HTTP Error handle
	
}
