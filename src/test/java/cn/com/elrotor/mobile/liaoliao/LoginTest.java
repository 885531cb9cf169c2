/*
 * Drives the login screen end to end through an AppHost, which each test uses to launch
 * activities, type into and click views by name, wait for conditions and read the top activity or
 * dialog. The @After method closes it so that no test leaves state for the next one. The tests
 * cover the empty-field and wrong-password dialogs and a good login opening the tabbed main
 * screen. They also cover broadcasts from another installed package being ignored, a database
 * being upgraded from an older schema version, and the initial-password reset screen.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.database.DBHelper;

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

	/** Another app installed on the device. */
	static Context otherApp(AppHost h) throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "other.app";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(h.app.getPackageManager()).installPackage(other);
		return h.app.createPackageContext(other.packageName, 0);
	}

	@Test
	public void launcherIsLoginAndEmptyFieldsShowTheError() {
		assertTrue(h.launch() instanceof Login);
		assertTrue(h.app instanceof MyApplication);
		// Clicking with both fields empty must raise the error dialog at once, with no wait.
		h.click("login_login_btn");
		assertEquals("登录错误", shadowOf((AlertDialog) h.dialog()).getTitle());
	}

	@Test
	public void goodPasswordOpensTheFourTabsOnMe() {
		assertTrue(h.login("alice", "123456"));
		TabHost tabs = (TabHost) h.top().findViewById(android.R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		// Index 3 is the fourth and last tab, counting from zero.
		assertEquals(3, tabs.getCurrentTab());
		// The flag is read with default false, so this passes only if the login stored true.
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
		// After the failed attempt the password field is emptied, and the screen stays on Login.
		assertEquals("", ((TextView) h.top().findViewById(R.id.login_passwd_edit)).getText().toString());
		assertTrue(h.top() instanceof Login);
	}

	@Test
	public void anotherAppsLoginResultIsNotTakenAndTheLoginGoesToTheAppsOwnService() throws Exception {
		h.launch();
		Bundle success = new Bundle();
		success.putInt(Constants.LOGINRESULT, Constants.LoginSuccess);
		// A success result sent from the other package; if the app acted on it, the top screen
		// would leave Login and the login flag would be set.
		otherApp(h).sendBroadcast(new Intent(Constants.MessageReceiver).putExtra(Constants.LOGINRESULT, success));
		h.settle();
		assertTrue(h.top() instanceof Login);
		assertFalse(h.app.getSharedPreferences(Login.LOGINSETTING, 0).getBoolean(Login.KEY_HASLOGIN, false));
		h.type("login_user_edit", "alice");
		h.type("login_passwd_edit", "123456");
		h.find("login_login_btn").performClick();
		// Peeking reads the queued service start without removing it; the package check shows the
		// intent is bound to the app's own package.
		Intent login = shadowOf(h.app).peekNextStartedService();
		assertEquals("alice", login.getStringExtra("account"));
		assertEquals(h.app.getPackageName(), login.getPackage());
	}

	@Test
	public void aDatabaseOfAnOlderVersionGetsTheTablesItLacks() {
		DBHelper older = new DBHelper(h.app);
		SQLiteDatabase db = older.getWritableDatabase();
		// Dropping the table and marking the file as version 4 makes the next open run the upgrade
		// path, which must create the missing table again.
		db.execSQL("DROP TABLE MucUsers");
		db.setVersion(4);
		older.close();
		assertTrue(h.login("alice", "123456"));
		DBHelper now = new DBHelper(h.app);
		Cursor c = now.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { "MucUsers" });
		// One sqlite_master row named MucUsers means the upgrade recreated the table.
		assertEquals(1, c.getCount());
		c.close();
		now.close();
	}

	@Test
	public void initialPasswordAsksForResetAndSkipLogsIn() {
		h.launch();
		h.type("login_user_edit", "dave");
		h.type("login_passwd_edit", "123456");
		h.click("login_login_btn");
		assertTrue(h.waitFor(() -> h.top() instanceof PassWordModifyActivity, 10));
		// This account's initial password brings up the reset panel, and 跳过 skips the reset and
		// continues to the main screen.
		assertEquals(View.VISIBLE, h.top().findViewById(R.id.linear_reset_pwd).getVisibility());
		h.click("跳过");
		assertTrue(h.waitFor(() -> h.top() instanceof MainActivity, 10));
	}
}
