/*
 * Shows a group's profile for the JID and name passed as extras: its stored note, its name and its
 * member count. The count comes from GetDataAsyncTask, which reads members from DBservice by the
 * JID's local part. The task runs once in onCreate and again on every "group.roster.changed"
 * broadcast. While the activity is started, it also sends a MUC presence requesting a member
 * refresh. Its two rows open the message history and the member list.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroupNote;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MucUser;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class InfoGroup extends BaseActivity {
    private String jid;
    private String name;
    private DBservice db;

    private ImGroupNote groupNote;
    private TextView mMucUserSizeTV;
    private TextView note;
    private TextView groupName;
    private LinearLayout tomsghistory;
    private ProgressBar mProgressBar;
    private LinearLayout mucuser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_group);
        jid = getIntent().getStringExtra("jid");
        name = getIntent().getStringExtra("name");
        Log.e("debug", "InfoGroup jid = " + jid);
        Log.e("debug", "InfoGroup name = " + name);
        Log.e("debug", "InfoGroup user.getAccount() = " + DBservice.getUser().getAccount());

        // initData must run first, because InitView fills the note from the groupNote that
        // initData loads.
        initData();
        InitView();
        GetDataAsyncTask task = new GetDataAsyncTask();
        task.execute(true);
    }

    private void processGetVocIMGroupUserXml() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionUtils.getConnection().sendPacket(getVocIMGroupUserXml());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a raw presence addressed to the room JID with the user's account as resource, e.g.
     * "room@conf" with account "alice" gives to="room@conf/alice", carrying a muc x element with
     * needUpdateUsers set to 1; toXML is overridden to emit this text directly.
     */
    public Packet getVocIMGroupUserXml() {
        Packet pk = new Packet() {
            @Override
            public String toXML() {
                String xml = "<presence to=\"" + jid + "/" + DBservice.getUser().getAccount()
                        + "\"><x xmlns=\"http://jabber.org/protocol/muc\"><needUpdateUsers>1</needUpdateUsers></x></presence>";
                return xml;
            }
        };
        return pk;
    }

    private void initData() {
        db = MyApplication.getInstance().getDBservice();
        // Without a JID there is no note lookup, so groupNote stays null and the note view keeps
        // its layout text.
        if (!TextUtils.isEmpty(jid))
            groupNote = db.findImGroupNoteByjid(jid);
    }

    private void InitView() {
        setTitle("群资料");
        mMucUserSizeTV = (TextView) findViewById(R.id.mucsize);
        note = (TextView) findViewById(R.id.note);
        groupName = (TextView) findViewById(R.id.nickname);
        tomsghistory = (LinearLayout) findViewById(R.id.tomsghistory);
        mProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);

        tomsghistory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toMsgHistory();
            }
        });

        mucuser = (LinearLayout) findViewById(R.id.mucusers);
        mucuser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InfoGroup.this, MucUserActivity.class);
                // MucUserActivity gets only the local part of the JID, e.g. "room" for
                // "room@conf", the same key used to query members.
                intent.putExtra("gid", StringUtils.parseName(jid));
                startActivity(intent);
            }
        });

        if (groupNote != null)
            note.setText(groupNote.getNote());
        if (!TextUtils.isEmpty(name))
            groupName.setText(name);
    }

    private void toMsgHistory() {
        Intent intent = new Intent(InfoGroup.this, MsgHistoryActivity.class);
        // The history screen is keyed by the group name, not by the JID.
        intent.putExtra("communicate", name);
        startActivity(intent);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("debug", " InfoGroup on mReceiver action=" + action);
            // Reloads the member count from the database; other actions accepted by the filter are
            // only logged.
            if (action != null && action.equals("group.roster.changed")) {
                GetDataAsyncTask task = new GetDataAsyncTask();
                task.execute(false);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.liaoliao.Receiver");
        intentFilter.addAction("group.roster.changed");
        registerReceiver(mReceiver, intentFilter);
        // Sent once the receiver is registered, so that the member presences' broadcasts reach it.
        // Sending the packet touches the network, so it runs off the main thread; any failure is
        // only logged.
        processGetVocIMGroupUserXml();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the register in onStart, so the receiver is only live while the activity is
        // started.
        unregisterReceiver(mReceiver);
    }

    private class GetDataAsyncTask extends AsyncTask<Boolean, Void, ArrayList<MucUser>> {
        boolean first = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each load first shows the spinner and the "加载中" text, which stay until onPostExecute
            // replaces them.
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);
            if (mMucUserSizeTV != null)
                mMucUserSizeTV.setText("加载中");
        }

        @Override
        protected ArrayList<MucUser> doInBackground(Boolean... params) {
            first = params[0];
            // parseName strips the domain and resource, so members are looked up under the bare
            // local part.
            ArrayList<MucUser> temp = db.findImMucUserListByGroupId(StringUtils.parseName(jid));
            return temp;
        }

        @Override
        protected void onPostExecute(ArrayList<MucUser> result) {
            super.onPostExecute(result);
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);
            // With 3 members, the label reads "共有3人".
            if (result != null && result.size() > 0) {
                if (mMucUserSizeTV != null)
                    mMucUserSizeTV.setText("共有" + result.size() + "人");
            } else {
                // no members stored yet: keep showing progress until the roster update arrives
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
