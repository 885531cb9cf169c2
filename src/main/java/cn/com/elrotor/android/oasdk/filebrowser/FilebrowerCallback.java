/*
 * Callback that receives a chosen File through selectFile.
 */
package cn.com.elrotor.android.oasdk.filebrowser;

import java.io.File;

public interface FilebrowerCallback {
	public void selectFile(File file);
}
