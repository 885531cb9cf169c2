/*
 * Shows the help and about screen with the app's version read from PackageManager for this
 * package. The label becomes "版本：" plus the version name only when a name is defined. A lookup
 * failure is printed and leaves the layout's own text in place.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

public class HelpActivity extends BaseActivity{
	private TextView mVersionNameTV;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		
		initView();
	}

	private void initView() {
		setTitle("关于帮助");
		mVersionNameTV = (TextView) findViewById(R.id.versionnametv);
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			String version = packInfo.versionName;
			if (!TextUtils.isEmpty(version))
				mVersionNameTV.setText("版本："+version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
