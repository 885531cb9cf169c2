/*
 * Screen with two rows that clear either the user's stored messages or application data, including
 * the download folder. Each tap runs a ClearTask off the main thread, with a spinner shown before
 * the work and a toast after it. The database service is fetched in onCreate so it exists before
 * any tap.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint.DownloadFileService;
import cn.com.elrotor.mobile.liaoliao.util.DataCleanManager;

public class AssistActivity extends BaseActivity {
	private LinearLayout clearmsgrecord, clearcachedata;

	ProgressDialog mpDialog;
	private DBservice db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.assistview);
		db = MyApplication.getInstance().getDBservice();
		// Runs after setContentView so findViewById finds the rows, and setTitle uses the title
		// view that super.onCreate built.
		initView();
	}

	private void initView() {
		setTitle("辅助功能");
		clearmsgrecord = (LinearLayout) findViewById(R.id.clearmsgrecord);
		clearcachedata = (LinearLayout) findViewById(R.id.clearcachedata);

		clearmsgrecord.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new ClearTask().execute(0);
			}
		});
		clearcachedata.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new ClearTask().execute(1);
			}
		});

	}

	// 显示进度条
	private void showProgressDialog() {
		// Builds a dialog only when none is showing, so overlapping tasks share one dialog and the
		// first task to finish dismisses it.
		if (mpDialog == null || !mpDialog.isShowing()) {
			mpDialog = new ProgressDialog(this);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.setMessage("请稍候......");
			mpDialog.setIndeterminate(false);
			mpDialog.setCancelable(true); // 设置是否可以通过点击Back键取消或者通过键盘上的Esc键取消
			mpDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (mpDialog != null && mpDialog.isShowing()) {
			mpDialog.dismiss();
		}
	}

	/**
	 * Parameter 0 clears messages and 1 clears application data, while any other value does
	 * nothing yet still shows the success toast.
	 */
	private class ClearTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
			Toast.makeText(AssistActivity.this, "清除成功!",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Integer... params) {

			int action = params[0];
			switch (action) {
			case 0:
				AssistActivity.this.db.clearUserAllMsg();
				break;
			case 1:
				DataCleanManager.cleanApplicationData(AssistActivity.this,
						DownloadFileService.filePath);
				break;

			default:
				break;
			}
			return null;
		}

	}
}
