/*
 * Lets the user switch message sound and vibration on or off. Both flags are read from the private
 * "msgsetting" preferences, defaulting to on; each tap on a row flips its flag, writes it back at
 * once and redraws both check icons through setSelectIcon.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MsgSettingActivity extends BaseActivity {
	private LinearLayout sound, vibration;
	private ImageView sound_icon, vibration_icon;

	private SharedPreferences mSharedPreferences;
	/**
	 * Public keys and file name so other code can read the same settings.
	 */
	public static final String KEY_MSGSETTING_SOUND = "key_msgsetting_sound";
	public static final String KEY_MSGSETTING_VIBRATION = "key_msgsetting_vibration";
	public static final String MSGSETTING = "msgsetting";
	
	private boolean isSound = false, isVibration = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgsetting);
		initView();
	}

	private void initView() {
		setTitle("消息设置");

		mSharedPreferences = getSharedPreferences(MSGSETTING,
				Context.MODE_PRIVATE);
		
		// Both settings are on until the user turns them off.
		isSound = mSharedPreferences.getBoolean(KEY_MSGSETTING_SOUND, true);
		isVibration = mSharedPreferences.getBoolean(KEY_MSGSETTING_VIBRATION, true);

		sound = (LinearLayout) findViewById(R.id.msgsetting_sound);
		vibration = (LinearLayout) findViewById(R.id.msgsetting_vibration);
		sound_icon = (ImageView) findViewById(R.id.msgsetting_sound_icon);
		vibration_icon = (ImageView) findViewById(R.id.msgsetting_vibration_icon);

		sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				isSound = !isSound;
				// commit writes synchronously, so the new value is stored before the icons change.
				mSharedPreferences.edit().putBoolean(KEY_MSGSETTING_SOUND, isSound).commit();
				setSelectIcon();
			}

		});
		vibration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isVibration = !isVibration;
				mSharedPreferences.edit().putBoolean(KEY_MSGSETTING_VIBRATION, isVibration).commit();
				setSelectIcon();
			}
		});
		setSelectIcon();
	}

	/**
	 * Sets each icon from its current flag: icon_select_1 when on, icon_select_2 when off.
	 */
	private void setSelectIcon() {
		if (isSound) {
			sound_icon
					.setBackgroundResource(R.drawable.icon_select_1);
		} else {
			sound_icon
					.setBackgroundResource(R.drawable.icon_select_2);
		}
		if (isVibration) {
			vibration_icon
					.setBackgroundResource(R.drawable.icon_select_1);
		} else {
			vibration_icon
					.setBackgroundResource(R.drawable.icon_select_2);
		}
		
	}
}
