/*
 * Before each test, registers the vdisk and bookmarks extension providers with Smack, then logs
 * alice and bob in on separate connections. Listeners append short event strings to one shared
 * blocking queue. Each test polls that queue with timeouts, so the assertions check both which
 * callbacks fire and in what order. JUnit builds a new instance per test, so the queue always
 * starts empty.
 */
package org.jivesoftware.smackx;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VDisk;
import org.jivesoftware.smackx.packet.VocImGroups;
import org.jivesoftware.smackx.provider.VDiskProvider;
import org.jivesoftware.smackx.provider.VocImGroupsProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

/** The vdisk and bookmarks extensions between two users over the running server. */
@RunWith(RobolectricTestRunner.class)
public class VDiskTest {
	private XMPPConnection alice, bob;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void login() throws Exception {
		// Providers are registered before the connections exist, so that incoming x/jabber:x:vdisk
		// and storage/storage:bookmarks elements can be handed to these parsers.
		ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:vdisk", new VDiskProvider());
		ProviderManager.getInstance().addExtensionProvider("storage", "storage:bookmarks", new VocImGroupsProvider());
		alice = connect("alice");
		bob = connect("bob");
	}

	@After
	public void logout() {
		alice.disconnect();
		bob.disconnect();
	}

	/**
	 * Both users get the same server, the same MD5 of the password and no TLS. Only the account
	 * name differs.
	 */
	private static XMPPConnection connect(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(Constants.host, Constants.port, Constants.host);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(user, MD5Util.getMD5String("123456"));
		return c;
	}

	/**
	 * Builds a listener that records every callback as one line in events. With answer true, it
	 * replies to each request with a result and then an error for the same packet id. The sender's
	 * listener should therefore record the result before the error.
	 */
	private VDiskListener record(final VDiskManager manager, final boolean answer) {
		return new VDiskListener() {
			public void requestListener(String from, String packetID, VDisk vdisk) {
				events.add("request " + packetID + " " + vdisk.getGroupid() + " " + vdisk.getHost());
				if (answer) {
					manager.sendResultNotification(from, packetID);
					manager.sendErrorNotification(from, packetID);
				}
			}

			public void resultListener(String from, String packetID, VDisk vdisk) {
				// Only records whether the reply came from bob, since the resource part of from is
				// not fixed.
				events.add("result " + packetID + " " + from.startsWith("bob@"));
			}

			public void errorListener(String from, String packetID, VDisk vdisk) {
				events.add("error " + packetID);
			}
		};
	}

	@Test
	public void requestIsAnsweredWithResultAndError() throws Exception {
		// Only bob's manager answers. Bob's listener therefore records the request, and alice's
		// records the result and the error.
		VDiskManager a = new VDiskManager(alice), b = new VDiskManager(bob);
		a.addVDiskEventListener(record(a, false));
		b.addVDiskEventListener(record(b, true));
		// The collector is opened before the send, so it also catches the vdisk message at bob,
		// independently of the listener.
		PacketCollector atBob = bob.createPacketCollector(new PacketExtensionFilter("x", "jabber:x:vdisk"));
		Message m = new Message();
		// The request carries group id f1 and host host1, and bob's listener echoes both back in
		// its event line.
		VDiskManager.addNotificationsRequests(m, "f1", "host1", "21", true);
		Chat chat = alice.getChatManager().createChat("bob@" + Constants.host, null);
		chat.sendVDiskMessage(m);
		// Both replies must carry this same packet id for the later assertions to match.
		String id = m.getPacketID();
		assertEquals("request " + id + " f1 host1", events.poll(10, TimeUnit.SECONDS));
		// Besides reaching the listener, the message must arrive with Smack's vdisk message type.
		assertEquals(Message.Type.vdisk, ((Message) atBob.nextResult(1000)).getType());
		assertEquals("result " + id + " true", events.poll(10, TimeUnit.SECONDS));
		assertEquals("error " + id, events.poll(10, TimeUnit.SECONDS));
		a.destroy();
		b.destroy();
	}

	@Test
	public void bookmarksPacketReachesGroupsListenerParsed() throws Exception {
		// Only alice has a manager; bob sends raw packets built by hand.
		VocImGroupsManaager manager = new VocImGroupsManaager(alice);
		manager.addVocImGroupsListener(new VocImGroupsListener() {
			public void requestListener(String from, String packetID, VocImGroups groups) {
				events.add("request");
			}

			public void resultListener(String from, String packetID, VocImGroups groups) {
				StringBuilder sb = new StringBuilder("result");
				for (VocImGroups.Group g : groups.getGroups()) sb.append(" ").append(g.name).append(",").append(g.jid).append(",").append(g.type);
				events.add(sb.toString());
			}

			public void errorListener(String from, String packetID, VocImGroups groups) {
				events.add("error");
			}
		});
		VocImGroups sent = new VocImGroups();
		VocImGroups.Group g = sent.new Group();
		g.name = "研发部";
		g.jid = "rd@conference." + Constants.host;
		g.type = "department";
		sent.addGroups(g);
		Message m = new Message("alice@" + Constants.host);
		m.addExtension(sent);
		// A bookmarks element holding a group list reaches the result callback, with name, jid and
		// type parsed from it.
		bob.sendPacket(m);
		assertEquals("result 研发部,rd@conference.im.chat.example,department", events.poll(10, TimeUnit.SECONDS));
		// A storage element whose only child is an empty request element reaches the request
		// callback instead.
		DefaultPacketExtension request = new DefaultPacketExtension("storage", "storage:bookmarks");
		request.setValue("request", "");
		m = new Message("alice@" + Constants.host);
		m.addExtension(request);
		bob.sendPacket(m);
		assertEquals("request", events.poll(10, TimeUnit.SECONDS));
		manager.destroy();
	}
}
