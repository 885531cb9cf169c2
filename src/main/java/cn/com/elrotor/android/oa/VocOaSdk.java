/*
 * Builds and drives one WebView that hosts the portal page and exposes native features to its
 * script under the name "vmobile". Callers must call getWebView first, which creates and
 * configures the view and binds the JSObject bridge. start then loads the fixed portal URL and
 * records it as the home page, and onKeyDown compares against that home page to decide who handles
 * the back key. The context must be an Activity, because getWebView casts it to read the display
 * metrics.
 */
package cn.com.elrotor.android.oa;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import cn.com.elrotor.android.oa.javascript.JSObject;
import cn.com.elrotor.android.oa.webview.OAWebChromeClient;
import cn.com.elrotor.android.oa.webview.OAWebView;
import cn.com.elrotor.android.oa.webview.OAWebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class VocOaSdk {
    private JSObject mJSObject;
    private Context mContext;
    private final String DEFAULT_URL = "https://portal.example/";
    private OAWebView mWebView;

    /**
     * Stays "" until start runs, so before then the home-page test in onKeyDown never matches.
     */
    private String mDefaultURL = "";

    public VocOaSdk(Context context ){
        mContext = context;
    }

    public OAWebView getWebView(){
        if(mContext == null)
            return null;
        // Each call creates a fresh view and replaces mWebView and mJSObject, so start and
        // onKeyDown always act on the most recently built view.
        mWebView = new OAWebView(mContext);
        // 开启缓存
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 禁用通过javascript动态开Window
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // 开启javascript脚本运行
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 自动加载图片
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // 设置webview的useragent
        mWebView.getSettings().setUserAgentString("VOC-Client/1.0");
        // 不禁用图片加载
        mWebView.getSettings().setBlockNetworkImage(false);
        // 不阻塞网络加载，如汇加载图片等
        mWebView.getSettings().setBlockNetworkLoads(false);
        // 获取屏幕分辨率
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The density is only logged; the zoom below is fixed at FAR whatever its value.
        int mDensity = metrics.densityDpi;
        Log.e("debug","mDensity ="+ mDensity);

        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // 开启DOM storage功能
        mWebView.getSettings().setDomStorageEnabled(true);
        // 使页面自适应屏幕大小等
        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);// 不启用内置缩放
        mWebView.getSettings().setDisplayZoomControls(false);// 隐藏WebView的缩放控件
        // 100 means a 100 percent starting scale, and with zoom support turned off the user cannot
        // change it.
        mWebView.setInitialScale(100);// 初始缩放比

        mWebView.setWebViewClient(new OAWebViewClient(mContext));
        mWebView.setWebChromeClient(new OAWebChromeClient(mContext));

        mJSObject = new JSObject(mContext,mWebView);
        // Every JavascriptInterface method reachable through JSObject can be called by any page
        // loaded into this view.
        mWebView.addJavascriptInterface(mJSObject, "vmobile");

        return mWebView;
    }
    //开始加载网络资源
    public void start(){
        if(mWebView != null){
            mDefaultURL = DEFAULT_URL;
            mWebView.loadUrl(DEFAULT_URL);
        }
    }

    public boolean onKeyDown(int keyCode,KeyEvent event ){
        URL url = null;
        try {
            url = new URL(mWebView.getUrl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String realURL = null;
        if (url != null) {
            realURL = url.getProtocol() + "://" + url.getHost();
            // getPort gives -1 when the address has no explicit port, so default ports are left
            // out and do not break the comparison.
            if (url.getPort() != -1) {
                realURL += ":" + url.getPort();
            }
            if (url.getPath() != null && !url.getPath().equals("")) {
                realURL += url.getPath();
            } else {
                realURL += "/";
            }
        }

        Log.e("MainActivity", "onKeyDown keyCode=" + keyCode);
        // Returning false leaves the key unhandled, so the Activity's own back handling runs. A
        // held-down repeat at the home page skips this branch and falls through to the history
        // check below.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && realURL != null && realURL.equals(mDefaultURL)) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !mWebView.canGoBack()) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e("MainActivity", "onKeyDown mWebView.goBack()");
            mWebView.goBack();
        }
        // True only for a back press that reached goBack; any other key returns false so the
        // Activity processes it.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

}
