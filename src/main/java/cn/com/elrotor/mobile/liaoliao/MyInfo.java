/*
 * Shows the signed-in user's profile from the locally stored user and database, and lets the user
 * edit and save the mobile number, email, sex, office phone and note. On creation it asks a
 * background service to refresh the user data. A broadcast receiver, registered only between
 * onStart and onStop, repaints the views when that refresh reports success. The action button
 * toggles modifyFlag: the first press swaps each read-only view for its editor; the second press
 * validates the input and hands it to SaveVcardAsyncTask. That task writes the XMPP vCard, then
 * the local user and database, and onPostExecute either returns to view mode or reports the error.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Department;
import cn.com.elrotor.mobile.liaoliao.asmack.model.User;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.Tools;
import cn.com.elrotor.mobile.liaoliao.widget.MyToast;

import com.androidquery.AQuery;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.VCard;

public class MyInfo extends BaseActivity {

	private TextView departmentTV, departmentphoneTV, sexTV, mobileTV, nicknameTV,
			emailhomeTV,note;
	private ImageView atatarIV;
	private Button action;
	private AQuery aq;
	private MyApplication myApp;
	private DBservice db;
	private EditText noteET;
	private EditText departmentphoneET;
	private Spinner sexSp;
	/**
	 * Order matters: setSexSp maps the first entry to position 0 and the second to position 1, and
	 * the save path reads the chosen entry back by position.
	 */
	private final String[] sexs = {"男", "女"};
	private ArrayAdapter<String> sexAdapter;
	private EditText mobileET, emailhomeET;
	
	
	/**
	 * True while the editors are showing, so the next press of the action button means "save"
	 * rather than "start editing".
	 */
	private boolean modifyFlag = false;
	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq = new AQuery(this);
		myApp = (MyApplication) getApplication();
		db = MyApplication.getInstance().getDBservice();
		setContentView(R.layout.myinfo);
		setTitle("资料");
		initView();
		// 更新用户资料
		Intent i = new Intent();
		// The extra tells the service which job to run; its outcome comes back through mReceiver.
		i.setAction("com.asmack.messageservice");
		i.putExtra("servicemessage", Constants.REFRESH_USER_DATA);
		startService(i);

	}

	private void initView() {
		departmentTV = (TextView) findViewById(R.id.department);
		departmentphoneTV = (TextView) findViewById(R.id.departmentphone);
		sexTV = (TextView) findViewById(R.id.sex);
		mobileTV = (TextView) findViewById(R.id.mobile);
		nicknameTV = (TextView) findViewById(R.id.nickname);
		emailhomeTV = (TextView) findViewById(R.id.emailhome);
		atatarIV = (ImageView) findViewById(R.id.avatar);
		note = (TextView) findViewById(R.id.note);

		noteET = (EditText) findViewById(R.id.noteET);
		departmentphoneET = (EditText) findViewById(R.id.departmentphoneET);
		sexSp = (Spinner) findViewById(R.id.sexSp);
		sexAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sexs);
		sexSp.setAdapter(sexAdapter);
		mobileET = (EditText) findViewById(R.id.mobileET);
		emailhomeET = (EditText) findViewById(R.id.emailhomeET);
		action = (Button) findViewById(R.id.action);
		setUserData();
		// 切换编辑状态并保存资料
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!modifyFlag) {
					modifyFlag = true;
					mobileTV.setVisibility(View.GONE);
					mobileET.setVisibility(View.VISIBLE);
					emailhomeTV.setVisibility(View.GONE);
					emailhomeET.setVisibility(View.VISIBLE);
					sexTV.setVisibility(View.GONE);
					sexSp.setVisibility(View.VISIBLE);
					departmentphoneTV.setVisibility(View.GONE);
					departmentphoneET.setVisibility(View.VISIBLE);
					note.setVisibility(View.GONE);
					noteET.setVisibility(View.VISIBLE);

					action.setText("保存");
				} else {
					// Cleared before validation. Each failed check sets it back to true and
					// returns, so the editors stay open and the next press tries to save again.
					modifyFlag = false;
					String noteString = noteET.getText().toString();
					if (TextUtils.isEmpty(noteString)) {
						noteString = "";
					}
					String email = emailhomeET.getText().toString();
					// An empty field is allowed and saved as an empty string; only non-empty input
					// must pass the format check.
					if (!TextUtils.isEmpty(email)) {
						email = emailhomeET.getText().toString();
						if (!Tools.isEmail(email)) {
							MyToast.show(MyInfo.this, "请输入正确的邮箱地址!");
							emailhomeET.requestFocus();
							modifyFlag = true;
							return;
						}
					} else {
						email = "";
					}
					String mobile = mobileET.getText().toString();
					if (!TextUtils.isEmpty(mobile)) {
						mobile = mobileET.getText().toString();
						if (!Tools.isMobile(mobile)) {
							MyToast.show(MyInfo.this, "请输入正确的手机号!");
							mobileET.requestFocus();
							modifyFlag = true;
							return;
						}
					} else {
						mobile = "";
					}
					String worknum = departmentphoneET.getText().toString();
					if (!TextUtils.isEmpty(worknum)) {
						worknum = departmentphoneET.getText().toString();
						if (!Tools.isNumber(worknum)) {
							MyToast.show(MyInfo.this, "请输入正确的电话号码!");
							departmentphoneET.requestFocus();
							modifyFlag = true;
							return;
						}
					} else {
						worknum = "";
					}
					// Indexes sexs by the spinner position, so the saved value is always one of
					// the two entries.
					String USER_GENDER = sexs[sexSp.getSelectedItemPosition()];
					if (TextUtils.isEmpty(USER_GENDER)) {
						USER_GENDER = "";
					}
					// The dialog shown here is dismissed in onPostExecute whether the save
					// succeeds or fails.
					showloading();
					SaveVcardAsyncTask mTask = new SaveVcardAsyncTask();
					// Argument order is a contract with doInBackground, which reads params[0] to
					// params[4] in this same order.
					mTask.execute(email, mobile, worknum, USER_GENDER, noteString);
				}

			}

		});
	}

	private void setUserData() {
		// 设置部门文本
		Contact user = db.findRosterInfo(DBservice.getUser().getAccount());
		if (user != null && !TextUtils.isEmpty(user.getDepartment_id())) {
			Department department = db.findGroupItem(user.getDepartment_id());
			if (department != null
					&& !TextUtils.isEmpty(department.getName())
					&& departmentTV != null) {
				departmentTV.setText(department.getName());
			}
		}

		// 用户昵称
		if (!TextUtils.isEmpty(DBservice.getUser().getAccount())) {
			// The nickname view shows the account name.
			nicknameTV.setText(DBservice.getUser().getAccount());
		}
		// 用户的电话号码
		if (!TextUtils.isEmpty(DBservice.getUser().getMobile())) {
			mobileTV.setText(DBservice.getUser().getMobile());
			mobileET.setText(DBservice.getUser().getMobile());
		}
		// 用户的电子邮件
		if (!TextUtils.isEmpty(DBservice.getUser().getEmail())) {
			emailhomeTV.setText(DBservice.getUser().getEmail());
			emailhomeET.setText(DBservice.getUser().getEmail());
		}
		// 用户的性别
		if (!TextUtils.isEmpty(DBservice.getUser().getSex())) {
			sexTV.setText(DBservice.getUser().getSex());
			setSexSp();
		}
		// 用户的签名
		if (!TextUtils.isEmpty(DBservice.getUser().getNote())) {
			note.setText(DBservice.getUser().getNote());
			noteET.setText(DBservice.getUser().getNote());
		}
		//用户办公电话
		if (!TextUtils.isEmpty(DBservice.getUser().getDepartmentPhone())) {
			departmentphoneTV.setText(DBservice.getUser().getDepartmentPhone());
			departmentphoneET.setText(DBservice.getUser().getDepartmentPhone());
		}
		// 用户头像
		if (!TextUtils.isEmpty(DBservice.getUser().getAvatar())
				&& atatarIV != null) {
			AQuery aq = new AQuery(this);
			// Uses AQuery's memory and file caching, with no target width, and falls back to the
			// default face drawable when the image can't be loaded.
			aq.id(atatarIV).image(DBservice.getUser().getAvatar(), true, true,
					0, R.drawable.default_face_l);
		}
	}
	public void showloading() {
		// The dialog is indeterminate and can't be cancelled by the user, so editing is blocked
		// until dismissloading runs.
		progressDialog = ProgressDialog.show(this, "", "保存中...", true, false);
	}

	public void dismissloading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// Nulling the field makes a second call a no-op.
			progressDialog = null;
		}
	}
	
	/**
	 *  设置性别
	 */

	
	private void setSexSp() {
		// 用户的性别
		String sex = DBservice.getUser().getSex();
		if (sexSp != null && sex != null) {
			if ("男".equals(sex)) {
				sexSp.setSelection(0);
			} else if ("女".equals(sex)) {
				sexSp.setSelection(1);
			} else {
				// A value that is neither option leaves the current selection unchanged and only
				// sets the prompt.
				sexSp.setPrompt("请选择性别");
			}
			
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)
					&& action.equals("com.liaoliao.Receiver.userData")) {
				Bundle bundle = intent.getBundleExtra("get_user_data_result");
				if (bundle != null) {
					// The result int is read from a bundle that is stored under the same key as
					// the int itself; only a SUCCESS code triggers a repaint.
					int result = bundle.getInt("get_user_data_result");
					if (result == Constants.SUCCESS) {
						setUserData();
					}
				}
			}
		}
	};

	@Override
	protected void onStart() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.liaoliao.Receiver.userData");
		// Registered here and unregistered in onStop, so refresh results broadcast while the
		// activity is stopped are not delivered to it.
		registerReceiver(mReceiver, intentFilter);
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mReceiver);
		super.onStop();
	}
	public class SaveVcardAsyncTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Default failure message. An XMPP error replaces it with that error's condition, or with
		 * the "can't reach server" text when the condition is empty.
		 */
		private String error = "修改失败！";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			VCard vcard = new VCard();
			try {
				// The existing vCard is loaded first, so fields not set below keep their server
				// values when it is saved. The target id is the account name plus a fixed server
				// domain.
				vcard.load(ConnectionUtils.getConnection(), DBservice.getUser().getAccount()+"@im.chat.example");
				String email = params[0];
				String mobile = params[1];
				String worknum = params[2];
				String USER_GENDER = params[3];
				String noteString = params[4];
				vcard.setEmailHome(email);
				// The mobile and office numbers are both stored as work phones, told apart by the
				// CELL and VOICE types.
				vcard.setPhoneWork("CELL", mobile);
				vcard.setPhoneWork("VOICE", worknum);
				vcard.setField("USER_GENDER", USER_GENDER);
				vcard.setField("NOTE", noteString);
				vcard.save(ConnectionUtils.getConnection());
				
				// The local user and the database are updated only after the server save succeeds.
				// Any exception skips them and returns 0.
				// One reference: getUser() would refill a field just emptied from the stored old value.
				User user = DBservice.getUser();
				user.setEmail(email);
				user.setMobile(mobile);
				user.setSex(USER_GENDER);
				user.setDepartmentPhone(worknum);
				user.setNote(noteString);
				DBservice.setUser(user);
				db.updateUserInfo(user);
				return 1;
			} catch (XMPPException e) {
				XMPPError xpe = e.getXMPPError();
				// An XMPPException without an XMPPError leaves the default message unchanged, as
				// does any other exception.
				if (xpe != null) {
					if (xpe.getCondition() != null
							&& !TextUtils.isEmpty(xpe.getCondition())) {
						error = xpe.getCondition();
					} else {
						error = "无法连接服务器！";
					}
				}
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;

		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dismissloading();
			// A result of 1 means saved. The read-only views take the saved values, an emptied field
			// included.
			if (result == 1) {
				mobileTV.setVisibility(View.VISIBLE);
				mobileET.setVisibility(View.GONE);
				emailhomeTV.setVisibility(View.VISIBLE);
				emailhomeET.setVisibility(View.GONE);
				sexTV.setVisibility(View.VISIBLE);
				sexSp.setVisibility(View.GONE);
				departmentphoneTV.setVisibility(View.VISIBLE);
				departmentphoneET.setVisibility(View.GONE);
				note.setVisibility(View.VISIBLE);
				noteET.setVisibility(View.GONE);
				
				if (DBservice.getUser().getMobile() != null) {
					mobileTV.setText(DBservice.getUser().getMobile());
					mobileET.setText(DBservice.getUser().getMobile());
				}
				if (DBservice.getUser().getEmail() != null) {
					emailhomeTV.setText(DBservice.getUser().getEmail());
					emailhomeET.setText(DBservice.getUser().getEmail());
				}
				// Sex uses an emptiness check because the saved value always comes from the
				// spinner and is never empty.
				if (!TextUtils.isEmpty(DBservice.getUser().getSex())) {
					sexTV.setText(DBservice.getUser().getSex());
					setSexSp();
				}
				if (DBservice.getUser().getDepartmentPhone() != null) {
					departmentphoneTV.setText(DBservice.getUser().getDepartmentPhone());
					departmentphoneET.setText(DBservice.getUser().getDepartmentPhone());
				}
				if (DBservice.getUser().getNote() != null) {
					note.setText(DBservice.getUser().getNote());
					noteET.setText(DBservice.getUser().getNote());
				}
				
				action.setText("修改");
				// Tells the calling activity that the profile changed.
				MyInfo.this.setResult(RESULT_OK);
			} else {
				// Restores edit mode so the next press of the action button resubmits the same
				// values.
				modifyFlag = true;
				MyToast.show(MyInfo.this, error);
			}
		}
	}
}
