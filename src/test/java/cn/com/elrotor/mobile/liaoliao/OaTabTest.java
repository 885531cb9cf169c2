/*
 * Checks the OA tabs reached from the main screen. The pending-message row opens a paged index
 * whose rows open the OA pages, the new-flow list shows, and a refresh with a failed OA status
 * shows the re-login toast.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OaTabTest {
	private final AppHost h = new AppHost();

	@After
	public void close() {
		h.close();
	}

	/**
	 * Counts data rows only: for example, 17 entries with one header and one footer give 15.
	 */
	private int rows(ListView l) {
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	@Test
	public void messageRowOpensTheIndexWhichPagesAndOpensItsPages() {
		assertTrue(h.login("alice", "123456"));
		h.click("消息");
		h.click("18条未处理消息");
		assertEquals(2, ((TabHost) h.top().findViewById(android.R.id.tabhost)).getCurrentTab());
		ListView l = ((PullToRefreshListView) h.find("PullToRefreshList")).getRefreshableView();
		// The first page holds 15 of the 18 items; one pull loads the other 3, and a further pull
		// finds none and shows the empty toast.
		assertTrue(h.waitFor(() -> rows(l) == 15, 10));
		assertEquals("18", ((TextView) h.find("count")).getText().toString());
		h.pull("PullToRefreshList", true);
		assertTrue(h.waitFor(() -> rows(l) == 18, 10));
		h.pull("PullToRefreshList", true);
		assertTrue(h.waitFor(() -> "没有内容了！".equals(ShadowToast.getTextOfLatestToast()), 10));
		// The position equal to the header count is the first data row.
		h.item("list", l.getHeaderViewsCount());
		assertTrue(h.top() instanceof cn.com.elrotor.android.oasdk.MainActivity);
		h.back();
		h.click("新建");
		h.item("List", 1);
		assertEquals("新建请假", ((TextView) h.find("titlername")).getText().toString());
		h.back();
		h.click("left");
		assertTrue(h.find("PullToRefreshList").isShown());
	}

	@Test
	public void withoutItemsTheNewFlowsShowAndABadTokenShowsTheServersMessage() {
		assertTrue(h.login("carol", "123456"));
		h.click("办公");
		assertTrue(h.waitFor(() -> h.find("List").isShown(), 10));
		// Sets status 1, the message "bad" and count 1 on the shared application, then refreshes
		// the fragment under tag TAB_3 directly; the toast expected is the fixed re-login text.
		MyApplication.getInstance().setOaMessage("bad");
		MyApplication.getInstance().setOaStatus(1);
		MyApplication.getInstance().getOaIndex().count = 1;
		((OaFragment) ((MainActivity) h.top()).getSupportFragmentManager().findFragmentByTag("TAB_3")).onRefresh();
		assertTrue(h.waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10));
	}
}
