/*
 * checkUpdatesManually filters by network on the caller's thread, announces the check, then runs
 * checkUpdate on a new thread. Observers learn the outcome only through the state strings and read
 * the result with getUpdateInfo. showBaseUpdateDialog is the separate step that hands a package to
 * the installer.
 */
package cn.com.elrotor.mobile.versionupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Observable;

/**
 * Asks the update server for the latest version (GET :9090/update, lines versionCode, versionName,
 * description, apk path), downloads a newer package to external storage /appHomePath/ and tells
 * the observers the state: "autoupdate_checking", "autoupdate_no_update", "autoupdate_got_update"
 * or "autoupdate_checked_error". Results are notified from a worker thread.
 */
public class AutoUpdateApk extends Observable {
	/**
	 * Static, so one call to enableMobileUpdates affects every instance.
	 */
	private static boolean mobileUpdates = false;
	private Context context;
	private String appHomePath;
	private UpdateInfo updateInfo;

	public AutoUpdateApk(Context context, String appHomePath) {
		this.context = context;
		this.appHomePath = appHomePath;
	}

	/** Lets checks and downloads run over a mobile network too, not only Wi-Fi. */
	public static void enableMobileUpdates() {
		mobileUpdates = true;
	}

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public void checkUpdatesManually() {
		NetworkInfo net = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// On a mobile network without that permission the method returns with no notification at
		// all. A null active network is not filtered out here.
		if (!mobileUpdates && net != null && net.getType() == ConnectivityManager.TYPE_MOBILE) {
			return;
		}
		// Sent on the calling thread before the worker starts, so observers see it first.
		notifyState("autoupdate_checking");
		new Thread(new Runnable() {
			public void run() {
				checkUpdate();
			}
		}).start();
	}

	private void checkUpdate() {
		try {
			URL server = new URL("http://" + Constants.host + ":9090/update");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					server.openStream(), "UTF-8"));
			// A missing line gives null and a NullPointerException, and a non-numeric code gives a
			// NumberFormatException. Both end in the error state.
			int versionCode = Integer.parseInt(reader.readLine().trim());
			String versionName = reader.readLine();
			String description = reader.readLine();
			String apkPath = reader.readLine().trim();
			reader.close();
			int current = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			// Only a strictly higher versionCode counts as an update.
			if (versionCode <= current) {
				notifyState("autoupdate_no_update");
				return;
			}
			File dir = new File(Environment.getExternalStorageDirectory(), appHomePath);
			dir.mkdirs();
			// The file name is the last path segment, so "apk/app2.apk" becomes "app2.apk". An
			// existing file of that name is overwritten.
			File apk = new File(dir, apkPath.substring(apkPath.lastIndexOf('/') + 1));
			// apkPath is resolved against the host's root on the default port. Relative and rooted
			// paths both end up under the host, while a full URL replaces it.
			InputStream in = new URL(new URL("http://" + Constants.host + "/"), apkPath).openStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			// Set only after the whole file is written, and before the notification, so observers
			// reading getUpdateInfo see it.
			updateInfo = new UpdateInfo(apk.getAbsolutePath(), versionName, description);
			notifyState("autoupdate_got_update");
		} catch (Exception e) {
			e.printStackTrace();
			notifyState("autoupdate_checked_error");
		}
	}

	private void notifyState(String state) {
		// Observable ignores notifyObservers unless setChanged came first.
		setChanged();
		notifyObservers(state);
	}

	/** Offers to install the downloaded package in a dialog five sixths of the screen width w wide. */
	public void showBaseUpdateDialog(final Activity activity, final Uri install, String title,
			String msg, int w, int h) {
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(install, "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					}
				}).setNegativeButton("以后再说", null).create();
		dialog.show();
		// The width is set on the already shown window: w 720 gives 600 px, and the height follows
		// the content.
		dialog.getWindow().setLayout(w * 5 / 6, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
