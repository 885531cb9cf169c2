/*
 * Orders files with directories before regular files, and each group alphabetically by lowercase
 * name.
 */
package cn.com.elrotor.android.oasdk.filebrowser.files;

import java.io.File;
import java.util.Comparator;

/**
  * 文件名称排序
 */
public class FileComparatorByName implements Comparator<File> {

	@Override
	public int compare(File file1, File file2) {
		// Only the cases that mix a directory and a file return fixed signs, e.g. folder "z"
		// against "a.txt" gives -1.
		if(file1.isDirectory() && !file2.isDirectory()){
			return -1;
		}
		if(file1.isDirectory() && file2.isDirectory()){
			return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());	
		}else if(!file1.isDirectory() && file2.isDirectory()){
			return 1;
		}else{
			return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());	
		}
	}

}
