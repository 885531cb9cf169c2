/*
 * Searches the locally stored contacts and departments as the user types, and returns the picked
 * result to the caller. Every text change runs onSearch, which refills the shared listData from
 * DBservice and notifies CustomAdapter, which holds the same list. Tapping a row returns, through
 * setResult, a type code, the contact JID or department id, and the chain of department ids from
 * that group up to its top-level group, built by searchRootGroupId.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Department;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Element;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.DensityUtil;

import com.androidquery.AQuery;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {
	public static int REQUESTCODE = 6000;

	/**
	 * These are the values of the "type" result extra that tell a contact result from a department
	 * result.
	 */
	public static int SEARCH_RESULT_ROSTER = 6001;
	public static int SEARCH_RESULT_GROUP = 6002;

	/**
	 * The adapter holds this same list, so the results change by clearing and refilling it and
	 * then notifying; reassigning the field would leave the adapter showing the old list.
	 */
	public ArrayList<Element> listData = new ArrayList<Element>();

	private ImageView clear;
	private EditText input;
	private Button cancel;
	private ListView expandableList;

	private CustomAdapter adapter;

	private DBservice db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchactivity);

		getSupportActionBar().hide();

		db = MyApplication.getInstance().getDBservice();

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private void initView() {
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		clear = (ImageView) findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting the text to "" also fires afterTextChanged, which runs onSearch("") and
				// clears and notifies again.
				listData.clear();
				input.setText("");
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
		input = (EditText) findViewById(R.id.searchinput);
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including the clear button's, runs a synchronous database search.
				onSearch(s.toString());
			}
		});
		expandableList = (ListView) findViewById(R.id.expandlist);
		adapter = new CustomAdapter(this, listData);
		expandableList.setAdapter(adapter);
		expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Element info = listData.get(position);
				// If the element is neither a Contact nor a Department, the result carries type -1
				// and an empty jid.
				int type = -1;
				String jid = "";
				ArrayList<String> rootid = new ArrayList<String>();
				if (info instanceof Contact) {
					Contact c = (Contact) info;
					type = SEARCH_RESULT_ROSTER;
					jid = c.getJid();
					String gid = c.getDepartment_id();
					// A contact's chain starts at its own department, while a department's chain
					// starts at itself; either way "rootid" can be null when the chain cannot be
					// resolved.
					rootid = searchRootGroupId(gid);
				} else if (info instanceof Department) {
					Department d = (Department) info;
					type = SEARCH_RESULT_GROUP;
					jid = d.getDp_id();
					rootid = searchRootGroupId(jid);
				}
				Intent data = new Intent();
				data.putExtra("type", type);
				data.putExtra("jid", jid);
				data.putStringArrayListExtra("rootid", rootid);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	// Collects the group ids up to the root group; null if the chain cannot be resolved within 20 steps
	// or names a group that is not stored
	private ArrayList<String> searchRootGroupId(String gid) {
		Department groupitem = db.findGroupItem(gid);
		ArrayList<String> prants = null;
		int count = 0;
		if (groupitem == null) {
			prants = null;
		} else {
			prants = new ArrayList<String>();
			// A group whose own id is "0" is treated as the root, and the result is just ["0"].
			if (groupitem.getDp_id().equals("0")) {
				prants.add(groupitem.getDp_id());
			} else {
				// The loop adds each id from the starting group upward and stops on the group
				// whose parent is "0", which is added after the loop. For example, group 12 has
				// parent 5 and group 5 has parent 0, which gives [12, 5].
				while (true) {
					if (groupitem.getParent_id().equals("0") || count >= 20) {
						break;
					} else {
						prants.add(groupitem.getDp_id());
						groupitem = db.findGroupItem(groupitem.getParent_id());
						if (groupitem == null) {
							return null;
						}
					}
					count++;
				}
				if (groupitem.getParent_id().equals("0")) {
					prants.add(groupitem.getDp_id());
				} else {
					prants = null;
				}
			}
		}
		return prants;
	}

	/**
	 * Contacts are added before departments, so they appear above them in the list; an empty key
	 * just clears the results.
	 */
	private void onSearch(String key) {
		listData.clear();
		if (!TextUtils.isEmpty(key)) {
			ArrayList<Contact> contacts = db.searchRosterList(key);
			if (contacts != null && contacts.size() > 0) {
				listData.addAll(contacts);
			}
			ArrayList<Department> departments = db.searchRosterGroups(key);
			if (departments != null && departments.size() > 0) {
				listData.addAll(departments);
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private class CustomAdapter extends BaseAdapter {
		private Context cx;
		private LayoutInflater mInflater;
		private ArrayList<Element> data;
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private AQuery aq;

		public CustomAdapter(Context cx, ArrayList<Element> data) {
			this.cx = cx;
			this.data = data;
			mInflater = LayoutInflater.from(cx);
			aq = new AQuery(cx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Element info = data.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.treeitem, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.treetext);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.emptyview = (ImageView) convertView
						.findViewById(R.id.emptyview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled rows may carry earlier state, so visibility and the 40dp icon size are set
			// again on every bind.
			holder.emptyview.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DensityUtil.dip2px(cx, 40.0F), DensityUtil.dip2px(cx, 40.0F));
			holder.icon.setLayoutParams(lp);

			if (info instanceof Contact) {
				Contact c = (Contact) info;
				if (!TextUtils.isEmpty(c.getAvatar())) {
					// 采用网络图片加载方式，默认图片为default_face_s
					if (!TextUtils.isEmpty(c.getAvatar())) {
						// AQuery loads the avatar URL into the icon; contacts without an avatar
						// URL get default_face_s.
						aq.id(holder.icon).image(c.getAvatar(), true, true, 0,
								0);
					} else {
						holder.icon.setImageResource(R.drawable.default_face_s);
					}
				} else {
					holder.icon.setImageResource(R.drawable.default_face_s);
				}
				holder.text.setText(c.getUsername());
			} else if (info instanceof Department) {
				Department d = (Department) info;
				holder.icon.setImageResource(R.drawable.default_face_s);

				// The parent name is looked up once and cached on the Department object, so later
				// binds skip the database; top-level groups (parent "0") show only their name, and
				// others show "name/parent".
				if (!TextUtils.isEmpty(d.getParent_id())
						&& !"0".equals(d.getParent_id())
						&& TextUtils.isEmpty(d.getParent_name())) {
					Department p = db.findGroupItem(d.getParent_id());
					if (p != null) {
						d.setParent_name(p.getName());
					}
				}
				if (!TextUtils.isEmpty(d.getParent_name())) {
					holder.text.setText(d.getName() + "/" + d.getParent_name());
				} else {
					holder.text.setText(d.getName());
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
			ImageView emptyview;
		}
	}
}
