/*
 * Drives the 我 tab and the screens under 管理: user info and its vCard edit, login and signature
 * password changes, the forced reset, sound and vibration settings, clearing messages and cache,
 * font size, the version text and the update check. Helpers read views by name through the
 * AppHost, wait for toasts, read rows of users.tsv and the OA cookies, and send chat messages from
 * a second XMPP client. Tests that change a password keep the users.tsv bytes and write them back
 * in finally, so later runs still log in with the original passwords.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.android.oasdk.OAListActivity;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint.DownloadFileService;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** The 我 tab and the settings screens. erin and frank are this class's own accounts; users.tsv is put back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final AppHost h = new AppHost();
	private final Path users = Paths.get("target/stubdata/users.tsv");

	@After
	public void close() {
		h.close();
	}

	private String text(String id) {
		return ((TextView) h.find(id)).getText().toString();
	}

	/** A text of the 我 tab (the 消息 tab's rows have views of the same names). */
	private String me(int id) {
		// Looks the view up inside myinfo so that ids such as R.id.name resolve to the 我 tab and
		// not to a message row.
		return ((TextView) h.find("myinfo").findViewById(id)).getText().toString();
	}

	private boolean toast(String text) {
		// Waits for the latest toast to equal the text; an equal toast left from an earlier step
		// also passes, which is why the cache test resets toasts in between.
		return h.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10);
	}

	private String row(String account) throws Exception {
		// Returns the first line that starts with the account and a tab, or null if no row
		// matches.
		for (String l : Files.readAllLines(users)) if (l.startsWith(account + "\t")) return l;
		return null;
	}

	private String cookies() {
		String c = CookieManager.getInstance().getCookie(Constants.OASERVERURL + "/index.php");
		// CookieManager gives null when no cookie is set; the empty string keeps the callers'
		// contains checks from failing on null.
		return c == null ? "" : c;
	}

	/** bob writes to alice from another client. */
	private void bobWrites(String body) throws Exception {
		ConnectionConfiguration c = new ConnectionConfiguration(Constants.host, Constants.port, Constants.host);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection bob = new XMPPConnection(c);
		bob.connect();
		// Uses its own resource name and disconnects after the single message, so each call is a
		// separate session.
		bob.login("bob", MD5Util.getMD5String("123456"), "other");
		Message m = new Message("alice@" + Constants.host, Message.Type.chat);
		m.setBody(body);
		bob.sendPacket(m);
		bob.disconnect();
	}

	@Test
	public void meTabShowsTheUserAndOpensItsScreens() {
		assertTrue(h.login("alice", "123456"));
		assertEquals("alice", me(R.id.name));
		assertEquals("研发部", me(R.id.department));
		// working_count fills in only after a request, hence the wait.
		assertTrue(h.waitFor(() -> "17".equals(text("working_count")), 10));
		h.click("公告");
		assertTrue(h.top() instanceof OAListActivity);
		// 公告 opens the OA list with type "2".
		assertEquals("2", h.top().getIntent().getStringExtra("type"));
		h.back();
		h.click("myinfo");
		assertTrue(h.top() instanceof MyInfo);
		assertTrue(h.waitFor(() -> "alice@chat.example".equals(text("emailhome")), 10));
		assertEquals("研发负责人", text("note"));
		h.back();
		// Returning from MyInfo leaves the tab's note equal to the loaded vCard note.
		assertEquals("研发负责人", me(R.id.note));
		h.click("管理");
		assertTrue(h.top() instanceof SettingActivity);
	}

	@Test
	public void myInfoChecksTheFieldsAndSavesTheVCard() throws Exception {
		assertTrue(h.login("erin", "123456"));
		h.click("myinfo");
		h.click("修改");
		// Validation runs on save and stops at the first bad field: "erin@" is rejected as an
		// email, then a seven-digit mobile number, before anything is sent.
		h.type("emailhomeET", "erin@");
		h.click("保存");
		assertEquals("请输入正确的邮箱地址!", ShadowToast.getTextOfLatestToast());
		h.type("emailhomeET", "erin@chat.example");
		h.type("mobileET", "1380000");
		h.click("保存");
		assertEquals("请输入正确的手机号!", ShadowToast.getTextOfLatestToast());
		// A time-based note differs on every run, so the vCard check below cannot pass on a value
		// left by an earlier run.
		String note = "签名" + System.currentTimeMillis();
		h.type("mobileET", "13900000005");
		h.type("noteET", note);
		h.click("保存");
		// The action button reads 修改 again once the save has finished.
		assertTrue(h.waitFor(() -> "修改".equals(text("action")), 10));
		assertEquals(note, text("note"));
		h.back();
		assertEquals(note, me(R.id.note));
		VCard card = new VCard();
		// Loads the vCard afresh over the app's own connection to confirm that the note and the
		// mobile reached the server.
		card.load(ConnectionUtils.getConnection(), "erin@" + Constants.host);
		assertEquals(note, card.getField("NOTE"));
		assertEquals("13900000005", card.getPhoneWork("CELL"));
		h.click("myinfo");
		h.click("修改");
		// An empty mobile is accepted and clears the shown number.
		h.type("mobileET", "");
		h.click("保存");
		assertTrue(h.waitFor(() -> "修改".equals(text("action")), 10));
		assertEquals("", text("mobile"));
	}

	@Test
	public void passwordChangeChecksAndTheNextLoginTakesTheNewOneOnly() throws Exception {
		byte[] kept = Files.readAllBytes(users);
		try {
			assertTrue(h.login("erin", "123456"));
			h.click("管理");
			h.click("modifyps");
			// Checks come in this order: empty current password, empty new password, length
			// outside 6 to 20 (three letters here), the two new fields differing, then the
			// wrong-original answer; only the last needs a wait.
			h.click("完成");
			assertEquals("当前密码不能为空！", ShadowToast.getTextOfLatestToast());
			h.type("currentET", "111111");
			h.click("完成");
			assertEquals("新密码不能为空！", ShadowToast.getTextOfLatestToast());
			h.type("new1ET", "abc");
			h.click("完成");
			assertEquals("密码长度必须为6~20位！", ShadowToast.getTextOfLatestToast());
			h.type("new1ET", "abcdef");
			h.type("new2ET", "abcdeg");
			h.click("完成");
			assertEquals("新密码不一致！", ShadowToast.getTextOfLatestToast());
			h.type("new2ET", "abcdef");
			h.click("完成");
			assertTrue(toast("原密码错误"));
			h.type("currentET", "123456");
			h.click("完成");
			assertTrue(toast("修改成功"));
			assertTrue(h.top() instanceof SettingActivity);
			// After the change, the OA message becomes MD5 of the account, a colon and MD5 of the
			// new password, here MD5("erin:" + MD5("abcdef")), while the XMPP connection stays
			// authenticated.
			String token = MD5Util.getMD5String("erin:" + MD5Util.getMD5String("abcdef"));
			assertTrue(h.waitFor(() -> token.equals(MyApplication.getInstance().getOaMessage()), 10));
			assertTrue(ConnectionUtils.getConnection().isAuthenticated());
			// After logging out, the old password must fail with the error dialog, and only the
			// new one logs in.
			h.click("cancel");
			h.type("login_user_edit", "erin");
			h.type("login_passwd_edit", "123456");
			h.click("login_login_btn");
			assertTrue(h.waitFor(() -> h.dialog() != null, 10));
			h.back();
			assertTrue(h.login("erin", "abcdef"));
		} finally {
			Files.write(users, kept);
		}
	}

	@Test
	public void forcedResetDoneSetsTheNewPasswordAndLogsIn() throws Exception {
		byte[] kept = Files.readAllBytes(users);
		try {
			h.launch();
			h.type("login_user_edit", "frank");
			h.type("login_passwd_edit", "123456");
			h.click("login_login_btn");
			assertTrue(h.waitFor(() -> h.top() instanceof PassWordModifyActivity, 10));
			h.type("new1ET", "abcdef");
			h.type("new2ET", "abcdef");
			h.click("完成");
			assertTrue(h.waitFor(() -> h.top() instanceof MainActivity, 20));
			// The account's row now starts with its name, the MD5 of the new password and a 0
			// field.
			assertTrue(row("frank").startsWith("frank\t" + MD5Util.getMD5String("abcdef") + "\t0\t"));
		} finally {
			Files.write(users, kept);
		}
	}

	@Test
	public void signaturePasswordChangesOnTheOaSiteAndEditOpensItsPage() throws Exception {
		byte[] kept = Files.readAllBytes(users);
		try {
			assertTrue(h.login("erin", "123456"));
			h.click("管理");
			h.click("dzqm");
			h.click("modify1");
			// The signature password is separate from the login password: the current one is
			// 654321, and after the change the row's last field holds the MD5 of 777777.
			h.type("currentET", "654321");
			h.type("new1ET", "777777");
			h.type("new2ET", "777777");
			h.click("完成");
			assertTrue(toast("修改成功"));
			assertTrue(h.top() instanceof ModifyPasswordSelectActivity);
			assertTrue(row("erin").endsWith("\t" + MD5Util.getMD5String("777777")));
		} finally {
			Files.write(users, kept);
		}
		h.click("modify2");
		assertTrue(h.top() instanceof cn.com.elrotor.android.oasdk.MainActivity);
		assertEquals("编辑签名", text("titlername"));
		// The edit page's URL must begin with this prefix; the web view found under the top window
		// is polled for its last loaded URL.
		String page = Constants.OASERVERURL + "/index.php?s=/flowwork/add_secret_pw/cache_manifest/";
		assertTrue(h.waitFor(() -> {
			String url = shadowOf(h.webView(h.top().getWindow().getDecorView())).getLastLoadedUrl();
			return url != null && url.startsWith(page);
		}, 10));
		// The OA cookie also records the account name.
		assertTrue(cookies().contains("OA_COOKIE_REMBER_USER_NAME=erin"));
	}

	/** Counts the sounds played, which Robolectric keeps per SoundPool. */
	@Implements(SoundPool.class)
	public static class Sounds extends ShadowSoundPool {
		/**
		 * Static so that the test can reset and read one count across all pools; each _play call
		 * is counted before the normal shadow behaviour runs.
		 */
		static int played;

		@Implementation
		@Override
		protected int _play(int id, float left, float right, int priority, int loop, float rate, int player) {
			played++;
			return super._play(id, left, right, priority, loop, rate, player);
		}
	}

	@Test
	@Config(shadows = Sounds.class)
	public void aReceivedMessageSoundsAndVibratesOnlyAsSet() throws Exception {
		assertTrue(h.login("alice", "123456"));
		ShadowVibrator vibrator = shadowOf((Vibrator) h.app.getSystemService(Context.VIBRATOR_SERVICE));
		h.click("管理");
		h.click("msgsetting");
		// With sound turned off, the next incoming message must vibrate and play nothing.
		h.click("msgsetting_sound");
		Sounds.played = 0;
		bobWrites("响铃关");
		assertTrue(h.waitFor(() -> vibrator.getMilliseconds() > 0, 10));
		assertEquals(0, Sounds.played);
		// Sound goes back on and vibration off; ShadowVibrator.reset zeroes the vibrated time, so
		// the final check sees only the second message.
		h.click("msgsetting_sound");
		h.click("msgsetting_vibration");
		ShadowVibrator.reset();
		bobWrites("振动关");
		assertTrue(h.waitFor(() -> Sounds.played == 1, 10));
		assertEquals(0, vibrator.getMilliseconds());
	}

	@Test
	public void assistClearsTheMessagesAndTheCache() throws Exception {
		assertTrue(h.login("alice", "123456"));
		h.click("消息");
		bobWrites("要清除的消息");
		assertTrue(h.waitFor(() -> h.screen().contains("要清除的消息"), 10));
		// A file placed in the download directory, which clearing the cache must delete.
		File cached = new File(DownloadFileService.filePath, "cached.jpg");
		Files.write(cached.toPath(), new byte[] { 1 });
		h.click("我");
		h.click("管理");
		h.click("assist");
		h.click("clearmsgrecord");
		assertTrue(toast("清除成功!"));
		// Clears the last toast so that the second wait cannot match the first 清除成功!.
		ShadowToast.reset();
		h.click("clearcachedata");
		assertTrue(toast("清除成功!"));
		assertFalse(cached.exists());
		h.back();
		h.back();
		// Back on the message tab, the cleared conversation text is gone.
		assertFalse(h.screen().contains("要清除的消息"));
	}

	@Test
	public void fontSizeGoesToTheOaPages() {
		assertTrue(h.login("alice", "123456"));
		h.click("管理");
		h.click("modifyfont");
		// The largest font choice shows up as voc_system_font_size=3 in the OA cookies once an OA
		// page is opened from the 待办工作 list.
		h.click("fontsetting_great");
		h.back();
		h.back();
		h.click("待办工作");
		ListView l = ((PullToRefreshListView) h.top().findViewById(R.id.List)).getRefreshableView();
		assertTrue(h.waitFor(() -> l.getCount() > l.getHeaderViewsCount() + l.getFooterViewsCount(), 20));
		h.item("list", l.getHeaderViewsCount());
		assertTrue(h.waitFor(() -> cookies().contains("voc_system_font_size=3"), 10));
	}

	@Test
	public void helpShowsTheVersionName() throws Exception {
		h.launch(SettingActivity.class);
		h.click("about");
		// The about screen shows 版本： followed by the package's versionName.
		assertEquals("版本：" + h.app.getPackageManager().getPackageInfo(h.app.getPackageName(), 0).versionName,
				text("versionnametv"));
	}

	@Test
	public void checkUpdateSaysLatestOffersANewerOneAndFailsWhenAway() throws Exception {
		Path update = Paths.get("target/stubdata/update.tsv");
		byte[] kept = Files.readAllBytes(update);
		String host = Constants.host;
		h.launch(SettingActivity.class);
		try {
			h.click("update");
			assertTrue(toast("已是最新版本"));
			// Three phases: with the kept file the check says it is the latest; with a version 2
			// row and its apk, a dialog names 2.0 and its notes and is dismissed with 以后再说; with
			// an unresolvable host, the check fails. The host and the file are restored in
			// finally.
			Files.write(update, "2\t2.0\t新功能\tapk/liaoliao-2.0.apk\n".getBytes("UTF-8"));
			Files.createDirectories(Paths.get("target/stubdata/files/apk"));
			Files.write(Paths.get("target/stubdata/files/apk/liaoliao-2.0.apk"), new byte[] { 'P', 'K' });
			h.click("update");
			assertTrue(h.waitFor(() -> h.dialog() != null, 10));
			assertEquals("华声通讯 2.0\n新功能", shadowOf((AlertDialog) h.dialog()).getMessage());
			h.dialogButton("以后再说");
			Constants.host = "update.invalid";
			h.click("update");
			assertTrue(toast("对不起，检查更新失败！"));
		} finally {
			Constants.host = host;
			Files.write(update, kept);
		}
	}
}
