/*
 * Orders directories first, sorted by lowercase name, then regular files by length in ascending
 * order.
 */
package cn.com.elrotor.android.oasdk.filebrowser.files;

import java.io.File;
import java.util.Comparator;

/**
  * 文件大小排序
 */
public class FileComparatorBySize implements Comparator<File> {

	@Override
	public int compare(File file1, File file2) {
		int compare = -1;
		if(file1.isDirectory() && !file2.isDirectory()){
			return compare;
		}else if(file1.isDirectory() && file2.isDirectory()){
			return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());	
		}else if(!file1.isDirectory() && file2.isDirectory()){
			return 1;
		}else{
				// For two files the longer sorts later and equal lengths give 0, e.g. 10 bytes
				// against 20 bytes returns -1.
				if(file1.length()-file2.length()> 0){
					return 1;
				}else
					return file1.length() == file2.length() ? 0 : compare;
		}
	}

}
