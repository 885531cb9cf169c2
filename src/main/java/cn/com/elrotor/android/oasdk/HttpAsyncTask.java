/*
 * Posts a form-encoded request off the main thread and hands the reply text to a MyHttpResponse
 * callback on the main thread. The caller sets the optional progress dialog and the callback, then
 * executes the task with one map. In that map the website entry is the target URL and the other
 * entries become form fields. onPreExecute shows the dialog, doInBackground does the request, and
 * onPostExecute dismisses the dialog and delivers the result, which is null on any failure.
 */
package cn.com.elrotor.android.oasdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.elrotor.mobile.liaoliao.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpAsyncTask extends AsyncTask<HashMap<String, String>, Void, String> {
	private Context mContext;
	private boolean mShowProgress = false;
	private ProgressDialog mDialog;
	private MyHttpResponse mResponse;

	public HttpAsyncTask(Context context) {
		mContext = context;
	}

	public void setShowProgress(boolean show) {
		mShowProgress = show;
	}

	public void setResponseCallback(MyHttpResponse response) {
		mResponse = response;
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgress) {
			// The flag is read only here, once on the main thread, so setShowProgress must be
			// called before execute.
			mDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.loading));
		}
	}

	@Override
	protected String doInBackground(HashMap<String, String>... params) {
		// Only the first map is used, and executing with no map throws here, outside the try.
		HashMap<String, String> map = params[0];
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// The website entry is the URL, not a field, and entries with null values are left
				// out. For example, {website=U, a=1 2, b=null} gives the body a=1+2, with fields
				// in HashMap order.
				if (entry.getKey().equals("website") || entry.getValue() == null) {
					continue;
				}
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(map.get("website")).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 yields null, the same as an exception or a missing website
			// entry.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("HttpAsyncTask", "request failed", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// mDialog stays null when no dialog was asked for.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (mResponse != null) {
			// The result may be null, so the callback has to handle that case.
			mResponse.HttpResponseCallback(result);
		}
	}
}
