/*
 * Gives page scripts a key/value store backed by the keyvalue content provider. setItem,
 * removeItem and clear act at once on the calling thread. getSize, getkey and getItem only post a
 * message carrying the callback name to handler. handler runs on the looper of the thread that
 * built the Storage. There it runs the query and reports the result with
 * mWebView.loadUrl("javascript:<callback>(<result>)"), so WebView work stays on that thread.
 */
package cn.com.elrotor.android.oa.javascript.storage;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过JS接口和本地存储进行交互，提供数据操作接口.
 */
public class Storage {
	private Context mContext = null;
	public Storage(Context c,WebView w) {
		mContext = c;
		mWebView = w;
	}
	private WebView mWebView;
	
	private String mCallbackGetSize = null;
	private String mCallbackGetItem = null;
	private String mCallbackGetKey = null;
	
	/**
	 * 处理查询请求并把结果回调给JS
	 */
	Handler handler = new Handler() { 
		// The callback name comes from each message's Bundle, so overlapping requests each answer
		// their own callback.
		public void handleMessage(Message msg) {
			String value;
			switch (msg.what) {
				case mStorageGetSize:
					long size = getsize();
					Log.e("Storage", "handleMessage size=" + size + "");		
					// The size is wrapped in single quotes, so the script gets a string, e.g.
					// cb('3').
					mWebView.loadUrl("javascript:"+msg.getData().getString("callback")+"('"+size+"')");
					break;
				case mStorageGetItem:
					value = getItem((String) msg.obj);
					Log.e("Storage", "handleMessage keyvalue.length()=" + value.length() + "");
					Log.e("Storage", "handleMessage keyvalue=" + value + "");		
					// JSONObject.quote turns the JSON text into a JavaScript string literal with
					// escaped quotes, so the callback receives a string to parse.
					mWebView.loadUrl("javascript:"+msg.getData().getString("callback")+"("+JSONObject.quote(value)+")");
					break;
				case mStorageGetKey:						
					// arg1 carries the parsed index, which is turned back into text for the
					// private getkey.
					String index = "" + msg.arg1;
					value = getkey(index);
					Log.e("Storage", "handleMessage key=" +value + "");	 
					mWebView.loadUrl("javascript:"+msg.getData().getString("callback")+"("+JSONObject.quote(value)+")");
					break;
				default:
					break;
				
			}
		}
	};
	
	/**
	 * What codes that tell handleMessage which query to run.
	 */
	private static final int mStorageGetSize = 200;
	private static final int mStorageGetItem = 201;
	private static final int mStorageGetKey = 202;


	private long getsize() {
		long size = 0;
		Cursor c = mContext.getContentResolver().query(KeyValue.KeyInfo.CONTENT_URI, null, null, null, null);
		if(c != null){
			size = c.getCount();	
			c.close();
		}
		return size;
	}

	@JavascriptInterface
	public void getSize(String callback){
		mCallbackGetSize = callback;
		Message msg = handler.obtainMessage(mStorageGetSize);
		msg.getData().putString("callback", callback);
		handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void getkey(String index, String callback) {
		int id = 0;
		try {
			id = Integer.valueOf(index);
		} catch (Exception e) {
			return ;
		}
		mCallbackGetKey = callback;
		Message msg = new Message();  
		msg.arg1=id; 
		msg.what = mStorageGetKey;
		msg.getData().putString("callback", callback);
        handler.sendMessage(msg);  
	}

	private String getkey(String index) {
		// Returns {"id":...,"key":...}, or "{}" for a non-numeric index or one above the row
		// count. Index 0 passes that check, but moveToPosition(-1) fails, so only "id" is set.
		// With stored ids 2, 5 and 9, index 2 reads position 1 and returns the key of row 5.
		JSONObject key = new JSONObject();
		int id = 0;
		
		try {
			id = Integer.valueOf(index);
		} catch (Exception e) {
			return key.toString();
		}
		if(id > getsize()){
			return key.toString();
		}else{
			try {
				key.put("id", "" + id);										
				String[] PROJECTION = new String[] {  
					KeyValue.KeyInfo._ID,
					KeyValue.KeyInfo.KEY,  
				};  
				// the id-th key (from 1) in the order the keys were stored, whatever rows were removed before it
				Cursor c = mContext.getContentResolver().query(KeyValue.KeyInfo.CONTENT_URI, PROJECTION, null, null, KeyValue.KeyInfo._ID);
				Log.e("Storage","key c.getCount()=" + c.getCount());
				if(c.moveToPosition(id - 1)){
					int j = c.getInt(0);
					String storedKey = c.getString(1);
					Log.e("Storage","key j=" + j);
					Log.e("Storage","key storedKey=" + storedKey);
					key.put("key", storedKey);
				}	
				c.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return key.toString();
		}
	}
	
	/**
	 * Returns the _ID of the last row whose key matches, or 0 when none does; setItem and
	 * removeItem use 0 to mean absent.
	 */
	private long getId(String key){
		long id = 0;  
		String[] PROJECTION = new String[] {  
			KeyValue.KeyInfo._ID,
			KeyValue.KeyInfo.VALUE,  
		};  
		Cursor c = mContext.getContentResolver().query(KeyValue.KeyInfo.CONTENT_URI, PROJECTION, KeyValue.KeyInfo.KEY + "=?", new String[]{key} ,null);
		Log.e("Storage","getItem c.getCount()=" + c.getCount());
		if(c.moveToFirst()){
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				id = c.getInt(0);
				Log.e("Storage","getId id="+id);
			}
		}	
		c.close();
		return id;
	}

	/* 结构为{"key":"aa", "value":"1"}  */
	@JavascriptInterface
	public void getItem(String key,String Callback) {
		//交给handler处理，结果通过回调返回给JS
		mCallbackGetItem = Callback;
		Message msg = new Message();  
		msg.obj=key; 
		msg.what = mStorageGetItem;
		msg.getData().putString("callback", Callback);
        handler.sendMessage(msg);  
	}
	//获取item具体实现
	private String getItem(String key) {
		// Always includes "key". "value" is added only when a row matches, so a missing key gives
		// {"key":"aa"}; with duplicates the last row read wins.
		JSONObject value = new JSONObject();
		try {
			value.put("key", key);										
			String[] PROJECTION = new String[] {  
				KeyValue.KeyInfo._ID,
				KeyValue.KeyInfo.VALUE,  
			};  
			Cursor c = mContext.getContentResolver().query(KeyValue.KeyInfo.CONTENT_URI, PROJECTION, KeyValue.KeyInfo.KEY + "=?", new String[]{key} ,null);
			Log.e("Storage","getItem c.getCount()=" + c.getCount());
			if(c.moveToFirst()){
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);
					int j = c.getInt(0);
					String storedValue = c.getString(1);
					Log.e("Storage","key j=" + j);
					Log.e("Storage","key storedValue=" + storedValue);
					value.put("value", storedValue);
				}
			}
			c.close();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value.toString();
	}
	
	@JavascriptInterface
	public void setItem(String key, String value) {
		Log.e("Storage", "setitem key=" + key+ ";value="+value);
		ContentValues values = new ContentValues();			
		values.put(KeyValue.KeyInfo.KEY, key);
		values.put(KeyValue.KeyInfo.VALUE, value);
		
		long id = getId(key);
		Log.e("Storage", "setitem id=" + id);
		// Updating the existing row by id keeps a key from gaining a second row through this path.
		if(id == 0){
			mContext.getContentResolver().insert(KeyValue.KeyInfo.CONTENT_URI, values);			
		}else{ 
			Uri uri = ContentUris.withAppendedId(KeyValue.KeyInfo.CONTENT_URI, id);
			mContext.getContentResolver().update(uri, values, null, null);
		}
	}

	@JavascriptInterface
	public void removeItem(String key) {
		// Deletes only the row getId picked; an unknown key does nothing.
		long id = getId(key);
		if(id != 0){
			Uri uri = ContentUris.withAppendedId(KeyValue.KeyInfo.CONTENT_URI, id);
			mContext.getContentResolver().delete(uri, null, null);
		}
	}

	@JavascriptInterface
	public void clear() {
		// No selection, so every key/value row is removed.
		mContext.getContentResolver().delete(KeyValue.KeyInfo.CONTENT_URI, null, null);
	}
	
}
