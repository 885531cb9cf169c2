/*
 * Shows a blocking loading overlay by adding a full-screen view directly to the WindowManager.
 * creatView builds the view tree, show attaches it and sets the waiting flag, and hide detaches it
 * and drops it so the next show rebuilds it. The background resource comes from a static id shared
 * by every instance. The cancel button stays hidden unless a caller makes it visible through
 * getCancelBt.
 */
package cn.com.elrotor.android.oa.javascript.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/***
 * @说明: 自定义控件
 */

public class LoadingDialog {

	private Context mContext = null;
	private boolean isWaiting = false;
	private static final String LOGTAG = "UserInterface";
	private View waitView = null;
	/**
	 * Static, so one setLoadingBg call changes the background of every overlay built afterwards;
	 * -1, or any value not above zero, leaves it transparent.
	 */
	private static int bgid = -1;
	
	public static void setLoadingBg(int id){
		bgid = id;
	}

	public LoadingDialog(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Null until creatView runs, and after a hide it still refers to the button of the discarded
	 * view.
	 */
	public Button cancel = null;

	public Button getCancelBt() {
		return cancel;
	}

	public View creatView() {
		LinearLayout watchperson = new LinearLayout(mContext);
		// Clickable and filling the screen, so taps on the overlay are consumed by this layout.
		watchperson.setClickable(true);
		watchperson.setBackgroundColor(0);
		watchperson.setOrientation(LinearLayout.VERTICAL);
		watchperson.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams watchlp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		watchperson.setLayoutParams(watchlp);

		LinearLayout.LayoutParams clp = null;
		LinearLayout.LayoutParams lp = null;

		LinearLayout container = new LinearLayout(mContext);
		if(bgid > 0)
		{
			container.setBackgroundResource(bgid);
		}else
		{
			container.setBackgroundColor(0);
		}
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);
		clp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(clp);

		LinearLayout loadingbg = new LinearLayout(mContext);
		loadingbg.setOrientation(LinearLayout.HORIZONTAL);
		loadingbg.setGravity(Gravity.CENTER);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		loadingbg.setLayoutParams(lp);

		ProgressBar progressbar = new ProgressBar(mContext);
		// 30 by 30 pixels, since plain LayoutParams sizes are not scaled for screen density.
		lp = new LinearLayout.LayoutParams(30, 30);
		progressbar.setLayoutParams(lp);
		loadingbg.addView(progressbar);

		TextView text = new TextView(mContext);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(lp);
		text.setTextColor(Color.BLACK);
		text.setText("正在加载中，请稍候...");
		loadingbg.addView(text);
		container.addView(loadingbg);

		cancel = new Button(mContext);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		cancel.setLayoutParams(lp);
		cancel.setText("取消");
		cancel.setVisibility(View.GONE);

		container.addView(cancel);
		watchperson.addView(container);
		return watchperson;
	}

	/*
	 * Display the loading screen
	 */
	public void show() {
		isWaiting = true;
		try {
			WindowManager.LayoutParams p = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
					PixelFormat.TRANSLUCENT);

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					PixelFormat.TRANSLUCENT);

			WindowManager mWindowManager = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			// A view that is already attached is removed and added again, because adding a view
			// the WindowManager already holds throws; repeated show calls therefore keep a single
			// overlay.
			if (waitView == null) {
				waitView = creatView();
				waitView.setClickable(true);
			} else {
				mWindowManager.removeView(waitView);
			}
			mWindowManager.addView(waitView, lp);
		} catch (Throwable e) {
			isWaiting = false;
			Log.e(LOGTAG, "[showWaiting]");
		}
	}

	public void hide() {
		isWaiting = false;
		try {
			if (waitView != null) {
				WindowManager mWindowManager = (WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE);
				mWindowManager.removeView(waitView);
				// Cleared so the next show builds a fresh view instead of removing one that is no
				// longer attached.
				waitView = null;
			}
		} catch (Throwable e) {
			Log.e(LOGTAG, "[showWaiting]", e);
		}
	}

	/**
	 * Reports the flag rather than asking the window; it is true from the start of a successful
	 * show until hide.
	 */
	public boolean isShowing() {
		return isWaiting;
	}

}
