/*
 * Runs multi-user chat work for the logged-in account as an unbound Android service. A start
 * intent's "servicemessage" extra picks discovery of the server's conference service, creation of
 * a members-only persistent room, or joining a room, and each runs on a new thread. Discovery
 * stores the conference JID in conferenceJID, and createRoom builds the room JID from it, so a
 * create relies on an earlier init having set it. Joined rooms go into the static mRoomManager
 * with their MultiUserChat, and listeners on the shared connection write group messages and member
 * presences to the database. Results reach activities only as broadcasts.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.XmppMessageManager;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.MyApplication;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroups;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MucUser;
import cn.com.elrotor.mobile.liaoliao.asmack.muc.Manager.RoomManager;
import cn.com.elrotor.mobile.liaoliao.asmack.muc.Manager.Rooms;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.MUCUser;

public class MUCService extends Service {

    private MultiUserChat muc;
    private ArrayList<DiscoverItems.Item> listDiscoverItems;
    /**
     * Set by MUCInit to the last hosted entry whose JID starts with "conference"; it is null
     * before discovery runs or when no entry matches.
     */
    private String conferenceJID;
    /**
     * Static so other classes can reach the joined rooms; every onCreate replaces it with an empty
     * manager.
     */
    public static RoomManager mRoomManager;
    /**
     * Created on the first JoinRoom and shared by the message listeners of every joined room.
     */
    private XmppMessageManager groupMessages;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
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
            // discovery and the invitation listener setup on a thread of their own (MUCInit and
            // createRoom share the service's lock for conferenceJID); the member listener is set here.
            int servicemessage = intent.getIntExtra("servicemessage", Constants.SERVICEMESSAGE_INIT);
            // A servicemessage value that matches no case does nothing.
            switch (servicemessage) {
                case Constants.SERVICEMESSAGE_INIT:
                    new Thread(new Runnable() {
                        public void run() {
                            MUCInit();
                            setInviterListener();
                        }
                    }).start();
                    // Runs on the calling thread at once, without waiting for discovery, and each
                    // INIT start registers one more such listener.
                    setMucUserListener();
                    break;
                case Constants.SERVICEMESSAGE_MUCCREADT:
                    // These JIDs are granted membership and invited by createRoom.
                    final ArrayList<String> memberlist = intent.getStringArrayListExtra("member");
                    new Thread(new Runnable() {
                        public void run() {
                            // The room name is fixed, so every create targets the same room JID.
                            String roomname = "999";
                            createRoom(roomname, memberlist);
                        }
                    }).start();
                    break;
                case Constants.SERVICEMESSAGE_MUCJOIN:
                    final String name = intent.getStringExtra("name");
                    // A missing or empty name is ignored without a broadcast; the value is passed
                    // to JoinRoom, which treats it as the room's bare JID.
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
        // After the system kills a sticky service it may restart it with a null intent, and the
        // null check above covers that case.
        return Service.START_STICKY;
    }

    public synchronized void createRoom(String roomname, ArrayList<String> member) {
        String account = DBservice.getUser().getAccount();
        String roomJid = roomname + "@" + conferenceJID;
        try {
            MultiUserChat muc = new MultiUserChat(ConnectionUtils.getConnection(), roomJid);
            // The account doubles as the owner's nick, and any XMPPException from here on ends in
            // the catch, which broadcasts its message.
            muc.create(account);
            Form form = muc.getConfigurationForm();
            Form submitForm = form.createAnswerForm();
            // Gives every non-hidden field that has a variable its server default, so only the two
            // answers set below differ from the server's configuration.
            for (Iterator<FormField> fields = form.getFields(); fields.hasNext();) {
                FormField field = fields.next();
                if (!FormField.TYPE_HIDDEN.equals(field.getType()) && field.getVariable() != null) {
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            // Members-only is why each invitee is granted membership before being invited.
            submitForm.setAnswer("muc#roomconfig_membersonly", true);
            muc.sendConfigurationForm(submitForm);
            for (String jid : member) {
                muc.grantMembership(jid);
                // The room name is sent as the invitation's reason text.
                muc.invite(jid, roomname);
            }
            DBservice db = MyApplication.getInstance().getDBservice();
            ArrayList<ImGroups> groups = db.findImGroups();
            ImGroups group = new ImGroups();
            group.setUser(DBservice.getUser());
            group.setJid(roomJid);
            group.setName(roomname);
            group.setType("other");
            // The new group sorts after all stored ones: with 3 groups stored it gets sort 3, and
            // with none (null or empty) it gets 0.
            group.setSort(groups == null ? 0 : groups.size());
            db.insertImGroup(group);
            sendBroadcast(new Intent(Constants.GROUPS_CHANGED));
            // already in it: the join keeps it in mRoomManager and stores what it sends
            JoinRoom(roomJid);
            // JoinRoom catches its own join failure and returns normally, so success is broadcast
            // even when the join did not happen.
            sendbroadcast(Constants.MUC_ROOM_CREATE, Constants.SUCCESS_DEFULT);
        } catch (XMPPException e) {
            e.printStackTrace();
            // The status is the exception message; if that is null, sendbroadcast sends the action
            // without a status extra.
            sendbroadcast(Constants.MUC_ROOM_CREATE, e.getMessage());
        }
    }

    /**
     * Joins the group's room with nick = account, keeps it in mRoomManager, and stores what the room
     * sends (history since the newest stored message, then new messages) under the group's name.
     */
    private synchronized void JoinRoom(final String roomname) {
        String account = DBservice.getUser().getAccount();
        DBservice db = MyApplication.getInstance().getDBservice();
        // The room must already have an ImGroups row, which createRoom inserts before joining; its
        // name is the key that messages are stored and looked up under.
        final String groupname = db.findImGroupItem(roomname).getName();
        if (groupMessages == null) {
            groupMessages = new XmppMessageManager(this);
        }
        // The listener is registered before the join so that history sent in reply to the join is
        // caught, and each call adds another listener, even when the join then fails.
        ConnectionUtils.getConnection().addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                groupMessages.processGroupMessage((Message) packet, groupname);
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                // Case-insensitive match of the sender's bare JID against the room JID, and only
                // message types whose name starts with "group".
                return packet instanceof Message && roomname.equalsIgnoreCase(StringUtils.parseBareAddress(packet.getFrom()))
                        && ((Message) packet).getType().toString().startsWith("group");
            }
        });
        MultiUserChat muc = new MultiUserChat(ConnectionUtils.getConnection(), roomname);
        DiscussionHistory history = new DiscussionHistory();
        MessageItem last = db.findLatestMsgRecord(groupname);
        // With a stored message, history starts one second after it: a last message at
        // 10:00:00.000 asks for history since 10:00:01.000, so it is not delivered again. With
        // none, the server's default history applies.
        if (last != null) {
            history.setSince(new Date(last.getDate() + 1000));
        }
        try {
            muc.join(account, null, history, SmackConfiguration.getPacketReplyTimeout());
        } catch (XMPPException e) {
            e.printStackTrace();
            // A failed join records no room.
            return;
        }
        Rooms room = null;
        // An existing entry for the same JID is reused, so a rejoin only swaps its Muc instead of
        // adding a second entry.
        for (Rooms r : mRoomManager.getRoomsList()) {
            if (roomname.equals(r.RoomJid)) {
                room = r;
            }
        }
        if (room == null) {
            room = new Rooms();
            room.RoomJid = roomname;
            room.RoomName = groupname;
            room.NickName = account;
            mRoomManager.insert(room);
        }
        room.Muc = muc;
    }

    private void sendbroadcast(String Action, String status) {
        //跟activity通信
        Intent intent = new Intent();
        intent.setAction(Action);
        // A null status leaves the extra off, so receivers must handle it being absent.
        if (null != status) {
            intent.putExtra("status", status);
        }
        sendBroadcast(intent);
    }

    /**
     * 获取服务器支持的聊天室
     */
    private synchronized void MUCInit() {
        // Cleared first so a failed discovery leaves null rather than the JID from an earlier run.
        conferenceJID = null;
        try {
            Collection<HostedRoom> hostrooms = MultiUserChat.getHostedRooms(
                    ConnectionUtils.getConnection(),
                    ConnectionUtils.getConnection().getServiceName());
            for (HostedRoom entry : hostrooms) {
                Log.d("MUCService", "名字：" + entry.getName() + " - ID:" + entry.getJid());
                // When several hosted entries match, the last one in the collection wins.
                if ((entry.getJid() != null) && (entry.getJid().startsWith("conference"))) {
                    conferenceJID = entry.getJid();
                }
            }
            Log.d("MUCService", "服务会议数量:" + hostrooms.size());
        } catch (XMPPException e) {
            e.printStackTrace();
        }
        // Runs even after a failed discovery, in which case conferenceJID is still null.
        init();
    }

    public void init() {
        // Replaced on each call, so items from an earlier discovery are dropped.
        this.listDiscoverItems = new ArrayList();
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
                .getInstanceFor(ConnectionUtils.getConnection());
        try {
            // A disco#items query to the conference service lists the rooms it hosts.
            DiscoverItems discoItems = discoManager.discoverItems(conferenceJID);
            Iterator<DiscoverItems.Item> it = discoItems.getItems();
            while (it.hasNext()) {
                DiscoverItems.Item item = it.next();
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
        // The listener only logs invitations; it neither joins the room nor stores anything.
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
        // The joined-room names are only logged.
        testit = MultiUserChat.getJoinedRooms(ConnectionUtils.getConnection(), "");
        while (testit.hasNext()) {
            String roomname = testit.next();
            Log.e("setInviterListener", "joinroomname = " + roomname);
        }
    }

    /**
     * Stores the member named by a room's presence (its muc#user item with a jid, e.g. the answers
     * to InfoGroup's needUpdateUsers) as a MucUser of the room, and tells InfoGroup.
     */
    private void setMucUserListener() {
        ConnectionUtils.getConnection().addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                // The filter below has already required a muc#user extension with an item that
                // carries a JID.
                MUCUser.Item item = ((MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user")).getItem();
                MucUser user = new MucUser();
                user.setUser(DBservice.getUser());
                user.setGroupid(StringUtils.parseName(packet.getFrom()));
                // The bare address drops the resource, so the same user from different devices
                // stores the same JID.
                user.setJid(StringUtils.parseBareAddress(item.getJid()));
                user.setAffiliation(item.getAffiliation());
                user.setRole(item.getRole());
                MyApplication.getInstance().getDBservice().insertImMucUser(user);
                sendBroadcast(new Intent("group.roster.changed"));
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                MUCUser x = (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
                // Only presences whose muc#user item exposes a real JID pass, so occupants whose
                // JID the room does not reveal are never stored.
                return packet instanceof Presence && x != null && x.getItem() != null && x.getItem().getJid() != null;
            }
        });
    }


}
