/*
 * Wraps a WebView that plants login and device cookies, then loads the OA portal page, and exposes
 * a JavaScript bridge named vmobile. The static init methods store the account and portal address,
 * which every instance shares. startOA then builds the cookie strings into fields and runs
 * WebViewTask, which clears session cookies, pauses, sets the cookies for mDefaultURL and loads
 * that page. Host code forwards menu and back keys, activity lifecycle names, and file,
 * handwriting and opinion results to the JSObject bridge.
 */
package cn.com.elrotor.android.oa.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.elrotor.android.oa.javascript.JSObject;
import cn.com.elrotor.android.oa.javascript.ui.HandWriterCallBack;
import cn.com.elrotor.android.oa.javascript.ui.LoadingDialog;
import cn.com.elrotor.android.oa.javascript.ui.SetViewShowCallback;
import cn.com.elrotor.android.oa.javascript.ui.ShowFilebrower;
import cn.com.elrotor.android.yuqingmobile.javascript.GoToDetailViewListener;

import java.net.MalformedURLException;
import java.net.URL;

public class OAWebView extends WebView {
	private Context mContext;
	private String mDefaultURL = "";
	private OAWebViewClient mOAWebViewClient = null;
	private OAWebChromeClient mOAWebChromeClient = null;
	
	public static final String NOTIFICATION_PKG = "NOTIFICATION_PKG";
	public static final String NOTIFICATION_CLS = "NOTIFICATION_CLS";
	/**
	 * Static, so the values from init are shared by all OAWebView instances and stay until the
	 * next init call.
	 */
	public static String mUser, mPassword;
	/**
	 * startOA(String) also overwrites mOAurl; startOA() uses its built-in address only while
	 * mOAurl is still null.
	 */
	private static String mOAurl,mVocSystemFontSize;
	private GoToDetailViewListener mGoToDetailViewListener;
	private JSObject mJSObject;
	
	public OAWebView(Context context) {
		super(context);
		mContext = context;
		init(mContext);
	}

	public OAWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(mContext);
	}

	@SuppressLint("NewApi")
	public OAWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		mContext = context;
		init(mContext);
	}

	public OAWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(mContext);
	}

	public static void init(String User, String Password,String OAUrl) {

		Log.e("debug","init username="+User+";OAUrl="+OAUrl);
		mUser = User;
		mPassword = Password;
		mOAurl = OAUrl; 
		
	}
	
	public JSObject getJSObject(){
		
		return mJSObject;
		
	}
	
	/**
	 * Same as the three-argument init, but also stores a font size; a null or empty size makes
	 * startOA skip the font-size cookie.
	 */
	public static void init(String User, String Password,String OAUrl,String voc_system_font_size) {

		Log.e("debug","init username="+User+";OAUrl="+OAUrl);
		mUser = User;
		mPassword = Password;
		mOAurl = OAUrl; 
		mVocSystemFontSize = voc_system_font_size;
		
	}

	/**
	 * Every constructor calls this after assigning mContext, because the JSObject built here takes
	 * mContext and this view.
	 */
	private void init(Context context) {

		// 开启缓存支持
		this.getSettings().setAppCacheEnabled(true);
		// 设置缓存大小及路径
		this.getSettings().setAppCacheMaxSize(8* 1024 * 1024);
		String appCachePath = context.getApplicationContext()
				.getDir("cache", Context.MODE_PRIVATE).getPath();
		this.getSettings().setAppCachePath(appCachePath);
		// 设置是否允许访问文件
		this.getSettings().setAllowFileAccess(true);
		// 设置缓存模式
		this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// 不允许JS打开新的窗口
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		// 允许JS执行
		this.getSettings().setJavaScriptEnabled(true);
		// 自动加载图片
		this.getSettings().setLoadsImagesAutomatically(true);
		// 不阻止网络图片加载
		this.getSettings().setBlockNetworkImage(false);
		// 不阻止网络资源加载
		this.getSettings().setBlockNetworkLoads(false);
		// 是否支持缩放
		this.getSettings().setSupportZoom(false);
		// 支持 viewport
		this.getSettings().setUseWideViewPort(true);
		// 以概览模式加载页面
		this.getSettings().setLoadWithOverviewMode(true);
		// 开启DOM存储
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setAllowFileAccessFromFileURLs(false);
		this.getSettings().setAllowContentAccess(true);
		this.getSettings().setAllowFileAccess(true);
		this.getSettings().setAllowUniversalAccessFromFileURLs(false);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		// 100 makes the page start at 100 percent scale.
		this.setInitialScale(100);
		// 设置资源加载器
		mOAWebViewClient = new OAWebViewClient(context);
		this.setWebViewClient(mOAWebViewClient);
		mOAWebChromeClient = new OAWebChromeClient(context);
		this.setWebChromeClient(mOAWebChromeClient);
		
		mJSObject = new JSObject(mContext, this);
		// Page scripts reach mJSObject as window.vmobile, and the forwarding methods below talk to
		// the same object.
		this.addJavascriptInterface(mJSObject, "vmobile");
					
	}
	public OAWebViewClient getOAWebViewClient(){
		 return   mOAWebViewClient;
	}
	public OAWebChromeClient getOAWebChromeClient(){
		return   mOAWebChromeClient;
	}


	public void start(String  url) {    
		 
		
		loadUrl(url);
	}
	/**
	 * Call init first: the cookie strings concatenate mUser and mPassword, so without init the
	 * cookie values hold the text null. The given url replaces the shared mOAurl, and it is both
	 * where the cookies are set and the page that is loaded.
	 */
	public void startOA(String   url) {
		mOAurl = url;
		mDefaultURL = mOAurl;
		Log.e("debug", "startOA username="+mUser+";mDefaultURL="+mDefaultURL);
		userNameCookie =	"OA_COOKIE_REMBER_USER_NAME="	+	mUser+";Path=/";
		passwordCookie = "OA_COOKIE_REMBER_USER_LOGIN_PASSWORD="	+	mPassword+";Path=/";
		deviceTypeCookie = "voc_system_device_type="+"android_imphone;Path=/";
		clientVersionCookie = "voc_client_version="+"20141212;Path=/";
		// Example: a size of 16 gives voc_system_font_size=16;Path=/, while a null or empty size
		// leaves fontSizeCookie null so onPostExecute skips it.
		if( !TextUtils.isEmpty(mVocSystemFontSize) ){ 
			fontSizeCookie = "voc_system_font_size=" + mVocSystemFontSize+";Path=/";
		}else{
			fontSizeCookie = null;
		}
		// A new task is made on each call, because an AsyncTask instance can be executed only
		// once.
		new WebViewTask().execute();
	} 
	/**
	 * Like startOA(String), but keeps the current mOAurl and falls back to the built-in address
	 * only when none was set.
	 */
	public void startOA() {
		 
		if(mOAurl == null)
			mOAurl = "https://oa.portal.example/index.php?s=/index/index/system_device_type/android_imphone";
		 mDefaultURL = mOAurl;
		Log.e("debug", "startOA username="+mUser+";mDefaultURL="+mDefaultURL);
		userNameCookie =	"OA_COOKIE_REMBER_USER_NAME="	+	mUser+";Path=/";
		passwordCookie = "OA_COOKIE_REMBER_USER_LOGIN_PASSWORD="	+	mPassword+";Path=/";
		deviceTypeCookie = "voc_system_device_type="+"android_imphone;Path=/";
		clientVersionCookie = "voc_client_version="+"20141212;Path=/";
		if( !TextUtils.isEmpty(mVocSystemFontSize) ){ 
			fontSizeCookie = "voc_system_font_size=" + mVocSystemFontSize+";Path=/";
		}else{
			fontSizeCookie = null;
		}
		
		new WebViewTask().execute();
	}

	/**
	 * Menu and back go to the page as onMenu and onBackPressed. The boolean the bridge returns
	 * becomes the result, so false reports the key as unhandled, and every other key goes to
	 * WebView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		URL remote = null;
		try {
			remote = new URL(getUrl());

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		String currentURL = "";
		if (remote != null) {
			currentURL = remote.getProtocol() + "://" + remote.getHost();

			if (remote.getPort() != -1) {
				currentURL += ":" + remote.getPort();
			}

			if (remote.getPath() == null || remote.getPath().equals("")) {
				currentURL += "/";
			} else {
				currentURL += remote.getPath();
			}
		}

		Log.e("MainActivity","onKeyDown keyCode="+keyCode);

		if ( keyCode == KeyEvent.KEYCODE_MENU) {
			return OnMenuEvent();	
		} else  if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			return OnBackPressedEvent();	 
		
 
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * startOA writes these just before it starts WebViewTask, and the task's onPostExecute reads
	 * them on the UI thread.
	 */
	private String userNameCookie;
	private String clientVersionCookie;
	private String passwordCookie;
	private String deviceTypeCookie;
	private String fontSizeCookie;

	/**
	 * Runs in three steps: onPreExecute clears session cookies on the UI thread, doInBackground
	 * waits 200 ms on a worker thread, and onPostExecute sets the cookies and loads the page back
	 * on the UI thread.
	 */
	private class WebViewTask extends AsyncTask<Void, Void, Boolean> {
		String sessionCookie;
		CookieManager cookieManager;

		@Override
		protected void onPreExecute() {
			CookieSyncManager.createInstance(mContext);
			cookieManager = CookieManager.getInstance();
			// Session cookies are cleared here, before the new cookies for mDefaultURL are set in
			// onPostExecute.
			cookieManager.removeSessionCookie();

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... param) {

			SystemClock.sleep(200);

			return false;
		}


		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean result) {
			/*
			 * 获取 CookieManager 并设置要存的 cookie，注意要转换成字符串, 把账号密码存到cookie里面
			 */
			Log.e("OAWebView","cookies="+userNameCookie);
			// Every cookie is set against mDefaultURL with Path=/, so it applies to all paths on
			// that host.
			cookieManager.setCookie(mDefaultURL, userNameCookie);
			cookieManager.setCookie(mDefaultURL, clientVersionCookie);
			cookieManager.setCookie(mDefaultURL, passwordCookie);
			cookieManager.setCookie(mDefaultURL, deviceTypeCookie);

			if( !TextUtils.isEmpty(fontSizeCookie) ){ 
				cookieManager.setCookie(mDefaultURL, fontSizeCookie);
			}
			
				
			// The sync runs before loadUrl, so the cookies are pushed to storage before the page
			// is requested.
			CookieSyncManager.getInstance().sync();
			loadUrl(mDefaultURL);

		}

	}
	public void setNotificationIcon(int resId) {
	}
	/**
	 * This setter and the result methods below pass host callbacks and results to the matching
	 * part of JSObject; each does nothing if mJSObject is null.
	 */
	public void  setShowFilebrower(ShowFilebrower showFilebrower){
		if(mJSObject!=null)
			mJSObject.getFilebrower().setShowFilebrower(showFilebrower);
	}
	public void  setViewShowCallback(SetViewShowCallback CB){
		if(mJSObject!=null)
			mJSObject.getSetView().setViewShowCallback(CB);
	}
	
	public void  setShowHandWriter(HandWriterCallBack showHandWriter){
		if(mJSObject!=null)
			mJSObject.getHandWriter().setShowHandWriter(showHandWriter);
	}
	public void HandWriterFinish(String path){
		if(mJSObject!=null)
			mJSObject.getHandWriter().OnSucess(path);
	}
	public void HandWriterCancel( ){
		if(mJSObject!=null)
			mJSObject.getHandWriter().OnCancel();
	}
	public void  FilebrowerOnSelectFile(String path){
		if(mJSObject!=null)
			mJSObject.getFilebrower().OnSucess(path);
	}
	public void FilebrowerOnCancel( ){
		if(mJSObject!=null)
			mJSObject.getFilebrower().OnCancel();
	}
    
	public void setPackageAndClassInfo(String packageName, String className) {
		
	}
	
	/**
	 * Returns what the bridge reports for onMenu, or false when there is no bridge.
	 */
	public boolean OnMenuEvent( ) {
		if(mJSObject!=null)
			return mJSObject.getWindow().OnEvent("onMenu");
		else
			return false;
	}
	public boolean OnBackPressedEvent( ) {
		
		if(mJSObject!=null)
		return mJSObject.getWindow().OnEvent("onBackPressed");
		else
		return false;
	}
	/**
	 * The host activity calls these lifecycle forwarders so the page receives onDestroy, onPause,
	 * onResume, onStart or onStop by name.
	 */
	public void onDestroyEvent( ) {
		if(mJSObject!=null)
			mJSObject.getWindow().OnEvent("onDestroy");
			
	}
	public void onPauseEvent( ) {
		if(mJSObject!=null)
			mJSObject.getWindow().OnEvent("onPause");
	}
	public void onResumeEvent( ) {
		if(mJSObject!=null)
			mJSObject.getWindow().OnEvent("onResume");
	}
	public void onStartEvent( ) {
		if(mJSObject!=null)
			mJSObject.getWindow().OnEvent("onStart");
	}
	public void onStopEvent( ) {
		if(mJSObject!=null)
			mJSObject.getWindow().OnEvent("onStop");
	}
	public void setGoToDetailViewListener(GoToDetailViewListener listener) {
		if(mJSObject!=null)
		mJSObject.getDetail().setGoToDetailViewListener(listener);
	}
	public void onOpinionAppAction(String result,String params) {
		if(mJSObject!=null)
			mJSObject.getOpinionApp().onAction(result,params);
	}
	/**
	 * Static: it sets the background LoadingDialog uses, shared by all views rather than set per
	 * view.
	 */
	public static void setLoadingBg(int id) { 
		LoadingDialog.setLoadingBg(id);
	}
}
