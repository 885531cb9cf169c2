/*
 * Hosts an OAWebView full screen, with an optional title bar and bottom bar, and connects the
 * page's requests to native actions. onCreate wires callbacks for bar visibility, file picking,
 * hand-writing and closing, then starts the OA page. The file chooser's answer comes back through
 * onActivityResult to the web view. Back and menu keys go to the web view first, and each
 * lifecycle step is forwarded to it.
 */
package cn.com.elrotor.android.oasdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import cn.com.elrotor.android.oa.javascript.app.Window.WindowFinishCallback;
import cn.com.elrotor.android.oa.javascript.ui.Filebrower;
import cn.com.elrotor.android.oa.javascript.ui.HandWriterCallBack;
import cn.com.elrotor.android.oa.javascript.ui.SetViewShowCallback;
import cn.com.elrotor.android.oa.javascript.ui.ShowFilebrower;
import cn.com.elrotor.android.oa.webview.OAWebView;
import cn.com.elrotor.mobile.liaoliao.R;

import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

public class MainActivity extends Activity {
	private OAWebView webView;
	private View titlebar;
	private View bottombar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be removed before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oa_main);
		titlebar = findViewById(R.id.titlebar);
		bottombar = findViewById(R.id.bottombar);
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.titlername)).setText(title);
		}
		findViewById(R.id.exit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (OAWebView) findViewById(R.id.webview);
		SetViewShowCallback setView = new SetViewShowCallback() {

			@Override
			public void setview(boolean bln, boolean blnT) {
				// A true argument hides its bar, and a false one shows it.
				bottombar.setVisibility(bln ? View.GONE : View.VISIBLE);
				titlebar.setVisibility(blnT ? View.GONE : View.VISIBLE);
			}
		};
		// An intent extra bottomshow or titleshow of true therefore hides that bar. Both default
		// to false, so the bars are shown.
		setView.setview(getIntent().getBooleanExtra("bottomshow", false),
				getIntent().getBooleanExtra("titleshow", false));
		webView.setViewShowCallback(setView);
		webView.setShowFilebrower(new ShowFilebrower() {

			@Override
			public void Show() {
				// runOnUiThread starts the chooser on the main thread whichever thread calls Show.
				// FILE_RESULT_CODE routes the answer back to onActivityResult.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						startActivityForResult(new Intent(MainActivity.this,
								FileChooserActivity.class),
								Filebrower.FILE_RESULT_CODE);
					}
				});
			}
		});
		// 没有手写签名界面，直接回复取消
		webView.setShowHandWriter(new HandWriterCallBack() {

			@Override
			public void Show() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						webView.HandWriterCancel();
					}
				});
			}
		});
		// When the page closes its window, this activity finishes.
		webView.getJSObject().getWindow()
				.setWindowFinishCallback(new WindowFinishCallback() {

					@Override
					public void onFinish(String event) {
						finish();
					}
				});
		webView.startOA();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Filebrower.FILE_RESULT_CODE) {
			String path = null;
			// A failed, cancelled or unresolvable pick leaves path null and is reported as a
			// cancel, so the page gets exactly one answer per chooser result.
			if (resultCode == RESULT_OK && data != null) {
				path = FileUtils.getPath(this, data.getData());
			}
			if (path != null) {
				webView.FilebrowerOnSelectFile(path);
			} else {
				webView.FilebrowerOnCancel();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			// The web view may consume back or menu itself. Otherwise back walks the page history
			// and then finishes the activity, while menu falls through to the default handling.
			if (webView.onKeyDown(keyCode, event)) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		webView.onStartEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResumeEvent();
	}

	@Override
	protected void onPause() {
		// Pause, stop and destroy reach the web view before super, the reverse of the order used
		// for start and resume.
		webView.onPauseEvent();
		super.onPause();
	}

	@Override
	protected void onStop() {
		webView.onStopEvent();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		webView.onDestroyEvent();
		super.onDestroy();
	}
}
