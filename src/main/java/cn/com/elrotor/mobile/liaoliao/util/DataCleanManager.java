/*
 * Empties the given folders recursively and keeps the folders themselves.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import java.io.File;

import android.content.Context;

public class DataCleanManager {

	/**
	 * Deletes the files under each given folder; databases and preferences are left alone.
	 */
	public static void cleanApplicationData(Context context, String... dirs) {
		for (String dir : dirs) {
			deleteFiles(new File(dir));
		}
	}

	/**
	 * A folder's contents are deleted before the folder itself, because File.delete fails on a
	 * folder that is not empty; listFiles returns null for a path that is not a readable
	 * directory.
	 */
	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteFiles(f);
			}
			f.delete();
		}
	}
}
