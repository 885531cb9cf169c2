/*
 * Hosts one in-app WebView page whose start URL and title come from the launching intent. Every
 * page it loads gets the stored font size and an account-derived username added as query
 * parameters. WebViewClient callbacks show a spinner while a page loads and hide it when loading
 * finishes or fails. The back key and the exit button share one rule: close the screen on the
 * start page or when no history remains, otherwise step back in WebView history.
 */
package cn.com.elrotor.android.oasdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.R;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;
import cn.com.elrotor.mobile.liaoliao.util.Tools;

import java.net.MalformedURLException;
import java.net.URL;

public class CustomActivity extends Activity {
	private WebView mWebView;
	private LinearLayout layout;
	/**
	 * Start URL exactly as received in the intent, without the added parameters; the back logic
	 * compares the current page against it.
	 */
	private String mDefaultURL;
	ProgressDialog mpDialog ;
	private String fontsize;
	private String username;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom);
		// Font size falls back to "1" when "key_fontsetting" was never saved.
		SharedPreferences sp = getSharedPreferences("fontsetting",  MODE_PRIVATE);
		fontsize = sp.getString("key_fontsetting", "1");
		// The username parameter is whatever MD5Util.getMD5String returns for the current account,
		// not the account itself.
		username = MD5Util.getMD5String(DBservice.getUser().getAccount());
		Button exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackAction();
			}
		});
		// Unlike exit, this button closes the screen at once, whatever the history.
		Button right = (Button) findViewById(R.id.right);
		right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout = (LinearLayout) findViewById(R.id.layout);
		mWebView = new WebView(this);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);  //设置网页支持javascript.
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setWebViewClient(new WebViewClient(){

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("debug", "shouldOverrideUrlLoading");
			
			
			// Loads the link itself with the parameters added and returns true so the WebView does
			// not also follow the bare URL; every followed link therefore carries font size and
			// username.
			view.loadUrl(url+Tools.appendUrl(url)+"fontsize="+fontsize+"&username="+username);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.e("debug", "onPageFinished");
			hideProgressDialog();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.e("debug", "onPageStarted");
				// Each page start shows a fresh spinner; showProgressDialog first dismisses any
				// showing one, so redirects do not stack dialogs.
				showProgressDialog();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e("debug", "onReceivedError");
			// Hides the spinner on errors too, so a failed load does not leave it showing.
			hideProgressDialog();
		}
	});	
		layout.addView(mWebView,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		TextView titlername = (TextView) findViewById(R.id.titlername);
			Intent i=getIntent();
			String url=i.getStringExtra("url");
			String title = i.getStringExtra("title");
			Log.e("CustomActivity", "url ="+ url);
			Log.e("CustomActivity", "title ="+ title);
			// Without a "url" extra nothing loads and mDefaultURL stays null, so the back rule
			// then relies on history alone.
			if (url != null) {
				mDefaultURL = url;
				mWebView.loadUrl(url+Tools.appendUrl(url)+"fontsize="+fontsize+"&username="+username);
				titlername.setText(title);
			}
			
	}
	/**
	 * Converts dp to pixels, rounding by adding 0.5 before truncating: 48dp at density 1.5 gives
	 * 72.5, stored as 72.
	 */
	public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
	
	
	private void showProgressDialog() {
		hideProgressDialog();
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(getString(R.string.loading));
		mpDialog.setIndeterminate(false);
		// Cancelable, so the user can dismiss the spinner while the page keeps loading.
		mpDialog.setCancelable(true);
		mpDialog.show();
	}

	private void hideProgressDialog() {
		if (mpDialog != null && mpDialog.isShowing()) {
			mpDialog.dismiss();
		}
	}
	
	protected void onDestroy() {
		// Dismisses the spinner before the WebView and the activity window go away.
		hideProgressDialog();
		mWebView.destroy();
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mWebView == null) {
			return super.onKeyDown(keyCode, event);
		}
		URL requestURL = null;
		try {
			requestURL = new URL(mWebView.getUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		String currentURL = null;
		if (requestURL != null) {
			currentURL = requestURL.getProtocol() + "://"
					+ requestURL.getHost();
			if (requestURL.getPort() != -1)
				currentURL += ":" + requestURL.getPort();
			if (requestURL.getPath() != null
					&& !requestURL.getPath().equals(""))
				currentURL += requestURL.getPath();
			else {
				currentURL += "/";
			}
		}
		Log.e("MainActivity", "onKeyDown keyCode=" + keyCode);
		// Back closes the page when already on the start URL or there is no history
		if (((keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0 && currentURL != null && currentURL.equals(mDefaultURL)) || keyCode == KeyEvent.KEYCODE_BACK
				&& !mWebView.canGoBack())) {
			// Only the first press of a held key can close through the start-URL match; the
			// no-history clause ignores repeat count because && binds tighter than ||.
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("MainActivity", "onKeyDown mWebView.goBack()");
			mWebView.goBack();
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	/**
	 * Exit-button form of the back rule in onKeyDown, without the key-repeat check; does nothing
	 * when the WebView is missing.
	 */
	public void onBackAction() {
		if (mWebView != null) {
			URL requestURL = null;
			try {
				requestURL = new URL(mWebView.getUrl());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			String currentURL = null;
			if (requestURL != null) {
				currentURL = requestURL.getProtocol() + "://"
						+ requestURL.getHost();
				if (requestURL.getPort() != -1)
					currentURL += ":" + requestURL.getPort();
				if (requestURL.getPath() != null
						&& !requestURL.getPath().equals(""))
					currentURL += requestURL.getPath();
				else {
					currentURL += "/";
				}
			}
			if ((currentURL != null && currentURL.equals(mDefaultURL) || !mWebView
					.canGoBack())) {
				finish();
			} else {
				Log.e("MainActivity", "onKeyDown mWebView.goBack()");
				mWebView.goBack();
			}
		}
	}
	
}
