/*
 * Receives the index in the item array of the row tapped in a CustomDialog.
 */
package cn.com.elrotor.mobile.liaoliao.widget;

public interface IDialogCallback {
	void onItemClick(int position);
}
