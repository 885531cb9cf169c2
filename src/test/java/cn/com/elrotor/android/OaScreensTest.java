/*
 * Drives the OA list and OA page screens through AppHost, which starts activities, runs the main
 * looper and finds views by id name or shown text. Each list test opens OAListActivity with a type
 * and password extra and waits for rows to load. It then taps a row and checks the URL loaded into
 * the WebView of the screen that opens, together with its cookies or its added query. The last
 * test launches CustomActivity directly and checks that the exit button first goes back in the
 * page history and only then finishes the screen.
 */
package cn.com.elrotor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.android.oasdk.CustomActivity;
import cn.com.elrotor.android.oasdk.MainActivity;
import cn.com.elrotor.android.oasdk.OAListActivity;
import cn.com.elrotor.mobile.liaoliao.AppHost;
import cn.com.elrotor.mobile.liaoliao.R;
import cn.com.elrotor.mobile.liaoliao.asmack.model.User;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The OA lists of the 我 tab (OAListActivity with MeFragment's extras) against the HTTP stub, and the plain OA page. */
@RunWith(RobolectricTestRunner.class)
public class OaScreensTest {
	/**
	 * OA is the base of every expected page URL; MD5 is passed as the password extra and must come
	 * back unchanged in a cookie.
	 */
	static final String OA = "https://oa.chat.example", MD5 = "e10adc3949ba59abbe56e057f20f883e";
	/**
	 * JUnit makes a new instance for each test, so every test starts with its own host and an
	 * empty activity stack.
	 */
	final AppHost h = new AppHost();

	/**
	 * Returns the ListView inside the pull-to-refresh wrapper with id List, so counts and clicks
	 * work on the plain list; the title extra is "OA" followed by the type.
	 */
	ListView open(String type, String password) {
		Intent i = new Intent(h.app, OAListActivity.class).putExtra("username", "alice").putExtra("password", password)
				.putExtra("type", type).putExtra("title", "OA" + type);
		return ((PullToRefreshListView) h.launch(i).findViewById(R.id.List)).getRefreshableView();
	}

	/**
	 * Counts data rows only: for example, getCount 17 with one header and one footer gives 15.
	 */
	static int rows(ListView l) {
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	String loaded() {
		return shadowOf(h.webView(h.top().getWindow().getDecorView())).getLastLoadedUrl();
	}

	@Test
	public void todoListPagesOnPullAndARowOpensItsOaPage() {
		ListView l = open("1", MD5);
		// The first page brings 15 rows while the count view already shows 17; pulling up from the
		// end loads the other 2.
		assertTrue(h.waitFor(() -> rows(l) == 15, 20));
		assertEquals("17", ((TextView) h.find("count")).getText().toString());
		h.pull("List", true);
		assertTrue(h.waitFor(() -> rows(l) == 17, 20));
		// Adapter position 16 past the headers is the 17th row, the last row of the second page.
		h.item("list", l.getHeaderViewsCount() + 16);
		Activity page = h.top();
		assertTrue(page instanceof MainActivity);
		assertEquals("待办工作", ((TextView) h.find("titlername")).getText().toString());
		String url = OA + "/index.php?s=/flowwork/handle/run_id/416";
		assertTrue(h.waitFor(() -> url.equals(loaded()), 10));
		// Cookies are read for the exact page URL, so they must have been set for its host before
		// the page loaded.
		String cookies = CookieManager.getInstance().getCookie(url);
		assertTrue(cookies, cookies.contains("OA_COOKIE_REMBER_USER_NAME=alice") && cookies.contains("OA_COOKIE_REMBER_USER_LOGIN_PASSWORD=" + MD5)
				&& cookies.contains("voc_system_font_size=1"));
	}

	@Test
	public void aListClosedBeforeItsRefreshIsAnsweredStaysClosed() {
		ListView l = open("1", MD5);
		assertTrue(h.waitFor(() -> rows(l) == 15, 20));
		Activity a = h.top();
		// The test has no assertion: it passes when resuming, destroying and then settling for up
		// to five seconds throw nothing.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a); // its refresh goes out
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a); // and the screen is gone before the reply
		h.settle(2000, 5000);
	}

	@Test
	public void noticesListAndARowOpensItsPage() {
		ListView l = open("2", MD5);
		assertTrue(h.waitFor(() -> rows(l) == 6, 20));
		h.click("通知1：元旦放假安排");
		assertEquals("公告", ((TextView) h.find("titlername")).getText().toString());
		assertTrue(h.waitFor(() -> (OA + "/index.php?s=/notify/view/id/700").equals(loaded()), 10));
	}

	@Test
	public void aBadPasswordShowsTheServersMessage() {
		// A password the server rejects gives a toast with the server's message and leaves the
		// list with no data rows.
		ListView l = open("3", "0123");
		assertTrue(h.waitFor(() -> ShadowToast.getLatestToast() != null, 20));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(l));
	}

	@Test
	public void customPageCarriesFontSizeAndUserAndExitGoesBackThenCloses() {
		User u = new User();
		u.setAccount("alice");
		DBservice.setUser(u);
		// The account and the font-size preference must be in place before launch, because the
		// query added to the very first load is checked right after it.
		h.app.getSharedPreferences("fontsetting", 0).edit().putString("key_fontsetting", "2").commit();
		String url = OA + "/index.php?s=/notify/view/id/700", me = "fontsize=2&username=" + MD5Util.getMD5String("alice");
		Activity a = h.launch(new Intent(h.app, CustomActivity.class).putExtra("url", url).putExtra("title", "公告"));
		WebView w = h.webView(a.getWindow().getDecorView());
		// The given URL already has a query, so the extra parameters join with "&"; notice.html
		// below has none and gets "?".
		assertEquals(url + "&" + me, loaded());
		assertEquals("公告", ((TextView) h.find("titlername")).getText().toString());
		// Calling the client's shouldOverrideUrlLoading directly acts like a link tap inside the
		// page.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, OA + "/notice.html");
		assertEquals(OA + "/notice.html?" + me, loaded());
		// With two history entries the WebView can go back, so the first exit press makes one
		// goBack call; after that the exit press finds no page to return to and finishes the
		// activity.
		shadowOf(w).pushEntryToHistory(url + "&" + me);
		shadowOf(w).pushEntryToHistory(OA + "/notice.html?" + me);
		h.click("exit");
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertFalse(a.isFinishing());
		h.click("exit");
		assertTrue(a.isFinishing());
	}
}
