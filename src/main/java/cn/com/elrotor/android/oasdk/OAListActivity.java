/*
 * Shows a paged, pull-to-refresh list of OA items for one category chosen by the intent's "type"
 * extra: "1" and "3" use the flow-work endpoint and fields, anything else the notify endpoint.
 * Pulling down or resuming reloads page 1; pulling up fetches the next page until count_page is
 * reached. getData posts through HttpAsyncTask, whose callback passes the JSON to parseJsonData,
 * which fills mDataList for the adapter and updates the header count. Tapping an item prepares
 * OAWebView with the item URL and the caller's credentials and opens MainActivity.
 */
package cn.com.elrotor.android.oasdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.oa.webview.OAWebView;
import cn.com.elrotor.mobile.liaoliao.R;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.util.Tools;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OAListActivity extends Activity {

	private PullToRefreshListView mPRList;
	private CustomAdapter mCustomAdapter;
	/**
	 * 1-based page of the latest request; page 1 replaces the list, later pages append to it.
	 */
	private int pageid = 1;
	private Handler handler = new Handler();
	/**
	 * Shared with CustomAdapter by reference, so changes show after notifyDataSetChanged.
	 */
	private ArrayList<DataItem> mDataList = new ArrayList<DataItem>();
	private String mUsername;
	/**
	 * Passed to HttpAsyncTask; onCreate sets it false before onResume sends the first request.
	 */
	private boolean ShowProgress = true;
	private String mPassword;
	private TextView count;
	private String mTotalCount;
	private String mWtype;
	/**
	 * count_page from the last response; pull-up stops once pageid reaches it.
	 */
	private int mTotalPages;
	private String mTitle;
	private int bannerAndMenuHeight = 0;
	private boolean isReload = false;
	/**
	 * Blocks overlapping requests: set when one is sent, cleared when its callback runs.
	 */
	private boolean mDaiBanIsRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		bannerAndMenuHeight = Tools.dip2px(OAListActivity.this, 48);
		mUsername = getIntent().getStringExtra("username");
		mPassword = getIntent().getStringExtra("password");
		// mWtype must be non-null: initView, getData and the adapter all call equals on it.
		mWtype = getIntent().getStringExtra("type");
		mTitle = getIntent().getStringExtra("title");
		setContentView(R.layout.oalist);
		TextView titlername = (TextView) findViewById(R.id.titlername);
		if (!TextUtils.isEmpty(mTitle)) {
			titlername.setText(mTitle);
		}
		ImageView exit = (ImageView) findViewById(R.id.exit);
		exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OAListActivity.this.finish();
			}
		});
		ImageView right = (ImageView) findViewById(R.id.right);
		right.setVisibility(View.INVISIBLE);
		initView();
		ShowProgress = false;
	}

	/**
	 * Same rounding as Tools.dip2px: 48dp at density 2 gives 96.5, truncated to 96.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private void initView() {
		mPRList = (PullToRefreshListView) findViewById(R.id.List);
		// BOTH enables both the pull-down and the pull-up gesture.
		mPRList.setMode(Mode.BOTH);
		// Set a listener to be invoked when the list should be refreshed.
		mPRList.setOnRefreshListener(new OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				Log.e("debug", "onPullDownToRefresh");
				// Pull-down always restarts at page 1.
				isReload = false;
				getData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("debug", "onPullUpToRefresh");
				if(isReload){
					isReload = false;
					getData(true);
				}else{
				// With count_page 3, pull-ups fetch pages 2 and 3, and a further pull shows the
				// no-more toast.
				if (mTotalPages > pageid) {
					pageid++;
					getData(false);
				} else {
					// No request is sent here, so this delayed task ends the pull itself with
					// onRefreshComplete.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(OAListActivity.this, "没有内容了！", Toast.LENGTH_SHORT).show();
							mCustomAdapter.notifyDataSetChanged();
							mPRList.onRefreshComplete();
						}
					}, 300);

				}
				}
			}
		});
		ListView actualListView = mPRList.getRefreshableView();
		mCustomAdapter = new CustomAdapter(this, mDataList);
		actualListView.setAdapter(mCustomAdapter);
		mPRList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id, not position, indexes mDataList because the header view shifts positions
				// by one; header rows report id -1 and fail the id >= 0 check.
				if (mDataList != null && mDataList.size() > 0 && id >= 0
						&& id < mDataList.size()) {
					SharedPreferences sp = getSharedPreferences("fontsetting",OAListActivity.this.MODE_PRIVATE);
					String fontsize = sp.getString("key_fontsetting", "1");
					// The full address is the server base plus the item's URL field; font size
					// uses the same stored setting and default as CustomActivity.
					OAWebView.init(mUsername, mPassword,Constants.OASERVERURL + mDataList.get((int) id).URL,fontsize);
					Intent i = new Intent(OAListActivity.this,MainActivity.class);
					i.putExtra("bottomshow", false);
					i.putExtra("titleshow", false);
					i.putExtra("username", mUsername);
					i.putExtra("password", mPassword);
					// The title for MainActivity follows the category; any other type value passes
					// no title.
					if (mWtype.equals("1")) {
						i.putExtra("title", "待办工作");
					} else if (mWtype.equals("2")) {
						i.putExtra("title", "公告");
					} else if (mWtype.equals("3")) {
						i.putExtra("title", "办结工作");
					}
					startActivity(i);
				}
			}
		});
		// The header row shows the total count between two category-specific labels; parseJsonData
		// fills the count.
		View head_view = LayoutInflater.from(OAListActivity.this).inflate(
				R.layout.totalitem, null);
		count = (TextView) head_view.findViewById(R.id.count);
		TextView tvstart = (TextView) head_view.findViewById(R.id.tvstart);
		TextView tvend = (TextView) head_view.findViewById(R.id.tvend);
		count.setText("");
		if (mWtype.equals("1")) {
			tvstart.setText(R.string.oalisttatal_1);
			tvend.setText(R.string.oalisttatal_3);
		} else if (mWtype.equals("2")) {
			tvstart.setText(R.string.oalisttatal_1);
			tvend.setText(R.string.oalisttatal_6);
		} else if (mWtype.equals("3")) {
			tvstart.setText(R.string.oalisttatal_5);
			tvend.setText(R.string.oalisttatal_4);
		}
		actualListView.addHeaderView(head_view);
	}

	private void getData(boolean first) {
		// Returns silently while a request is pending, so a second pull is dropped, not queued.
		if (mDaiBanIsRefresh) {
			return;
		}
		mDaiBanIsRefresh = true;
		// Pull-down and resume pass first=true to restart at page 1; a pull-up has already
		// advanced pageid.
		if (first || pageid == 1) {
			pageid = 1;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// Types 1 and 3 share the flow-work endpoint and send wtype to tell them apart; other
		// types use the notify endpoint without wtype.
		if (mWtype.equals("1") || mWtype.equals("3")) {
			map.put("website", Constants.OASERVERURL
					+ "/index.php?s=/index/im_flow_work");
			map.put("wtype", mWtype);
		} else {
			map.put("website", Constants.OASERVERURL
					+ "/index.php?s=/index/im_notify_work");
		}
		map.put("page", pageid + "");
		// Fifteen records are requested per page.
		map.put("pagerecord", "15");
		map.put("uname", mUsername);
		map.put("pwd", mPassword);
		Log.e(this.getClass().getSimpleName(),
				"getData website=" + map.get("website"));
		Log.e(this.getClass().getSimpleName(),
				"getData wtype=" + map.get("wtype"));
		Log.e(this.getClass().getSimpleName(), "getData page=" + map.get("page"));
		Log.e(this.getClass().getSimpleName(),
				"getData pagerecord=" + map.get("pagerecord"));
		Log.e(this.getClass().getSimpleName(),
				"getData uname=" + map.get("uname"));
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(ShowProgress);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				// Cleared before parsing so the next pull can fetch even if parsing fails; the
				// adapter check skips responses arriving after onDestroy nulled it.
				mDaiBanIsRefresh = false;
				if (mCustomAdapter != null) {
					parseJsonData(response);
				}
			}
		});
		task.execute(map);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDataList != null) {
			mDataList.clear();
		}
		// With these nulled, late callbacks skip parseJsonData through the adapter check.
		mDataList = null;
		mCustomAdapter = null;
		System.gc();
	}

	private void parseJsonData(String response) {
		Log.e(this.getClass().getSimpleName(), "parseJsonData response=" + response);
		// These defaults make an empty or unreadable response end with a toast of the default
		// message.
		String statecode = "0";
		String message = "网络不稳定，请稍后重试";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("message");
				if (jsonresponse.has("count")) {
					mTotalCount = jsonresponse.getString("count");
				}
				if (jsonresponse.has("count_page")) {
					mTotalPages = jsonresponse.getInt("count_page");
				}
				// A page-1 response replaces the list, which is cleared even when status is not
				// "1".
				if (pageid == 1) {
					mDataList.clear();
				}
				if(count != null){
					count.setText(mTotalCount);
				}
				// Only status "1" adds rows; any other status still refreshes the view and toasts
				// the server message.
				if (statecode.equals("1")) {
					JSONArray data = jsonresponse.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject tmp = data.getJSONObject(i);
						DataItem item = new DataItem();
						if (mWtype.equals("1") || mWtype.equals("3")) {
							item.RUN_NAME = tmp.getString("RUN_NAME");
							item.BEGIN_USER_NAME = tmp
									.getString("BEGIN_USER_NAME");
							item.CREATE_TIME = tmp.getString("CREATE_TIME");
							item.FLOW_NAME = tmp.getString("FLOW_NAME");
							item.URL = tmp.getString("URL");
							// PRCS_FLAG alone is optional: a missing key is caught here and the
							// item keeps its empty default. Any other missing field ends parsing
							// in the outer catch, keeping the items already added.
							try {
								item.PRCS_FLAG = tmp.getString("PRCS_FLAG");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							item.FROM_ID = tmp.getString("FROM_ID");
							item.SUBJECT = tmp.getString("SUBJECT");
							item.BEGIN_DATE = tmp.getString("BEGIN_DATE");
							item.TOP = tmp.getString("TOP");
							item.URL = tmp.getString("url");
						}
						mDataList.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Runs whatever the parse outcome, so the pull indicator stops once any response arrives.
		mCustomAdapter.notifyDataSetChanged();
		mPRList.onRefreshComplete();
		if (!statecode.equals("1")) {
			Toast.makeText(OAListActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onResume() {
		// These are null only before initView; they are set on the first resume too, so the first
		// page loads here, not in onCreate.
		if(mPRList != null && mCustomAdapter != null){
			// Shows the refresh indicator, which parseJsonData ends through onRefreshComplete.
			mPRList.setRefreshing(true);
			getData(true);
		}
		super.onResume();
	}

	/**
	 * Renders mDataList rows through a ViewHolder stored in each row's tag, choosing fields by
	 * mWtype just as parseJsonData does.
	 */
	private class CustomAdapter extends BaseAdapter {

		Context mContext;
		private ArrayList<DataItem> mListData;

		public CustomAdapter(Context context, ArrayList<DataItem> List) {
			mContext = context;
			mListData = List;
		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position is the id, so click handlers receive data indexes; header rows are reported
			// with id -1 by the list's header wrapper.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataItem info = mListData.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.oalistitem, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.msg = (TextView) convertView.findViewById(R.id.msg);
				holder.flag = (TextView) convertView.findViewById(R.id.flag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (mWtype.equals("1") || mWtype.equals("3")) {
				if (!TextUtils.isEmpty(info.RUN_NAME)) {
					holder.title.setText(info.RUN_NAME);
				} else {
					holder.title.setText("");
				}
				// Fields are joined by single spaces, with missing ones empty: flow F, user U and
				// no time give "F U ". The result always contains the spaces, so it is always set.
				String msg = String.format("%s %s %s",
						TextUtils.isEmpty(info.FLOW_NAME) ? "" : info.FLOW_NAME,
						TextUtils.isEmpty(info.BEGIN_USER_NAME) ? ""
								: info.BEGIN_USER_NAME,
						TextUtils.isEmpty(info.CREATE_TIME) ? ""
								: info.CREATE_TIME);
				if (!TextUtils.isEmpty(msg)) {
					holder.msg.setText(msg);
				}
				// The flag label shows only when PRCS_FLAG is exactly "1"; otherwise a recycled
				// row's old label is cleared.
				if (!TextUtils.isEmpty(info.PRCS_FLAG)
						&& info.PRCS_FLAG.equals("1")) {
					holder.flag.setText(R.string.oalistitem_flag1);
				} else {
					holder.flag.setText("");
				}
			} else {
				if (!TextUtils.isEmpty(info.SUBJECT)) {
					holder.title.setText(info.SUBJECT);
				} else {
					holder.title.setText("");
				}

				String msg = String
						.format("%s %s",
								TextUtils.isEmpty(info.FROM_ID) ? ""
										: info.FROM_ID,
								TextUtils.isEmpty(info.BEGIN_DATE) ? ""
										: info.BEGIN_DATE);
				if (!TextUtils.isEmpty(msg)) {
					holder.msg.setText(msg);
				}
				// Notices whose TOP is "1" get the second flag label; others are cleared.
				if (!TextUtils.isEmpty(info.TOP) && info.TOP.equals("1")) {
					holder.flag.setText(R.string.oalistitem_flag2);
				} else {
					holder.flag.setText("");
				}
			}

			return convertView;
		}

		public class ViewHolder {
			public TextView title;
			public TextView flag;
			public TextView msg;
		}
	}

	/**
	 * One row from either endpoint; only its category's fields are filled, the rest stay null
	 * except PRCS_FLAG, which starts empty.
	 */
	class DataItem {

		public String SUBJECT;
		public String FROM_ID;
		public String BEGIN_DATE;
		public String TOP;
		public String URL;
		public String PRCS_FLAG = "";
		public String RUN_NAME;
		public String BEGIN_USER_NAME;
		public String CREATE_TIME;
		public String FLOW_NAME;
	}

}
