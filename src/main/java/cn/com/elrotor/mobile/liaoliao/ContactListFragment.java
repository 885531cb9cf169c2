/*
 * Shows the user's contacts in an indexable list with a search header, loading them from the local
 * database on a background task and keeping them current through broadcasts. onCreate starts the
 * first load, and onCreateView builds the list and its adapter around the same listdata ArrayList.
 * GetDataAsyncTask refills that list in place, so the adapter sees the new rows. The receiver,
 * registered between onStart and onStop, drops deleted contacts or reloads when the list is empty,
 * and onResume retries the load while nothing has been shown. Tapping a row opens InfoRoster for
 * that contact; tapping the header opens SearchActivity.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.DensityUtil;
import cn.com.elrotor.mobile.liaoliao.widget.IndexableListView;
import cn.com.elrotor.mobile.liaoliao.widget.StringMatcher;

import com.androidquery.AQuery;

import java.util.ArrayList;

public class ContactListFragment extends Fragment {
	private DBservice db;
	private IndexableListView mListView;
	/**
	 * Shared by reference with ContentAdapter, so it must only be changed in place (clear, addAll,
	 * removeAll); assigning a new list would leave the adapter showing the old one.
	 */
	private ArrayList<Contact> listdata;
	private ContentAdapter adapter;
	View rootView;
	private TextView tv_loading;

	/**
	 * Registered in onStart and unregistered in onStop, so updates arrive only while the fragment
	 * is started.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("debug", " ColleagueFragment on mReceiver action=" + action);

			// Of the actions in the filter, only this one is acted on here.
			if (action != null
					&& action.equals("roster.type.chengae")) {
				if (listdata != null) {
					if (listdata.size() > 0) {
						if (intent != null) {
							// Only deletions alter the rows; a listed update just marks the list
							// as changed so the rows are redrawn.
							boolean change = false;
							ArrayList<String> updates = intent
									.getStringArrayListExtra("updates");
							ArrayList<String> deletes = intent
									.getStringArrayListExtra("deletes");
							if (updates != null) {
								for (int i = 0; i < listdata.size(); i++) {
									if (updates.contains(
											listdata.get(i).getUsername())) {
										change = true;

									}
								}
							}
							if (deletes != null) {
								// Matches are collected first and removed afterwards, because
								// removing inside the index loop would skip the element that
								// shifts into the removed slot.
								ArrayList<Contact> ds = new ArrayList<Contact>();
								for (int i = 0; i < listdata.size(); i++) {
									if (deletes.contains(listdata.get(i)
											.getUsername())) {
										ds.add(listdata.get(i));
										change = true;
									}
								}
								listdata.removeAll(ds);
							}
							if (change && adapter != null) {
								if (listdata.size() > 0) {
									tv_loading.setVisibility(View.GONE);
								}
								adapter.notifyDataSetInvalidated();
							}
						}
					} else {
						// An empty list means nothing has been loaded yet, so a full database load
						// is started instead of applying the changes.
						GetDataAsyncTask asyncTask = new GetDataAsyncTask();
						asyncTask.execute();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = MyApplication.getInstance().getDBservice();
		// Created before the first load and before onCreateView, so both the task and the adapter
		// hold this same instance.
		listdata = new ArrayList<Contact>();
		GetDataAsyncTask asyncTask = new GetDataAsyncTask();
		asyncTask.execute();
	}

	/**
	 * 好友列表和部门列表是否已经加载过。
	 */
	private boolean rosterIsInit() {
		SharedPreferences sharedPrefs = MyApplication.getInstance().getSharedPreferences(
				"RosterInit", Activity.MODE_PRIVATE);
		// Returns false until the flag has been written; in that case the load task yields null
		// and the list stays empty.
		boolean init = sharedPrefs.getBoolean("init", false);
		return init;
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter("com.liaoliao.Receiver");
		intentFilter.addAction("roster.presence.chengae");
		intentFilter.addAction("roster.type.chengae");
		intentFilter.addAction("tree.data.ready");
		this.getActivity().registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(this.mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Retries the load whenever the fragment comes back with an empty list, for example when
		// the roster flag was still false at onCreate.
		if (listdata != null && listdata.size() <= 0) {
			GetDataAsyncTask asyncTask = new GetDataAsyncTask();
			asyncTask.execute();
		}

		// tv_loading is null until onCreateView has run.
		if (listdata != null && listdata.size() > 0 && tv_loading != null) {
			tv_loading.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contactlistfragment, container,
				false);
		mListView = ((IndexableListView) rootView.findViewById(R.id.listview));
		tv_loading = (TextView) rootView.findViewById(R.id.tv_loading);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.searchhead, null);
		RelativeLayout search = (RelativeLayout) view
				.findViewById(R.id.searchbt);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				getActivity().startActivityForResult(intent,
						SearchActivity.REQUESTCODE);
			}
		});
		// The header is added before setAdapter, so the list view wraps the adapter and the header
		// takes row 0.
		mListView.addHeaderView(view);
		adapter = new ContentAdapter(getActivity(), listdata);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition,
					long index) {
				// The row id is used instead of itemPosition because itemPosition counts the
				// header: the first contact is at itemPosition 1 but has id 0, which matches its
				// index in listdata.
				int position = (int) index;
				// the search header row has id -1
				if (position == -1) {
					Intent intent = new Intent(getActivity(),
							SearchActivity.class);
					getActivity().startActivityForResult(intent,
							SearchActivity.REQUESTCODE);
				} else if (position >= 0 && position < listdata.size()) {
					Intent intent = new Intent();
					intent.putExtra("roster.jid", listdata.get(position)
							.getJid());
					intent.putExtra("department_id", listdata.get(position)
							.getDepartment_id());
					intent.putExtra("name", listdata.get(position)
							.getUsername());
					intent.setClass(getActivity(), InfoRoster.class);
					startActivity(intent);
				}
			}
		});
		return rootView;
	}

	private class ContentAdapter extends BaseAdapter implements SectionIndexer {

		private LayoutInflater mInflater;
		private Context cx;
		private ArrayList<Contact> data;
		private AQuery aq;
		/**
		 * Index 0 is '#' for digit-led names, and indices 1 to 26 are the letters A to Z.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public ContentAdapter(Context cx, ArrayList<Contact> data) {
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
			ViewHolder holder;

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

			// A recycled row keeps the visibility and image it had before, so these are reset on
			// every call.
			holder.emptyview.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
			// A 40 dp square, converted to pixels for the screen density.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DensityUtil.dip2px(cx, 40), DensityUtil.dip2px(cx, 40));
			holder.icon.setLayoutParams(lp);

			if (!TextUtils.isEmpty(this.data.get(position).getAvatar())) {
				// Loaded through AQuery with its memory and file cache flags both true, so a
				// recycled row showing the same URL can reuse the cached image.
				aq.id(holder.icon).image(this.data.get(position).getAvatar(),
						true, true, 0, 0);
			} else {
				holder.icon.setImageResource(R.drawable.default_face_s);
			}
			holder.text.setText(this.data.get(position).getUsername());
			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
			ImageView emptyview;
		}

		@Override
		public Object[] getSections() {
			// One single-character section per character of mSections, 27 in all.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		@Override
		public int getPositionForSection(int section) {
			// Walks down from the requested section to the nearest earlier section that has a
			// contact, and returns the first matching index in data order. For example, if section
			// 3 ('C') has no contacts but the first 'B' contact is at index 4, the result is 4.
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < getCount(); j++) {
					if (i == 0) {
						// The "#" section matches entries whose pinyin
						// starts with a digit
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(
									String.valueOf(data.get(j).getPinyin()
											.charAt(0)), String.valueOf(k))) {
								return j;
							}
						}
					} else {
						if (StringMatcher.match(
								String.valueOf(data.get(j).getPinyin()
										.charAt(0)),
								String.valueOf(mSections.charAt(i)))) {
							return j;
						}
					}
				}
			}
			// No contact matched any section down to '#', so the list jumps to the top.
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}

	private class GetDataAsyncTask extends
			AsyncTask<Void, Void, ArrayList<Contact>> {

		@Override
		protected ArrayList<Contact> doInBackground(Void... params) {
			// This runs off the UI thread, so only the database read happens here; listdata is
			// touched in onPostExecute on the UI thread.
			if (rosterIsInit()) {
				return db.getRosterListbypinyin();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Contact> result) {
			super.onPostExecute(result);
			// Cleared even for a null result, so a roster that is not ready leaves an empty list,
			// which onResume will try to load again.
			listdata.clear();
			if (result != null) {
				listdata.addAll(result);
			}
			if (listdata.size() > 0) {
				tv_loading.setVisibility(View.GONE);
			}
			// adapter is null if the load finishes before onCreateView.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
