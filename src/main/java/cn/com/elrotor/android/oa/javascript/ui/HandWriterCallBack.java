/*
 * Lets HandWriter.show hand the signature screen to another class.
 */
package cn.com.elrotor.android.oa.javascript.ui;

public interface HandWriterCallBack {

	/**
	 * 显示手写签名界面
	 */
	public void Show();

}
