/*
 * Fills the profile tab from the signed-in user held by DBservice and the OA to-do count held by
 * MyApplication. A tap opens the profile editor or one of the OA lists. onCreateView finds the
 * views and calls both refresh methods. The host can call them again later, and they do nothing
 * until the view exists. The department name comes from joining the user's roster row to its
 * department row.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.elrotor.android.oasdk.OAListActivity;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Department;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;

import com.androidquery.AQuery;

/**
 * "我" tab: the user's name, department, signature and avatar, the OA to-do count and the OA list entries.
 */
public class MeFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	private TextView nameTV, departmentTV, noteTV, workingCountTV;
	private ImageView avatarIV;
	private DBservice db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here in onCreate, which runs before onCreateView needs it inside onInfoChange.
		db = MyApplication.getInstance().getDBservice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mefragment, container, false);
		nameTV = (TextView) rootView.findViewById(R.id.name);
		departmentTV = (TextView) rootView.findViewById(R.id.department);
		noteTV = (TextView) rootView.findViewById(R.id.note);
		avatarIV = (ImageView) rootView.findViewById(R.id.avatar);
		workingCountTV = (TextView) rootView.findViewById(R.id.working_count);
		rootView.findViewById(R.id.myinfo).setOnClickListener(this);
		rootView.findViewById(R.id.oa_working).setOnClickListener(this);
		rootView.findViewById(R.id.oa_notify).setOnClickListener(this);
		rootView.findViewById(R.id.oa_finished).setOnClickListener(this);
		onInfoChange();
		onOaMsgChange();
		return rootView;
	}

	public void onInfoChange() {
		// Before onCreateView the view fields are null, so an early refresh call just returns.
		if (rootView == null) {
			return;
		}
		String account = DBservice.getUser().getAccount();
		nameTV.setText(account);
		noteTV.setText(DBservice.getUser().getNote());
		if (!TextUtils.isEmpty(DBservice.getUser().getAvatar())) {
			new AQuery(getActivity()).id(avatarIV).image(DBservice.getUser().getAvatar(), true, true, 0,
					R.drawable.default_face_l);
		}
		// The label is cleared first, so a missing roster row or department leaves no stale name
		// from an earlier refresh.
		departmentTV.setText("");
		Contact user = db.findRosterInfo(account);
		if (user != null && !TextUtils.isEmpty(user.getDepartment_id())) {
			Department department = db.findGroupItem(user.getDepartment_id());
			if (department != null && !TextUtils.isEmpty(department.getName())) {
				departmentTV.setText(department.getName());
			}
		}
	}

	public void onOaMsgChange() {
		if (rootView == null) {
			return;
		}
		int count = MyApplication.getInstance().getOaWorking().count;
		// A count of zero or less shows an empty badge rather than 0.
		workingCountTV.setText(count > 0 ? "" + count : "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myinfo:
			// The editor is started through the activity, so the result goes to the activity's
			// onActivityResult with REQUESTCODE_INFO_CHANGE, not to this fragment.
			getActivity().startActivityForResult(new Intent(getActivity(), MyInfo.class),
					MainActivity.REQUESTCODE_INFO_CHANGE);
			break;
		case R.id.oa_working:
			startOAList("1", "待办工作");
			break;
		case R.id.oa_notify:
			startOAList("2", "公告");
			break;
		case R.id.oa_finished:
			startOAList("3", "办结工作");
			break;
		default:
			break;
		}
	}

	private void startOAList(String type, String title) {
		Intent i = new Intent(getActivity(), OAListActivity.class);
		// OAListActivity gets the account, the stored password, and the type code paired with the
		// title at each call in onClick.
		i.putExtra("username", DBservice.getUser().getAccount());
		i.putExtra("password", DBservice.getUser().getPassWord());
		i.putExtra("type", type);
		i.putExtra("title", title);
		startActivity(i);
	}
}
