/*
 * Hands TabHost a new empty View for every tab, whatever its tag, so a tab can exist without
 * content of its own.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class DummyTabContent implements TabHost.TabContentFactory {
	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(mContext);
	}
}
