/*
 * Runs the login screen: the typed account and an MD5 hash of the password are sent to the message
 * service with startService, and the outcome comes back as a "com.liaoliao.Receiver" broadcast
 * whose result code mReceiver forwards to handler. handler then opens the password-reset screen,
 * or on success stores the haslogin flag and moves to MainActivity, or on failure clears the
 * password, the connection and the flag. A stored haslogin flag makes onCreate skip the form
 * altogether. Otherwise an update check starts, and AutoUpdateApk's status strings reach update(),
 * which posts them to updataHandler for the new-version dialog.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;
import cn.com.elrotor.mobile.liaoliao.util.Tools;
import cn.com.elrotor.mobile.liaoliao.widget.MyToast;
import cn.com.elrotor.mobile.versionupdate.AutoUpdateApk;
import cn.com.elrotor.mobile.versionupdate.UpdateInfo;

import com.baidu.android.pushservice.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Observable;
import java.util.Observer;

/**
 * 登录
 * 
 */
public class Login extends Activity implements Observer {
    private EditText mUser;
    private EditText mPassword;
    private Button login_login_btn;
    /**
     * Request code that ties the reset screen's result back to onActivityResult.
     */
    private final int REQUEST_RESET_PWD = 100;
    private RelativeLayout loading;
    private boolean islogin = false;
    private SharedPreferences mSharedPreferences;
    private Handler updataHandler;
    private AutoUpdateApk autoUpdate;
    private Uri installUri = null;
    // 保存登录信息的配置文件
    public static final String LOGINSETTING = "loginsetting";
    /**
     * Boolean key in the LOGINSETTING preferences; true makes the next onCreate go straight to
     * MainActivity.
     */
    public static final String KEY_HASLOGIN = "haslogin";
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 需要重置密码
                case Constants.LoginResetPwd: {
                    dismissloading();
                    Log.e("debug", "handler Constants.RESET_PWD ");
                    Intent intent = new Intent(Login.this, PassWordModifyActivity.class);
                    Bundle bundle = new Bundle();
                    // The typed password goes to the reset screen as entered, together with action
                    // 2.
                    bundle.putString("password", mPassword.getText().toString());
                    bundle.putInt("action", 2);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_RESET_PWD);
                }
                    break;
                // 登录成功
                case Constants.LoginSuccess: {
                    Log.e("debug", "handler Constants.LoginSuccess ");
                    // Stored before leaving so a later start of this screen skips the form; the
                    // MUC service is started before MainActivity opens.
                    mSharedPreferences.edit().putBoolean(KEY_HASLOGIN, true).commit();
                    StartMUCService();
                    dismissloading();
                    Intent i = new Intent();
                    i.setClass(Login.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
                    break;
                // 登录失败
                case Constants.LoginFail: {
                    dismissloading();
                    AlertDialog alertDialog = new AlertDialog.Builder(Login.this)
                            .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
                            .setTitle("登录")
                            .setMessage("登录错误，\n请重新登录！")
                            .create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    // Besides clearing the field, a failure resets the shared connection and the
                    // haslogin flag so a retry starts afresh.
                    if (mPassword != null) {
                        mPassword.setText("");
                        mPassword.requestFocus();
                        ConnectionUtils.CleanConnection();
                        SharedPreferences mSharedPreferences =
                                getSharedPreferences(LOGINSETTING, Context.MODE_PRIVATE);
                        mSharedPreferences.edit().putBoolean(KEY_HASLOGIN, false).commit();
                    }
                }
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_RESET_PWD:
                if (resultCode == RESULT_OK) {
                    // After a confirmed reset the form is locked again to wait for the login
                    // result broadcast.
                    showloading();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For the whole life of the screen: the answer to a login sent from the reset screen
        // ("跳过", "完成") may come while that screen still covers this one.
        registerReceiver(mReceiver, new IntentFilter("com.liaoliao.Receiver"), Constants.RECEIVER_PERMISSION, null);
        setContentView(R.layout.login);
        // Push registration runs on every launch, before the haslogin check, with the key from
        // Utils.getMetaValue.
        PushManager.startWork(getApplicationContext(),
                0,
                Utils.getMetaValue(Login.this, "baidu_api_key"));
        mUser = (EditText)findViewById(R.id.login_user_edit);
        mPassword = (EditText)findViewById(R.id.login_passwd_edit);
        login_login_btn = (Button)findViewById(R.id.login_login_btn);
        loading = (RelativeLayout)findViewById(R.id.load);
        login_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login_mainweixin();
            }
        });
        Log.e("debug", "onCreate 0");
        Log.e("debug", "onCreate 1");
        // Leaves the form enabled with the loading layout hidden.
        dismissloading();
        Log.e("debug", "onCreate 2");
        Log.e("debug", "onCreate 3");
        Log.e("debug", "onCreate 4");
        mSharedPreferences = getSharedPreferences(LOGINSETTING, Context.MODE_PRIVATE);
        islogin = mSharedPreferences.getBoolean(KEY_HASLOGIN, false);
        // Passes ifCheckLogin true to MainActivity and finishes at once; the receiver registered
        // above is still removed in onDestroy.
        if (islogin) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.putExtra("ifCheckLogin", true);
            startActivity(intent);
            finish();
        }else {
            // Prefills the last stored account and moves focus to the password; the update check
            // only runs when the form is shown.
            String username = DBservice.getUser().getAccount();
            if (!(TextUtils.isEmpty(username))) {
                mUser.setText(username);
                mPassword.requestFocus();
            }
            initUpDate();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("debug", "on mReceiver");
            if (intent != null) {
                // The int result is nested in a Bundle extra, both named "loginresult"; intents
                // without that bundle are ignored.
                Bundle bundle = intent.getBundleExtra("loginresult");
                if (bundle != null) {
                    int result = (bundle.getInt("loginresult"));
                    handler.sendEmptyMessage(result);
                }
            }
        }
    };

    public void startfiletransferservice() {
        Intent fileIntent = new Intent();
        fileIntent.setAction("com.asmack.fileservice");
        startService(fileIntent);
    }

    private void StartMUCService() {
        Intent MUCIntent = new Intent();
        MUCIntent.setAction("com.asmack.mucservice");
        MUCIntent.putExtra("servicemessage", Constants.SERVICEMESSAGE_INIT);
        startService(MUCIntent);
    }

    /**
     * Disables both fields and the button and shows the loading layout; dismissloading reverses
     * it, and both do nothing while loading is null.
     */
    public void showloading() {
        if (loading != null) {
            mUser.setEnabled(false);
            mPassword.setEnabled(false);
            login_login_btn.setEnabled(false);
            loading.setVisibility(View.VISIBLE);
        }
    }

    public void dismissloading() {
        if (loading != null) {
            mUser.setEnabled(true);
            mPassword.setEnabled(true);
            login_login_btn.setEnabled(true);
            loading.setVisibility(View.GONE);
        }
    }

    private void login_mainweixin() {
        boolean isNetConnect = Tools.isNetworkConnected(this);
        if (!isNetConnect) {
            MyToast.show(this, "网络连接不可用，请检查手机网络信号");
            return;
        }
        // The empty checks use the raw text, so a field of spaces passes.
        if ("".equals(mUser.getText().toString()) || "".equals(mPassword.getText().toString())) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
                    .setTitle("登录错误")
                    .setMessage("帐号或者密码不能为空，\n请输入后再登录！")
                    .create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            return;
        }
        showloading();
        String account = mUser.getText().toString();
        String password = mPassword.getText().toString();
        // Only the MD5 hash of the password is sent to the service; the account goes as typed.
        password = MD5Util.getMD5String(password);
        Intent intent = new Intent();
        intent.putExtra("account", account);
        intent.putExtra("password", password);
        intent.setAction("com.asmack.messageservice");
        // setPackage limits the action to a service of this app.
        intent.setPackage(getPackageName());
        intent.putExtra("servicemessage", Constants.SERVICEMESSAGE_LOGIN);
        intent.putExtra("is_check_login", false);
        // Nothing is returned here; the answer arrives later through mReceiver, and the form stays
        // locked until then.
        startService(intent);
    }

    public void login_back(View v) {
        finish();
    }

    public void login_pw(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver at the start of onCreate, which runs on every path.
        unregisterReceiver(mReceiver);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * 以下是自动升级代码
     */
    private void initUpDate() {
        // This screen observes the updater, so its status strings arrive in update().
        autoUpdate = new AutoUpdateApk(getApplicationContext(), "vocim");
        autoUpdate.addObserver(this);
        AutoUpdateApk.enableMobileUpdates();
        autoUpdate.checkUpdatesManually();

    }
    public void update(Observable observable, Object data) {

        // Each status string maps to a message code: got_update gives 32768 with the UpdateInfo
        // attached, checking 32769, no_update 32770, checked_error 32771; data must be a String or
        // the cast fails.
        if ("autoupdate_got_update".equalsIgnoreCase((String)data)) {

            Message msg = new Message();
            msg.what = 32768;
            msg.obj = ((AutoUpdateApk)observable).getUpdateInfo();
            updataHandler.sendMessage(msg);

        } else if ("autoupdate_no_update".equalsIgnoreCase((String)data)) {

            Message msg = new Message();
            msg.what = 32770;
            updataHandler.sendMessage(msg);

        } else if ("autoupdate_checking".equalsIgnoreCase((String)data)) {
            Message msg = new Message();
            msg.what = 32769;
            updataHandler.sendMessage(msg);
        } else if ("autoupdate_checked_error".equalsIgnoreCase((String)data)) {
            Message msg = new Message();
            msg.what = 32771;
            updataHandler.sendMessage(msg);
        }
    }

    {
        // Created in an instance initializer, so it exists before update() can be called; only
        // 32768 is acted on and the other codes are dropped.
        updataHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // 发现新版本
                    case 32768:
                        UpdateInfo info = (UpdateInfo)msg.obj;
                        if (info != null) {
                            showUpdataDialog(info);
                        }
                        break;
                }
            }
        };
    }
    private void showUpdataDialog(UpdateInfo info) {

        // A finishing activity can no longer show a dialog, so the update prompt is skipped.
        if (isFinishing()) {
            return;
        }

        installUri = Uri.parse("file://" + info.getFilePath());

        if (autoUpdate != null) {
            autoUpdate.showBaseUpdateDialog(this, installUri, "发现新版本", "华声通讯 "
                    + info.getVersionName() + "\n" + info.getDescription(), Tools
                    .get_screenWidth(this), Tools.get_screenHeight(this));
        }
    }
}
