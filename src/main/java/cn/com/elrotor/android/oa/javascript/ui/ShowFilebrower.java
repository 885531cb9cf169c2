/*
 * Lets Filebrower.show hand display of the file picker to another class.
 */
package cn.com.elrotor.android.oa.javascript.ui;

/***
 * @说明: 选择上传文件的回调
 */

public interface ShowFilebrower {

	public void Show();
}
