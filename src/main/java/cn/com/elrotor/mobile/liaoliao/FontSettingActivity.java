/*
 * Lets the user pick a small, medium or large font size and stores the choice in a private shared
 * preferences file. On open, the stored value marks one of three rows as selected. Tapping a row
 * re-marks the icons and saves "1", "2" or "3" at once. icon_select_1 marks the chosen row and
 * icon_select_2 the other two.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FontSettingActivity extends BaseActivity{
	/**
	 * Name of the preferences file; it is public, along with the key, so the stored choice can be
	 * read under the same names elsewhere.
	 */
	public static final String FONTSETTING = "fontsetting";
	public static final String KEY_FONTSETTING = "key_fontsetting";
	private SharedPreferences mSharedPreferences;
	private LinearLayout small;
	private LinearLayout middle;
	private LinearLayout great;
	private ImageView small_icon;
	private ImageView middle_icon;
	private ImageView great_icon;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fontsetting);
		initView();
	}
	private void initView() {
		setTitle("字体设置");
		mSharedPreferences = this.getSharedPreferences(FONTSETTING, Context.MODE_PRIVATE);
		// The default "1" selects small when nothing has been saved yet.
		String fontsize = mSharedPreferences.getString(KEY_FONTSETTING, "1");
		small = (LinearLayout) findViewById(R.id.fontsetting_small);
		middle = (LinearLayout) findViewById(R.id.fontsetting_middle);
		great = (LinearLayout) findViewById(R.id.fontsetting_great);
		small_icon = (ImageView) findViewById(R.id.fontsetting_small_icon);
		middle_icon = (ImageView) findViewById(R.id.fontsetting_middle_icon);
		great_icon = (ImageView) findViewById(R.id.fontsetting_great_icon);
		small.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				small_icon.setBackgroundResource(R.drawable.icon_select_1);
				middle_icon.setBackgroundResource(R.drawable.icon_select_2);
				great_icon.setBackgroundResource(R.drawable.icon_select_2);
				// commit writes synchronously, so the value is stored by the time the click
				// handler returns.
				mSharedPreferences.edit().putString(KEY_FONTSETTING, "1").commit();
			}
		});
		middle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				small_icon.setBackgroundResource(R.drawable.icon_select_2);
				middle_icon.setBackgroundResource(R.drawable.icon_select_1);
				great_icon.setBackgroundResource(R.drawable.icon_select_2);
				mSharedPreferences.edit().putString(KEY_FONTSETTING, "2").commit();
			}
		});
		great.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				small_icon.setBackgroundResource(R.drawable.icon_select_2);
				middle_icon.setBackgroundResource(R.drawable.icon_select_2);
				great_icon.setBackgroundResource(R.drawable.icon_select_1);
				mSharedPreferences.edit().putString(KEY_FONTSETTING, "3").commit();
			}
		});
		
		// Any value other than "2" or "3", including the default, falls through to the small row.
		if(fontsize.equals("2")){
			small_icon.setBackgroundResource(R.drawable.icon_select_2);
			middle_icon.setBackgroundResource(R.drawable.icon_select_1);
			great_icon.setBackgroundResource(R.drawable.icon_select_2);
		}else if(fontsize.equals("3")){
			small_icon.setBackgroundResource(R.drawable.icon_select_2);
			middle_icon.setBackgroundResource(R.drawable.icon_select_2);
			great_icon.setBackgroundResource(R.drawable.icon_select_1);
		}else{
			small_icon.setBackgroundResource(R.drawable.icon_select_1);
			middle_icon.setBackgroundResource(R.drawable.icon_select_2);
			great_icon.setBackgroundResource(R.drawable.icon_select_2);
		}
		
	}
}
