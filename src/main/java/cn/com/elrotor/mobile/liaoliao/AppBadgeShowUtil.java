/*
 * addNumShortCut removes the current shortcut by its name and launch intent, then installs a new
 * one with the same name and intent. The new shortcut's icon is drawn by numIcon, which paints the
 * app icon and, when a count is given, a red badge in its top-right corner.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Launcher shortcut whose icon carries the unread number.
 */
public class AppBadgeShowUtil {

	public static void addNumShortCut(Context context, Class<?> clazz, boolean isShowNum,
			String num, boolean isStroke) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(context, clazz);
		String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

		Intent del = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		del.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		del.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		context.sendBroadcast(del);

		Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// Setting duplicate to false asks the launcher not to add a second copy.
		add.putExtra("duplicate", false);
		add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		add.putExtra(Intent.EXTRA_SHORTCUT_ICON, numIcon(context,
				isShowNum && !"0".equals(num) ? num : null, isStroke));
		context.sendBroadcast(add);
	}

	private static Bitmap numIcon(Context context, String num, boolean isStroke) {
		Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
		// An icon that has no intrinsic width (-1) or is narrower than 48 px is drawn at 48 px,
		// and every icon is stretched to a square.
		int size = Math.max(icon.getIntrinsicWidth(), 48);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, size, size);
		icon.draw(canvas);
		if (num != null) {
			// For size 96, r is 19.2, so the badge is centred at (76.8, 19.2) and the text
			// baseline sits at 25.92, roughly centring text of size r.
			float r = size / 5f;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			if (isStroke) {
				paint.setColor(Color.WHITE);
				canvas.drawCircle(size - r, r, r, paint);
			}
			paint.setColor(Color.RED);
			// With isStroke the red disc shrinks to 0.85r, which leaves a white ring 0.15r wide,
			// 2.88 px for size 96.
			canvas.drawCircle(size - r, r, isStroke ? r * 0.85f : r, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(r);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(num, size - r, r * 1.35f, paint);
		}
		return bitmap;
	}
}
