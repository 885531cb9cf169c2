/*
 * Shows a title-less dialog whose only content is a plain list of items. A tap reports the row to
 * the callback and then closes the dialog.
 */
package cn.com.elrotor.mobile.liaoliao.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 列出 items 的对话框，点击一项回调 IDialogCallback.onItemClick(位置)
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, String[] items, final IDialogCallback callback) {
		super(context);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes items directly, since the list has no header rows.
				callback.onItemClick(position);
				dismiss();
			}
		});
		setContentView(list);
	}
}
