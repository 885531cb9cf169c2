/*
 * Replaces the action bar's icon and title with a custom bar holding a centered title and left and
 * right buttons. onCreate builds this bar, so subclasses call super.onCreate before setTitle or
 * the button getters, which would otherwise meet null fields.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

public class BaseActivity extends SherlockActivity {

	public TextView titletv;
	Button left, right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle();
	}

	public Button getLeftBtn() {
		return left;
	}

	public Button getRightBtn() {
		return right;
	}

	private void initTitle() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View customNav = inflater.inflate(R.layout.custom_titler, null);
		titletv = (TextView) customNav.findViewById(R.id.titlername);

		left = (Button) customNav.findViewById(R.id.left);
		right = (Button) customNav.findViewById(R.id.right);

		// Left acts as back by finishing the activity, while right starts invisible, keeping its
		// layout space, with a click handler that does nothing.
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		left.setVisibility(View.VISIBLE);
		right.setVisibility(View.INVISIBLE);

		// Create a layout param for the custom nav view
		final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		actionBar.setCustomView(customNav, layoutParams);
		actionBar.setDisplayShowCustomEnabled(true);

	}

	/**
	 * Overloads Activity.setTitle for String only, so a String argument sets the custom TextView
	 * while CharSequence or resource ids go to the inherited method.
	 */
	public void setTitle(String str) {
		titletv.setText(str);
	}

}
