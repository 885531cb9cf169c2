/*
 * Hosts the app's four-tab main screen, with message, contacts, office and personal sections, each
 * backed by a fragment that is added once and then shown or hidden. onCreate builds a custom
 * action-bar title, inflates the tab indicators, adds the tabs and selects the fourth. It then
 * starts an update check, reports the push binding on a worker thread, registers a broadcast
 * receiver and triggers a login. Tab changes go through one listener that rebuilds a shared
 * FragmentTransaction and sets the title buttons from CURRENT_TAB. Broadcasts and activity results
 * feed login state, refresh requests and search results back into the fragments, looked up by
 * their tab tags.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.DummyTabContent;
import cn.com.elrotor.mobile.liaoliao.util.Tools;
import cn.com.elrotor.mobile.liaoliao.widget.BadgeView;
import cn.com.elrotor.mobile.versionupdate.AutoUpdateApk;
import cn.com.elrotor.mobile.versionupdate.UpdateInfo;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Also acts as an Observer of AutoUpdateApk, so update() receives the version-check result and
 * hands it to the main-thread handler.
 */
public class MainActivity extends SherlockFragmentActivity implements Observer {


    TabHost tabHost;
    TabWidget tabWidget;
    RelativeLayout tabIndicator1;
    RelativeLayout tabIndicator2;
    RelativeLayout tabIndicator3;
    RelativeLayout tabIndicator4;
    RelativeLayout tabIndicator5;
    static final String TAB_STR_1 = "TAB_1";
    static final String TAB_STR_2 = "TAB_2";
    static final String TAB_STR_3 = "TAB_3";
    static final String TAB_STR_4 = "TAB_4";
    static final int TAB_INDEX_1 = 1;
    static final int TAB_INDEX_2 = 2;
    static final int TAB_INDEX_3 = 3;
    static final int TAB_INDEX_4 = 4;
    /**
     * Index of the selected tab, using TAB_INDEX_1..4. It starts at 0, which matches no case, so a
     * listener call with an unknown tab id before any real selection adds no fragment and leaves
     * the title unchanged.
     */
    int CURRENT_TAB = 0;
    TextView titletv;
    Button left, right;
    /**
     * Red count badge drawn over the first tab's badge image; setBadgeNum shows or hides it.
     */
    private BadgeView numBadge;
    /**
     * Banner for connection state. checkLogin and the login broadcast set its text; tapping it
     * retries the login.
     */
    private TextView tv_no_network;

    private String mVocSystemFontSize;

    MessageFragment msgFragment;
    ContactsFragment contactsFragment;
    OaFragment oaFragment;
    MeFragment meFragment;
    /**
     * Transaction shared between the tab listener and the IsXxxTab helpers. The listener creates
     * it, the helpers add or show one fragment on it, and the listener commits it, so the helpers
     * are only valid inside that listener call.
     */
    FragmentTransaction ft;
    public static final int REQUESTCODE_INFO_CHANGE = 1001; // 修改用户信息请求码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainhost);
        tv_no_network = (TextView) findViewById(R.id.tv_no_network);
        tv_no_network.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting the extra on the activity's own intent makes checkLogin, here and on
                // later calls, take the reconnect path instead of skipping it.
                getIntent().putExtra("ifCheckLogin", true);
                checkLogin();
            }
        });
        // initTitle runs before the tabs exist because the tab listener calls setTitleStatus,
        // which writes to titletv, left and right. findTabView must come before tabHost.setup
        // because it is what looks up tabHost.
        initTitle();
        findTabView();
        tabHost.setup();
        // The update check starts before the tabs are built; its result arrives later through
        // update() and the handler.
        initUpDate();
        init();

        //推送
        onBindPushServer();

        // The receiver is registered before checkLogin so the login-result broadcast from the
        // message service is not missed. Only senders holding Constants.RECEIVER_PERMISSION can
        // reach it, and onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("oa.msg.change");
        intentFilter.addAction("com.liaoliao.Receiver");
        intentFilter.addAction("com.liaoliao.Receiver.userData");
        registerReceiver(mReceiver, intentFilter, Constants.RECEIVER_PERMISSION, null);

        checkLogin();

    }

    /**
     * 对推送平台进行绑定
     */
    private void onBindPushServer() {
        // Only reports the push binding when Utils.hasBind is true. The userId and channelId
        // values are read here on the main thread, and only the network call moves to a new
        // thread.
        if (Utils.hasBind(this)) {
            final String userId = Utils.getBindInfo(this, "userId");
            final String channelId = Utils.getBindInfo(this, "channelId");
            // setPushData makes a blocking HTTP request, so it runs on a plain background thread.
            // Nothing waits for it or reads its outcome.
            new Thread(new Runnable() {
                public void run() {
                    setPushData(userId, channelId);
                }
            }).start();

        }
    }

    /**
     * 推送信息
     *
     * @param userId
     * @param channelId
     */
    public void setPushData(String userId, String channelId) {
        // The endpoint is port 9090 on Constants.host over plain HTTP. The request is a form POST
        // whose "act" field selects the savePushId operation.
        String url = "http://" + Constants.host + ":9090/oa_api";
        HttpPost httpRequest = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "savePushId"));
        // If encoding the account or looking up the package fails, the stack trace is printed.
        // user_id, and possibly deviceVersion, are then left out, but the request is still sent
        // with the remaining fields.
        try {
            params.add(new BasicNameValuePair("user_id", URLEncoder.encode(
                    DBservice.getUser().getAccount(), "utf-8")));
            PackageInfo pkg = getPackageManager()
                    .getPackageInfo(getApplication().getPackageName(), 0);
            String versionName = pkg.versionName;
            params.add(new BasicNameValuePair("deviceVersion", versionName));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // apid joins the two binding values with a dash; for example, channelId "c1" and userId
        // "u9" give "c1-u9".
        params.add(new BasicNameValuePair("apid", channelId + "-" + userId));
        // deviceType is the manufacturer string, an underscore and the SDK level, so a device at
        // API 19 sends "<manufacturer>_19".
        params.add(new BasicNameValuePair("deviceType", Build.MANUFACTURER
                + "_" + Build.VERSION.SDK_INT));

        try {
            // Form fields are encoded as UTF-8. The user_id value is already URL-encoded above, so
            // it is encoded a second time here.
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = new DefaultHttpClient()
                    .execute(httpRequest);
            // 读取服务器的反馈信息
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // On a 200 reply the body is read and thrown away. Any other status, and any
                // exception, is ignored apart from the printed stack trace.
                EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始话title
     */
    private void initTitle() {
        // Hides the stock home icon and title so the inflated custom_titler view fills the whole
        // action bar, centred.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View customNav = LayoutInflater.from(this).inflate(
                R.layout.custom_titler, null);
        titletv = (TextView) customNav.findViewById(R.id.titlername);
        left = (Button) customNav.findViewById(R.id.left);
        right = (Button) customNav.findViewById(R.id.right);
        // These placeholder listeners do nothing. setTitleStatus installs the real handlers when
        // the office or personal tab is selected.
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // Both side buttons start hidden; setTitleStatus decides per tab which ones appear.
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        actionBar.setCustomView(customNav, lp);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void setTitle(String title) {
        if (titletv != null) {
            titletv.setText(title);
        }
    }

    private void init() {
        // Every tab switch first looks up all four fragments by tag and hides those that exist. It
        // then shows or adds only the chosen one in the same transaction, so exactly one tab's
        // fragment stays visible after commit.
        TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {// 切换tab时设置FragmentManager
                FragmentManager fm = getSupportFragmentManager();
                msgFragment = (MessageFragment) fm
                        .findFragmentByTag(TAB_STR_1);
                contactsFragment = (ContactsFragment) fm
                        .findFragmentByTag(TAB_STR_2);
                oaFragment = (OaFragment) fm.findFragmentByTag(TAB_STR_3);
                meFragment = (MeFragment) fm.findFragmentByTag(TAB_STR_4);
                // A new transaction is begun on each change and stored in ft for the IsXxxTab
                // helpers to use.
                ft = fm.beginTransaction();
                if (msgFragment != null) {
                    ft.hide(msgFragment);
                }
                if (contactsFragment != null) {
                    ft.hide(contactsFragment);
                }
                if (oaFragment != null) {
                    ft.hide(oaFragment);
                }
                if (meFragment != null) {
                    ft.hide(meFragment);
                }
                // Tab ids are compared case-insensitively against the TAB_STR constants, and
                // CURRENT_TAB is set before setTitleStatus because that method reads the field,
                // not its argument.
                if (tabId.equalsIgnoreCase(TAB_STR_1)) {
                    CURRENT_TAB=TAB_INDEX_1;
                    setTitleStatus(CURRENT_TAB);
                    IsMsgTab();
                } else if (tabId.equalsIgnoreCase(TAB_STR_2)) {
                    CURRENT_TAB=TAB_INDEX_2;
                    setTitleStatus(CURRENT_TAB);
                    IsContactsTab();
                } else if (tabId.equalsIgnoreCase(TAB_STR_3)) {
                    CURRENT_TAB=TAB_INDEX_3;
                    setTitleStatus(CURRENT_TAB);
                    IsOaTab();
                }else if (tabId.equalsIgnoreCase(TAB_STR_4)) {
                    CURRENT_TAB=TAB_INDEX_4;
                    setTitleStatus(CURRENT_TAB);
                    IsMeTab();
                } else {
                    // For a tab id that matches none of the constants, the fragment for the last
                    // known CURRENT_TAB is shown again, keeping the previous selection visible.
                    switch (CURRENT_TAB) {
                        case TAB_INDEX_1:
                            IsMsgTab();
                            break;
                        case TAB_INDEX_2:
                            IsContactsTab();
                            break;
                        case TAB_INDEX_3:
                            IsOaTab();
                            break;
                        case TAB_INDEX_4:
                            IsMeTab();
                            break;
                    }
                    setTitleStatus(CURRENT_TAB);
                }
                // commitAllowingStateLoss lets the switch go through even after state has been
                // saved, at the cost of the change not being in the saved state.
                ft.commitAllowingStateLoss();
            }
        };
        // The listener is registered before initTab adds the tabs, so the selection that TabHost
        // makes when its first tab is added also goes through the fragment logic.
        tabHost.setOnTabChangedListener(tabChangeListener);
        initTab();
        // Index 3 is the fourth tab added by initTab, TAB_STR_4, so the app opens on the personal
        // tab.
        tabHost.setCurrentTab(3);
    }

    /**
     * 设置title状态
     *
     * @param tabindex
     */
    private void setTitleStatus(int tabindex) {
        // Each case sets the title text and decides which action-bar buttons show. The office case
        // rewires both buttons to the OA handlers, and the personal case wires the right button to
        // open SettingActivity.
        switch (CURRENT_TAB) {
            case TAB_INDEX_1:
                setTitle("消息");
                if (left != null) {
                    left.setVisibility(View.INVISIBLE);
                }
                if (right != null) {
                    right.setVisibility(View.INVISIBLE);
                }

                break;
            case TAB_INDEX_2:
                setTitle("通讯录");
                if (left != null) {
                    left.setVisibility(View.INVISIBLE);
                }
                if (right != null) {
                    right.setVisibility(View.INVISIBLE);
                }
                break;
            case TAB_INDEX_3:
                setTitle("办公");
                if (left != null) {
                    left.setVisibility(View.INVISIBLE);
                    // The back handler is attached while the button stays hidden; setOaBackBtn
                    // later makes it visible when the OA fragment shows a detail page.
                    left.setOnClickListener(oaBackActionOnClick);
                }
                if (right != null) {
                    right.setVisibility(View.VISIBLE);
                    right.setText("新建");
                    right.setOnClickListener(oaNewActionOnClick);
                }
                break;
            case TAB_INDEX_4:
                setTitle("企信助手");
                if (left != null) {
                    left.setVisibility(View.INVISIBLE);
                }
                if (right != null) {
                    right.setText("管理");
                    right.setVisibility(View.VISIBLE);
                    // The settings result comes back to onActivityResult under
                    // requestCode_Setting, where it can log out or close the app.
                    right.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(MainActivity.this,
                                    SettingActivity.class);
                            startActivityForResult(i, requestCode_Setting);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * oa新建动作处理
     */
    private View.OnClickListener oaNewActionOnClick = new View.OnClickListener() {
        // Looks up the OA fragment by tag at click time, so nothing happens if it was never added.
        public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            OaFragment fragment = (OaFragment) fm.findFragmentByTag(TAB_STR_3);
            if (fragment != null) {
                fragment.onNewAction();
            }

        }
    };

    /**
     * oa返回动作处理 从详细页返回列表页使用
     */
    private View.OnClickListener oaBackActionOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            OaFragment fragment = (OaFragment) fm.findFragmentByTag(TAB_STR_3);
            if (fragment != null) {
                // After the fragment goes back to its list, the buttons return to the list layout:
                // back hidden, "新建" shown.
                fragment.onBackAction();
                setOaRestBtn();
            }

        }
    };

    /**
     * 设置OA流程详情页返回按钮
     */
    public void setOaBackBtn() {
        // Only acts while the office tab is current, so a late call from the OA fragment cannot
        // change another tab's buttons.
        if (CURRENT_TAB == TAB_INDEX_3) {
            if (left != null) {
                left.setVisibility(View.VISIBLE);
            }
            if (right != null) {
                right.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 设置OA列表页新建按钮
     */
    public void setOaRestBtn() {
        // Same tab guard as setOaBackBtn; it restores the list-page state of hidden back and
        // visible new.
        if (CURRENT_TAB == TAB_INDEX_3) {
            if (left != null) {
                left.setVisibility(View.INVISIBLE);
            }
            if (right != null) {
                right.setVisibility(View.VISIBLE);
            }
        }
    }

    private void IsMsgTab() {
        // A fragment is created only the first time its tab is chosen. After that the same
        // instance is shown again, keeping its state.
        if (msgFragment == null) {
            ft.add(R.id.realtabcontent, new MessageFragment(), TAB_STR_1);
        } else {
            ft.show(msgFragment);
        }
    }

    /**
     * 切换到通讯录
     */
    private void IsContactsTab() {
        if (contactsFragment == null) {
            ft.add(R.id.realtabcontent, new ContactsFragment(), TAB_STR_2);
        } else {
            ft.show(contactsFragment);
        }
    }

    /**
     * 切换到OA
     */
    private void IsOaTab() {
        if (oaFragment == null) {
            ft.add(R.id.realtabcontent, new OaFragment(), TAB_STR_3);
        } else {
            ft.show(oaFragment);
            // show() does not run the fragment's lifecycle, so onResume is called directly to let
            // the OA fragment refresh each time its tab comes back.
            oaFragment.onResume();
        }
    }

    /**
     * 切换到我
     */
    private void IsMeTab() {
        if (meFragment == null) {
            ft.add(R.id.realtabcontent, new MeFragment(), TAB_STR_4);
        } else {
            ft.show(meFragment);
        }
    }

    public void initTab() {

        // Tabs are added in TAB_STR_1..4 order, which fixes the positions used by
        // setCurrentTab(0), (1), (2) and (3) elsewhere. DummyTabContent stands in as content
        // because the real views are fragments in R.id.realtabcontent.
        TabHost.TabSpec tSpecMsg = tabHost.newTabSpec(TAB_STR_1);
        tSpecMsg.setIndicator(tabIndicator1);
        tSpecMsg.setContent(new DummyTabContent(getBaseContext()));
        tabHost.addTab(tSpecMsg);
        TabHost.TabSpec tSpecContacts = tabHost.newTabSpec(TAB_STR_2);
        tSpecContacts.setIndicator(tabIndicator2);
        tSpecContacts.setContent(new DummyTabContent(getBaseContext()));
        tabHost.addTab(tSpecContacts);
        TabHost.TabSpec tSpecOa = tabHost.newTabSpec(TAB_STR_3);
        tSpecOa.setIndicator(tabIndicator3);
        tSpecOa.setContent(new DummyTabContent(getBaseContext()));
        tabHost.addTab(tSpecOa);
        TabHost.TabSpec tSpecMe = tabHost.newTabSpec(TAB_STR_4);
        tSpecMe.setIndicator(tabIndicator4);
        tSpecMe.setContent(new DummyTabContent(getBaseContext()));
        tabHost.addTab(tSpecMe);
    }

    public void findTabView() {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);

        // Each indicator inflates the same tab_indicator layout with tabWidget as parent but not
        // attached, so layout params apply and TabHost attaches it later.
        tabIndicator1 = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, tabWidget, false);
        TextView tvTab1 = (TextView) tabIndicator1.findViewById(R.id.title);
        ImageView ivTab1 = (ImageView) tabIndicator1.findViewById(R.id.icon);
        ImageView badgeback = (ImageView) tabIndicator1
                .findViewById(R.id.badgeback);
        // Only the first tab gets a badge. It is created hidden and is driven by setBadgeNum.
        numBadge = new BadgeView(this, badgeback);
        numBadge.setBadgeBackgroundColor(Color.RED);
        numBadge.setTextSize(10);
        numBadge.hide();
        ivTab1.setBackgroundResource(R.drawable.selector_mood_tab1);
        tvTab1.setText("消息");
        tabIndicator2 = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, tabWidget, false);
        TextView tvTab2 = (TextView) tabIndicator2.findViewById(R.id.title);
        ImageView ivTab2 = (ImageView) tabIndicator2.findViewById(R.id.icon);
        ivTab2.setBackgroundResource(R.drawable.selector_mood_tab2);
        tvTab2.setText("通讯录");
        tabIndicator3 = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, tabWidget, false);
        TextView tvTab3 = (TextView) tabIndicator3.findViewById(R.id.title);
        ImageView ivTab3 = (ImageView) tabIndicator3.findViewById(R.id.icon);
        ivTab3.setBackgroundResource(R.drawable.selector_mood_tab3);
        tvTab3.setText("办公");
        tabIndicator4 = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, tabWidget, false);
        TextView tvTab4 = (TextView) tabIndicator4.findViewById(R.id.title);
        ImageView ivTab4 = (ImageView) tabIndicator4.findViewById(R.id.icon);
        ivTab4.setBackgroundResource(R.drawable.selector_mood_tab4);
        tvTab4.setText("我");

    }

    /**
     * 捕捉back键：回到桌面，不退出应用
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press, with repeat count 0, opens the home screen as a new task and reports
        // the key handled, so the activity is sent to the background instead of finishing. Repeats
        // and other keys go to the default handling.
        boolean f = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            f = true;
        } else {
            f = super.onKeyDown(keyCode, event);

        }

        return f;
    }

    /**
     * Request code for SettingActivity, kept apart from REQUESTCODE_INFO_CHANGE (1001) so
     * onActivityResult can tell the results apart.
     */
    private final int requestCode_Setting = 1000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == requestCode_Setting
                && resultCode == RESULT_OK) {
            // SettingActivity is expected to return a "key" extra; KEY_CANCEL opens Login and
            // closes this screen, and KEY_EXIT only closes it.
            int key = data.getExtras().getInt("key");
            switch (key) {
                case SettingActivity.KEY_CANCEL:
                    // FLAG_ACTIVITY_NEW_TASK is set on the Login start before finish() removes
                    // this activity.
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, Login.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                    break;
                case SettingActivity.KEY_EXIT:
                    finish();
                    break;
                default:
                    break;
            }
        } else if (requestCode == REQUESTCODE_INFO_CHANGE
                && resultCode == RESULT_OK) {
            // 修改用户信息结果返回
            MeFragment fragment = (MeFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAB_STR_4);
            if (fragment != null) {
                fragment.onInfoChange();
            }
        } else {
            // A successful search result switches to tab index 1, the contacts tab, before the
            // data is handed to the contacts fragment below.
            if (requestCode == SearchActivity.REQUESTCODE
                    && resultCode == RESULT_OK) {
                tabHost.setCurrentTab(1);
            }

            // Every result not handled by the two branches above, including failed settings or
            // info-change results, ends up in this branch.
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 3002 with RESULT_OK closes this activity. Every other result falls
            // through to the contacts lookup.
            if (3002 == requestCode
                    && resultCode == RESULT_OK) {
                finish();
            } else {
                contactsFragment = (ContactsFragment) getSupportFragmentManager()
                        .findFragmentByTag(TAB_STR_2);
                if (contactsFragment != null) {
                    if (data != null) {
                        int type = data.getIntExtra("type", -1);
                        String jid = data.getStringExtra("jid");
                        ArrayList<String> rootid = data
                                .getStringArrayListExtra("rootid");
                        // Contacts are only scrolled to an entry when the result carries a type
                        // other than -1, a non-empty jid and at least one rootid. A partial result
                        // is ignored.
                        if (type != -1 && !TextUtils.isEmpty(jid)
                                && rootid != null && rootid.size() > 0) {
                            contactsFragment.seekList(type, jid, rootid);
                        }

                    }

                }
            }

        }
    }

    /**
     * 检查登录是否有效
     */
    private void checkLogin() {

        // With no network the banner asks the user to connect and tap to retry, and no login is
        // attempted.
        if (Tools.isNetworkConnected(this)) {

            // The login service is started only when the intent carries ifCheckLogin=true, set
            // either by whoever launched this activity or by a tap on the banner.
            if (getIntent().getBooleanExtra("ifCheckLogin", false)) {
                tv_no_network.setText("连接中...");
                tv_no_network.setVisibility(View.VISIBLE);

                // The stored account and password come from DBservice. The action is sent only
                // within this package, and "servicemessage" tells the service to log in; its
                // outcome returns as a "com.liaoliao.Receiver" broadcast.
                Intent i = new Intent();
                i.putExtra("account", DBservice.getUser().getAccount());
                i.putExtra("password", DBservice.getUser().getPassWord());
                i.setAction("com.asmack.messageservice");
                i.setPackage(getPackageName());
                i.putExtra("servicemessage", Constants.SERVICEMESSAGE_LOGIN);
                startService(i);
            }
        } else {
            tv_no_network.setText("网络连接不可用，请连接网络后，点击重新连接");
            tv_no_network.setVisibility(View.VISIBLE);
        }
    }

    // 更新广播
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three actions are tested with separate ifs, but an intent has only one action,
            // so at most one block runs per broadcast.
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("oa.msg.change")) {
                    // 更新oamsg
                    FragmentManager fm = getSupportFragmentManager();
                    // The two flags are independent. One refreshes the personal tab's pending
                    // items, the other refreshes the message list and the office tab, and both may
                    // be set together.
                    boolean oa_index_need_refresh = intent
                            .getBooleanExtra("oa_index_need_refresh", false);//办公tab刷新
                    boolean oa_working_need_refresh = intent
                            .getBooleanExtra("oa_working_need_refresh", false);//待办刷新

                    if (oa_working_need_refresh) {
                        MeFragment fragment = (MeFragment) fm
                                .findFragmentByTag(TAB_STR_4);
                        if (fragment != null) {
                            fragment.onOaMsgChange();
                        }
                    }

                    if (oa_index_need_refresh) {
                        // 消息tab
                        MessageFragment messageFragment = (MessageFragment) fm
                                .findFragmentByTag(TAB_STR_1);
                        if (messageFragment != null) {
                            messageFragment.onNewRecord();
                        }

                        // 办公tab
                        OaFragment oaTabFragment = (OaFragment) fm
                                .findFragmentByTag(TAB_STR_3);
                        if (oaTabFragment != null) {
                            oaTabFragment.onRefresh();
                        }
                    }
                }
                // A "loginresult" bundle is handled first; each recognised result returns early.
                // With no bundle, or an unrecognised result, the broadcast is treated as new data
                // and the personal and message tabs refresh.
                if (action.equals("com.liaoliao.Receiver")) {
                    Bundle bundle = intent.getBundleExtra("loginresult");
                    if (bundle != null) {
                        int result = bundle.getInt("loginresult");
                        String msgResult = bundle.getString("login_result_msg");
                        if (result == Constants.LoginFail) {
                            // Only this exact failure text leads to a forced logout; other failure
                            // texts just update the banner.
                            if ("您的账户验证失败，请重新登陆".equals(msgResult)) {
                                // 清除连接
                                ConnectionUtils.CleanConnection();

                                // Clearing "haslogin" in the "loginsetting" preferences, together
                                // with dropping the connection, makes the next start go through
                                // Login.
                                SharedPreferences mSharedPreferences = getSharedPreferences(
                                        "loginsetting",
                                        MODE_PRIVATE);
                                mSharedPreferences
                                        .edit()
                                        .putBoolean(
                                                "haslogin",
                                                false).commit();

                                // 账户验证失败，提示后跳转到登录界面
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        context);
                                builder.setMessage(msgResult);
                                builder.setNegativeButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                Intent intent = new Intent();
                                                intent.setClass(
                                                        MainActivity.this,
                                                        Login.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                // The dialog is shown as a system alert window and cannot be
                                // dismissed by touching outside, so the user has to press the
                                // button that opens Login and finishes this activity.
                                dialog.getWindow().setType(
                                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                return;
                            }
                            // The banner text depends on which failure message the service sent: a
                            // phone-network message or a generic can't-reach-server message, both
                            // inviting a tap to reconnect.
                            if ("网络连接不可用，请检查手机网络信号".equals(msgResult)) {
                                tv_no_network
                                        .setText("网络连接不可用，请连接网络后，点击重新连接");
                            } else {
                                tv_no_network.setText("无法连接服务器，点击重新连接");
                            }
                            tv_no_network.setVisibility(View.VISIBLE);
                            return;
                        } else if (result == Constants.LoginSuccess) {
                            tv_no_network.setVisibility(View.GONE);
                            return;
                        } else if (result == Constants.EXIT_APP) {
                            finish();
                            return;
                        }
                    }
                    FragmentManager fm = getSupportFragmentManager();
                    MeFragment meTabFragment = (MeFragment) fm
                            .findFragmentByTag(TAB_STR_4);
                    if (meTabFragment != null) {
                        meTabFragment.onOaMsgChange();
                    }
                    MessageFragment fragment = (MessageFragment) fm
                            .findFragmentByTag(TAB_STR_1);
                    if (fragment != null) {
                        fragment.onNewRecord();
                    }
                }

                // Only a Constants.SUCCESS result for user data refreshes the personal tab's
                // profile; other results are ignored.
                if (action.equals("com.liaoliao.Receiver.userData")) {

                    Bundle bundle = intent.getBundleExtra("get_user_data_result");
                    if (bundle != null) {
                        int result = bundle.getInt("get_user_data_result");

                        if (result == Constants.SUCCESS) {
                            MeFragment meTabFragment = (MeFragment) getSupportFragmentManager()
                                    .findFragmentByTag(TAB_STR_4);
                            if (meTabFragment != null) {
                                meTabFragment.onInfoChange();
                            }
                        }
                    }

                }
            }

        }

    };

    /**
     * Created on the main thread as an activity field, so its messages run there. update() may be
     * called from another thread and uses it to reach the UI.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only 32768 leads to a dialog. The other codes that update() sends fall to
                // default and are ignored.
                case 32768:
                    UpdateInfo updateInfo = (UpdateInfo) msg.obj;
                    if (updateInfo != null) {// 提示有更新
                        showUpdataDialog(updateInfo);
                    }
                    break;
                default:

                    break;
            }
        }


    };
    private AutoUpdateApk autoUpdate;
    private Uri installUri = null;

    /**
     * 与后台比较，是否有新版本
     */
    private void initUpDate() {
        // The "vocim" value is passed to AutoUpdateApk unchanged as its home path.
        String AppHomePath = "vocim";
        autoUpdate = new AutoUpdateApk(getApplicationContext(), AppHomePath);
        // The observer is added before the check starts so the first result notification reaches
        // update().
        autoUpdate.addObserver(this);

        AutoUpdateApk.enableMobileUpdates();
        // The check runs as soon as the screen is created; its result arrives asynchronously
        // through update().
        autoUpdate.checkUpdatesManually();
    }

    /**
     * 观察者回调，接收版本检查结果
     */
    public void update(Observable observable, Object data) {
        // data is cast to String, so any notification from the observable must carry a String.
        // Each known status is turned into a handler message instead of touching views here.
        if ("autoupdate_got_update".equalsIgnoreCase((String) data)) {
            // 查询到有新版本，弹出下载对话框，提示更新
            Message msg = new Message();
            msg.what = 32768;
            msg.obj = ((AutoUpdateApk) observable).getUpdateInfo();
            handler.sendMessage(msg);
        } else if ("autoupdate_no_update"
                .equalsIgnoreCase((String) data)) {

            // 查询现在是最新版本
            Message msg = new Message();
            // This message and those below carry no object and are currently ignored by the
            // handler.
            msg.what = 32770;
            handler.sendMessage(msg);

        } else if ("autoupdate_checking"
                .equalsIgnoreCase((String) data)) {

            Message msg = new Message();
            msg.what = 32769;
            handler.sendMessage(msg);

        } else if ("autoupdate_checked_error"
                .equalsIgnoreCase((String) data)) {
            // 检查失败
            Message msg = new Message();
            msg.what = 32771;
            handler.sendMessage(msg);
        }
    }

    private void showUpdataDialog(UpdateInfo updateInfo) {
        // Skips the dialog when the activity is finishing, so no window is attached to an activity
        // that is going away.
        if (!this.isFinishing()) {
            installUri = Uri.parse("file://" + updateInfo.getFilePath());
            if (autoUpdate != null) {
                // Screen width and height are passed so AutoUpdateApk can size the dialog. The
                // message is the app title and version name, then the release notes on the next
                // line.
                int width = Tools.get_screenWidth(this);
                int height = Tools.get_screenHeight(this);
                autoUpdate.showBaseUpdateDialog(this, installUri, "发现新版本", "企信助手 " + updateInfo.getVersionName() + "\n" + updateInfo.getDescription(), width, height);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library records each time this screen is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the receiver is registered once and must be
        // removed once.
        unregisterReceiver(mReceiver);
    }

    /**
     * app角标显示个数
     *
     * @param num
     */
    public void setBadgeNum(int num) {
        // Any positive count shows the badge; zero or a negative value hides it.
        if (num > 0) {
            numBadge.setText("" + num + "");
            numBadge.show();
        } else {
            numBadge.hide();
        }
        // The launcher shortcut count is updated on every call, even when the tab badge is hidden,
        // and receives the raw number as text, so 0 is sent as "0".
        AppBadgeShowUtil.addNumShortCut(this, Login.class, true,
                num + "", false);
    }

    /**
     * 切换到办公
     */
    public void toOaFragment() {
        // Index 2 is TAB_STR_3, the office tab, by the order initTab adds the tabs.
        tabHost.setCurrentTab(2);
    }

    public void toMsgFragment() {
        // Index 0 is TAB_STR_1, the message tab.
        tabHost.setCurrentTab(0);
    }

}
