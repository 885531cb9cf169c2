/*
 * Exercises the main screen after login: background re-login on a new start, the no-network banner
 * and its tap to reconnect, and the app closing when the same account logs in elsewhere. It also
 * covers ignoring another package's exit broadcast, the conversation list, bitmap decoding, the
 * update offer with push binding, and logging out or exiting. Shared state lives in static fields
 * such as Constants.port and in files under target/stubdata. Each test that changes them puts them
 * back in a finally block.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.asmack.model.User;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final AppHost h = new AppHost();
	/**
	 * Directory holding the update.tsv, push.tsv and files/apk data that these tests read and
	 * rewrite.
	 */
	private final Path data = Paths.get("target/stubdata");

	@After
	public void close() {
		h.close();
	}

	/**
	 * True only while the shared connection from ConnectionUtils is authenticated.
	 */
	private boolean loggedIn() {
		return ConnectionUtils.getConnection().isAuthenticated();
	}

	@Test
	public void startAgainLogsInInTheBackground() {
		assertTrue(h.login("alice", "123456"));
		// Drops the shared connection, so any later authentication must come from the relaunch and
		// not from the first session.
		ConnectionUtils.CleanConnection();
		h.back();
		// With the login flag saved, the launcher goes straight to MainActivity, and the test then
		// waits for its background login.
		h.launch();
		assertTrue(h.top() instanceof MainActivity);
		assertTrue(h.waitFor(this::loggedIn, 10));
		assertEquals(View.GONE, h.top().findViewById(R.id.tv_no_network).getVisibility());
	}

	@Test
	public void bannerWhenTheServerIsAwayAndATapLogsIn() {
		assertTrue(h.login("bob", "123456"));
		int port = Constants.port;
		// Port 1 makes the relaunched screen's connection fail, so the banner text appears; the
		// real port is restored in finally before the tap, so the tap's login can succeed.
		Constants.port = 1;
		try {
			h.launch();
			// The banner is taken from the activity in the last entry of the AppHost stack.
			TextView banner = (TextView) h.stack.get(h.stack.size() - 1).activity().findViewById(R.id.tv_no_network);
			assertTrue(h.waitFor(() -> "无法连接服务器，点击重新连接".equals(banner.getText().toString()), 10));
		} finally {
			Constants.port = port;
		}
		h.click("tv_no_network");
		assertTrue(h.waitFor(this::loggedIn, 10));
		assertEquals(View.GONE, h.top().findViewById(R.id.tv_no_network).getVisibility());
	}

	@Test
	public void theSameAccountElsewhereClosesTheApp() throws Exception {
		assertTrue(h.login("carol", "123456"));
		ConnectionConfiguration c = new ConnectionConfiguration(Constants.host, Constants.port, Constants.host);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(c);
		other.connect();
		// The second client logs in to the same account with the MD5 of the password, after which
		// the app must close all its screens.
		other.login("carol", MD5Util.getMD5String("123456"));
		try {
			assertTrue(h.waitFor(() -> h.top() == null, 10));
			// Read with default true, so false proves the flag was stored as false and not merely
			// absent.
			assertFalse(h.app.getSharedPreferences(Login.LOGINSETTING, 0).getBoolean(Login.KEY_HASLOGIN, true));
		} finally {
			other.disconnect();
		}
	}

	@Test
	public void theLoginCheckGoesToTheAppsOwnServiceAndAnotherAppsResultIsNotTaken() throws Exception {
		assertTrue(h.login("alice", "123456"));
		// Clicking the banner view starts the login check service; its intent carries the MD5 of
		// the password and is bound to the app's own package.
		h.top().findViewById(R.id.tv_no_network).performClick();
		Intent check = shadowOf(h.app).peekNextStartedService();
		assertEquals(MD5Util.getMD5String("123456"), check.getStringExtra("password"));
		assertEquals(h.app.getPackageName(), check.getPackage());
		h.settle();
		Bundle exit = new Bundle();
		exit.putInt(Constants.LOGINRESULT, Constants.EXIT_APP);
		// An exit result sent from the other package must leave MainActivity on top.
		LoginTest.otherApp(h).sendBroadcast(new Intent(Constants.MessageReceiver).putExtra(Constants.LOGINRESULT, exit));
		h.settle();
		assertTrue(h.top() instanceof MainActivity);
	}

	@Test
	public void eachConversationIsListedOnce() {
		DBservice db = MyApplication.getInstance().getDBservice();
		User alice = new User();
		alice.setAccount("alice");
		db.saveUserInfo(alice);
		DBservice.setUser(alice);
		// Two messages with the same peer JID must give a single entry in the conversation list.
		for (String body : new String[] { "一", "二" }) {
			MessageItem m = new MessageItem();
			m.setUser(alice);
			m.setBody(body);
			db.saveMsgItem("bob@" + Constants.host, m);
		}
		assertEquals(Arrays.asList("bob@" + Constants.host), db.findCommunicateList());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anImageFileThatDoesNotDecodeGivesNoBitmap() throws Exception {
		Path empty = Files.createTempFile("avatar", ".png");
		assertNull(Constants.FromFileGetBitmap(empty.toString(), 55, 55));
		Files.delete(empty);
	}

	@Test
	public void pushBindIsSavedAndANewerVersionIsOffered() throws Exception {
		Path update = data.resolve("update.tsv");
		byte[] kept = Files.readAllBytes(update);
		// A row offering version 2, together with its apk file, makes the update check after login
		// raise the new-version dialog; the original update.tsv bytes are written back afterwards.
		Files.write(update, "2\t2.0\t新功能\tapk/liaoliao-2.0.apk\n".getBytes("UTF-8"));
		Files.createDirectories(data.resolve("files/apk"));
		Files.write(data.resolve("files/apk/liaoliao-2.0.apk"), new byte[] { 'P', 'K' });
		try {
			assertTrue(h.login("alice", "123456"));
			assertTrue(h.waitFor(() -> h.dialog() != null, 10));
			assertEquals("发现新版本", shadowOf((AlertDialog) h.dialog()).getTitle());
		} finally {
			Files.write(update, kept);
		}
		String bind = Utils.getBindInfo(h.app, "channelId") + "-" + Utils.getBindInfo(h.app, "userId");
		// The push binding row is the account, a tab, then the channelId and userId joined by a
		// hyphen.
		assertTrue(new String(Files.readAllBytes(data.resolve("push.tsv")), "UTF-8").contains("alice\t" + bind));
	}

	@Test
	public void logOutAndExit() throws Exception {
		assertTrue(h.login("alice", "123456"));
		h.click("管理");
		// cancel logs out: the screen returns to Login, the connection is unauthenticated, the
		// flag is stored false and the account's push row is gone; exit after a second login
		// leaves no activity on the stack.
		h.click("cancel");
		assertTrue(h.top() instanceof Login);
		assertFalse(loggedIn());
		assertFalse(h.app.getSharedPreferences(Login.LOGINSETTING, 0).getBoolean(Login.KEY_HASLOGIN, true));
		assertFalse(new String(Files.readAllBytes(data.resolve("push.tsv")), "UTF-8").contains("alice\t"));
		assertTrue(h.login("alice", "123456"));
		h.click("管理");
		h.click("exit");
		assertTrue(h.stack.isEmpty());
		assertFalse(loggedIn());
	}
}
