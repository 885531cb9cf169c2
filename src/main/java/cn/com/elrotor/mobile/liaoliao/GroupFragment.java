/*
 * Shows the user's groups in a ListView and opens a group chat when a row is tapped. A
 * GetDataAsyncTask reads the groups from DBservice off the main thread and refills groupsData in
 * place. The adapter holds that same list, so each reload only needs notifyDataSetChanged. Loads
 * start in onCreate, in onResume while the list is empty, and on a "groups.chengae" broadcast,
 * which the receiver hears only between onStart and onStop. Until the "RosterInit" preference flag
 * is true, every load yields nothing and the loading text stays.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroups;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;

import java.util.ArrayList;

public class GroupFragment extends Fragment {
    private DBservice db;
    /**
     * Never reassigned: the adapter keeps this reference, so updates must clear and add to it
     * rather than swap in a new list.
     */
    private ArrayList<ImGroups> groupsData = new ArrayList<ImGroups>();
    private ListView listView;
    private TextView tv_loading;
    private CustomerAdapter adapter;
    View rootView;

    /**
     * Reads the "init" flag from the "RosterInit" preferences, false when unset, so groups are not
     * queried before the roster has been marked initialised.
     */
    private boolean rosterIsInit() {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("RosterInit", Context.MODE_PRIVATE);
        boolean init = preferences.getBoolean("init", false);
        return init;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = MyApplication.getInstance().getDBservice();
        // Runs before onCreateView, so the task may finish before the adapter exists;
        // onPostExecute then skips the notify, and the adapter built later reads the already
        // filled list.
        GetDataAsyncTask asyncTask = new GetDataAsyncTask();
        asyncTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.groupfragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.grouplist);
        tv_loading = (TextView) rootView.findViewById(R.id.tv_loading);

        adapter = new CustomerAdapter(getActivity(), groupsData);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemId returns the position, so id equals the row index; the range check
                // keeps a stale id from reading past the list.
                int pos = (int) id;
                if (pos >= 0 && pos < groupsData.size()) {
                    Intent intent = new Intent();
                    // ChatActivity receives the group JID together with "groupchat" so it opens
                    // the group as a group conversation.
                    intent.putExtra("roster.jid", groupsData.get(pos).getJid());
                    intent.putExtra("chat", "groupchat");
                    intent.setClass(getActivity(), ChatActivity.class);
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("debug", " GroupFragment on mReceiver action=" + action);
            // Only this action reloads; the "com.liaoliao.Receiver" action that the filter also
            // accepts is logged and ignored.
            if (action != null && action.equals("groups.chengae")) {
                GetDataAsyncTask asyncTask = new GetDataAsyncTask();
                asyncTask.execute();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Retries whenever an earlier load found nothing, for example because the roster flag was
        // still false.
        if (groupsData != null && groupsData.size() <= 0){
            GetDataAsyncTask asyncTask = new GetDataAsyncTask();
            asyncTask.execute();
        }   
        if (groupsData != null && groupsData.size() > 0 && tv_loading!=null){
            tv_loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.liaoliao.Receiver");
        intentFilter.addAction("groups.chengae");
        // Paired with the unregister in onStop, so the receiver is only live while the fragment is
        // started.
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

    class CustomerAdapter extends BaseAdapter {
        private LayoutInflater linflater;
        private Context mContext;
        private ArrayList<ImGroups> listData;

        public CustomerAdapter(Context context, ArrayList<ImGroups> data) {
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
            // The position doubles as the id that the click listener turns back into a list index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e("debug", "CosmeticsAdapter getView position=" + position);
            ViewHolder holder;
            ImGroups info = listData.get(position);
            // Rows are inflated once and then reused; the holder caches the two child views so
            // later binds skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = linflater.inflate(R.layout.grouplistitem, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Any type other than "department", including null, gets the second icon.
            if (info.getType() != null && info.getType().equals("department"))
                holder.icon.setImageResource(R.drawable.groupsicon_1);
            else
                holder.icon.setImageResource(R.drawable.groupsicon_2);

            // Sets empty text explicitly so that a reused row does not keep the previous group's
            // name.
            if (!TextUtils.isEmpty(info.getName()))
                holder.name.setText(info.getName());
            else
                holder.name.setText("");

            return convertView;
        }

        public class ViewHolder {
            public ImageView icon;
            public TextView name;
        }

    }

    private class GetDataAsyncTask extends AsyncTask<Void, Void, ArrayList<ImGroups>> {
        @Override
        protected ArrayList<ImGroups> doInBackground(Void... params) {
            ArrayList<ImGroups> temp = null;
            // Returns null while the roster flag is false; onPostExecute then clears the list and
            // leaves it empty.
            if (rosterIsInit())
                temp = db.findImGroups();
            return temp;
        }

        @Override
        protected void onPostExecute(ArrayList<ImGroups> result) {
            super.onPostExecute(result);
            // Clears even when result is null, so an empty or premature query empties the shown
            // list instead of keeping old rows.
            if (groupsData != null)
                groupsData.clear();
            if (result != null && result.size() > 0)
                groupsData.addAll(result);
            // The loading text is hidden only once at least one group is present; an empty result
            // leaves it showing.
            if (groupsData.size() > 0){
                tv_loading.setVisibility(View.GONE);
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

    }
}
