/*
 * Orders directories before files, and within each group older lastModified times come first.
 */
package cn.com.elrotor.android.oasdk.filebrowser.files;

import java.io.File;
import java.util.Comparator;

/**
  * 文件最后修改时间排序
 */
public class FileComparatorByUpdateTime implements Comparator<File> {
	@Override
	public int compare(File file1, File file2) {
		int compare = -1;
		if(file1.isDirectory() && !file2.isDirectory()){
			return compare;
		}else if(!file1.isDirectory() && file2.isDirectory()){
			return 1;
		}else{
			// Applies to two directories as well as two files, and equal timestamps give 0
			// whatever the names.
			if((file1.lastModified()-file2.lastModified()) > 0){
				return 1;
			}else
				return file1.lastModified() == file2.lastModified() ? 0 : compare;
		}
	}

}
