/*
 * Lists the members of one group, whose id comes from the "gid" intent extra. onCreate builds an
 * empty list and adapter first, then GetDataAsyncTask queries the database off the UI thread.
 * onPostExecute, back on the UI thread, refills the data list the adapter shares and notifies it.
 * Each row shows a default face and the name part of the member's JID.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.model.MucUser;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 群成员列表界面
 * */
public class MucUserActivity extends BaseActivity {
	private ListView listView;
	/**
	 * Shared by reference with CustomerAdapter; it is only changed in onPostExecute, on the UI
	 * thread.
	 */
	private ArrayList<MucUser> data = new ArrayList<MucUser>();
	private CustomerAdapter adapter;
	DBservice db;
	private String gid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gid = getIntent().getStringExtra("gid");
		setContentView(R.layout.mucuserview);
		db = MyApplication.getInstance().getDBservice();
		initView();
		
		GetDataAsyncTask task = new GetDataAsyncTask();
		task.execute();
	}

	private void initView() {
		setTitle("群成员");
		listView = (ListView) findViewById(R.id.mucuserlist);
		adapter = new CustomerAdapter(this, data);
		listView.setAdapter(adapter);
	}

	private class GetDataAsyncTask extends
			AsyncTask<Void, Void, ArrayList<MucUser>> {
		@Override
		protected ArrayList<MucUser> doInBackground(Void... params) {
			// Runs on a background thread so the database query doesn't block the screen.
			ArrayList<MucUser> temp = db.findImMucUserListByGroupId(gid);
			return temp;
		}

		protected void onPostExecute(ArrayList<MucUser> result) {
			super.onPostExecute(result);
			// Clearing first means a null result leaves an empty list rather than stale members.
			data.clear();
			if (result != null) {
				for(int i=0; i<result.size(); i++) {
					// Logs each member's JID for debugging.
					Log.e("debug", "MucUserActivity mucuser jid=" + result.get(i).getJid());
				}
				data.addAll(result);

			}
			// The list view redraws only after this notification.
			if (adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	class CustomerAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<MucUser> listData;
		private LayoutInflater linflater;

		public CustomerAdapter(Context context, ArrayList<MucUser> data) {
			mContext = context;
			listData = data;
			linflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("debug", "CosmeticsAdapter getView position=" + position);
			MucUser info = listData.get(position);
			ViewHolder holder;
			// Inflates grouplistitem only when no row is recycled, keeping its views in the
			// ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = linflater.inflate(R.layout.grouplistitem, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every row gets the same default face; no per-member avatar is loaded.
			holder.icon.setImageResource(R.drawable.default_face_s);
			if (!TextUtils.isEmpty(info.getJid())) {
				// parseName keeps the part of the JID before "@".
				holder.name.setText(StringUtils.parseName(info.getJid()));
			} else {
				// Blank JIDs clear the text so a recycled row doesn't keep a previous member's
				// name.
				holder.name.setText("");
			}
			return convertView;
		}

		public class ViewHolder {
			public ImageView icon;
			public TextView name;
		}
	}
}
