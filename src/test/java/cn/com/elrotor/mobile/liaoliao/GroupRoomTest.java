/*
 * Tests group rooms: creating room 999 through SelectMUCMember, joining and chatting in it from
 * separate bob and carol connections, the group card with its members, and that the group
 * service's discovery runs off the main thread. connect opens plain XMPP connections with resource
 * test for accounts outside the app. noRoom runs before and after every test, closing the app and
 * destroying any room 999 still on the server. createRoom logs alice in, ticks the given members
 * and waits until the room is stored in the app's database.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Room "999" is the one MUCService makes; each test starts and ends without it. */
@RunWith(RobolectricTestRunner.class)
public class GroupRoomTest {
	private static final String ROOM = "999@conference.im.chat.example";
	private final AppHost h = new AppHost();

	private static XMPPConnection connect(String account) throws XMPPException {
		ConnectionConfiguration c = new ConnectionConfiguration(Constants.host, Constants.port, Constants.host);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection x = new XMPPConnection(c);
		x.connect();
		x.login(account, MD5Util.getMD5String("123456"), "test");
		return x;
	}

	@Before
	@After
	public void noRoom() throws XMPPException {
		// The app is closed before alice's separate connection tears the room down.
		h.close();
		XMPPConnection alice = connect("alice");
		try {
			// a persistent room leaves a tombstone that keeps its name taken
			MultiUserChat room = new MultiUserChat(alice, ROOM);
			Form form = room.getConfigurationForm().createAnswerForm();
			form.setAnswer("muc#roomconfig_persistentroom", false);
			room.sendConfigurationForm(form);
			room.destroy(null, null);
		} catch (XMPPException e) {
			// not there
		} finally {
			alice.disconnect();
		}
	}

	private void createRoom(String... members) {
		assertTrue(h.login("alice", "123456"));
		h.launch(SelectMUCMember.class);
		// Each name is ticked by clicking it; with none, the room holds only alice.
		for (String m : members) h.click(m);
		h.click("确定");
		assertTrue(h.waitFor(() -> MyApplication.getInstance().getDBservice().findImGroupItem(ROOM) != null, 10));
	}

	@Test
	public void twoTickedContactsGetTheRoomAndAllChatInIt() throws Exception {
		createRoom("bob", "carol");
		h.back();
		h.click("通讯录");
		h.click("群");
		h.find("999");
		XMPPConnection bob = connect("bob"), carol = connect("carol");
		try {
			MultiUserChat[] in = new MultiUserChat[2];
			XMPPConnection[] members = { bob, carol };
			for (int k = 0; k < 2; k++) {
				// The room must appear in each member's bookmarks stored as private data.
				String groups = new PrivateDataManager(members[k]).getPrivateData("storage", "storage:bookmarks").toXML();
				assertTrue(groups, groups.contains(ROOM));
				in[k] = new MultiUserChat(members[k], ROOM);
				// Each member joins with the account part of its JID as nick.
				in[k].join(members[k].getUser().split("@")[0]);
			}
			in[0].sendMessage("hi");
			Message m;
			do {
				// Bodiless room messages are skipped; a timeout gives null and ends the loop.
				m = in[1].nextMessage(5000);
			} while (m != null && m.getBody() == null);
			assertEquals("hi", m.getBody());
			DBservice db = MyApplication.getInstance().getDBservice();
			// alice's app records the room's message under the room name 999.
			assertTrue(h.waitFor(() -> db.findLatestMsgRecord("999") != null && db.findLatestMsgRecord("999").getBody().contains("hi"), 10));
		} finally {
			bob.disconnect();
			carol.disconnect();
		}
	}

	@Test
	public void nothingTickedMakesTheRoomWithItsCreatorAloneAndOnlyOnce() {
		createRoom();
		h.launch(new Intent(h.app, InfoGroup.class).putExtra("jid", ROOM).putExtra("name", "999"));
		TextView size = (TextView) h.top().findViewById(R.id.mucsize);
		// Only the creator is in a room made with nobody ticked, so the card counts 1.
		assertTrue(h.waitFor(() -> "共有1人".equals(size.getText().toString()), 10));
		h.back();
		// Confirming again must broadcast MUC_ROOM_CREATE with a status other than SUCCESS_DEFULT
		// and store no second group.
		h.click("确定");
		assertTrue(h.waitFor(() -> shadowOf(h.app).getBroadcastIntents().stream().anyMatch(i -> Constants.MUC_ROOM_CREATE.equals(i.getAction())
				&& !Constants.SUCCESS_DEFULT.equals(i.getStringExtra("status"))), 10));
		assertEquals(1, MyApplication.getInstance().getDBservice().findImGroups().stream().filter(g -> ROOM.equals(g.getJid())).count());
	}

	@Test
	public void groupCardFromTheChatShowsEveryMember() {
		assertTrue(h.login("alice", "123456"));
		h.launch(new Intent(h.app, ChatActivity.class).putExtra("roster.jid", "rd@conference.im.chat.example").putExtra("chat", "groupchat"));
		h.click("right");
		assertTrue(h.top() instanceof InfoGroup);
		assertEquals("研发部", ((TextView) h.top().findViewById(R.id.nickname)).getText().toString());
		assertEquals("研发部全体成员", ((TextView) h.top().findViewById(R.id.note)).getText().toString());
		TextView size = (TextView) h.top().findViewById(R.id.mucsize);
		// The member count loads later, so it is awaited; rd has three members.
		assertTrue(h.waitFor(() -> "共有3人".equals(size.getText().toString()), 10));
		h.click("mucusers");
		assertEquals(3, ((ListView) h.top().findViewById(R.id.mucuserlist)).getCount());
		h.find("bob");
		h.find("carol");
		h.back();
		h.click("tomsghistory");
		assertTrue(h.top() instanceof MsgHistoryActivity);
	}

	@Test
	public void openingTheGroupCardBringsNoEarlierMessageAgain() throws Exception {
		assertTrue(h.login("alice", "123456"));
		XMPPConnection bob = connect("bob");
		try {
			MultiUserChat rd = new MultiUserChat(bob, "rd@conference.im.chat.example");
			rd.join("bob");
			rd.sendMessage(MessageItem.getSendBody("只说一次"));
			DBservice db = MyApplication.getInstance().getDBservice();
			assertTrue(h.waitFor(() -> db.findMsgByBody("研发部", "只说一次") != null, 10));
			int messages = db.getMsgTotalNum("研发部");
			h.launch(new Intent(h.app, ChatActivity.class).putExtra("roster.jid", "rd@conference.im.chat.example").putExtra("chat", "groupchat"));
			// Member-change broadcasts counted before the card opens, so only new ones count
			// below.
			long changes = memberChanges();
			h.click("right");
			// the member presences come after anything else the room sends for the card
			assertTrue(h.waitFor(() -> memberChanges() >= changes + 3, 10));
			h.back();
			// Opening the card must store no room message a second time.
			assertEquals(messages, db.getMsgTotalNum("研发部"));
		} finally {
			bob.disconnect();
		}
	}

	@Test
	public void aPlainStartOfTheGroupServiceDiscoversOffTheMainThread() {
		assertTrue(h.login("alice", "123456"));
		List<Boolean> onMain = new CopyOnWriteArrayList<Boolean>();
		// Records, for each outgoing DiscoverItems packet, whether it was sent on the main looper.
		ConnectionUtils.getConnection().addPacketInterceptor(p -> onMain.add(Looper.myLooper() == Looper.getMainLooper()),
				new PacketTypeFilter(DiscoverItems.class));
		h.app.startService(new Intent(Constants.mucaction));
		assertTrue(h.waitFor(() -> onMain.size() >= 2, 10));
		// The first two discovery requests must both be sent off the main thread.
		assertEquals(Arrays.asList(false, false), onMain.subList(0, 2));
	}

	private long memberChanges() {
		// Counts the group.roster.changed broadcasts sent so far.
		return shadowOf(h.app).getBroadcastIntents().stream().filter(i -> "group.roster.changed".equals(i.getAction())).count();
	}
}
