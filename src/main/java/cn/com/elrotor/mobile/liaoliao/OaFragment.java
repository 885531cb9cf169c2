/*
 * Shows two OA lists in one fragment and swaps between them: a paged, pull-to-refresh list of
 * index entries fetched from im_index2, and a list of new-action entries fetched from
 * flow_add_url. Both requests go through AQuery ajax with the user's account and the token from
 * MyApplication. Their callbacks refill the ArrayLists that the two inner adapters wrap, then call
 * notifyDataSetChanged. onResume picks which list to show: onRefresh checks the application's OA
 * status and index count, while onNewAction and onBackAction toggle visibility and the
 * MainActivity button. Tapping an entry initialises OAWebView with the credentials and a server
 * URL, then starts the SDK's MainActivity.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.oa.webview.OAWebView;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.Tools;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OaFragment extends Fragment{

    private MyApplication myApp;
    private AQuery aq;
    private View rootView;
    private 	CustomAdapter mIndexAdapter;
    private PullToRefreshListView mPRList;
    private  TextView count;
    /**
     * Total shown in the header, kept as the server's string; it changes only when a reply carries
     * a "count" key.
     */
    private String mTotalCount;
    /**
     * Page count from "count_page"; the pull-up handler compares it with pageid to decide whether
     * another page exists.
     */
    private int mTotalPages;
    /**
     * Page to request next; it is reset to 1 on every fresh load, and parseJsonData clears the
     * list only while it is 1.
     */
    private int pageid = 1;
    private Handler handler = new Handler();


    /**
     * The same list object is handed to CustomAdapter, so clearing or adding here shows up after
     * notifyDataSetChanged.
     */
    private ArrayList<DataItem> mDataList = new ArrayList<DataItem>();

    /**
     * Reset to true in onCreate and set false after the first index reply.
     */
    private boolean isIndexFirst = true;
    /**
     * Lets getNewActionData(true) fetch only until one new-action reply with HTTP 200 arrives.
     */
    private boolean isNewFirst = true;
    private int bannerAndMenuHeight = 0;
    private boolean isReload = false;

	private ListView newActionList;
	private NewActionAdapter newActionAdapter;
	private ArrayList<NewItem> mNewActionDataList = new ArrayList<NewItem>();
	private final int RequestCode_NewAction = 1212;
	private boolean toNewAction = false;
	/**
	 * Static and public, so it is shared across instances; onResume reads it together with
	 * toNewAction to decide whether to stay on the new-action list after returning from a launched
	 * screen.
	 */
	public static boolean newActionIsFinish = false;
	/**
	 * Guard that stops getData from starting a second index request while one is still in flight;
	 * both branches of its callback clear it.
	 */
	private boolean mDaiBanIsRefresh = false;//待办列表请求是否正在进行
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	aq = new AQuery(getActivity());
    	myApp=(MyApplication)getActivity().getApplication();
    	isIndexFirst = true;
    	isNewFirst = true;
        // 48 dp converted to pixels for the current screen density.
        bannerAndMenuHeight = Tools.dip2px(getActivity(), 48);
    }
    
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
						     Bundle savedInstanceState) {
    	
    	rootView = inflater.inflate(R.layout.oafragment, container, false);
    	mPRList = (PullToRefreshListView) rootView.findViewById(R.id.PullToRefreshList);
		newActionList = (ListView)rootView.findViewById(R.id.List);
		// Both init methods need the views found above; the new-action init also sends its first
		// request.
		this.initIndexView();
		this.initNewActionView();
  
        return rootView;
    }

    public void onRefresh() {
		// Returns quietly when called before onCreate or onCreateView has set these fields.
		if (myApp == null || mPRList == null || newActionList == null){
			return;
		}

			// Any OA status other than 1 hides both lists.
			if (myApp.getOaStatus() != 1){
				mPRList.setVisibility(View.GONE);
				newActionList.setVisibility(View.GONE);

			}else {
				// A positive index count shows the paged list and reloads page 1; otherwise the
				// header count is zeroed and the new-action list is shown instead.
				if (myApp.getOaIndex().count > 0){
					onBackAction();
					mPRList.setRefreshing(true);
					getData(true);
				}else {
                    if (count != null){
                        count.setText("0");
                    }
					onNewAction();
				}
			}
			// Cleared on every call, so a later onResume takes the refresh path unless the flag is
			// set again.
			newActionIsFinish = false;

    }
    public void onNewAction() {
    	if (myApp == null || mPRList == null || newActionList == null){
    		return;
    	}
    	mPRList.setVisibility(View.GONE);
		newActionList.setVisibility(View.VISIBLE);
    	// Passing false makes getNewActionData skip its first-load check, so every switch to this
    	// view refetches.
    	getNewActionData(false);
		Activity activity = getActivity();
		if (activity instanceof MainActivity){
			((MainActivity) activity).setOaBackBtn();
		}

	}
    /**
     * 详情：oa列表首页
     */
    public void onBackAction(){
		// Skipped before onCreateView has found the two lists.
		if (mPRList ==null || newActionList == null)return;
    	mPRList.setVisibility(View.VISIBLE);
		newActionList.setVisibility(View.GONE);
		Activity activity = getActivity();
		if (activity instanceof MainActivity){
			((MainActivity) activity).setOaRestBtn();
		}
    }
    
    @SuppressLint("ResourceAsColor")
	private void initNewActionView(){
		newActionAdapter = new NewActionAdapter(getActivity(),mNewActionDataList);
		View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.totalitem_add_oa, null);
		// The header is added before setAdapter, and it takes position 0, which is why clicks are
		// filtered by id rather than by position.
		newActionList.addHeaderView(convertView);
		newActionList.setAdapter(newActionAdapter);
		newActionList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//点击表头时id为-1
				if (id < 0 || id >= mNewActionDataList.size()) {
					return;
				}
		        //跳转到OA webView
		    	OAWebView.init(DBservice.getUser().getAccount(), DBservice.getUser().getPassWord(), Constants.OASERVERURL + mNewActionDataList.get((int)id).url+"/cache_manifest/"+System.currentTimeMillis());
		    	
		    	Intent i = new Intent(getActivity(), cn.com.elrotor.android.oasdk.MainActivity.class);
		    	i.putExtra("bottomshow", false);
		    	i.putExtra("titleshow", false);
		    	i.putExtra("title", "新建"+mNewActionDataList.get((int)id).title);
				i.putExtra("username", DBservice.getUser().getAccount());
				i.putExtra("password", DBservice.getUser().getPassWord());
		    	
				newActionIsFinish = false;
				// Tells onResume that this launch happened, so it returns to the new-action list
				// rather than refreshing the index.
				toNewAction = true;
		    	startActivity(i);
			}
    		
    	});
		getNewActionData(true);
	}
    private void getNewActionData(boolean isfirst){
    	// Sends the request when nothing has loaded yet, or whenever the caller is not the
    	// first-time init.
    	if(isNewFirst||!isfirst){
    		String url = Constants.OASERVERURL + "/index.php?s=/index/flow_add_url";
        	Map<String, Object> params = new HashMap<String, Object>();
        	params.put("uname", DBservice.getUser().getAccount());
        	params.put("token", myApp.getOaMessage());
        	aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
        		@Override
    			public void callback(String url, JSONObject json, AjaxStatus status) {
    				if (status.getCode() == 200 && json != null) {
    					// Cleared on any 200 reply with a body, even if "status" is not 1.
    					isNewFirst = false; 
    					Log.e("oa","newaction json =" + json.toString());
        				try {
							int message_status = json.getInt("status");
							// Only status 1 replaces the list; other statuses and JSON errors
							// leave the previous entries shown.
							if (message_status == 1) {
		        				mNewActionDataList.clear();
		        				
		        				JSONArray array = json.getJSONArray("message");
		        	        	for(int i = 0;i < array.length();i++){
		        	        		JSONObject obj = array.getJSONObject(i);
		        	        		NewItem item = new NewItem();
		        	        		item.title = obj.getString("title");
		        	        		item.url = obj.getString("url");
		        	        		mNewActionDataList.add(item);
		        	        	}
		        	        	if (newActionAdapter != null){
		        	        		newActionAdapter.notifyDataSetChanged();
		        	        	}
		        				return;
		        			}
						} catch (JSONException e) {
							e.printStackTrace();
						}
    					

    				}
    			}
    		});
    	}
    }
    private void initIndexView(){

        // BOTH enables pull-down (reload page 1) and pull-up (next page).
        mPRList.setMode(PullToRefreshBase.Mode.BOTH);
        mPRList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    Log.e("debug", "onPullDownToRefresh");
	                //进行下拉刷新的方法

                getData(true);
                // A pull-down also drops any pending reload request, since it already starts from
                // page 1.
                isReload = false;
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("debug", "onPullUpToRefresh");
             
                    // While isReload is set, a pull-up reloads from page 1 instead of paging.
                    if(isReload){
                        getData(true);
                        isReload = false;
                        return;
                    }
                    
                    // Example: with count_page 3 and pageid 1, a pull-up asks for page 2; at
                    // pageid 3 it falls through to the toast.
                    if(mTotalPages > pageid){
                        pageid++;
                        getData(false);
                    }else{
                        // No request is sent here, so onRefreshComplete must be called to end the
                        // pull indicator; it runs 300 ms later on the main-thread handler.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "没有内容了！", Toast.LENGTH_SHORT).show();
                                mIndexAdapter.notifyDataSetChanged();
                                mPRList.onRefreshComplete();
                            }
                        }, 300);
                    }
                    
                    
               
            }
        });
        ListView actualListView = mPRList.getRefreshableView();
        mIndexAdapter = new CustomAdapter(getActivity(),mDataList);
        actualListView.setAdapter(mIndexAdapter);
        mPRList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		        //跳转到OA webView
		        if (mDataList != null && mDataList.size()>0 && id >= 0 && id < mDataList.size()) {
		        	OAWebView.init(DBservice.getUser().getAccount(), DBservice.getUser().getPassWord(), Constants.OASERVERURL + mDataList.get((int)id).URL);
			    	Intent i = new Intent(getActivity(), cn.com.elrotor.android.oasdk.MainActivity.class);
			    	i.putExtra("bottomshow", false);
			    	i.putExtra("titleshow", false);
					i.putExtra("username", DBservice.getUser().getAccount());
					i.putExtra("password", DBservice.getUser().getPassWord());
			    	startActivity(i);
		        }
		        
			}
    		
    	});
        
        View head_view = LayoutInflater.from(getActivity()).inflate(R.layout.totalitem, null);
        //初始化header内容
		count = (TextView)head_view.findViewById(R.id.count);
        TextView tvstart = (TextView)head_view.findViewById(R.id.tvstart);
        TextView tvend= (TextView)head_view.findViewById(R.id.tvend);
    	// The count stays blank until the first reply; tvstart and tvend hold fixed text around
    	// it.
    	count.setText("");

        tvstart.setText(R.string.oalisttatal_1);
        tvend.setText(R.string.oalisttatal_7);

		actualListView.addHeaderView(head_view);
    }
    private void getData(boolean isfresh){

		// A call made while a request is pending is dropped without feedback.
		if (this.mDaiBanIsRefresh) {
			return;
		}
		
    	
		mDaiBanIsRefresh = true;

    	// A fresh load always restarts at page 1; a next-page call keeps the pageid the pull-up
    	// handler just incremented.
    	if(isfresh || pageid == 1){
    			pageid = 1;
        }
    	String url = Constants.OASERVERURL + "/index.php?s=/index/im_index2";
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("uname", DBservice.getUser().getAccount());
        // Fixed page size of 15 records per request.
        params.put("pagerecord", 15);
    	params.put("token", myApp.getOaMessage());
    	params.put("page", pageid);
    	aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
    		@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
    			// Both branches clear the in-flight flag before touching the UI, so later pulls
    			// can start a new request.
    			if (status.getCode() == 200&&json!=null) {
    				//网络正常
            		isIndexFirst = false;
					mDaiBanIsRefresh = false;
    				parseJsonData(json);
    				
    			}else {
    				isIndexFirst = false;
					mDaiBanIsRefresh = false;
    				//网络不正常
    				mIndexAdapter.notifyDataSetChanged();
					mPRList.onRefreshComplete();
					Toast.makeText(getActivity(), "网络连接不可用，请检查手机网络信号", Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
    }
    private void parseJsonData(JSONObject jsonresponse){
    	// Starts at 0 so that if parsing throws before "status" is read, the default message is
    	// shown as a toast.
    	int statecode = 0;
    	String message = "网络不稳定，请稍后重试";
    	
    	try {
    		statecode = jsonresponse.getInt("status");
    		if(jsonresponse.has("count")){
                mTotalCount = jsonresponse.getString("count");
            }
            if(jsonresponse.has("count_page")){
                mTotalPages = jsonresponse.getInt("count_page");
            }
            // Page 1 replaces the list; later pages append to it. Example: page 1 brings 15 items,
            // and page 2 adds up to 15 more after them.
            if(pageid == 1)mDataList.clear();
            if (count != null) {
            	count.setText(mTotalCount);
			}
            
    		if(statecode == 1){
    			
    			Log.e("debug", "comparator oa jsonresponse="+ jsonresponse.toString());
    			
                String msg = jsonresponse.getString("message");
		        // "message" is read as a string that itself holds a JSON array, so it is parsed a
		        // second time here.
		        JSONArray data = new JSONArray(msg);
		        for(int i = 0;i < data.length();i++){
		        	JSONObject tmp = data.getJSONObject(i);
		            DataItem item = new DataItem();
		            item.top = tmp.getString("top");
		            item.SEND_TIME = tmp.getString("SEND_TIME");
		            item.rnd_str = tmp.getString("rnd_str");
		            item.URL = tmp.getString("URL");
		            item.CONTENT = tmp.getString("CONTENT");
		            item.TYPE = tmp.getString("TYPE");
		            mDataList.add(item);
		        }
    		}else{
                // For any status other than 1, the server's own message replaces the default toast
                // text.
                message = jsonresponse.getString("message");
            }

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
			// Runs after both success and error, so the list redraws and the pull indicator always
			// ends.
			mIndexAdapter.notifyDataSetChanged();
			mPRList.onRefreshComplete();
			
	    	if(statecode != 1)Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    	
    }
    /**
     * One index row; each field is copied from the JSON key of the same name. CustomAdapter
     * displays CONTENT, SEND_TIME and top, and a click opens URL.
     */
    class DataItem{
		public String top;
    	public String SEND_TIME;
    	public String rnd_str;
    	public String URL;
        public String CONTENT;
        public String TYPE;
    }
    private class CustomAdapter extends BaseAdapter{
     /**
      * Same instance as the fragment's mDataList, not a copy.
      */
     private ArrayList<DataItem> mListData;
     Context mContext;
     
      
        public CustomAdapter(Context context,ArrayList<DataItem> List){
          super();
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
          // The position doubles as the id, which the fragment's click handlers use to index the
          // list.
          return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder holder;
         
         DataItem info = mListData.get(position);
			
         // Rows are inflated once and their TextViews cached in a ViewHolder tag, so recycled rows
         // skip findViewById.
         if(convertView == null){
    	   holder = new ViewHolder();
		   convertView = LayoutInflater.from(mContext).inflate(R.layout.oalistitem, null);
	       holder.title = (TextView) convertView.findViewById(R.id.title);
	       holder.msg   = (TextView) convertView.findViewById(R.id.msg);
           holder.flag = (TextView) convertView.findViewById(R.id.flag);
	       
	       convertView.setTag(holder);
	       
	      }else{
	    	holder = (ViewHolder)convertView.getTag();
	      }
         
        if (!TextUtils.isEmpty(info.CONTENT)) {
        	holder.title.setText(info.CONTENT);
		}
        
        if (!TextUtils.isEmpty(info.SEND_TIME)) {
        	holder.msg.setText(info.SEND_TIME);
		}
        
        // A top value of "1" shows the flag string; anything else clears it, since recycled rows
        // may still hold the old flag.
        if (!TextUtils.isEmpty(info.top) && info.top.equals("1")) {
			holder.flag.setText(R.string.oalistitem_flag1);
		}else {
			holder.flag.setText("");
		}

         return convertView;
        }
     public class ViewHolder{
          public TextView title;
          public TextView msg;
          public TextView flag;
     }
    }
    /**
     * One new-action entry: title is shown in the row and prefixed in the launched screen's title,
     * and url is appended to the server address.
     */
    class NewItem{
    	public String title;
    	public String url;
    }
    private class NewActionAdapter extends BaseAdapter{
        private ArrayList<NewItem> mListData;
        Context mContext;
        
         
           public NewActionAdapter(Context context,ArrayList<NewItem> List){
             super();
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
             return position;
           }

           @Override
           public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            NewItem info = mListData.get(position);
   			
            if(convertView == null){
       	   holder = new ViewHolder();
   		   convertView = LayoutInflater.from(mContext).inflate(R.layout.oanewactionitem, null);
   	       holder.title = (TextView) convertView.findViewById(R.id.title);
   	       
   	       convertView.setTag(holder);
   	       
   	      }else{
   	    	holder = (ViewHolder)convertView.getTag();
   	      }

            // Only the title view is bound; the holder's other fields stay unset for this layout.
            holder.title.setText(info.title);
            
            
            return convertView;
           }
        public class ViewHolder{
             public TextView title;
             public TextView msg;
             public TextView flag;
        }
       }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    }
	@Override
	public void onResume() {
		// After returning from a screen launched from the new-action list, the fragment stays on
		// that list unless newActionIsFinish was set meanwhile; otherwise it runs the full
		// refresh.
		if (!newActionIsFinish && toNewAction) {
			onNewAction();
		} else {
			onRefresh();
		}
		// Both flags are cleared so a later resume does not repeat this choice.
		newActionIsFinish = false;
		toNewAction = false;
		super.onResume();
	}
}
