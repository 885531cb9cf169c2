/*
 * Callback for an error text passed back from page JavaScript.
 */
package cn.com.elrotor.android.oa.webview;

public interface WebViewJsListener {
	
	//Js返回值回调接口
	public  void onReceivedError(String args);				//JS Error handling

}
