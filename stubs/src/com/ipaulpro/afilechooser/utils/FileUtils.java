// Stand-in for aFileChooser's utils.FileUtils (com.ipaulpro.afilechooser, not on Maven Central):
// the file path behind a file:// or content:// Uri, and the MIME type from the file's extension.
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

public class FileUtils {

	/**
	 * Unlike aFileChooser, which also resolves DocumentsContract document Uris, this stub only
	 * reads the MediaStore DATA column of a content Uri.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	public static String getMimeType(Context context, Uri uri) {
		String path = getPath(context, uri);
		if (path == null) {
			return null;
		}
		int dot = path.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
	}
}
