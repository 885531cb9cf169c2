/*
 * An Android started service that turns each incoming command code into network work against the
 * shared XMPP connection and the OA web server, then reports the outcome as a broadcast that
 * carries a Bundle. Codes run one at a time on a single worker thread, so a login, a reconnect, a
 * sync or a vCard load never overlaps another. login connects, installs its listeners,
 * authenticates and stores the account as DBservice's current user. It then asks the server's
 * pwdstate query and either parks the login until NO_RESET_PWD_TO_LOGIN arrives or goes straight
 * on to finishLogin, which syncs the roster and the groups. The other handlers read that current
 * user, so they depend on a login having completed first.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.mobile.liaoliao.Login;
import cn.com.elrotor.mobile.liaoliao.MyApplication;
import cn.com.elrotor.mobile.liaoliao.RosterSubscribe;
import cn.com.elrotor.mobile.liaoliao.asmack.XmppMessageManager;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Department;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroups;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroupNote;
import cn.com.elrotor.mobile.liaoliao.asmack.model.User;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;
import cn.com.elrotor.mobile.liaoliao.util.Tools;
import cn.com.elrotor.mobile.liaoliao.util.TreeElementAttr;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.VDiskListener;
import org.jivesoftware.smackx.VDiskManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.VDisk;
import org.jivesoftware.smackx.packet.VocImGroups;
import org.jivesoftware.smackx.provider.VDiskProvider;
import org.jivesoftware.smackx.provider.VocImGroupsProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The message service (action com.asmack.messageservice, code in int extra "servicemessage"): logs in
 * on the one connection, keeps the user, the contacts and the groups, and answers with broadcasts.
 * Started service only; the network work runs on one worker thread, in the order the codes came.
 */
public class MessageService extends Service {
	/**
	 * Namespaces of the two custom IQ queries: onCreate registers them with the provider so that
	 * replies parse into Query, and query() sends them.
	 */
	private static final String PWDSTATE = "urn:liaoliao:pwdstate";
	private static final String ROSTER = "urn:liaoliao:roster";

	/**
	 * Being single-threaded, this executor keeps codes in arrival order, and it means the parked
	 * fields are only ever read and written on this one thread.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private MyApplication myApp;
	private DBservice db;
	/** A login answered with the reset notice, finished by 3010. */
	private String parkedAccount, parkedPassword;

	/**
	 * Binding is not supported; clients reach the service only through startService with a code.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Providers are registered on each service creation, before any connection is made, so that
	 * the extensions and query replies received after login are parsed into the right packet
	 * classes.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		myApp = MyApplication.getInstance();
		db = myApp.getDBservice();
		ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:vdisk", new VDiskProvider());
		PrivateDataManager.addPrivateDataProvider("storage", "storage:bookmarks", new VocImGroupsProvider());
		// The same bookmarks provider is registered twice, once for private-data storage, which
		// syncGroups reads, and once as a packet extension.
		ProviderManager.getInstance().addExtensionProvider("storage", "storage:bookmarks", new VocImGroupsProvider());
		// Query(null) acts only as a parser here; parseIQ builds a fresh Query for each reply,
		// taking its namespace from the parser, so the null xmlns is never sent.
		ProviderManager.getInstance().addIQProvider("query", PWDSTATE, new Query(null));
		ProviderManager.getInstance().addIQProvider("query", ROSTER, new Query(null));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final int code;
		final String account, password;
		// A null intent is the redelivery after the system restarts this sticky service; it
		// reconnects only while the login flag is set, otherwise code 0 reaches the default branch
		// and nothing happens.
		if (intent == null) {
			code = getSharedPreferences(Login.LOGINSETTING, MODE_PRIVATE).getBoolean(Login.KEY_HASLOGIN, false)
					? Constants.SERVICEMESSAGE_RECONNECT : 0;
			account = password = null;
		} else {
			code = intent.getIntExtra(Constants.SERVICEMESSAGE, 0);
			account = intent.getStringExtra("account");
			password = intent.getStringExtra("password");
		}
		worker.execute(new Runnable() {
			public void run() {
				handle(code, account, password);
			}
		});
		// START_STICKY has the system recreate the service after it is killed, which produces the
		// null-intent path above.
		return START_STICKY;
	}

	private void handle(int code, String account, String password) {
		switch (code) {
		case Constants.SERVICEMESSAGE_LOGIN:
		// A token refresh runs the same full login, using the account and password from the
		// intent.
		case Constants.SERVICEMESSAGE_REFRESHOATOKEN:
			login(account, password);
			break;
		case Constants.SERVICEMESSAGE_RECONNECT:
			XMPPConnection conn = ConnectionUtils.getConnection();
			// Reconnects only when the shared connection is down, unauthenticated or has a closed
			// socket, and it reuses the credentials of DBservice's current user.
			if (!conn.isConnected() || !conn.isAuthenticated() || ConnectionUtils.getConnection().isSocketClosed()) {
				login(DBservice.getUser().getAccount(), DBservice.getUser().getPassWord());
			}
			break;
		case Constants.NO_RESET_PWD_TO_LOGIN:
			// A parked login continues only if one exists and the connection is still
			// authenticated; the park is cleared first, so the same code sent a second time
			// reports failure.
			if (parkedAccount != null && ConnectionUtils.getConnection().isAuthenticated()) {
				parkedAccount = null;
				finishLogin(ConnectionUtils.getConnection());
			} else {
				sendLoginResult(Constants.LoginFail, Constants.ERROR_DEFULT);
			}
			break;
		case Constants.SERVICEMESSAGE_REFRESH_MESSAGE:
			refreshOa();
			break;
		case Constants.REFRESH_USER_DATA:
			loadUserData();
			break;
		default:
			break;
		}
	}

	/**
	 * Each failure exit clears the shared connection and broadcasts LoginFail with a reason code;
	 * on success it either parks the login or finishes it.
	 */
	private void login(String account, String password) {
		// Without a network the shared connection is left untouched and ERROR_NO_NETWORK is
		// reported at once.
		if (!Tools.isNetworkConnected(this)) {
			sendLoginResult(Constants.LoginFail, Constants.ERROR_NO_NETWORK);
			return;
		}
		ConnectionUtils.CleanConnection();
		final XMPPConnection conn = ConnectionUtils.getConnection();
		try {
			conn.connect();
		} catch (XMPPException e) {
			ConnectionUtils.CleanConnection();
			sendLoginResult(Constants.LoginFail, Constants.ERROR_DEFULT);
			return;
		}
		// Registered before the login, so the server's token message after it is not missed.
		new XmppMessageManager(this).initialize(conn);
		// In manual mode, subscribe requests are not answered automatically; the listener below
		// opens RosterSubscribe with the requester's address instead, and it needs
		// FLAG_ACTIVITY_NEW_TASK because a service has no activity task of its own.
		conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		conn.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				startActivity(new Intent(MessageService.this, RosterSubscribe.class)
						.putExtra("from", packet.getFrom()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.subscribe;
			}
		});
		try {
			conn.login(account, password);
		} catch (XMPPException e) {
			ConnectionUtils.CleanConnection();
			// Failures are told apart only by their message text: one that contains
			// "authentication" maps to ERROR_AUTH, and anything else, a null message included,
			// maps to ERROR_DEFULT.
			String msg = e.getMessage();
			sendLoginResult(Constants.LoginFail, msg != null && msg.contains("authentication") ? Constants.ERROR_AUTH
					: Constants.ERROR_DEFULT);
			return;
		}
		// This listener is added only after a successful authentication. A "conflict" stream error
		// logs the user out, while any other error on close only reports a login failure; the
		// remaining callbacks do nothing.
		conn.addConnectionListener(new ConnectionListener() {
			public void connectionClosedOnError(Exception e) {
				if (e instanceof XMPPException && ((XMPPException) e).getStreamError() != null
						&& "conflict".equals(((XMPPException) e).getStreamError().getCode())) {
					ConnectionUtils.CleanConnection();
					// Clearing KEY_HASLOGIN means a later sticky restart takes code 0 rather than
					// reconnecting.
					getSharedPreferences(Login.LOGINSETTING, MODE_PRIVATE).edit()
							.putBoolean(Login.KEY_HASLOGIN, false).commit();
					sendLoginResult(Constants.EXIT_APP, Constants.EXIT_APP_OFFLINE);
				} else {
					sendLoginResult(Constants.LoginFail, Constants.ERROR_DEFULT);
				}
			}

			public void connectionClosed() {
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
			}

			public void reconnectionFailed(Exception e) {
			}
		});
		// The VDiskAnswer listener acknowledges every vdisk request that arrives on this
		// connection.
		VDiskManager vdisk = new VDiskManager(conn);
		vdisk.addVDiskEventListener(new VDiskAnswer(vdisk));

		// On the first login on a device a user row is created; after that, the password and jid
		// are rewritten on every login, and setUser makes this user the one the other handlers
		// read.
		User u = db.getUser(account);
		if (u == null) {
			u = new User();
			u.setAccount(account);
			db.saveUserInfo(u);
		}
		u.setPassWord(password);
		// For example, account "zhang" becomes the jid "zhang@" followed by Constants.host.
		u.setJid(account + "@" + Constants.host);
		db.updateUserInfo(u);
		DBservice.setUser(u);
		conn.sendPacket(new Presence(Presence.Type.available));

		// Having no reply within the packet timeout counts the same as not needing a reset; only
		// initial="1" parks the login, and in that case the connection stays logged in and the
		// credentials are kept.
		Query state = query(conn, PWDSTATE, null);
		if (state != null && "1".equals(state.attrs.get("initial"))) {
			parkedAccount = account;
			parkedPassword = password;
			sendLoginResult(Constants.LoginResetPwd, Constants.RESET_PWD);
			return;
		}
		finishLogin(conn);
	}

	/**
	 * The roster sync always runs before the group sync, and success is broadcast even when either
	 * sync returned early.
	 */
	private void finishLogin(XMPPConnection conn) {
		syncRoster(conn);
		syncGroups(conn);
		sendLoginResult(Constants.LoginSuccess, Constants.SUCCESS_DEFULT);
	}

	/** Departments and contacts changed since the last sync ("0": all). */
	private void syncRoster(XMPPConnection conn) {
		// The date sent is the one stored by the previous sync for this account, so the server
		// returns only the changes made since then.
		User u = DBservice.getUser();
		Query q = query(conn, ROSTER, myApp.GetLatestGetRosterDate(u.getAccount()));
		if (q == null) {
			return;
		}
		ArrayList<String> updates = new ArrayList<String>(), deletes = new ArrayList<String>();
		// Only departments that are not deleted and users are processed. A deleted department
		// matches neither branch and is left in the database, and so is any other item type.
		for (TreeElementAttr a : q.items) {
			boolean delete = "delete".equals(a.status);
			if (a.itemtype == TreeElementAttr.ItemType.rostergroup && !delete) {
				Department d = db.findGroupItem(a.gid);
				boolean isNew = d == null;
				if (isNew) {
					d = new Department();
					d.setUser(u);
					d.setDp_id(a.gid);
				}
				d.setParent_id(a.parent_id);
				d.setName(a.name);
				d.setPinyin(a.pinyin);
				d.setSort(Integer.parseInt(a.sort));
				if (isNew) {
					db.saveRosterGroupItem(d);
				} else {
					db.updateGroupItem(d);
				}
			} else if (a.itemtype == TreeElementAttr.ItemType.user) {
				// A deleted user is removed from the database and added to deletes; every contact
				// that is inserted or updated is added to updates, and both lists are broadcast
				// after the loop.
				if (delete) {
					db.deleteRosterInfo(a.username);
					deletes.add(a.username);
					continue;
				}
				Contact c = db.findRosterInfo(a.username);
				boolean isNew = c == null;
				if (isNew) {
					c = new Contact();
					c.setUser(u);
					c.setUsername(a.username);
				}
				c.setJid(a.username + "@" + Constants.host);
				c.setDepartment_id(a.gid);
				c.setPinyin(a.pinyin);
				c.setSort(Integer.parseInt(a.sort));
				if (isNew) {
					db.saveRosterInfo(c);
				} else {
					db.updateRosterInfo(c);
				}
				updates.add(a.username);
			}
		}
		// The date attribute of the reply becomes the starting point for the next sync.
		myApp.setGetRosterDate(u.getAccount(), q.attrs.get("date"));
		myApp.sendRosterInitMsg();
		myApp.sendRosterBroadcast(updates, deletes);
	}

	/** The user's groups from the bookmarks in the server's private storage. */
	private void syncGroups(XMPPConnection conn) {
		VocImGroups groups;
		try {
			groups = (VocImGroups) new PrivateDataManager(conn).getPrivateData("storage", "storage:bookmarks");
		} catch (XMPPException e) {
			e.printStackTrace();
			return;
		}
		// Sort follows the order of the server's list, so the first group gets 0, the next 1, and
		// so on.
		int sort = 0;
		for (VocImGroups.Group g : groups.getGroups()) {
			ImGroups item = db.findImGroupItem(g.jid);
			boolean isNew = item == null;
			if (isNew) {
				item = new ImGroups();
				item.setUser(DBservice.getUser());
				item.setJid(g.jid);
			}
			item.setName(g.name);
			item.setType(g.type);
			item.setSort(sort++);
			if (isNew) {
				db.insertImGroup(item);
			} else {
				db.updateImGroup(item);
			}
			// A stored note is only ever replaced, never removed: when the server sends no note,
			// the existing one stays.
			if (g.note != null) {
				ImGroupNote note = db.findImGroupNoteByjid(g.jid);
				if (note == null) {
					note = new ImGroupNote();
					note.setUser(DBservice.getUser());
					note.setJid(g.jid);
					note.setNote(g.note);
					db.insertImGroupNote(note);
				} else {
					note.setNote(g.note);
					db.updateImGroupNote(note);
				}
			}
			// For every group, the MUC service is started with a join code and the group's jid.
			startService(new Intent(Constants.mucaction).putExtra(Constants.SERVICEMESSAGE,
					Constants.SERVICEMESSAGE_MUCJOIN).putExtra("name", g.jid));
		}
		myApp.sendRosterInitMsg();
		sendBroadcast(new Intent(Constants.GROUPS_CHANGED));
	}

	/** The OA index count and the to-do count for the 办公 and 我 tabs. */
	private void refreshOa() {
		User u = DBservice.getUser();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uname", u.getAccount());
		params.put("token", myApp.getOaMessage());
		params.put("page", 1);
		params.put("pagerecord", 15);
		JSONObject index = post("/index.php?s=/index/im_index2", params);
		if (index != null && index.optInt("status") == 1) {
			myApp.setOaStatus(1);
			myApp.getOaIndex().count = index.optInt("count");
			JSONObject first = index.optJSONArray("message") == null ? null
					: index.optJSONArray("message").optJSONObject(0);
			// lasttime is the SEND_TIME of the first message on page 1, or null when the page
			// holds no messages.
			myApp.getOaIndex().lasttime = first == null ? null : first.optString("SEND_TIME");
		} else {
			myApp.setOaStatus(0);
		}
		// The same map is reused for the second call, so uname, page and pagerecord go again, with
		// pwd and wtype taking the place of token.
		params.remove("token");
		params.put("pwd", u.getPassWord());
		params.put("wtype", 1);
		JSONObject working = post("/index.php?s=/index/im_flow_work", params);
		if (working != null && working.optInt("status") == 1) {
			myApp.getOaWorking().count = working.optInt("count");
		}
		sendBroadcast(new Intent(Constants.OA_MSG_CHANGE).putExtra("oa_index_need_refresh", true)
				.putExtra("oa_working_need_refresh", true));
	}

	/**
	 * AQuery's sync call blocks until the request finishes; a null result means the callers treat
	 * the request as failed.
	 */
	private JSONObject post(String path, Map<String, Object> params) {
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(Constants.OASERVERURL + path).type(JSONObject.class).params(params);
		new AQuery(this).sync(cb);
		return cb.getResult();
	}

	/** The user's own vCard for MyInfo and the 我 tab. */
	private void loadUserData() {
		XMPPConnection conn = ConnectionUtils.getConnection();
		Bundle b = new Bundle();
		try {
			// A connection that is not authenticated throws here on purpose, so that it leaves
			// through the same failure branch with ERROR_DEFULT as its message.
			if (!conn.isAuthenticated()) {
				throw new XMPPException(Constants.ERROR_DEFULT);
			}
			User u = DBservice.getUser();
			VCard card = new VCard();
			card.load(conn, u.getAccount() + "@" + Constants.host);
			u.setEmail(card.getEmailHome());
			u.setMobile(card.getPhoneWork("CELL"));
			u.setDepartmentPhone(card.getPhoneWork("VOICE"));
			u.setSex(card.getField("USER_GENDER"));
			u.setNote(card.getField("NOTE"));
			String url = card.getField("URL");
			// Example: for URL field "a.jpg" the avatar becomes OASERVERURL + "/attach/avator/" +
			// the MD5 hex of the account + "/120x120/a.jpg"; an empty field stores "".
			u.setAvatar(TextUtils.isEmpty(url) ? "" : Constants.OASERVERURL + "/attach/avator/"
					+ MD5Util.getMD5String(u.getAccount()) + "/120x120/" + url);
			DBservice.setUser(u);
			db.updateUserInfo(u);
			b.putInt(Constants.USERDATARESULT, Constants.SUCCESS);
		} catch (XMPPException e) {
			b.putInt(Constants.USERDATARESULT, Constants.FAIL);
			b.putString(Constants.USERDATARESULT_MSG, e.getMessage());
		}
		// The result Bundle is put into the intent under the same key, USERDATARESULT, that it
		// uses inside.
		sendBroadcast(new Intent(Constants.UserDataReceiver).putExtra(Constants.USERDATARESULT, b));
	}

	/**
	 * Receivers get a nested Bundle under LOGINRESULT that holds the result code and the message.
	 */
	private void sendLoginResult(int result, String msg) {
		Bundle b = new Bundle();
		b.putInt(Constants.LOGINRESULT, result);
		b.putString(Constants.LOGINRESULT_MSG, msg);
		sendBroadcast(new Intent(Constants.MessageReceiver).putExtra(Constants.LOGINRESULT, b));
	}

	/** Sends a query of the server's own to the server and waits for its answer; null without one. */
	private Query query(XMPPConnection conn, String xmlns, String date) {
		Query q = new Query(xmlns);
		// A null date stays in the map, and getChildElementXML then leaves the attribute out,
		// which is how the pwdstate query is sent.
		q.attrs.put("date", date);
		q.setTo(Constants.host);
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(q.getPacketID()));
		conn.sendPacket(q);
		Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		return answer instanceof Query ? (Query) answer : null;
	}

	/**
	 * The server's own queries: urn:liaoliao:pwdstate (attribute initial) and urn:liaoliao:roster
	 * (attribute date, items with util/TreeElementAttr's attributes). Also their provider.
	 */
	static class Query extends IQ implements IQProvider {
		/**
		 * xmlns matters only when sending, while attrs and items are filled only on a parsed
		 * reply.
		 */
		final String xmlns;
		final Map<String, String> attrs = new HashMap<String, String>();
		final List<TreeElementAttr> items = new ArrayList<TreeElementAttr>();

		Query(String xmlns) {
			this.xmlns = xmlns;
		}

		/**
		 * Example: the roster namespace with date "0" produces a query element carrying
		 * xmlns="urn:liaoliao:roster" and date="0"; the date is XML-escaped.
		 */
		public String getChildElementXML() {
			String date = attrs.get("date");
			return "<query xmlns=\"" + xmlns + "\""
					+ (date == null ? "" : " date=\"" + StringUtils.escapeForXML(date) + "\"") + "/>";
		}

		/**
		 * The parser starts on the query start tag: every attribute on it is copied into attrs,
		 * then events are read up to the closing query tag, and each item start tag becomes one
		 * TreeElementAttr. An item's type attribute must name an ItemType constant for valueOf to
		 * accept it; any other item attribute that is missing is left as null.
		 */
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			Query q = new Query(parser.getNamespace());
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				q.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			while (parser.next() != XmlPullParser.END_TAG || !"query".equals(parser.getName())) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					TreeElementAttr a = new TreeElementAttr();
					a.type = parser.getAttributeValue("", "type");
					a.itemtype = TreeElementAttr.ItemType.valueOf(a.type);
					a.gid = parser.getAttributeValue("", "gid");
					a.parent_id = parser.getAttributeValue("", "parent_id");
					a.name = parser.getAttributeValue("", "name");
					a.pinyin = parser.getAttributeValue("", "pinyin");
					a.sort = parser.getAttributeValue("", "sort");
					a.username = parser.getAttributeValue("", "username");
					a.status = parser.getAttributeValue("", "status");
					q.items.add(a);
				}
			}
			return q;
		}
	}

	/** Answers another user's vdisk request with a result. */
	static class VDiskAnswer implements VDiskListener {
		private final VDiskManager manager;

		VDiskAnswer(VDiskManager manager) {
			this.manager = manager;
		}

		/**
		 * Every request, from any sender, gets a result notification right away; results and
		 * errors are only logged.
		 */
		public void requestListener(String from, String packetID, VDisk vdisk) {
			manager.sendResultNotification(from, packetID);
		}

		public void resultListener(String from, String packetID, VDisk vdisk) {
			Log.e("MessageService", "vdisk result from " + from);
		}

		public void errorListener(String from, String packetID, VDisk vdisk) {
			Log.e("MessageService", "vdisk error from " + from);
		}
	}
}
