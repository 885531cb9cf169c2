/*
 * Returns the MIME type for a file name by delegating to DownloadFileService.getMIMEType.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint.DownloadFileService;

public class MimeTypeUtil {

	public static String getMIMEType(String fileName) {
		return DownloadFileService.getMIMEType(fileName);
	}
}
