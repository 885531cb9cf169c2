/*
 * Drives the chat screen end to end against a running XMPP server. Alice logs in through the app's
 * shared connection, and a second plain Smack connection logs in as bob. The screen sends typed
 * text to bob, and bob's reply must then appear in the screen's record view. Bob's listener runs
 * on Smack's threads and pushes each received body and its Chat into blocking queues, so the test
 * thread can wait for them with timeouts.
 */
package cn.com.elrotor.mobile.liaoliao.asmack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.elrotor.mobile.liaoliao.AppHost;
import cn.com.elrotor.mobile.liaoliao.R;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

@RunWith(RobolectricTestRunner.class)
public class ActivityChatTest {
	/**
	 * Bob's own connection is kept in a field so that logout can disconnect it even when the test
	 * fails partway through.
	 */
	private XMPPConnection bob;

	@After
	public void logout() {
		ConnectionUtils.CleanConnection();
		if (bob != null) bob.disconnect();
	}

	@Test
	public void typedTextReachesContactAndAnswerShows() throws Exception {
		ConnectionUtils.getConnection().connect();
		// Both accounts log in with the MD5 of the plain password rather than the password itself.
		ConnectionUtils.getConnection().login("alice", MD5Util.getMD5String("123456"));
		ConnectionConfiguration config = new ConnectionConfiguration(Constants.host, Constants.port, Constants.host);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		bob = new XMPPConnection(config);
		bob.connect();
		bob.login("bob", MD5Util.getMD5String("123456"));
		final BlockingQueue<Chat> got = new LinkedBlockingQueue<Chat>();
		final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
		bob.getChatManager().addChatListener(new ChatManagerListener() {
			public void chatCreated(final Chat chat, boolean createdLocally) {
				chat.addMessageListener(new MessageListener() {
					public void processMessage(Chat c, Message m) {
						// Only messages with a body are queued. The Chat is added just after its
						// text, so once a body has been polled, a one-second poll of got is
						// enough.
						if (m.getBody() == null) return;
						bodies.add(m.getFrom() + " " + m.getBody());
						got.add(c);
					}
				});
			}
		});

		AppHost h = new AppHost();
		final TextView record = (TextView) h.launch(new Intent(h.app, ActivityChat.class).putExtra("user", "bob@" + Constants.host)).findViewById(R.id.record);
		h.type("message", "你好 bob");
		h.click("send");
		// The sender is alice's full JID, and \S+ accepts whatever resource her connection has.
		assertTrue(bodies.poll(10, TimeUnit.SECONDS).matches("alice@im.chat.example/\\S+ 你好 bob"));
		got.poll(1, TimeUnit.SECONDS).sendMessage("hi alice");
		assertTrue(h.waitFor(() -> record.getText().toString().contains("hi alice"), 10));
		// The expected record puts a newline before each entry. The sent text appears alone, while
		// the reply carries bob's full JID and a colon in front.
		assertEquals("\n你好 bob\nbob@im.chat.example/Smack:hi alice", record.getText().toString());
	}
}
