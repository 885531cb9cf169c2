/*
 * Lets the user pick contacts for a new multi-user chat and sends the choice to the MUC service.
 * initdata wraps the contacts, in the order getRosterListbypinyin returns them, as Item rows in
 * rosterlist, skipping the user's own account and using only avatar files that AQuery has already
 * cached. SelectAdapter reads rosterlist directly. A row tap flips that Item's checked flag and
 * refreshes the list, and OK gathers the JIDs of the checked rows for the service.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.RosterItem;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;

public class SelectMUCMember extends Activity {
	/**
	 * checked is the only selection state; each row's checkbox is redrawn from it on every bind.
	 */
	class Item {
		public RosterItem Rosteritem;
		public boolean checked = false;

		public Item(RosterItem item, boolean checked) {
			this.Rosteritem = item;
			this.checked = checked;
		}
	}

	private ListView memberlist;
	private Button ok;
	private ArrayList<Item> rosterlist;
	private SelectAdapter adapter;
	private DBservice db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectmmember);
		initdata();
		initview();
	}

	private void initview() {
		ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnCreatMUC();
			}
		});
		memberlist = (ListView) findViewById(R.id.memberlist);
		adapter = new SelectAdapter(this);
		memberlist.setAdapter(adapter);

		memberlist
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.e("initview", "list item onclick");
						Item item = rosterlist.get(position);
						item.checked = !item.checked;
						refershlist();

					}
				});
	}

	private void initdata() {
		rosterlist = new ArrayList<Item>();
		rosterlist.clear();
		db = MyApplication.getInstance().getDBservice();
		ArrayList<Contact> contacts = db.getRosterListbypinyin();
		// With no contacts the list stays empty, and OK then sends an empty member list.
		if (contacts == null) {
			return;
		}
		AQuery aq = new AQuery(this);
		for (Contact c : contacts) {
			// The contact whose username equals the logged-in account is left out, so the user
			// cannot pick themselves.
			if (c.getUsername().equals(DBservice.getUser().getAccount())) {
				continue;
			}
			RosterItem r = new RosterItem(c.getId(), DBservice.getUser().getId());
			r.userjid = c.getJid();
			r.username = c.getUsername();
			// Only an avatar already in AQuery's file cache is used, and nothing is downloaded
			// here; the path is kept for getView to decode.
			File avatar = TextUtils.isEmpty(c.getAvatar()) ? null : aq.getCachedFile(c.getAvatar());
			if (avatar != null) {
				r.avatar = avatar.getPath();
			}
			rosterlist.add(new Item(r, false));
		}
	}

	/**
	 * The JIDs are collected in list order and sent with SERVICEMESSAGE_MUCCREADT, even when none
	 * are checked; this screen does not close itself afterwards.
	 */
	private void OnCreatMUC() {
		Log.e("debug", "OnCreatMUC start");
		ArrayList<String> memberlist = new ArrayList<String>();
		for (int i = 0; i < rosterlist.size(); i++) {
			if (rosterlist.get(i).checked == true) {
				memberlist.add(rosterlist.get(i).Rosteritem.userjid);
			}
		}
		Intent MUCIntent = new Intent();
		MUCIntent.setAction("com.asmack.mucservice");
		MUCIntent.putExtra("servicemessage", Constants.SERVICEMESSAGE_MUCCREADT);
		MUCIntent.putStringArrayListExtra("member", memberlist);
		startService(MUCIntent);
	}

	private void refershlist() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void btncancel(View view) {
		finish();
	}

	private class SelectAdapter extends BaseAdapter {
		private LayoutInflater mLi;

		public SelectAdapter(Context context) {
			mLi = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return rosterlist.size();
		}

		@Override
		public Object getItem(int position) {
			return rosterlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Item item = rosterlist.get(position);
			ViewHolder viewholder;

			if (convertView == null) {
				viewholder = new ViewHolder();
				convertView = mLi
						.inflate(R.layout.memberselectitem, null, false);

				viewholder.username = (TextView) convertView
						.findViewById(R.id.username);
				viewholder.image = (ImageView) convertView
						.findViewById(R.id.head);
				viewholder.cb = (CheckBox) convertView
						.findViewById(R.id.item_cb);

				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			viewholder.image.setTag(item);
			if (!TextUtils.isEmpty(item.Rosteritem.avatar)) {
				// The avatar file is decoded at 55x55 on every bind; a missing or undecodable file
				// falls back to xiaohei.
				Bitmap bitmap = Constants.FromFileGetBitmap(
						item.Rosteritem.avatar, 55, 55);
				if (bitmap != null) {
					viewholder.image.setImageBitmap(bitmap);
				} else {
					viewholder.image.setImageResource(R.drawable.xiaohei);
				}
			} else {
				viewholder.image.setImageResource(R.drawable.xiaohei);
			}
			// The nickname is shown when present, then the username, and otherwise an empty
			// string, so a recycled row never keeps an old name.
			if (item != null && !TextUtils.isEmpty(item.Rosteritem.nickname)) {
				viewholder.username.setText(item.Rosteritem.nickname);
			} else if (!TextUtils.isEmpty(item.Rosteritem.username)) {
				viewholder.username.setText(item.Rosteritem.username);
			} else {
				viewholder.username.setText("");
			}
			viewholder.cb.setChecked(item.checked);
			return convertView;
		}

		private class ViewHolder {
			TextView username;
			ImageView image;
			CheckBox cb;
		}
	}
}
