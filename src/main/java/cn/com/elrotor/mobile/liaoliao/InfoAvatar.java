/*
 * Shows an avatar image full screen from the file path in the "roster.avatar.path" extra. The view
 * stays empty when the path is absent or the file does not exist, and the screen closes on any
 * touch.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class InfoAvatar extends BaseActivity {
	String mAvatarPath;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAvatarPath = getIntent().getStringExtra("roster.avatar.path");
		setContentView(R.layout.info_avatar);
		if (mAvatarPath != null) {
			File f = new File(mAvatarPath);
			if (f.exists()) {
				try {
					FileInputStream in = new FileInputStream(f);
					// The drawable is decoded inside the constructor, so the stream can be closed
					// straight afterwards.
					BitmapDrawable bitmap = new BitmapDrawable(in);
					in.close();
					ImageView avatarimage = (ImageView) findViewById(R.id.avatarimage);
					avatarimage.setImageDrawable(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}
