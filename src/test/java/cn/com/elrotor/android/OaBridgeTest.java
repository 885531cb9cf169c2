/*
 * Robolectric tests that call the object registered as "vmobile" on the OA page's WebView the way
 * a page would, from a separate JavaBridge thread. Each test checks what comes back: either a
 * direct return value, or the javascript: URL the WebView loaded last. That URL is how
 * asynchronous answers reach the page's named callbacks. openPage sets up the page from an Intent
 * for MainActivity before every test. bridge, js and last are the three ways the tests make a call
 * and read its answer.
 */
package cn.com.elrotor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.com.elrotor.android.oa.VocOaSdk;
import cn.com.elrotor.android.oa.javascript.JSObject;
import cn.com.elrotor.android.oa.javascript.app.Window;
import cn.com.elrotor.android.oa.javascript.schedulemanager.Schedule;
import cn.com.elrotor.android.oa.javascript.storage.Storage;
import cn.com.elrotor.android.oa.javascript.ui.Filebrower;
import cn.com.elrotor.android.oa.javascript.ui.MessageBox;
import cn.com.elrotor.android.oa.webview.OAWebView;
import cn.com.elrotor.android.oasdk.MainActivity;
import cn.com.elrotor.mobile.liaoliao.AppHost;
import cn.com.elrotor.mobile.liaoliao.R;

import com.ipaulpro.afilechooser.FileChooserActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The page's "vmobile" bridge in the OA page (oasdk.MainActivity), called as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class OaBridgeTest {
	/**
	 * Base of every page URL the tests load or expect.
	 */
	static final String OA = "https://oa.chat.example";
	final AppHost h = new AppHost();
	Activity page;
	OAWebView web;
	JSObject vm;

	@Before
	public void openPage() {
		OAWebView.init("alice", "e10adc3949ba59abbe56e057f20f883e", OA + "/index.php?s=/index/index");
		page = h.launch(new Intent(h.app, MainActivity.class).putExtra("bottomshow", false).putExtra("titleshow", false)
				.putExtra("title", "OA"));
		web = (OAWebView) h.webView(page.getWindow().getDecorView());
		// The bridge is fetched by the same name a page's script uses, so the tests exercise
		// exactly what the page sees.
		vm = (JSObject) shadowOf(web).getJavascriptInterface("vmobile");
	}

	/** A page's call, made on the WebView's JavaBridge thread as a real WebView makes it. */
	static <T> T bridge(Callable<T> call) throws Exception {
		// FutureTask.get rethrows any exception from the call wrapped in an ExecutionException. It
		// gives up with a TimeoutException after 20 seconds, so a hung bridge method fails the
		// test instead of blocking it.
		FutureTask<T> f = new FutureTask<T>(call);
		new Thread(f, "JavaBridge").start();
		return f.get(20, TimeUnit.SECONDS);
	}

	/** A page's call and what the page is handed back: the javascript: URL the WebView loaded last. */
	String js(Runnable call) throws Exception {
		// Executors.callable turns the Runnable into a Callable returning null, since only the
		// call's side effects matter here.
		bridge(Executors.callable(call));
		h.settle(100, 5000);
		// Only the latest load is visible, so a call that answers twice shows only its second
		// answer.
		return last();
	}

	String last() {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void storageKeepsKeysThroughItsProvider() throws Exception {
		Storage s = vm.getStorage();
		js(() -> s.setItem("name", "张三"));
		js(() -> s.setItem("dept", "研发部"));
		// Writing "name" a second time keeps one key with the newer value, hence a size of 2.
		js(() -> s.setItem("name", "李四"));
		// The size comes back as a quoted string, not a number.
		assertEquals("javascript:onSize('2')", js(() -> s.getSize("onSize")));
		// Item answers are JSON objects passed as one JSON-quoted string argument.
		assertEquals("javascript:onItem(" + JSONObject.quote("{\"key\":\"name\",\"value\":\"李四\"}") + ")", js(() -> s.getItem("name", "onItem")));
		// Keys are numbered from 1 in insertion order, so id 2 is the second key written.
		assertEquals("javascript:onKey(" + JSONObject.quote("{\"id\":\"2\",\"key\":\"dept\"}") + ")", js(() -> s.getkey("2", "onKey")));
		js(() -> s.removeItem("name"));
		// A missing key answers with the key alone and no value field.
		assertEquals("javascript:onItem(" + JSONObject.quote("{\"key\":\"name\"}") + ")", js(() -> s.getItem("name", "onItem")));
		// After "name" is removed the ids close up, and "dept" becomes id 1.
		assertEquals("javascript:onKey(" + JSONObject.quote("{\"id\":\"1\",\"key\":\"dept\"}") + ")", js(() -> s.getkey("1", "onKey")));
		// two lookups before either is answered: each answer goes to its own callback
		bridge(Executors.callable(() -> {
			s.getItem("dept", "onDept");
			s.getItem("name", "onName");
		}));
		// Running a single main-looper task shows the first answer alone. Each lookup posts its
		// own reply, in call order, to its own callback.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("javascript:onDept(" + JSONObject.quote("{\"key\":\"dept\",\"value\":\"研发部\"}") + ")", last());
		h.settle(100, 5000);
		assertEquals("javascript:onName(" + JSONObject.quote("{\"key\":\"name\"}") + ")", last());
		js(() -> s.clear());
		assertEquals("javascript:onSize('0')", js(() -> s.getSize("onSize")));
	}

	@Test
	public void scheduleKeepsOneEntryADay() throws Exception {
		// Unlike Storage, Schedule.getItem returns the value directly instead of through a
		// callback.
		Schedule s = vm.getSchedule();
		js(() -> s.setItem("2014-12-28", "开会"));
		js(() -> s.setItem("2014-12-29", "出差"));
		// A second write for the same date replaces the first.
		js(() -> s.setItem("2014-12-28", "年会"));
		assertEquals("年会", bridge(() -> s.getItem("2014-12-28")));
		js(() -> s.removeItem("2014-12-28"));
		// A removed or cleared date reads back as the empty string, not null.
		assertEquals("", bridge(() -> s.getItem("2014-12-28")));
		assertEquals("出差", bridge(() -> s.getItem("2014-12-29")));
		js(() -> s.clear());
		assertEquals("", bridge(() -> s.getItem("2014-12-29")));
	}

	/** The phone's contacts, as the contacts provider holds them (Robolectric has none). */
	public static class Phonebook extends ContentProvider {
		/**
		 * Serves the contacts table for Contacts.CONTENT_URI and phone rows for any other URI,
		 * choosing the numbers by the selection text.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				// Provider ids 7 and 9 differ from the 1 and 2 the bridge answers with, which
				// shows that the bridge numbers contacts by row order.
				c.addRow(new Object[] { 7, "王一", 1 });
				c.addRow(new Object[] { 9, "李二", 1 });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER });
			// Only the exact selection expected for contact 7 yields its single number; every
			// other phone query gets the three-number list.
			String[] numbers = selection.equals(Phone.CONTACT_ID + " = 7") ? new String[] { "138-0000-0001" }
					: new String[] { "139-0000-0002", "13900000002", "010-1234" };
			for (String n : numbers) c.addRow(new Object[] { n });
			return c;
		}

		/**
		 * The remaining provider methods are inert, since the tests only read.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contactsComeFromThePhone() throws Exception {
		// Registers Phonebook under the contacts authority, so the bridge's queries reach it.
		Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
		assertEquals("javascript:onSize('2')", js(() -> vm.getContacts().getSize("onSize")));
		// Dashes are stripped from numbers, and a single number is answered as a plain string.
		assertEquals("javascript:onItem(" + JSONObject.quote("{\"id\":1,\"name\":\"王一\",\"phone\":\"13800000001\"}") + ")",
				js(() -> vm.getContacts().getItem("1", "onItem")));
		// Several numbers come as an array. Two spellings of the same number collapse to one after
		// stripping.
		assertEquals("javascript:onItem(" + JSONObject.quote("{\"id\":2,\"name\":\"李二\",\"phone\":[\"13900000002\",\"0101234\"]}") + ")",
				js(() -> vm.getContacts().getItem("2", "onItem")));
		// An id past the last contact answers with an empty JSON string.
		assertEquals("javascript:onItem(\"\")", js(() -> vm.getContacts().getItem("3", "onItem")));
	}

	@Test
	public void deviceBuildTelephonyAndNetworkInfo() throws Exception {
		// The device id set on the shadowed telephony service is read back both in the info JSON
		// and through getTelephony.
		shadowOf((TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// This answer is wrapped in single quotes rather than JSON-quoted, and the SDK level
		// travels as a string.
		assertEquals("javascript:onInfo('{\"type\":\"android\",\"sdk\":\"" + Build.VERSION.SDK_INT + "\",\"device_id\":\"860000000000001\"}')",
				js(() -> vm.getDeviceInfo().getInfo("onInfo")));
		assertEquals("860000000000001", bridge(() -> vm.getTelephony().getDeviceId()));
		assertEquals(Build.MODEL, bridge(() -> vm.getBuild().getModel()));
		String type = bridge(() -> vm.getNetwork().getConnectionType());
		// The type depends on Robolectric's default network, so any of the three allowed values
		// passes, as long as getConnectType reports the same one.
		assertTrue(type, type.matches("WIFI|3G|NONE"));
		assertEquals("javascript:onType('" + type + "')", js(() -> vm.getWindow().getConnectType("onType")));
		// the network as it is when asked, on a phone without a cellular radio too
		ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no mobile network and Wi-Fi disconnected the type must read NONE, and then WIFI
		// once reconnected. This shows the type is looked up at each call, not cached.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
		assertEquals("NONE", bridge(() -> vm.getNetwork().getConnectionType()));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		assertEquals("WIFI", bridge(() -> vm.getNetwork().getConnectionType()));
		// The display size comes as width x height in digits.
		assertTrue(bridge(() -> vm.getNetwork().getDisplay()).matches("\\d+x\\d+"));
	}

	@Test
	public void pageHandlesBackAndEventsHidesBarsAndCloses() throws Exception {
		Window w = vm.getWindow();
		// Both bars start visible before any setViewShow call.
		assertTrue(page.findViewById(R.id.titlebar).isShown() && page.findViewById(R.id.bottombar).isShown());
		shadowOf(web).pushEntryToHistory(OA + "/a");
		shadowOf(web).pushEntryToHistory(OA + "/b");
		// With history and no page handler, back steps the WebView back once.
		h.back();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		js(() -> w.setEventCallback("onBackPressed", "onBack"));
		// Once the page registers onBackPressed, back only notifies the page with the event name,
		// and goBack is not called again.
		h.back();
		assertEquals("javascript:onBack('onBackPressed')", last());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// The first argument controls the title bar and the second the bottom bar.
		js(() -> vm.getSetView().setViewShow("true", "false"));
		assertTrue(page.findViewById(R.id.titlebar).isShown());
		assertFalse(page.findViewById(R.id.bottombar).isShown());
		js(() -> vm.getSetView().setViewShow("false", "true"));
		assertTrue(page.findViewById(R.id.bottombar).isShown());
		assertFalse(page.findViewById(R.id.titlebar).isShown());
		js(() -> w.setEventCallback("onPause", "onEvent"));
		// finish fires the onPause event callback, whose reply is the last load after the call.
		assertEquals("javascript:onEvent('onPause')", js(() -> w.finish()));
		assertTrue(page.isFinishing());
	}

	@Test
	public void backWithoutHistoryClosesThePage() {
		h.back();
		assertTrue(page.isFinishing());
	}

	@Test
	public void messageBoxAnswersWithItsTwoButtons() throws Exception {
		MessageBox m = vm.getUserInterface().getMessageBox();
		js(() -> {
			m.setTitle("提示");
			m.setMessage("确定提交？");
			// The first name is tied to the confirm button and the second to the cancel button;
			// both callbacks take no arguments.
			m.setCallBack("onOk", "onCancel");
			m.show();
		});
		assertTrue(bridge(() -> m.isShowing()));
		h.dialogButton("取消");
		assertEquals("javascript:onCancel()", last());
		// A second show reuses the title, message and callbacks set before.
		js(() -> m.show());
		h.dialogButton("确定");
		assertEquals("javascript:onOk()", last());
		// Either button closes the box.
		assertFalse(bridge(() -> m.isShowing()));
	}

	@Test
	public void messageSendCallsTextsAndMails() throws Exception {
		// The third argument is the text for SMS and mail and is not used for a call. Each send
		// starts one activity, and the test reads them back in order.
		bridge(Executors.callable(() -> vm.getMessage().send("telephony", "10086", "")));
		Intent call = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		bridge(Executors.callable(() -> vm.getMessage().send("message", "10086", "查余额")));
		Intent sms = shadowOf(h.app).getNextStartedActivity();
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("查余额", sms.getStringExtra("sms_body"));
		bridge(Executors.callable(() -> vm.getMessage().send("email", "bob@chat.example", "周报")));
		Intent mail = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:bob@chat.example", mail.getDataString());
		assertEquals("周报", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void fileBrowserUploadsTheChosenFileOrCancels() throws Exception {
		// A real file on external storage, so the chooser has something to list.
		File f = new File(Environment.getExternalStorageDirectory(), "report.txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "周报".getBytes("UTF-8"));
		Filebrower b = vm.getFilebrower();
		js(() -> {
			b.setuploadurl(OA + "/index.php?s=/index/upload", "");
			b.setcallback("onUpload", "onNoFile");
			b.show();
		});
		// show() opens the file chooser activity on top of the page.
		assertTrue(h.top() instanceof FileChooserActivity);
		h.click("report.txt");
		// The upload answers asynchronously. Its reply must be the success callback, with status 1
		// and the file name in its JSON.
		assertTrue(h.waitFor(() -> last().startsWith("javascript:onUpload("), 20));
		String reply = last();
		assertTrue(reply, reply.contains("\"status\":1") && reply.contains("report.txt"));
		js(() -> b.show());
		// Leaving the chooser without a pick answers the no-file callback.
		h.back();
		assertEquals("javascript:onNoFile()", last());
		// only the host hands a chosen file on; the page can't name one itself
		assertFalse(Filebrower.class.getMethod("OnSucess", String.class).isAnnotationPresent(JavascriptInterface.class));
	}

	@Test
	public void handWriterHandsTheHostsResultOrCancel() throws Exception {
		// With no result handed back, show() here ends in the cancel callback.
		assertEquals("javascript:onNoSign()", js(() -> {
			vm.getHandWriter().setcallback("onSign", "onNoSign");
			vm.getHandWriter().show();
		}));
		// A path handed in through HandWriterFinish reaches the success callback in single quotes.
		assertEquals("javascript:onSign('/sdcard/sign.png')", js(() -> web.HandWriterFinish("/sdcard/sign.png")));
	}

	@Test
	public void detailAndOpinionAppReachTheHost() throws Exception {
		String[] detail = new String[1];
		// Captures the URL given to the host's detail listener.
		web.setGoToDetailViewListener(url -> detail[0] = url);
		js(() -> vm.getDetail().toDetail(OA + "/detail/1"));
		assertEquals(OA + "/detail/1", detail[0]);
		// registerFunc ties an action name to a page callback, which onOpinionAppAction later
		// calls with its data.
		js(() -> vm.getOpinionApp().registerFunc("yq_survey_keyword", "onKeyword"));
		web.onOpinionAppAction("yq_survey_keyword", "{\"kw\":\"it's\"}");
		// The apostrophe is backslash-escaped, so it cannot end the quoted argument.
		assertEquals("javascript:onKeyword('{\"kw\":\"it\\'s\"}')", last());
		web.onOpinionAppAction("yq_survey_keyword", "{\"kw\":\"50%\"}");
		// % becomes %25 because a javascript: URL is percent-decoded before it runs; a lone %
		// would otherwise be read as an escape.
		assertEquals("javascript:onKeyword('{\"kw\":\"50%25\"}')", last());
	}

	/** An app that embeds the SDK's facade. */
	public static class Embedding extends Activity {
		VocOaSdk sdk;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			sdk = new VocOaSdk(this);
			setContentView(sdk.getWebView());
			sdk.start();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Keys go to the facade first, and the Activity's own handling runs only when the
			// facade does not consume them.
			return sdk.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
		}
	}

	@Test
	public void vocOaSdkLoadsItsPortalWithTheBridge() throws Exception {
		WebView w = h.webView(h.launch(Embedding.class).getWindow().getDecorView());
		// start() loads the portal's root URL and sets the facade's own user agent string.
		assertEquals("https://portal.example/", shadowOf(w).getLastLoadedUrl());
		assertEquals("VOC-Client/1.0", w.getSettings().getUserAgentString());
		// The facade registers the same "vmobile" bridge, so its calls answer the way the OA
		// page's do.
		JSObject js = (JSObject) shadowOf(w).getJavascriptInterface("vmobile");
		bridge(Executors.callable(() -> js.getWindow().getConnectType("onType")));
		h.settle(100, 2000);
		assertTrue(shadowOf(w).getLastLoadedUrl().startsWith("javascript:onType('"));
		// back goes back a page; on the portal's home page it leaves
		shadowOf(w).pushEntryToHistory("https://portal.example/");
		shadowOf(w).pushEntryToHistory("https://portal.example/news");
		h.back();
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		// The first back only navigates, and the activity stays open.
		assertFalse(h.top().isFinishing());
		h.back();
		// Passes whether the finished activity has left the stack entirely or another activity is
		// on top.
		assertTrue(h.top() == null || !(h.top() instanceof Embedding));
	}
}
