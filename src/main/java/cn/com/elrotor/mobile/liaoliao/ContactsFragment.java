/*
 * Hosts the contacts screen as three swipeable tabs (colleagues, groups and the contact list),
 * driven by a ViewPager and a TabPageIndicator. The pages live in this fragment's child fragment
 * manager. Every page the adapter creates or the manager restores is recorded in referenceMap
 * under its position. seekList uses that map to switch to the first tab and hand a search target
 * to the ColleagueFragment there.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsFragment extends Fragment {
	private static final String[] TITLE = new String[] { "同事", "群", "通迅录" };
	public ViewPager viewPager;
	private TabPageIndicator indicator;
	/**
	 * Filled by getItem and instantiateItem so seekList can reach the colleague page, also one the
	 * fragment manager restored.
	 */
	private HashMap<Integer, Fragment> referenceMap = new HashMap<Integer, Fragment>();
	private View contextView;
	private FragmentPagerAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		contextView = inflater.inflate(R.layout.contacttab, container, false);

		adapter = new TabPageIndicatorAdapter(this);
		viewPager = (ViewPager) contextView.findViewById(R.id.pager);
		viewPager.setAdapter(adapter);

		indicator = (TabPageIndicator) contextView.findViewById(R.id.indicator);
		// The indicator takes over the pager's page-change callbacks, so listeners are set on the
		// indicator rather than on the pager.
		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}
		});

		return contextView;
	}

	public void seekList(int type, String jid, ArrayList<String> rootid) {
		viewPager.setCurrentItem(0);
		// Page 0 is the colleague tab; the instanceof check skips the call when no
		// ColleagueFragment is recorded there.
		Fragment fragment = referenceMap.get(0);
		if (fragment instanceof ColleagueFragment) {
			((ColleagueFragment) fragment).seekList(type, jid, rootid);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode ==  SearchActivity.REQUESTCODE ) {
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("debug", " ColleagueFragment on mReceiver action=" + action);

			if (action != null
					&& action.equals("roster.type.chengae")) {

			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter(
				"com.liaoliao.Receiver");
		intentFilter.addAction("roster.presence.chengae");
		intentFilter.addAction("roster.type.chengae");
		intentFilter.addAction("tree.data.ready");
		this.getActivity().registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(this.mReceiver);
	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		public TabPageIndicatorAdapter(Fragment fragment) {
			// Using the child fragment manager ties the pages to this fragment's lifecycle rather
			// than to the activity's.
			super(fragment.getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			Log.e("debug", "getItem position=" + position);
			Fragment fragment = null;
			switch (position) {
			case 0:
				// Each new page is recorded under its position so seekList can reach it.
				fragment = new ColleagueFragment();
				referenceMap.put(0, fragment);
				break;
			case 1:
				fragment = new GroupFragment();
				referenceMap.put(1, fragment);
				break;
			case 2:
				fragment = new ContactListFragment();
				referenceMap.put(2, fragment);
				break;
			default:
				// Any position outside 0 to 2 gets a colleague page stored under key 0.
				fragment = new ColleagueFragment();
				referenceMap.put(0, fragment);
				break;
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns the fragment already held by the manager when one exists, and calls
			// getItem only otherwise.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			// A page the manager restored (e.g. after a rotation) comes back without getItem.
			referenceMap.put(position, f);
			return f;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports every page as changed, so on notifyDataSetChanged the pager removes and
			// re-instantiates all pages rather than keeping them in place.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles and count both come from TITLE, so the tab labels and page count stay in
			// step; the order of TITLE must match the getItem cases.
			return TITLE[position];
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}

	}
}
