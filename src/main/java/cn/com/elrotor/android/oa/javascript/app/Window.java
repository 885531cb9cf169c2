/*
 * Bridges page-level actions from WebView JavaScript. These are: asking for the connection type
 * through a named callback, closing the window through WindowFinishCallback, forwarding the user
 * MD5 to a PushRegistCallback, stopping page loading, and mapping event names to JavaScript
 * functions. Bridge calls queue their work on the handler, so WebView calls and finish callbacks
 * run on the thread that built this object. setEventCallback fills mCallbackMap, and OnEvent later
 * looks up an event there and calls the function it finds.
 */
package cn.com.elrotor.android.oa.javascript.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.com.elrotor.android.oa.javascript.NetworkInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Window {
	private Context mContext;
	private WebView mWebview;
	private NetworkInfo mNetworkinfo;
	private String mCallbackGetConnectType = null;

	/**
	 * These message codes are read only by this class's handler.
	 */
	private final int mGetConnectType = 3008;
	private final int exit = 3009;

	/**
	 * Holds one function name per event name. Registering the same event again replaces the
	 * earlier function.
	 */
	private Map<String, String> mCallbackMap;

	private PushRegistCallback mPushCallback;

	/**
	 * While this is null, finish and createfinish requests are dropped.
	 */
	WindowFinishCallback mWindowFinishCallback;

	public interface WindowFinishCallback {
		public void onFinish(String event);
	}

	public void setWindowFinishCallback(WindowFinishCallback pc) {
		this.mWindowFinishCallback = pc;
	}

	public Window(Context context, WebView webView) {
		this.mWebview = webView;
		this.mContext = context;
		mCallbackMap = new HashMap<String, String>();
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case mGetConnectType:

				// A new NetworkInfo is built for each request, which repeats its constructor's
				// service lookups and Wi-Fi handling.
				mNetworkinfo = new NetworkInfo(mContext);
				String strType = mNetworkinfo.getConnectionType();
				Log.e("window", "handleMessage type=" + strType);
				// For a callback "cb" on Wi-Fi, this loads javascript:cb('WIFI').
				mWebview.loadUrl("javascript:" + mCallbackGetConnectType + "('"
						+ strType + "')");
				break;
			case exit:
				if (mWindowFinishCallback != null) {
					String event = (String) msg.obj;
					mWindowFinishCallback.onFinish(event);
				}
				break;
			default:
				break;
			}
		}

	};

	@JavascriptInterface
	public void getConnectType(String Callback_func) {
		mCallbackGetConnectType = Callback_func;
		handler.sendEmptyMessage(mGetConnectType);
	}
	
	@JavascriptInterface
	public void setPushRegistCallback(PushRegistCallback pc) {
		mPushCallback = pc;
	}

	@JavascriptInterface
	public void SetUserMD5(String user_md5) {
		// The value is dropped when no callback has been set.
		if (mPushCallback != null) {
			mPushCallback.PushRegist(user_md5);
		}
	}

	@JavascriptInterface
	public void setEventCallback(String event_name, String callback_func) {
		Log.e("Window", "setEventCallback event_name=" + event_name
				+ ";callback_func=" + callback_func);
		if (mCallbackMap != null) {
			mCallbackMap.put(event_name, callback_func);

			// Logs every registered pair, not just the new one.
			Iterator<Map.Entry<String, String>> it = mCallbackMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();

				Log.e("Window", "setEventCallback key=" + key);
				Log.e("Window", "setEventCallback value=" + value);
			}
		}
	}

	@JavascriptInterface
	public void finish() {
		Log.e("Window", "on finish ");
		Message temp = new Message();
		temp.what = exit;
		// An empty string is passed so that onFinish receives "" rather than null.
		temp.obj = "";
		handler.sendMessage(temp);
	}

	@JavascriptInterface
	public void createfinish(String event) {

		Log.e("Window", "on createfinish event=" + event);
		Message temp = new Message();
		temp.what = exit;
		temp.obj = event;
		handler.sendMessage(temp);
	}

	@JavascriptInterface
	public void stopLoading() {
		// The call is posted so that the WebView is touched on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mWebview.stopLoading();
			}
		});
	}

	@JavascriptInterface
	public boolean OnEvent(String event) {
		Log.e("Window", "OnEvent event=" + event);
		if (mCallbackMap != null) {
			String strCallback = mCallbackMap.get(event);
			Log.e("Window", "OnEvent callback_func=" + strCallback);
			if (strCallback != null && mWebview != null) {
				// For the event "back" mapped to "onBack", this builds javascript:onBack('back').
				final String js = "javascript:" + strCallback + "('" + event
						+ "')";
				handler.post(new Runnable() {
					@Override
					public void run() {
						mWebview.loadUrl(js);
					}
				});
				// True means a call was queued, not that it has already run.
				return true;
			}
		}
		return false;
	}
}
