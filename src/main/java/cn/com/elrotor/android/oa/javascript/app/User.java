/*
 * Lets page JavaScript signal login and logout. loginIn and loginOut log the user string and queue
 * it to the handler under codes 1001 and 1002. The handler then calls login or logout with that
 * string on the handler's own thread.
 */
package cn.com.elrotor.android.oa.javascript.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class User {
	private SharedPreferences mSharedPreferences; 
	private WebView mWebview;
	private Context mContext;
	public User(Context context,WebView webView){
		this.mWebview = webView;
		this.mContext = context;
	}

	/**
	 * Codes other than 1001 and 1002 are ignored.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1001:
					String strUser = (String)msg.obj;
					login(strUser);
					break;
				case 1002:
					String logoutUser = (String)msg.obj;
					logout(logoutUser);
					break;
			}
		}
		
};

	@JavascriptInterface
	public void loginIn(String user){
		Log.e("User","loginIn user="+user);
		// The user string travels in msg.obj and is cast back to String in the handler.
		Message msg = new Message();
		msg.what = 1001;
		msg.obj = user;
		handler.sendMessage(msg);
	}

	private void login(String user){
	}
	
	@JavascriptInterface
	public void loginOut(String user){
		Log.e("User","loginOut user="+user);
		Message msg = new Message();
		msg.what = 1002;
		msg.obj = user;
		handler.sendMessage(msg);
	}

	private void logout(String user){
	}


}
