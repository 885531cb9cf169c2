/*
 * Activity that only shows the mymap layout and has no logic of its own.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class TestMap extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymap);
	}
}
