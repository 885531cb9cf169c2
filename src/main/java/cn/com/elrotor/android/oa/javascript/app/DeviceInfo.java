/*
 * Returns a small JSON description of the device to a named JavaScript function. The page calls
 * getInfo with a callback name. The name is stored and a message is queued to the handler, which
 * builds the JSON and calls the function by loading a javascript: URL. All pending requests share
 * the one stored name, so each reply goes to whichever name was set last.
 */
package cn.com.elrotor.android.oa.javascript.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

	private WebView mWebview;

	private String mCallbackGetInfo = null;

	private static final int mDeviceInfoGetInfo = 400;

	private Context mContext;

	private TelephonyManager mTM;

	public DeviceInfo(Context context, WebView webView) {
		this.mWebview = webView;
		this.mContext = context;
		mTM = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The handler belongs to the thread that built this object, so the WebView call runs there and
	 * not on the bridge thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case mDeviceInfoGetInfo:
				String strInfo = getInfo();
				// For a callback "onInfo" this loads
				// javascript:onInfo('{"type":"android","sdk":"…","device_id":"…"}').
				mWebview.loadUrl("javascript:" + mCallbackGetInfo + "('"
						+ strInfo + "')");
				break;
			default:
				break;
			}
		}
	};

	@JavascriptInterface
	public void getInfo(String Callback_func) {
		mCallbackGetInfo = Callback_func;
		handler.sendEmptyMessage(mDeviceInfoGetInfo);
	}

	@JavascriptInterface
	private String getInfo() {

		JSONObject obj = new JSONObject();
		try {
			obj.put("type", "android");
			obj.put("sdk", Build.VERSION.SDK);
			obj.put("device_id", mTM.getDeviceId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
