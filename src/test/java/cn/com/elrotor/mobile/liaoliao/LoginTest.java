package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final AppHost h = new AppHost();

	@After
	public void close() {
		h.close();
	}

	@Test
	public void launcherIsLoginAndEmptyFieldsShowTheError() {
		assertTrue(h.launch() instanceof Login);
		assertTrue(h.app instanceof MyApplication);
		h.click("login_login_btn");
		assertEquals("登录错误", shadowOf((AlertDialog) h.dialog()).getTitle());
	}

	@Test
	public void goodPasswordOpensTheFourTabsOnMe() {
		assertTrue(h.login("alice", "123456"));
		TabHost tabs = (TabHost) h.top().findViewById(android.R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals(3, tabs.getCurrentTab());
		assertTrue(h.app.getSharedPreferences(Login.LOGINSETTING, 0).getBoolean(Login.KEY_HASLOGIN, false));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndClearsIt() {
		h.launch();
		h.type("login_user_edit", "alice");
		h.type("login_passwd_edit", "654321");
		h.click("login_login_btn");
		assertTrue(h.waitFor(() -> h.dialog() != null, 10));
		assertEquals("登录错误，\n请重新登录！", shadowOf((AlertDialog) h.dialog()).getMessage());
		assertEquals("", ((TextView) h.top().findViewById(R.id.login_passwd_edit)).getText().toString());
		assertTrue(h.top() instanceof Login);
	}

	@Test
	public void initialPasswordAsksForResetAndSkipLogsIn() {
		h.launch();
		h.type("login_user_edit", "dave");
		h.type("login_passwd_edit", "123456");
		h.click("login_login_btn");
		assertTrue(h.waitFor(() -> h.top() instanceof PassWordModifyActivity, 10));
		assertEquals(View.VISIBLE, h.top().findViewById(R.id.linear_reset_pwd).getVisibility());
		h.click("跳过");
		assertTrue(h.waitFor(() -> h.top() instanceof MainActivity, 10));
	}
}
