/*
 * Shrinks an image file in two steps, a subsampled decode followed by an exact scale to w × h, so
 * the aspect ratio is not kept; JPEG output uses quality 90.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

	/**
	 * Writes a copy of the image scaled to w x h into dir, under the same file name, and returns
	 * its path; if the image cannot be read or written the original path is returned.
	 */
	public static String reSizeBitmapFile(String path, String dir, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The smaller ratio is used so that neither side falls below its target. Example:
		// 2000×1000 to 200×200 gives min(10, 5) = 5; the decoder rounds this down to a power of
		// two, 4, decodes at 500×250, and the image is then scaled to 200×200.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / w, opts.outHeight / h));
		opts.inJustDecodeBounds = false;
		Bitmap src = BitmapFactory.decodeFile(path, opts);
		if (src == null) {
			return path;
		}
		Bitmap bitmap = reSizeBitmap(src, w, h);
		// The output keeps the source's name, so when dir is the source folder, the original is
		// overwritten.
		File out = new File(dir, path.substring(path.lastIndexOf("/") + 1));
		out.getParentFile().mkdirs();
		Bitmap.CompressFormat format = out.getName().toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				bitmap.compress(format, 90, fos);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return path;
		}
		return out.getAbsolutePath();
	}

	public static Bitmap reSizeBitmap(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
