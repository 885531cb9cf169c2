/*
 * An AlertDialog subclass that adds nothing to its parent.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.app.AlertDialog;
import android.content.Context;

public class MyDialog extends AlertDialog {

	public MyDialog(Context context) {
		super(context);
	}
}
