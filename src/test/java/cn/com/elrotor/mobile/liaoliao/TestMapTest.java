/*
 * Launches TestMap through an AppHost and checks that the activity's content view has exactly one
 * child, which is a FrameLayout.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestMapTest {

	@Test
	public void opensWithItsMapLayout() {
		Activity a = new AppHost().launch(TestMap.class);
		assertTrue(a instanceof TestMap);
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
	}
}
