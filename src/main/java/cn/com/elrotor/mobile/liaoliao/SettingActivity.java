/*
 * Settings screen: each row opens another activity, the update row starts a manual update check,
 * and the cancel and exit buttons log the user out and close the screen. Cancel and exit run
 * CustomTask, which posts a "savePushId" request carrying the account to the server, clears the
 * connection and the "haslogin" flag, and returns KEY_CANCEL or KEY_EXIT to the caller through
 * setResult. For updates, AutoUpdateApk reports status strings to update(), which turns them into
 * handler messages. The handler shows toasts only while checkUpdate is set, and shows the install
 * dialog whenever update info arrives.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.Tools;
import cn.com.elrotor.mobile.liaoliao.widget.MyToast;
import cn.com.elrotor.mobile.versionupdate.AutoUpdateApk;
import cn.com.elrotor.mobile.versionupdate.UpdateInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Observer of the AutoUpdateApk created in initUpDate; its status strings arrive in update().
 */
public class SettingActivity extends BaseActivity implements Observer {

	private LinearLayout myInfo;
	private LinearLayout modifyPS;
	private LinearLayout about;
	private LinearLayout midifyFont;
	private LinearLayout dzqm;
	private LinearLayout msgsetting;
	private LinearLayout assist;
	private Button cancel;
	private Button exit;
	private LinearLayout update;
	ProgressDialog mpDialog;
	/**
	 * Set only by a tap on the update row. It keeps status messages silent unless the user asked
	 * for a check, and the final outcomes (no update, error, update found) clear it again.
	 */
	private boolean checkUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		initView();
	}

	private void initView() {
		setTitle("设置");
		myInfo = (LinearLayout) findViewById(R.id.myinfo);
		modifyPS = (LinearLayout) findViewById(R.id.modifyps);
		midifyFont = (LinearLayout) findViewById(R.id.modifyfont);
		assist = (LinearLayout) findViewById(R.id.assist);
		update = (LinearLayout) findViewById(R.id.update);
		about = (LinearLayout) findViewById(R.id.about);
		msgsetting = (LinearLayout) findViewById(R.id.msgsetting);
		cancel = (Button) findViewById(R.id.cancel);
		exit = (Button) findViewById(R.id.exit);
		dzqm = (LinearLayout) findViewById(R.id.dzqm);
		cancel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Action 0 ends as KEY_CANCEL on success, or as 100 and a retry toast if the
				// request fails.
				new CustomTask().execute(0);
			}
		});
		exit.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Action 1 ends as KEY_EXIT on success, or as 101 and a retry toast if the request
				// fails.
				new CustomTask().execute(1);
			}
		});
		dzqm.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, ModifyPasswordSelectActivity.class);
				startActivity(i);
			}
		});
		assist.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, AssistActivity.class);
				startActivity(i);
			}
		});
		midifyFont.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, FontSettingActivity.class);
				startActivity(i);
			}
		});
		msgsetting.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, MsgSettingActivity.class);
				startActivity(i);
			}
		});
		myInfo.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, MyInfo.class);
				startActivity(i);
			}
		});

		modifyPS.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, PassWordModifyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("action", 0);
				i.putExtras(bundle);
				startActivity(i);

			}
		});
		about.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, HelpActivity.class);
				startActivity(i);

			}
		});
		update.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag must be set before the check starts, so that the status callbacks it
				// triggers produce toasts.
				checkUpdate = true;
				initUpDate();
			}
		});
	}

	/**
	 * Returned under the "key" extra of the result intent, so the caller can tell a logout from an
	 * exit.
	 */
	public static final int KEY_CANCEL = 2222;
	public static final int KEY_EXIT = 3333;

	/**
	 * Each tap builds a new AutoUpdateApk and registers this activity as its observer.
	 * Mobile-network updates are enabled globally before the manual check runs.
	 */
	private void initUpDate() {
		autoUpdate = new AutoUpdateApk(getApplicationContext(), "vocim");
		autoUpdate.addObserver(this);
		AutoUpdateApk.enableMobileUpdates();
		autoUpdate.checkUpdatesManually();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so toasts and dialogs run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 32770:
				if (checkUpdate) {
					MyToast.show(SettingActivity.this, "已是最新版本");
					checkUpdate = false;
				}
				break;
			// Code for the "checking" status. The flag stays set because a final status is still
			// expected.
			case 32769:
				if (checkUpdate) {
					MyToast.show(SettingActivity.this, "正在检测新版本,请稍候...");
				}
				break;
			case 32771:
				if (checkUpdate) {
					MyToast.show(SettingActivity.this, "对不起，检查更新失败！");
					checkUpdate = false;
				}
				break;
			// Code for the "update found" status. The dialog is shown even without a manual
			// request, and null info counts as a failed check.
			case 32768:
				UpdateInfo info = (UpdateInfo) msg.obj;
				if (info != null) {
					showUpdataDialog(info);
				} else {
					if (checkUpdate) {
						MyToast.show(SettingActivity.this, "对不起，检查更新失败！");
					}
				}
				checkUpdate = false;
				break;
			default:
				break;
			}
		}
	};
	private Uri installUri = null;
	private AutoUpdateApk autoUpdate;

	@Override
	public void update(Observable observable, Object data) {
		if ("autoupdate_got_update".equalsIgnoreCase((String) data)) {
			Message msg = new Message();
			msg.what = 32768;
			// The update info is read at notification time and travels in msg.obj, so the handler
			// does not call back into the updater.
			msg.obj = ((AutoUpdateApk) observable).getUpdateInfo();
			handler.sendMessage(msg);
		} else if ("autoupdate_no_update".equalsIgnoreCase((String) data)) {
			Message msg = new Message();
			msg.what = 32770;
			handler.sendMessage(msg);
		} else if ("autoupdate_checking".equalsIgnoreCase((String) data)) {
			Message msg = new Message();
			msg.what = 32769;
			handler.sendMessage(msg);
		} else if ("autoupdate_checked_error".equalsIgnoreCase((String) data)) {
			Message msg = new Message();
			msg.what = 32771;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 
	 * 弹出更新对话框
	 * 
	 */
	private void showUpdataDialog(UpdateInfo info) {
		// A closing activity must not open a dialog, so the call returns early.
		if (isFinishing()) {
			return;
		}
		installUri = Uri.parse("file://" + info.getFilePath());
		// autoUpdate is null only if initUpDate has never run.
		if (autoUpdate != null) {
			autoUpdate.showBaseUpdateDialog(this, installUri, "发现新版本", "华声通讯 " + info.getVersionName() + "\n" + info.getDescription(),
					Tools.get_screenWidth(SettingActivity.this), Tools.get_screenHeight(SettingActivity.this));
		}
	}

	// 显示Loading
	private void showProgressDialog() {
		// A new dialog is built only when none is showing, so quick repeated taps don't stack
		// spinners. Cancelling the dialog does not stop the task.
		if (mpDialog == null || !mpDialog.isShowing()) {
			mpDialog = new ProgressDialog(this);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.setMessage("请稍候......");
			mpDialog.setIndeterminate(false);
			mpDialog.setCancelable(true);
			mpDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (mpDialog != null && mpDialog.isShowing()) {
			mpDialog.dismiss();
		}
	}

	/**
	 * Takes action 0 (cancel) or 1 (exit). It returns the action on success, or action + 100 if
	 * the request throws, and onPostExecute turns that number into a result or a toast.
	 */
	private class CustomTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			// For example, the exit button passes 1: success finishes with KEY_EXIT, while a
			// failure gives 101, shows a toast and leaves the screen open.
			switch (result) {
			case 0:
				bundle.putInt("key", KEY_CANCEL);
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				finish();
				break;
			case 1:
				bundle.putInt("key", KEY_EXIT);
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				finish();
				break;
			case 100:
				Toast.makeText(SettingActivity.this, "注销失败，请重试", Toast.LENGTH_SHORT).show();

				break;
			case 101:
				Toast.makeText(SettingActivity.this, "退出失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int action = params[0];
			String url = "http://" + Constants.host + ":9090" + "/oa_api";
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> pa = new ArrayList<NameValuePair>();
			pa.add(new BasicNameValuePair("act", "savePushId"));
			try {
				// UTF-8 is always supported, so the catch does not run in practice. If it did,
				// user_id would be left out and the request still sent.
				pa.add(new BasicNameValuePair("user_id", URLEncoder.encode(DBservice.getUser().getAccount(), "utf-8")));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(pa, "UTF-8"));
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				// Only an exception counts as failure. A non-200 status still falls through to the
				// local logout, and the response body is read and dropped.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return action + 100;
			}
			// Local logout happens after the server call: the connection is torn down and
			// "haslogin" is cleared. commit() writes synchronously, which is acceptable on this
			// background thread.
			ConnectionUtils.CleanConnection();
			final SharedPreferences mSharedPreferences = getSharedPreferences("loginsetting", MODE_PRIVATE);
			mSharedPreferences.edit().putBoolean("haslogin", false).commit();
			return action;
		}
	}
}
