/*
 * Checks the contacts tab: the department tree, the contact list with its index bar, groups,
 * search and contact cards, and how they react to changed data, rotation, lost connections and
 * finished screens. Each test logs alice in through AppHost h and reads what a list shows via
 * rows, which gives each visible child's text or an empty string for a child without it, such as
 * the search header. Two tests edit the stub data files under target/stubdata and restore them in
 * finally with edit, and some reach private fields by reflection to close the connection's socket
 * or read a card's task.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private final AppHost h = new AppHost();

	@After
	public void close() {
		h.close();
	}

	/** The texts of a list's shown rows ("" for the search header). */
	private List<String> rows(String listId) {
		h.screen();
		AdapterView<?> a = (AdapterView<?>) h.find(listId);
		List<String> r = new ArrayList<String>();
		for (int k = 0; k < a.getChildCount(); k++) {
			// grouplist rows keep their text in R.id.name, the other lists in R.id.treetext.
			TextView t = (TextView) a.getChildAt(k).findViewById(listId.equals("grouplist") ? R.id.name : R.id.treetext);
			r.add(t == null ? "" : t.getText().toString());
		}
		return r;
	}

	private void item(String listId, String text) {
		// indexOf gives -1 when the text isn't shown, and that is passed to h.item unchanged.
		h.item(listId, rows(listId).indexOf(text));
	}

	private String text(String id) {
		return ((TextView) h.find(id)).getText().toString();
	}

	@Test
	public void colleagueTreeFoldsAndACardCallsTextsAndChats() {
		assertTrue(h.login("alice", "123456"));
		h.click("通讯录");
		// Index 0 is the search header, so the top-level departments start at 1.
		assertEquals(Arrays.asList("", "研发部", "市场部"), rows("rosterlist").subList(0, 3));
		h.click("研发部");
		List<String> open = rows("rosterlist");
		assertEquals(Arrays.asList("研发部", "alice", "bob"), open.subList(1, 4));
		// The sub-department sits below the unfolded members and above the next top-level
		// department.
		assertTrue(open.indexOf("测试组") > 3 && open.indexOf("测试组") < open.indexOf("市场部"));
		h.click("研发部");
		assertEquals(Arrays.asList("", "研发部", "市场部"), rows("rosterlist").subList(0, 3));
		h.click("研发部");
		h.click("bob");
		assertTrue(h.top() instanceof InfoRoster);
		// The card's details arrive later, so the phone number is awaited before the other fields
		// are read.
		assertTrue(h.waitFor(() -> "13800000002".equals(text("mobile")), 10));
		assertEquals("研发部", text("department"));
		assertEquals("07551002", text("departmentphone"));
		assertEquals("bob@chat.example", text("emailhome"));
		assertEquals("男", text("sex"));
		assertEquals("后端开发", text("note"));
		h.find("call").performClick();
		// The call and message buttons start tel: and smsto: intents with the card's mobile
		// number.
		assertEquals("tel:13800000002", shadowOf(h.app).getNextStartedActivity().getDataString());
		h.find("msg").performClick();
		assertEquals("smsto:13800000002", shadowOf(h.app).getNextStartedActivity().getDataString());
		h.click("聊天记录");
		assertEquals("bob", h.top().getIntent().getStringExtra("communicate"));
		h.back();
		h.click("tochat");
		assertTrue(h.top() instanceof ChatActivity);
		assertEquals("bob@im.chat.example", h.top().getIntent().getStringExtra("roster.jid"));
	}

	@Test
	public void contactListByPinyinAndTheIndexBarJumpsToALetter() {
		assertTrue(h.login("alice", "123456"));
		h.click("通讯录");
		h.click("通迅录");
		List<String> r = rows("listview");
		// The expected order isn't alphabetical by account name: the list follows the stored
		// pinyin sort.
		assertTrue(r.indexOf("bob") > 0 && r.indexOf("bob") < r.indexOf("carol") && r.indexOf("carol") < r.indexOf("alice")
				&& r.indexOf("alice") < r.indexOf("dave"));
		ListView list = (ListView) h.find("listview");
		// A fixed 100 px height makes the index bar's letter positions predictable.
		int w = list.getWidth(), high = 100;
		list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(high, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, w, high);
		// The bar splits the height into 27 slots; slot 23 plus one half aims at its middle: 100 *
		// 23.5 / 27 is about 87.
		float y = high * 23.5f / 27; // "W" of "#A..Z"
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// x = w - 3 puts the touch on the bar at the list's right edge.
			list.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, w - 3, y, 0));
		}
		// Laid out again so the jump shows before the first child is read.
		list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(high, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, w, high);
		assertEquals("carol", ((TextView) list.getChildAt(0).findViewById(R.id.treetext)).getText().toString());
		h.item("listview", list.getFirstVisiblePosition());
		assertTrue(h.top() instanceof InfoRoster);
		assertEquals("carol", h.top().getIntent().getStringExtra("name"));
	}

	@Test
	public void groupsShowTheirKindAndOpenAGroupChat() {
		assertTrue(h.login("alice", "123456"));
		h.click("通讯录");
		h.click("群");
		AdapterView<?> list = (AdapterView<?>) h.find("grouplist");
		List<String> r = rows("grouplist");
		// Each group's kind is shown by its icon: 研发部 uses groupsicon_1, 项目组 groupsicon_2.
		int[] icons = { R.drawable.groupsicon_1, R.drawable.groupsicon_2 };
		String[] names = { "研发部", "项目组" };
		for (int k = 0; k < 2; k++) {
			ImageView icon = (ImageView) list.getChildAt(r.indexOf(names[k])).findViewById(R.id.icon);
			assertEquals(icons[k], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		item("grouplist", "研发部");
		assertTrue(h.top() instanceof ChatActivity);
		Intent i = h.top().getIntent();
		assertEquals("rd@conference.im.chat.example", i.getStringExtra("roster.jid"));
		assertEquals("groupchat", i.getStringExtra("chat"));
	}

	@Test
	public void searchOpensAContactOrUnfoldsTheTreeToADepartment() {
		assertTrue(h.login("alice", "123456"));
		h.click("通讯录");
		h.click("searchbt");
		h.type("searchinput", "zzz");
		// A query matching nothing leaves the result list empty.
		assertEquals(0, ((AdapterView<?>) h.find("expandlist")).getCount());
		h.type("searchinput", "ceshi");
		assertEquals(Arrays.asList("测试组/研发部"), rows("expandlist"));
		h.click("测试组/研发部");
		assertTrue(h.top() instanceof MainActivity);
		List<String> tree = rows("rosterlist");
		// The search unfolds the parent and the sub-department, so carol sits right under 测试组.
		assertTrue(tree.indexOf("研发部") < tree.indexOf("测试组") && tree.indexOf("测试组") + 1 == tree.indexOf("carol"));
		h.click("searchbt");
		h.type("searchinput", "wang");
		assertEquals(Arrays.asList("carol"), rows("expandlist"));
		h.click("carol");
		assertTrue(h.top() instanceof InfoRoster);
		assertTrue(h.waitFor(() -> "13800000003".equals(text("mobile")), 10));
		assertEquals("测试组", text("department"));
	}

	@Test
	public void aCardOpenedFromAChatAvatarLoadsAndItsAvatarOpens() {
		assertTrue(h.login("alice", "123456"));
		// A card opened with only the JID must load the details itself.
		h.launch(new Intent(h.app, InfoRoster.class).putExtra("roster.jid", "bob@im.chat.example"));
		assertTrue(h.waitFor(() -> "13800000002".equals(text("mobile")), 10));
		assertEquals("bob", text("nickname"));
		// The loaded avatar is also saved under the public downloads directory as
		// liaoliao/<jid>.png.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "liaoliao/bob@im.chat.example.png");
		assertTrue(h.waitFor(saved::exists, 10));
		h.click("avatar");
		assertTrue(h.top() instanceof InfoAvatar);
		assertNotNull(((ImageView) h.find("avatarimage")).getDrawable());
	}

	@Test
	public void contactsRemovedOrAddedInTheDataShowAfterTheNextLogin() throws Exception {
		Path users = Paths.get("target/stubdata/users.tsv");
		// The middle columns shared by every user row added below.
		String md5 = "\te10adc3949ba59abbe56e057f20f883e\t0\t";
		try {
			// The row is appended before login, so the first load must show h5x.
			Files.write(users, ("h5x" + md5 + "甲\td1\tjia\t9\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
			assertTrue(h.login("alice", "123456"));
			h.click("通讯录");
			h.click("研发部");
			h.click("群");
			assertTrue(rows("rosterlist").contains("h5x"));
			assertTrue(rows("listview").contains("h5x"));
			// h5x is replaced by h5y in d1 and h5z in d9; these only show after the next login.
			edit(users, "h5x\t", "h5y" + md5 + "乙\td1\tyi\t9\nh5z" + md5 + "丙\td9\tbing\t9\n");
			Field socket = XMPPConnection.class.getDeclaredField("socket");
			socket.setAccessible(true);
			((Socket) socket.get(ConnectionUtils.getConnection())).close();
			assertTrue(h.waitFor(() -> h.top().findViewById(R.id.tv_no_network).getVisibility() == View.VISIBLE, 10));
			// Tapping the bar logs in again, and the reloaded lists must no longer show h5x.
			h.click("tv_no_network");
			assertTrue(h.waitFor(() -> !rows("rosterlist").contains("h5x") && !rows("listview").contains("h5x"), 10));
			h.click("同事");
			h.click("研发部");
			h.click("研发部");
			assertTrue(rows("rosterlist").contains("h5y"));
			h.click("searchbt");
			h.type("searchinput", "h5z");
			item("expandlist", "h5z");
			assertTrue(h.top() instanceof MainActivity);
		} finally {
			// Removes every line starting with h5, covering all rows the test added.
			edit(users, "h5", "");
		}
	}

	@Test
	public void theSearchHeadersMarginAndADepartmentUnderAMissingOneLeaveTheTree() throws Exception {
		Path departments = Paths.get("target/stubdata/departments.tsv");
		try {
			// Adds department d8 under d9, a parent with no row of its own.
			Files.write(departments, "d8\td9\t孤儿组\tguerzu\t9\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
			assertTrue(h.login("alice", "123456"));
			h.click("通讯录");
			h.item("rosterlist", 0);
			// Tapping the search header must leave the tree unchanged.
			assertEquals(Arrays.asList("", "研发部", "市场部"), rows("rosterlist"));
			h.click("searchbt");
			h.type("searchinput", "guer");
			h.click("孤儿组");
			assertTrue(h.top() instanceof MainActivity);
			// Choosing the orphan from search returns to the main screen and leaves the tree as it
			// was.
			assertEquals(Arrays.asList("", "研发部", "市场部"), rows("rosterlist"));
		} finally {
			edit(departments, "d8\t", "");
		}
	}

	@Test
	public void aSearchAfterARotationStillUnfoldsTheTree() {
		assertTrue(h.login("alice", "123456"));
		h.click("通讯录");
		// Recreates the top activity the way a rotation would.
		h.stack.get(h.stack.size() - 1).controller.recreate();
		h.settle();
		h.click("通讯录");
		h.click("searchbt");
		h.type("searchinput", "ceshi");
		h.click("测试组/研发部");
		List<String> tree = rows("rosterlist");
		assertTrue(tree.toString(), tree.indexOf("研发部") < tree.indexOf("测试组") && tree.indexOf("测试组") + 1 == tree.indexOf("carol"));
	}

	@Test
	public void listsLoadingWhenTheirScreenHasGoneEndQuietly() {
		assertTrue(h.login("alice", "123456"));
		List<Runnable> queued = new ArrayList<Runnable>();
		// AsyncTasks are queued instead of run, so the screen can finish before their work starts;
		// running them afterwards must not throw.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		try {
			h.click("通讯录");
			h.top().finish();
			h.settle();
			assertFalse(queued.isEmpty());
			for (Runnable r : queued) r.run();
			h.settle();
		} finally {
			// Resetting to null gives later tests the normal executor again.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	public void aCardKeepsItsStoredDetailsOfflineAndOneNotStoredOpensItsHistory() throws Exception {
		assertTrue(h.login("alice", "123456"));
		// carol's stored details are deleted, so her card has nothing stored to show.
		MyApplication.getInstance().getDBservice().deleteRosterInfo("carol");
		h.launch(new Intent(h.app, InfoRoster.class).putExtra("roster.jid", "carol@im.chat.example"));
		// The task's end is awaited, not a field's text, since carol's card may have no details to
		// show.
		assertTrue(h.waitFor(this::cardLoaded, 10));
		h.click("聊天记录");
		assertEquals("carol", h.top().getIntent().getStringExtra("communicate"));
		h.back();
		h.back();
		h.launch(new Intent(h.app, InfoRoster.class).putExtra("roster.jid", "bob@im.chat.example"));
		assertTrue(h.waitFor(() -> "13800000002".equals(text("mobile")), 10));
		h.back();
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(ConnectionUtils.getConnection())).close();
		// Waits for the dropped socket to leave the connection offline.
		assertTrue(h.waitFor(() -> !ConnectionUtils.getConnection().isConnected(), 10));
		h.launch(new Intent(h.app, InfoRoster.class).putExtra("roster.jid", "bob@im.chat.example"));
		assertTrue(h.waitFor(this::cardLoaded, 10));
		// bob's card, loaded online earlier, must still show the stored mobile and note.
		assertEquals("13800000002", text("mobile"));
		assertEquals("后端开发", text("note"));
	}

	/** The card's vcard load has ended. */
	private boolean cardLoaded() {
		try {
			// Reads InfoRoster's private mTask from the top activity, so h.top() must be an
			// InfoRoster.
			Field task = InfoRoster.class.getDeclaredField("mTask");
			task.setAccessible(true);
			return ((AsyncTask<?, ?, ?>) task.get(h.top())).getStatus() == AsyncTask.Status.FINISHED;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Drops the lines starting with prefix and appends added. */
	private static void edit(Path file, String prefix, String added) throws Exception {
		// Kept lines get back the newline readAllLines strips; added is appended as given, so it
		// must end with its own newline.
		String kept = Files.readAllLines(file).stream().filter(l -> !l.startsWith(prefix)).map(l -> l + "\n")
				.collect(Collectors.joining());
		Files.write(file, (kept + added).getBytes("UTF-8"));
	}
}
