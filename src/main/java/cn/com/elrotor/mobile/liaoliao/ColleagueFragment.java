/*
 * Shows the company directory as an expandable tree flattened into the ListView rows held in
 * mTreeData. A background task loads the top-level departments once the roster has been marked
 * initialised. Row clicks expand a department by inserting its children after it, or collapse it
 * by removing the rows that follow it. A broadcast receiver updates or removes contact rows.
 * seekList opens a found contact, or expands the department path of a search result and scrolls to
 * it. The adapter, the click handler, the receiver and the search methods all change the same list
 * in place.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Department;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Element;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.TreeViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class ColleagueFragment extends Fragment {
	View rootView;

	/**
	 * Renders mTreeData itself, so changes to the list appear only after notifyDataSetInvalidated.
	 */
	private TreeViewAdapter rosterAdapter;
	ListView RosterList;
	private TextView tv_loading;

	private DBservice db;
	/**
	 * Visible rows in display order. Each element's level is its depth, and the rows under an
	 * expanded department follow it with higher levels. Collapsing relies on that layout.
	 */
	private ArrayList<Element> mTreeData;
	

	/**
	 * OnCreate()方法：在Fragment生命期间所需要调用的方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = MyApplication.getInstance().getDBservice();
		mTreeData = new ArrayList<Element>();
		// The adapter gets this exact list instance, so later code must change the list in place
		// and never replace it.
		rosterAdapter = new TreeViewAdapter(getActivity(), mTreeData);
		// Loading starts before onCreateView, so tv_loading may still be null when the result
		// arrives; hence the null checks.
		GetDataAsyncTask asyncTask = new GetDataAsyncTask();
		asyncTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads again when the list is still empty, for example if the roster was not yet
		// initialised at the first attempt.
		if(mTreeData!=null&&mTreeData.size()<=0){
			GetDataAsyncTask asyncTask = new GetDataAsyncTask();
			asyncTask.execute();
		}
		if(mTreeData!=null&&mTreeData.size()>0){
			if(tv_loading!=null)
			tv_loading.setVisibility(View.GONE);
		}
	}

	/**
	 * 判断是否初始化过通讯录了
	 * 
	 * @return 是否初始化过通讯录
	 */
	private boolean rosterIsInit() {
		SharedPreferences myaccount = MyApplication.getInstance().getSharedPreferences(
				"RosterInit", Context.MODE_PRIVATE);
		// The flag defaults to false, so no rows are loaded until the "init" flag is set in
		// "RosterInit".
		boolean init = myaccount.getBoolean("init", false);
		return init;
	}

	/**
	 * Returns only the direct sub-departments of parentid, with no contacts. It returns an empty
	 * list when the roster is not initialised or the query gives null.
	 */
	private ArrayList<Element> getNodeData(String parentid){
		ArrayList<Element> data = new ArrayList<Element>();
		if (rosterIsInit()) {

			List<Department> l = db.findRosterGroups(parentid);
			if (l != null) {
				for (Department u : l) {
					data.add(u);
				}
				
				return data;
			}

		}
		return data;
	}

	private class GetDataAsyncTask extends
			AsyncTask<Void, Void, ArrayList<Element>> {
		@Override
		protected ArrayList<Element> doInBackground(Void... params) {
			// Stays null when the roster is not initialised; onPostExecute then leaves the list
			// empty. The database query runs off the UI thread.
			ArrayList<Element> data = null;
			if (rosterIsInit()) {
				data=getNodeData("0");
			}
			return data;

		}

		@Override
		protected void onPostExecute(ArrayList<Element> result) {
			super.onPostExecute(result);
			// Clear and addAll keep the instance the adapter holds.
			mTreeData.clear();
			if (result != null) {
				mTreeData.addAll(result);
			}
			if(mTreeData!=null&&mTreeData.size()>0){
				if(tv_loading!=null)
				tv_loading.setVisibility(View.GONE);
			}
			
			if (rosterAdapter != null) {

				rosterAdapter.notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.colleaguefragment, container,
				false);
		RosterList = (ListView) rootView.findViewById(R.id.rosterlist);
		tv_loading = (TextView) rootView.findViewById(R.id.tv_loading);

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.searchhead, null);
		RelativeLayout search = (RelativeLayout) view
				.findViewById(R.id.searchbt);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(),
						SearchActivity.class);
				// Started on the activity, so the search result is delivered to the hosting
				// activity rather than to this fragment's onActivityResult.
				getActivity().startActivityForResult(intent,
						SearchActivity.REQUESTCODE);
			}
		});
		// On older platform versions, headers must be added before setAdapter.
		RosterList.addHeaderView(view);
		RosterList.setAdapter(rosterAdapter);
		RosterList.setOnItemClickListener(treeOnItemClickListener);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered only between onStart and onStop, so broadcasts sent while the fragment is
		// stopped are missed.
		IntentFilter intentFilter = new IntentFilter("com.liaoliao.Receiver");
		intentFilter.addAction("roster.presence.chengae");
		intentFilter.addAction("roster.type.chengae");
		intentFilter.addAction("tree.data.ready");

		getActivity().registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("debug", "ColleagueFragment ondestroy");
	}

	private void createTreeData() {

		// 根据数据库中的部门数据构建树
		if (mTreeData != null) {
			mTreeData.clear();
			// Root departments have parent id "0" and sit at level 0.
			treeAddNode(mTreeData, "0", 0);

		}
	}

	/**
	 * Depth-first recursion. Each department gets its level, and its sub-departments are attached
	 * to its own child list. Only this level's departments go into nodelist, so for root A with
	 * sub-department B, nodelist holds A (level 0) and A's children hold B (level 1). An exception
	 * stops the walk and keeps whatever was added so far.
	 */
	public void treeAddNode(ArrayList<Element> nodelist, String pid, int level) {
		try {
			List<Department> l = db.findRosterGroups(pid);
			for (Department u : l) {
				ArrayList<Element> childs = new ArrayList<Element>();
				u.setLevel(level);
				treeAddNode(childs, u.getDp_id(), level + 1);
				if (childs.size() > 0) {
					for (Element element : childs) {
						u.addChidsItem(element);
					}
				}
				if(u.getName().equals("移动互联网研发部")){
					
				}
				nodelist.add(u);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 列表的点击事件 ListView的点击事件重写这里
	 */
	private AdapterView.OnItemClickListener treeOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			List<Element> nodelist = mTreeData;
			// Indexes mTreeData by id rather than pos, since pos also counts the search header
			// row; the header itself has id -1 and is no tree row.
			if (id < 0) {
				return;
			}
			Element node = nodelist.get((int) id);
			Log.e("debug", "treeOnItemClickListener position=" + (int) id);
			if (node instanceof Contact) {
				Contact contact = (Contact) node;

				Log.e("debug", "onItemClick jid=" + contact.getJid());

				Intent intent = new Intent();
				intent.putExtra("roster.jid", contact.getJid());
				intent.putExtra("department_id", contact.getDepartment_id());
				intent.putExtra("name", contact.getUsername());
				intent.setClass(getActivity(), InfoRoster.class);
				startActivity(intent);

			}else{
			// Any expanded row collapses here; contacts were handled above.
			if (node.isExpanded()) {
				node.setExpanded(false);
				// 下级全部折叠，直到下级的level == 此级的level，则停止
				Element element = nodelist.get((int) id);
				ArrayList<Element> temp = new ArrayList<Element>();
				// Stops at the first row whose level is not deeper. Clicking a level-0 row at
				// index 2, with rows 3 and 4 at levels 1 and 2 and row 5 at level 0, removes rows
				// 3 and 4.
				for (int i = (int) id + 1; i < nodelist.size()
						&& element.getLevel() < nodelist.get(i).getLevel(); i++) {
					temp.add(nodelist.get(i));
				}
				nodelist.removeAll(temp);
				rosterAdapter.notifyDataSetInvalidated();

			} else if (node instanceof Department) {

				Department u = (Department) node;
				node.setExpanded(true);
				int level = node.getLevel();
				int position = (int) id;

				level++;
				// Children cached by treeAddNode are reinserted. Otherwise the database is
				// queried, and those results are not stored on the department, so each such
				// expansion queries again.
				if (u.getChilds().size() > 0) {
					for (Element element : u.getChilds()) {
						element.setLevel(level);
						element.setExpanded(false);
						nodelist.add(++position, element);
					}
				} else {
					try {
						List<Department> l = db.findRosterGroups(u.getDp_id());
						int i = 0;
						for (i = 0; i < l.size(); i++) {
							Department d=l.get(i);
							d.setLevel(level);
							d.setExpanded(false);
							nodelist.add(position + i + 1, d);
							
						}
						
						ArrayList<Contact> contacts = db
								.findContactByDepartmentId(u.getDp_id());
						if (contacts != null && contacts.size() > 0) {
							for (i = 0; i < contacts.size(); i++) {
								Contact contact = contacts.get(i);
								contact.setLevel(level);
								contact.setExpanded(false);
								// Contacts are inserted from the same offset as the
								// sub-departments and push them down. Departments D1 and D2 at p+1
								// and p+2, followed by contacts C1 and C2, end as C1, C2, D1, D2.
								nodelist.add(position + i + 1, contact);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				rosterAdapter.notifyDataSetInvalidated();

			}
			Log.e("debug", "treeOnItemClickListener end");
		
			}
		}
	};

	/**
	 * 广播接收
	 */

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("debug", " ColleagueFragment on mReceiver action=" + action);
			if (action != null) {
				if (action.equals("tree.data.ready")) {

				}
				// Only visible contact rows are checked. A listed update only triggers a refresh,
				// while listed deletes are removed from the rows.
				if (action.equals("roster.type.chengae")) {
					if (mTreeData != null) {
						if (mTreeData.size() > 0) {

							if (intent != null) {
								boolean change = false;
								ArrayList<String> updates = intent
										.getStringArrayListExtra("updates");
								ArrayList<String> deletes = intent
										.getStringArrayListExtra("deletes");
								int i = 0;
								if (updates != null) {
									for (i = 0; i < mTreeData.size(); i++) {
										if (mTreeData.get(i) instanceof Contact) {
											Contact contact = (Contact) mTreeData
													.get(i);
											if (updates.contains(
													contact.getUsername())) {
												change = true;

											}
										}

									}
								}
								if (deletes != null) {
									ArrayList<Element> ds = new ArrayList<Element>();
									for (i = 0; i < mTreeData.size(); i++) {
										if (mTreeData.get(i) instanceof Contact) {
											Contact contact = (Contact) mTreeData
													.get(i);
											if (deletes.contains(
													contact.getUsername())) {
												ds.add(mTreeData.get(i));
												change = true;
											}
										}
									}
									// Removing after the scan keeps the indices stable while the
									// loop runs.
									mTreeData.removeAll(ds);

								}
								// 通知界面刷新
								if (change) {
									if (rosterAdapter != null) {
										if (mTreeData != null
												&& mTreeData.size() > 0) {
											if (tv_loading != null)
												tv_loading
														.setVisibility(View.GONE);
										}
										rosterAdapter.notifyDataSetInvalidated();
									}
								}

							}

						} else {// 本地还没有数据，重新从数据库加载

							// Nothing has been loaded yet, so the data is read from the database
							// again.
							GetDataAsyncTask asyncTask = new GetDataAsyncTask();
							asyncTask.execute();
						}
					}
				}
			}

		}
	};

	/**
	 * For a contact result, the contact is found by the name part of jid and its details open
	 * directly. Otherwise rootid holds the department path with the outermost department last:
	 * that department is collapsed, then each path entry is expanded from outermost to innermost.
	 */
	public void seekList(int type, String jid, ArrayList<String> rootid) {

		if (type == SearchActivity.SEARCH_RESULT_ROSTER) {

			Contact contact = db.findRosterInfo(StringUtils.parseName(jid));
			Intent intent = new Intent();

			intent.putExtra("roster.jid", contact.getJid());
			intent.putExtra("department_id", contact.getDepartment_id());
			intent.putExtra("name", contact.getUsername());
			intent.setClass(getActivity(), InfoRoster.class);
			startActivity(intent);

		} else {
			List<Element> nodelist = mTreeData;
			for (int i = 0; i < nodelist.size(); i++) {
				Element element = nodelist.get(i);
				if (element instanceof Department) {
					Department dp = (Department) element;
					// Collapsing first keeps the following expansion from inserting the same
					// children twice.
					if (dp.getDp_id().equals(rootid.get(rootid.size() - 1))) {
						nodelist.get(i).setExpanded(false);

						Element e = nodelist.get(i);
						ArrayList<Element> temp = new ArrayList<Element>();
						for (int j = i + 1; j < nodelist.size()
								&& element.getLevel() < nodelist.get(j)
										.getLevel(); j++) {
							temp.add(nodelist.get(j));
						}
						nodelist.removeAll(temp);
					}
				}

			}

			int position = 0;
			int group_result = 0;
			for (int m = rootid.size() - 1; m >= 0; m--) {
				position = seek(type, jid, rootid.get(m));
				if (type == SearchActivity.SEARCH_RESULT_GROUP) {
					// seek returns 0 when nothing matched, so only a nonzero hit replaces the
					// saved row.
					if (position > 0) {
						group_result = position;
					}
				}

			}
			if (rosterAdapter != null) {
				if (RosterList != null) {
					if (type == SearchActivity.SEARCH_RESULT_GROUP) {
						// The +1 skips the search header row.
						RosterList.setSelection(group_result + 1);
					} else if (type == SearchActivity.SEARCH_RESULT_ROSTER) {
						RosterList.setSelection(position + 1);
					}
					rosterAdapter.notifyDataSetInvalidated();
				}
			}
		}
	}

	/**
	 * Expands the first row whose department id equals rootid, inserting its children directly
	 * after it. Returns the row of the child that matches jid, compared as a contact jid for
	 * contact searches or as a department id for group searches, or 0 if none matches.
	 */
	private int seek(int type, String jid, String rootid) {
		int result = 0;

		List<Element> nodes = mTreeData;
		int index = 0;

		for (index = 0; index < nodes.size(); index++) {
			Element element = nodes.get(index);
			if (element instanceof Department) {
				Department u = (Department) element;
				if (u.getDp_id().equals(rootid)) {

					// Moves index to the row just after the department, so child i lands at
					// index+i.
					index++;
					u.setExpanded(true);
					int level = u.getLevel();
					level++;
					if (u.getChilds().size() > 0) {
						int i = 0;
						for (Element element2 : u.getChilds()) {
							element2.setLevel(level);
							element2.setExpanded(false);
							nodes.add(index + i, element2);
							if (type == SearchActivity.SEARCH_RESULT_ROSTER) {
								if (element2 instanceof Contact) {

									Contact contact = (Contact) element2;
									if (contact.getJid().equals(jid)) {
										result = index + i;
									}
								}

							}

							i++;

						}

					} else {
						try {
							List<Department> l = db.findRosterGroups(u
									.getDp_id());
							ArrayList<Contact> contacts = db
									.findContactByDepartmentId(u.getDp_id());
							int i = 0;
							if (contacts != null && contacts.size() > 0) {
								for (i = 0; i < contacts.size(); i++) {
									Contact user = contacts.get(i);
									user.setLevel(level);
									user.setExpanded(false);
									nodes.add(index + i, user);
									if (type == SearchActivity.SEARCH_RESULT_ROSTER) {
										if (user.getJid().equals(jid)) {
											result = index + i;
										}
									}

								}
							}

							// The sub-departments continue from the i left by the contacts, giving
							// contacts first and then departments, the same order as a click
							// expansion.
							for (Department ul : l) {
								ul.setLevel(level);
								ul.setExpanded(false);
								nodes.add(index + i, ul);
								if (type == SearchActivity.SEARCH_RESULT_GROUP) {
									if (ul.getDp_id().equals(jid)) {
										// With the department at row 4, two contacts at rows 5 and
										// 6 and a match on the second sub-department, the result
										// is 5+3=8.
										result = index + i;
									}
								}

								i++;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					break;
				}
			}

		}
		return result;

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SearchActivity.REQUESTCODE) {

		}
	}
}
