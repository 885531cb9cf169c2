/*
 * Receives SetView's requests to hide or show the bottom and title bars.
 */
package cn.com.elrotor.android.oa.javascript.ui;

public interface SetViewShowCallback {

	/**
	 * @param bln 底部栏是否隐藏
	 * @param blnT 标题栏是否隐藏
	 */
	public void setview(final boolean bln, final boolean blnT);
}
