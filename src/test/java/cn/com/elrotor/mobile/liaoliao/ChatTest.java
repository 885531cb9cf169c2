/*
 * Drives the chat screens end to end through an AppHost h that runs the app under Robolectric,
 * while a second XMPP account on its own plain connection, other, plays the far side. Most tests
 * call logIn first: it logs alice into the app and sets other, which from, send and sendFile then
 * use, and close disconnects it after each test. Views and rows are found by id or shown text
 * through h, and network results are awaited with h.waitFor. The helpers rows, row, tap and
 * content read the open chat's message list.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.*;
import android.view.View;
import android.widget.*;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.*;
import cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint.DownloadFileService;
import cn.com.elrotor.mobile.liaoliao.util.*;

import java.io.*;
import java.nio.file.*;
import java.util.HashMap;
import java.util.regex.*;

import org.altalor.emotions.IDs;
import org.jivesoftware.smack.*;
import org.jivesoftware.smack.packet.*;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
	/**
	 * Full JIDs built from Constants.host; ALICE is the app's own account, and the others log in
	 * on the second connection.
	 */
	private static final String ALICE = "alice@" + Constants.host, BOB = "bob@" + Constants.host, ERIN = "erin@" + Constants.host;
	private final AppHost h = new AppHost();
	/**
	 * Set only by logIn, so it stays null in tests that never call it, which is why close checks
	 * it before disconnecting.
	 */
	private XMPPConnection other;

	@After
	public void close() {
		h.close();
		if (other != null) other.disconnect();
	}

	/** Logs alice in through the app and another account on a plain connection. */
	private XMPPConnection logIn(String account) throws Exception {
		assertTrue(h.login("alice", "123456"));
		ConnectionConfiguration c = new ConnectionConfiguration(Constants.host, Constants.port, Constants.host);
		// With security disabled the test connection needs no TLS setup.
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		other = new XMPPConnection(c);
		other.connect();
		// The password goes to the server as MD5Util's digest string, not as plain text.
		other.login(account, MD5Util.getMD5String("123456"));
		return other;
	}

	private PacketCollector from(String jid) {
		// Keeps only messages with a body whose sender starts with jid, so bodiless packets are
		// skipped; a bare prefix such as alice@ matches any resource.
		return other.createPacketCollector(p -> p instanceof Message && ((Message) p).getBody() != null && p.getFrom().startsWith(jid));
	}

	private void send(String to, Message.Type type, String body) {
		Message m = new Message(to, type);
		m.setBody(body);
		other.sendPacket(m);
	}

	/** Uploads a text file as the other client does and sends it to jid. */
	private void sendFile(String jid, Message.Type type, String name, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		// The upload lands under md5(jid)/md5(name without .txt).txt, the same layout the file
		// test reads back from target/stubdata/files for the app's own upload.
		HttpUrlRequester.post("http://" + Constants.host + ":9090/im_api", new HashMap<String, String>(), new FormFile(name, f,
				MD5Util.getMD5String(jid) + "/" + MD5Util.getMD5String(name.replace(".txt", "")) + ".txt", null));
		Message m = new Message(jid, type);
		// The message carries only the path, real name and size as text, with no body.
		m.setExtensionfile(m.new ExtensionFile(f.getPath(), name, "" + f.length()));
		other.sendPacket(m);
	}

	private void openChat(String jid, boolean group) {
		Intent i = new Intent(h.app, ChatActivity.class).putExtra("roster.jid", jid);
		// The chat extra set to groupchat opens the activity as a room chat; without it the chat
		// is one-to-one.
		h.launch(group ? i.putExtra("chat", "groupchat") : i);
	}

	private int num(String regex) {
		// Returns the first capture group as an int, or 0 when nothing matches, so a missing badge
		// counts as zero.
		Matcher m = Pattern.compile(regex).matcher(h.screen());
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private boolean shows(String text) {
		return h.screen().contains(text);
	}

	private int rows() {
		return ((ListView) h.find("listview")).getCount();
	}

	private View row(int row, int id) {
		ListView l = (ListView) h.find("listview");
		// row is an adapter position, turned into a child index by subtracting the first visible
		// position, so the row must already be on screen.
		return l.getChildAt(row - l.getFirstVisiblePosition()).findViewById(id);
	}

	private void tap(int row) {
		((ListView) h.find("listview")).setSelection(row);
		// Settling after setSelection lets the list lay the row out before row() looks for its
		// child.
		h.settle();
		row(row, R.id.messagelayout).performClick();
		h.settle();
	}

	private TextView content(int row) {
		return (TextView) row(row, R.id.tv_chatcontent);
	}

	@Test
	public void textAndEmoticonsBothWaysUnreadUntilOpened() throws Exception {
		logIn("bob");
		PacketCollector got = from("alice@");
		send(ALICE, Message.Type.chat, MessageItem.getSendBody("你好 alice"));
		h.click("消息");
		// bob captures the unread count on bob's line in the messages tab; badge captures the
		// total on the tab's badge.
		String bob = "\"(\\d+)\" \"[^\"]+\" \"bob\" \"你好 alice\"", badge = "BadgeView \"(\\d+)\"";
		assertTrue(h.waitFor(() -> num(bob) > 0, 10));
		// Unread messages from other chats; after bob's chat is read the badge must fall back to
		// exactly this.
		int others = num(badge) - num(bob);
		h.click("bob");
		int n = rows();
		h.click("btn_send");
		// Sending with an empty field must add no row.
		assertEquals(n, rows());
		h.type("et_sendmessage", "你好 bob");
		h.click("btn_send");
		// The app wraps the text in markup, so only the part between > and < is checked.
		assertTrue(((Message) got.nextResult(10000)).getBody().contains(">你好 bob<"));
		assertEquals(ChatMsgViewAdapter.IMsgViewType.IMVT_TO_MSG, ((ListView) h.find("listview")).getAdapter().getItemViewType(n));
		h.click("team_singlechat_id_expression");
		h.item("expressview", 0);
		EditText field = (EditText) h.find("et_sendmessage");
		// Picking emoticon 0 puts exactly one ImageSpan in the field, and the delete button must
		// then leave it empty.
		assertEquals(1, field.getText().getSpans(0, field.length(), ImageSpan.class).length);
		h.click("btn_emo_del");
		assertEquals("", field.getText().toString());
		h.item("expressview", 1);
		h.click("btn_send");
		Message m = (Message) got.nextResult(10000);
		// An emoticon goes out as the text IDs.defualt_emotions[1]; echoing that body back must
		// render as one ImageSpan in the incoming row.
		assertTrue(m.getBody().contains(IDs.defualt_emotions[1]));
		send(ALICE, Message.Type.chat, m.getBody());
		// n + 3: the sent text at n, the emoticon at n + 1 and the echo at n + 2.
		assertTrue(h.waitFor(() -> rows() == n + 3, 10));
		assertEquals(1, ((Spanned) content(n + 2).getText()).getSpans(0, content(n + 2).length(), ImageSpan.class).length);
		h.back(); // closes the panel
		h.back();
		assertEquals(others, num(badge));
	}

	@Test
	public void aSecondPushWhileTheChatIsOpenShowsItsContact() throws Exception {
		assertTrue(h.login("alice", "123456"));
		openChat(BOB, false);
		// A push launch naming carol while bob's chat is open must retitle the screen to carol.
		h.launch(new Intent(h.app, ChatActivity.class).putExtra("action", "push").putExtra("note", "carol@" + Constants.host));
		assertTrue(shows("titlername \"carol\""));
	}

	@Test
	public void pickedLargePictureIsScaledSentAndShownWhenItComesBack() throws Exception {
		logIn("bob");
		PacketCollector got = from("alice@");
		File pic = new File(Environment.getExternalStorageDirectory(), "big.v2.jpg");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// This provider answers every query with this one row, so the picked content URI resolves
		// to pic's path and its 2000x1000 size.
		MatrixCursor media = new MatrixCursor(new String[] { "_data", "width", "height" });
		media.addRow(new Object[] { pic.getPath(), 2000, 1000 });
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return media; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		openChat(BOB, false);
		h.click("addfile");
		h.click("sendimage");
		// Delivers the pick result straight to the top activity as if the gallery had answered.
		shadowOf(h.top()).receiveResult(new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Message m = (Message) got.nextResult(10000);
		// 2000x1000 must come out as 1000x500: the ratio 2:1 is kept.
		assertTrue(m.getBody(), m.getBody().matches("(?s).*SRC=\"files/\\S+\" LOCPATH=\"\\S+\" WIDTH=\"1000\" HEIGHT=\"500\".*"));
		send(ALICE, Message.Type.chat, m.getBody());
		// Two rows: the sent picture and its echo, whose text must contain a /vocim/ path.
		assertTrue(h.waitFor(() -> rows() == 2 && content(1).getText().toString().contains("/vocim/"), 10));
		((Spanned) content(1).getText()).getSpans(0, content(1).length(), ClickableSpan.class)[0].onClick(content(1));
		h.settle();
		assertTrue(h.top() instanceof ImageShowActivity);
		// the file came down without a dot in its name; the screen uploads it all the same
		String shown = h.top().getIntent().getStringExtra("path"), key = MD5Util.getMD5String(shown.substring(shown.lastIndexOf('/') + 1));
		// The shown file name is hashed, and the wait ends once any directory under
		// target/stubdata/files holds a file named by that key.
		assertTrue(h.waitFor(() -> new File("target/stubdata/files").listFiles(d -> new File(d, key).exists()).length > 0, 10));
		h.back();
		// another client's tag, with SRC last and no space before its end
		Matcher src = Pattern.compile("SRC=\"(files/[^\"]+)\"").matcher(m.getBody());
		assertTrue(src.find());
		send(ALICE, Message.Type.chat, MessageItem.getSendBody("<IMG SRC=\"" + src.group(1) + "\"/>"));
		// The reshaped tag must still be recognised and shown as the third row.
		assertTrue(h.waitFor(() -> rows() == 3 && content(2).getText().toString().contains("/vocim/"), 10));
	}

	@Test
	public void fileBothWaysAndAFailedUploadSentAgain() throws Exception {
		logIn("bob");
		PacketCollector got = from("alice@");
		Files.write(new File(Environment.getExternalStorageDirectory(), "plan.txt").toPath(), "计划".getBytes("UTF-8"));
		// Where the server stub stores bob's plan.txt: md5 of the JID, then md5 of the name
		// without .txt.
		Path slot = Paths.get("target/stubdata/files", MD5Util.getMD5String(BOB), MD5Util.getMD5String("plan") + ".txt");
		Files.deleteIfExists(slot);
		Files.createDirectories(slot); // the upload can't be stored: it fails
		try {
			openChat(BOB, false);
			h.click("addfile");
			h.click("sendfile");
			h.click("plan.txt");
			assertTrue(h.waitFor(() -> shows("\"发送出错\""), 10));
		} finally {
			// Deleting the directory in finally frees slot, so the later resend can store the file
			// there.
			Files.delete(slot);
		}
		// With activity checking on, a start with no matching activity fails, so the open button
		// shows the toast.
		shadowOf(h.app).checkActivities(true); // nothing here opens a text file
		tap(0);
		h.click("打开");
		assertEquals("无法打开此文件！\n没找到能打开这个文件的程序！", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		h.click("right");
		h.click("msghistory");
		h.click("fileview"); // the same file in the history
		// The history's file view of the same file must show one more toast.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		h.back();
		h.back();
		// Turned off again so later starts are recorded instead of failing.
		shadowOf(h.app).checkActivities(false);
		tap(0);
		h.click("重新发送");
		Message m = (Message) got.nextResult(10000);
		assertEquals(Message.Type.file, m.getType());
		assertEquals("plan.txt", m.getExtensionfile().getRealName());
		// The resend must store the original bytes in slot.
		assertEquals("计划", new String(Files.readAllBytes(slot), "UTF-8"));
		sendFile(ALICE, Message.Type.file, "notes.txt", "笔记");
		// the list is read again from the database: the resent row kept its state
		assertTrue(h.waitFor(() -> shows("\"发送成功\"") && shows("\"未接收\""), 10));
		// Row 1 is notes.txt from the other client; tapping it starts the download.
		tap(1);
		assertTrue(h.waitFor(() -> shows("\"接收成功\""), 10));
		File notes = new File(DownloadFileService.filePath, "notes.txt");
		assertEquals("笔记", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));
		// A notification with id 1 must have been posted for the download.
		assertNotNull(shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		row(1, R.id.messagelayout).performClick();
		Intent open = shadowOf(h.app).peekNextStartedActivity();
		// Clicking the received row opens the downloaded file as text/plain.
		assertEquals(Uri.fromFile(notes), open.getData());
		assertEquals("text/plain", open.getType());
		// a text row in a view that showed the file opens nothing
		send(ALICE, Message.Type.chat, MessageItem.getSendBody("收到"));
		assertTrue(h.waitFor(() -> rows() == 3, 10));
		ListView list = (ListView) h.find("listview");
		// Row 1's view, which showed the file, is handed to getView as convertView for the text
		// row 2, so the reused view must not keep the file's click.
		list.getAdapter().getView(2, list.getChildAt(1 - list.getFirstVisiblePosition()), list).findViewById(R.id.messagelayout).performClick();
		assertNull(shadowOf(h.app).peekNextStartedActivity());
		// a file sent again: its row joins the list on the main thread, with the notification the list counts on
		((ChatActivity) h.top()).sendfile(notes.getPath(), "text/plain");
		got.nextResult(10000);
		// Right after the packet goes out the ListView's count must match the adapter's, which
		// holds only if the adapter notified the list of the new row.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		assertTrue(h.waitFor(() -> rows() == 4, 10));
		// its notice can't go out: the row says so
		ConnectionUtils.getConnection().disconnect();
		((ChatActivity) h.top()).sendfile(notes.getPath(), "text/plain");
		assertTrue(h.waitFor(() -> rows() == 5 && ((MessageItem) list.getAdapter().getItem(4)).getTransferflag() == 6004, 10));
	}

	@Test
	public void aFileMissingOnTheServerFailsToDownloadAlsoWhenTheHistoryIsClearedMeanwhile() throws Exception {
		logIn("bob");
		openChat(BOB, false);
		Message m = new Message(ALICE, Message.Type.file);
		// The path names a file never uploaded, so the download can only fail.
		m.setExtensionfile(m.new ExtensionFile("/sdcard/gone.txt", "gone.txt", "4"));
		other.sendPacket(m);
		assertTrue(h.waitFor(() -> shows("\"未接收\""), 10));
		tap(0);
		assertTrue(h.waitFor(() -> shows("\"接收出错\""), 10));
		row(0, R.id.messagelayout).performClick();
		// The failed row is clicked again and all messages are cleared straight after;
		// DownloadFileService must still stop within the wait.
		MyApplication.getInstance().getDBservice().clearUserAllMsg();
		assertTrue(h.waitFor(() -> h.service(DownloadFileService.class) == null, 10));
	}

	@Test
	public void groupTextBothWaysAndAFileFromAMember() throws Exception {
		String room = "rd@conference." + Constants.host;
		logIn("bob");
		// alice's room messages come from room/alice.
		PacketCollector got = from(room + "/alice");
		MultiUserChat rd = new MultiUserChat(other, room);
		rd.join("bob");
		// Waits until bob sees alice as an occupant before the room messages below are sent.
		assertTrue(h.waitFor(() -> rd.getOccupant(room + "/alice") != null, 10));
		openChat(room, true);
		h.type("et_sendmessage", "大家好");
		h.click("btn_send");
		assertTrue(((Message) got.nextResult(10000)).getBody().contains(">大家好<"));
		int n = rows(); // with the room's history
		rd.sendMessage(MessageItem.getSendBody("你好 alice"));
		sendFile(room, Message.Type.groupfile, "minutes.txt", "纪要");
		assertTrue(h.waitFor(() -> rows() == n + 2, 10));
		// Row n must be bob's text, labelled with his nick.
		assertTrue(shows("row " + n + ": \"bob\" \"你好 alice\""));
		tap(n + 1);
		assertTrue(h.waitFor(() -> shows("\"接收成功\""), 10));
	}

	@Test
	public void historyShowsFiveAPageNewestPageFirst() throws Exception {
		logIn("bob");
		openChat(BOB, false);
		// Six messages make two pages of five: the newest page, 2/2, holds only m6, and page 1/2
		// holds m1 to m5.
		for (int i = 1; i <= 6; i++) {
			h.type("et_sendmessage", "m" + i);
			h.click("btn_send");
		}
		h.click("right");
		h.click("msghistory");
		assertTrue(h.top() instanceof MsgHistoryActivity);
		assertTrue(shows("\"2/2\"") && shows("\"m6\"") && rows() == 1);
		h.click("before");
		assertTrue(shows("\"1/2\"") && shows("\"m1\"") && rows() == 5);
		h.click("after");
		assertTrue(shows("\"2/2\""));
	}

	@Test
	public void friendRequestIsRefusedThenAccepted() throws Exception {
		XMPPConnection erin = logIn("erin");
		// Matching on the end of the type name catches both subscribed and unsubscribed answers.
		PacketCollector answers = erin.createPacketCollector(p -> p instanceof Presence && ("" + ((Presence) p).getType()).endsWith("subscribed"));
		Presence ask = new Presence(Presence.Type.subscribe);
		ask.setTo(ALICE);
		try {
			// The same request is sent twice, refused then accepted, and each must bring up
			// RosterSubscribe.
			for (String button : new String[] { "拒绝", "添加" }) {
				erin.sendPacket(ask);
				assertTrue(h.waitFor(() -> h.top() instanceof RosterSubscribe, 10));
				assertTrue(shows(ERIN + " 添加你为联系人"));
				h.click(button);
				assertEquals(button.equals("添加") ? Presence.Type.subscribed : Presence.Type.unsubscribed,
						((Presence) answers.nextResult(10000)).getType());
			}
			assertTrue(h.waitFor(() -> ConnectionUtils.getConnection().getRoster().getEntry(ERIN) != null, 10));
		} finally {
			// Both rosters are cleaned in finally so the next run starts with erin not a contact.
			unroster(ConnectionUtils.getConnection(), ERIN);
			unroster(erin, ALICE);
		}
	}

	/**
	 * Sends a roster set that marks jid as removed from c's roster; no reply is awaited.
	 */
	private void unroster(XMPPConnection c, String jid) {
		RosterPacket r = new RosterPacket();
		r.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(jid, null);
		item.setItemType(RosterPacket.ItemType.remove);
		r.addRosterItem(item);
		c.sendPacket(r);
	}
}
