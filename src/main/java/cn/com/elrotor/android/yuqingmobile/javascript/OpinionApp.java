/*
 * Lets a WebView page register JavaScript function names by action key, and lets native code later
 * call them with a JSON string. registerFunc posts the pair to a Handler, so actionMap is written
 * on the thread that built this object rather than on the JavaScript bridge thread. onAction reads
 * the map and loads a javascript: URL.
 */
package cn.com.elrotor.android.yuqingmobile.javascript;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

public class OpinionApp {

	public static final String ACTION_KEY_YQ_SURVEY_KEYWORD = "yq_survey_keyword"; // 舆情大盘关键词设置
	public static final String ACTION_KEY_YQ_SURVEY_TIME = "yq_survey_time"; // 舆情大盘时间设置
	public static final String ACTION_KEY_YQ_DETAIL_SETTING= "yq_detail_setting"; // 舆情详情设置

	private Context mContext = null;
	private WebView mWebView;

	/**
	 * Maps each action key to a JavaScript function name, and registering a key again replaces the
	 * earlier name.
	 */
	private HashMap<String, String> actionMap = new HashMap<String, String>();

	public OpinionApp(Context context, WebView webView) {
		this.mContext = context;
		this.mWebView = webView;
		actionMap.clear();
	}

	/**
	 * A Handler made without arguments binds to the constructing thread's Looper, so the
	 * constructor must run on a thread that has one, such as the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Bundle bundle = msg.getData();
				String action_key = bundle.getString("KEY");
				String callback = bundle.getString("CALLBACK");
				// A null or empty key or callback is ignored, which leaves any existing mapping
				// unchanged.
				if (TextUtils.isEmpty(action_key) || TextUtils.isEmpty(callback)) {
					return;
				}
				if (actionMap != null) {
					Log.e("debug", "handler actionMap.put key=" + action_key + ";CALLBACK=" + callback);
					actionMap.put(action_key, callback);
				}

				break;
			default:
				break;
			}
		}
	};

	@JavascriptInterface
	public void registerFunc(String action_key, String callback) {
		Log.e("debug", "registerFunc ation_key=" + action_key + ";callback=" + callback);

		Message msg = new Message();
		msg.what = 0;
		Bundle bundle = new Bundle();
		bundle.putString("KEY", action_key);
		bundle.putString("CALLBACK", callback);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void onAction(String action_key, String json) {

		if (actionMap == null) {
			return;
		}

		String callback = actionMap.get(action_key);
		if (!TextUtils.isEmpty(callback)) {
			if (mWebView != null) {
				Log.e("debug", "onAction ation_key=" + callback + ";json=" + json);
				// 转义后放入单引号字符串字面量; "%" as "%25", as the javascript: URL is percent-decoded before it runs
				String safeJson = json == null ? null : json.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
				// With callback cb and json {"a":"x'y"} this loads javascript:cb('{"a":"x\'y"}'),
				// and a null json yields cb('null').
				final String jsFunc = "javascript:" + callback + "('" + safeJson + "')";
				mWebView.loadUrl(jsFunc);
			}
		}

	}
}
