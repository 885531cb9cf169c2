package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void launcherIsLoginAndEmptyFieldsShowTheError() {
		AppHost h = new AppHost();
		assertTrue(h.launch() instanceof Login);
		assertTrue(h.app instanceof MyApplication);
		h.click("login_login_btn");
		assertEquals("登录错误", shadowOf((AlertDialog) h.dialog()).getTitle());
	}
}
