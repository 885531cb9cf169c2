package cn.com.elrotor.mobile.liaoliao.asmack.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.muc.Manager.RoomManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Started service only: onBind returns null, so callers drive it through startService intents, and
 * results go back as broadcasts.
 */
public class MUCService extends Service {

    private MultiUserChat muc;
    private ArrayList<DiscoverItems.Item> listDiscoverItems;
    private String conferenceJID;
    /**
     * Static and reassigned on every onCreate, so it always refers to the most recently created
     * service instance.
     */
    public static RoomManager mRoomManager;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRoomManager = new RoomManager(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("MUCService", "onStartCommand flags=" + flags);
        Log.e("MUCService", "onStartCommand startId=" + startId);
        if (intent != null) {
            // An intent without the extra falls back to 3000, so a plain start intent runs
            // discovery and listener setup here on the main thread.
            int servicemessage = intent.getIntExtra("servicemessage", 3000);
            switch (servicemessage) {
                case 3000:
                    MUCInit();
                    setInviterListener();
                    break;
                case 3004:
                    final ArrayList<String> memberlist = intent.getStringArrayListExtra("member");
                    // Each request starts its own thread. Nothing orders or limits concurrent room
                    // requests.
                    new Thread(new Runnable() {
                        public void run() {
                            String roomname = "999";
                            createRoom(roomname, memberlist);
                        }
                    }).start();
                    break;
                case 3005:
                    final String name = intent.getStringExtra("name");
                    // A null or empty name skips the join entirely.
                    if (!TextUtils.isEmpty(name)) {
                        new Thread(new Runnable() {
                            public void run() {
                                JoinRoom(name);
                            }
                        }).start();
                    }
                    break;
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the check
        // above turns into a no-op.
        return Service.START_STICKY;
    }

    public void createRoom(String roomname, ArrayList<String> member) {
    }

    private void JoinRoom(String roomname) {
    }

    private void sendbroadcast(String Action, String status) {
        //跟activity通信
        Intent intent = new Intent();
        intent.setAction(Action);
        // A null status sends the broadcast without a "status" extra.
        if (null != status) {
            intent.putExtra("status", status);
        }
        sendBroadcast(intent);
    }

    /**
     * 获取服务器支持的聊天室
     */
    private void MUCInit() {
        conferenceJID = null;
        try {
            Collection<HostedRoom> hostrooms = MultiUserChat.getHostedRooms(
                    ConnectionUtils.getConnection(),
                    ConnectionUtils.getConnection().getServiceName());
            for (HostedRoom entry : hostrooms) {
                Log.d("MUCService", "名字：" + entry.getName() + " - ID:" + entry.getJid());
                // If several hosted JIDs start with "conference", the last one iterated wins. If
                // none match, conferenceJID stays null.
                if ((entry.getJid() != null) && (entry.getJid().startsWith("conference"))) {
                    conferenceJID = entry.getJid();
                }
            }
            Log.d("MUCService", "服务会议数量:" + hostrooms.size());
        } catch (XMPPException e) {
            e.printStackTrace();
        }
        init();
    }

    public void init() {
        // Rebuilt on every call, so earlier results are dropped. It stays empty if discovery
        // throws.
        this.listDiscoverItems = new ArrayList();
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
                .getInstanceFor(ConnectionUtils.getConnection());
        try {
            DiscoverItems discoItems = discoManager.discoverItems(conferenceJID);
            Iterator<DiscoverItems.Item> it = discoItems.getItems();
            while (it.hasNext()) {
                DiscoverItems.Item item = (DiscoverItems.Item) it.next();
                Log.d("MUCService", "init" + item.getEntityID());
                Log.d("MUCService", "init" + item.getName());
                this.listDiscoverItems.add(item);
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置邀请监听
     */
    private void setInviterListener() {
        Log.d("MUCService", "创建的服务监听");
        // Every call registers another listener, so repeated 3000 intents add duplicates.
        MultiUserChat.addInvitationListener(
                ConnectionUtils.getConnection(), // 传入Connection
                new InvitationListener() {

                    @Override
                    public void invitationReceived(Connection conn, String room,
                                                   String inviter, String reason, String password,
                                                   Message message) {
                        Log.d("MUCService", "收到来自 "
                                + inviter
                                + " 的聊天室邀请。邀请附带内容："
                                + reason);
                    }
                });

        Iterator<String> testit;
        testit = MultiUserChat.getJoinedRooms(ConnectionUtils.getConnection(), "");
        while (testit.hasNext()) {
            String roomname = testit.next();
            Log.e("setInviterListener", "joinroomname = " + roomname);
        }
    }


}
