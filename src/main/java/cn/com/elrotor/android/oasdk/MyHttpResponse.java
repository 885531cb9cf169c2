/*
 * Callback that receives a finished HTTP response body as a string.
 */
package cn.com.elrotor.android.oasdk;

public interface MyHttpResponse {
	public void HttpResponseCallback(String response);
}
