/*
 * Checks that AjaxUtil.handleError shows a different toast text for each of the codes -101, -103
 * and 500. After each call it reads the latest toast through Robolectric's shadow.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AjaxUtilTest {

	@Test
	public void eachCodeShowsItsToast() {
		Context c = RuntimeEnvironment.getApplication();
		AjaxUtil.handleError(c, -101);
		assertEquals("网络连接不可用，请检查手机网络信号", ShadowToast.getTextOfLatestToast());
		AjaxUtil.handleError(c, -103);
		assertEquals("网络不稳定，请稍后重试", ShadowToast.getTextOfLatestToast());
		AjaxUtil.handleError(c, 500);
		assertEquals("无法连接到服务器，请稍后重试", ShadowToast.getTextOfLatestToast());
	}
}
