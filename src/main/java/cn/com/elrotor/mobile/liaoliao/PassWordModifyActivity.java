/*
 * Lets the user change the login password, change the signature password, or finish a password
 * reset; the "action" extra picks the mode. onCreate reads the extras, sets the title and, for a
 * reset, shows an extra layout and turns the left button into a skip button. initView wires the
 * right button to onModifyAction, which checks the three fields and posts them to one of two
 * server endpoints with AQuery. The callback reads the fields onModifyAction saved. For modes 0
 * and 2 it stores the MD5 of the new password on the stored user and asks the message service to
 * log in again before the screen closes.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.User;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PassWordModifyActivity extends BaseActivity {
	private EditText current;
	private EditText new1;
	private EditText new2;

	/**
	 * Set once in onCreate and read again inside the ajax callback, where it picks the request
	 * fields and decides whether the new password is stored locally.
	 */
	private int action;

	/**
	 * These three are captured from the inputs on submit, and newPS1 is hashed later in the
	 * callback, so the value stored is the one submitted, not whatever the field holds when the
	 * response arrives.
	 */
	private String currentPS;
	private String newPS1;
	private String newPS2;
	/**
	 * Only used in reset mode (2), to prefill the current-password field.
	 */
	private String password;

	/**
	 * Set by showloading and cleared by dismissloading, so a second dismiss does nothing.
	 */
	private ProgressDialog progressDialog;

	private LinearLayout linear_reset_pwd;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.psmodifyview);

		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so without an "action" extra the screen runs
		// in plain change mode.
		action = bundle.getInt("action");
		password = bundle.getString("password");

		// 0: change password, 1: change signature password, 2: reset password
		switch (action) {
		case 0:
			setTitle("密码修改");
			break;

		case 1:
			setTitle("签名密码修改");
			break;
		case 2:
			setTitle("重置密码");

			linear_reset_pwd = (LinearLayout) findViewById(R.id.linear_reset_pwd);
			linear_reset_pwd.setVisibility(View.VISIBLE);

			// In reset mode the skip button bypasses the modification, asks the message service to
			// log in using NO_RESET_PWD_TO_LOGIN, and returns RESULT_OK, as a successful reset
			// does.
			getLeftBtn().setBackgroundDrawable(null);
			getLeftBtn().setText("跳过");
			getLeftBtn().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 直接发送登陆服务
					Intent intent = new Intent();
					intent.setAction("com.asmack.messageservice");
					intent.putExtra("servicemessage", Constants.NO_RESET_PWD_TO_LOGIN);
					startService(intent);

					setResult(RESULT_OK);
					finish();
				}
			});

			break;
		}

		initView();
	}

	private void initView() {
		getRightBtn().setText("完成");
		getRightBtn().setVisibility(View.VISIBLE);
		getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onModifyAction();
			}
		});

		current = (EditText) findViewById(R.id.currentET);
		new1 = (EditText) findViewById(R.id.new1ET);
		new2 = (EditText) findViewById(R.id.new2ET);

		// Only reset mode prefills the current password from the extra and moves focus to the
		// first new field, so the user types just the new password twice.
		if (2 == action) {
			if (!TextUtils.isEmpty(password)) {
				current.setText(password);
				new1.requestFocus();
			}
		}
	}

	public void showloading() {
		progressDialog = ProgressDialog.show(this, "", "保存中...", true, false);
	}

	public void dismissloading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The checks run in order and stop at the first failure, so only one toast shows. For example,
	 * current "abc" with new "12345" stops at the minimum-length check before the confirm field is
	 * read.
	 */
	private void onModifyAction() {
		currentPS = current.getText().toString();
		newPS1 = new1.getText().toString();
		newPS2 = new2.getText().toString();
		if (TextUtils.isEmpty(currentPS)) {
			Toast.makeText(PassWordModifyActivity.this, "当前密码不能为空！",
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(newPS1)) {
			Toast.makeText(PassWordModifyActivity.this, "新密码不能为空！",
					Toast.LENGTH_SHORT).show();
		} else if (newPS1.length() < 6) {
			Toast.makeText(PassWordModifyActivity.this, "密码长度必须为6~20位！",
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(newPS2)) {
			Toast.makeText(PassWordModifyActivity.this, "确认密码不能为空！",
					Toast.LENGTH_SHORT).show();
		} else if (newPS2.length() < 6) {
			Toast.makeText(PassWordModifyActivity.this, "密码长度必须为6~20位！",
					Toast.LENGTH_SHORT).show();
		} else if (!newPS1.equals(newPS2)) {
			Toast.makeText(PassWordModifyActivity.this, "新密码不一致！",
					Toast.LENGTH_SHORT).show();
		} else {
			AQuery aq = new AQuery(this);
			// The account name is URL-encoded as UTF-8 before it goes into the "uname" parameter.
			String urldecodename = "";
			try {
				urldecodename = URLEncoder.encode(DBservice.getUser()
						.getAccount(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("uname", urldecodename);
			params.put("token", MyApplication.getInstance().getOaMessage());

			String url;
			// Signature mode (1) sends the current and new values as typed to save_secret_pw. The
			// other modes send the MD5 of the current password as "pwd" and the new one as typed
			// as "newpwd" to im_modify_pwd.
			if (action == 1) {
				params.put("password", currentPS);
				params.put("newpassword", newPS1);
				url = Constants.OASERVERURL
						+ "/index.php?s=/index/save_secret_pw";// 修改签名密码
			} else {
				params.put("pwd", MD5Util.getMD5String(currentPS));
				params.put("newpwd", newPS1);
				url = Constants.OASERVERURL
						+ "/index.php?s=/index/im_modify_pwd";
			}

			// The request is asynchronous. showloading runs right after it is queued, and the
			// callback dismisses the dialog.
			aq.ajax(url, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// These defaults stay when json is null. Because "status" is read
							// before "message", a reply with status 1 but no message still counts
							// as success and shows the default text.
							int statuscode = 0;
							String message = "修改失败";
							Log.e("oa", "oapsmodify statuscode="
									+ status.getCode());
							if (json != null) {
								Log.e("oa", "oaLogin json=" + json.toString());
								try {
									statuscode = json.getInt("status");
									message = json.getString("message");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								Log.e("oa", "oapsmodify json=null");
							}

							dismissloading();

							// Only login-password modes persist the new hash. The hash goes to the
							// database row if one exists for the account, otherwise only to the
							// in-memory user, and setUser runs either way.
							if (statuscode == 1
									&& (action == 0 || action == 2)) {
								// 保存修改后的密码
								String mdfPassword = MD5Util
										.getMD5String(newPS1);

								DBservice db = MyApplication.getInstance()
										.getDBservice();
								User user = db
										.getUser(DBservice.getUser()
												.getAccount());
								if (user != null) {
									user.setPassWord(mdfPassword);
									db.updateUserInfo(user);
								} else {
									user = DBservice.getUser();
									user.setPassWord(mdfPassword);
								}
								DBservice.setUser(user);

								// 发送异步服务重登陆
								Intent intent = new Intent();
								intent.putExtra("account", DBservice.getUser()
										.getAccount());
								intent.putExtra("password", mdfPassword);
								intent.setAction("com.asmack.messageservice");
								intent.setPackage(getPackageName());
								if (action == 0) {
									intent.putExtra("servicemessage", Constants.SERVICEMESSAGE_REFRESHOATOKEN);
								} else {
									intent.putExtra("servicemessage", Constants.SERVICEMESSAGE_LOGIN);
								}
								startService(intent);
							}

							// A successful reset sets RESULT_OK and shows a fixed message. Every
							// other outcome shows the server's message, or the default failure
							// text.
							if (statuscode == 1
									&& action == 2) {
								setResult(RESULT_OK);
								Toast.makeText(PassWordModifyActivity.this,
										"重置成功，正在登陆...", Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(PassWordModifyActivity.this,
										message, Toast.LENGTH_SHORT).show();
							}

							// Only success closes the screen, so after a failure the entered
							// values stay for another try.
							if (statuscode == 1) {
								finish();
							}
						}
					});
			showloading();
		}
	}
}
