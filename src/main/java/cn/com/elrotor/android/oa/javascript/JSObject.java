/*
 * Root object the page sees as "vmobile". Its constructor builds one instance of each native
 * feature helper, all sharing the same Context and WebView. Annotated getters hand these instances
 * out, so script reaches each helper by calling the matching getter. Every getter returns the same
 * instance each time, so per-helper state, such as the callback names stored by Contacts, lasts
 * across calls for the life of this object.
 */
package cn.com.elrotor.android.oa.javascript;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.com.elrotor.android.oa.javascript.app.DeviceInfo;
import cn.com.elrotor.android.oa.javascript.app.User;
import cn.com.elrotor.android.oa.javascript.app.Window;
import cn.com.elrotor.android.oa.javascript.schedulemanager.Schedule;
import cn.com.elrotor.android.oa.javascript.storage.Storage;
import cn.com.elrotor.android.oa.javascript.ui.Filebrower;
import cn.com.elrotor.android.oa.javascript.ui.HandWriter;
import cn.com.elrotor.android.oa.javascript.ui.SetView;
import cn.com.elrotor.android.oa.javascript.ui.UserInterface;
import cn.com.elrotor.android.yuqingmobile.javascript.Detail;
import cn.com.elrotor.android.yuqingmobile.javascript.OpinionApp;

public class JSObject {

    private NetworkInfo mNetwork;
    private TelephonyInfo mTelephony;
    private BuildInfo mBuild;
    private UserInterface mUserInterface;
    private Filebrower mFilebrower;
    private Storage mStorage;
    private Window mWindow;
    private User mUser;
    private Message mMessage;
    private Contacts mContacts;
    private Schedule mSchedule;
    private DeviceInfo mDeviceInfo;
    private HandWriter mHandWriter;
    private SetView mSetView;

    private Detail mDetail;
    private OpinionApp mOpinionApp;

    public JSObject(Context context,WebView webview){
        // NetworkInfo, TelephonyInfo and BuildInfo receive only the context; every other helper
        // also receives the WebView.
        mNetwork = new NetworkInfo(context);
        mTelephony = new TelephonyInfo(context);
        mBuild = new BuildInfo(context);
        mUserInterface = new UserInterface(context,webview);
        mFilebrower = new Filebrower(context,webview);
        mStorage = new Storage(context,webview);
        mWindow = new Window(context,webview);
        mMessage = new Message(context,webview);
        mContacts = new Contacts(context,webview);
        mSchedule = new Schedule(context,webview);
        mDeviceInfo = new DeviceInfo(context,webview);
        mUser = new User(context,webview);
        mHandWriter = new HandWriter(context, webview);
        mSetView = new SetView(context, webview);
        // Detail and OpinionApp come from the cn.com.elrotor.android.yuqingmobile.javascript
        // package, while the other helpers come from this package tree.
        mDetail = new Detail(context, webview);
        mOpinionApp = new OpinionApp(context, webview);
    }

    @JavascriptInterface
    public Detail getDetail() {
       return mDetail;
    }

    @JavascriptInterface
    public OpinionApp getOpinionApp() {
        return mOpinionApp;
    }

    @JavascriptInterface
    public SetView getSetView() { return  mSetView; }

    @JavascriptInterface
    public HandWriter getHandWriter() {
        return mHandWriter;
    }

    @JavascriptInterface
    public BuildInfo getBuild(){
        return mBuild;
    }

    @JavascriptInterface
    public TelephonyInfo getTelephony(){
        return mTelephony;
    }

    @JavascriptInterface
    public NetworkInfo getNetwork(){
        return mNetwork;
    }

    @JavascriptInterface
    public UserInterface getUserInterface(){
        return mUserInterface;
    }

    @JavascriptInterface
    public Filebrower getFilebrower(){
        // Each call is logged at error level before the shared Filebrower instance is returned.
        Log.e("JSObject","getFilebrower");
        return mFilebrower;
    }

    @JavascriptInterface
    public Storage getStorage(){
        return mStorage;
    }

    @JavascriptInterface
    public Window getWindow(){
        return mWindow;
    }

    @JavascriptInterface
    public User getUser(){
        return mUser;
    }

    @JavascriptInterface
    public Message getMessage(){
        return mMessage;
    }

    @JavascriptInterface
    public Contacts getContacts(){
        // All callers get the same Contacts object, whose single callback slot per request kind is
        // shared between them.
        return mContacts;
    }

    @JavascriptInterface
    public Schedule getSchedule(){
        return mSchedule;
    }

    @JavascriptInterface
    public DeviceInfo getDeviceInfo(){
        return mDeviceInfo;
    }

}
