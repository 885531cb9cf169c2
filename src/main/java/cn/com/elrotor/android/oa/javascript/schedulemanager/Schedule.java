/*
 * Exposes a store of schedule text keyed by date to page scripts, reading and writing rows through
 * the content resolver at ScheduleInfo.CONTENT_URI. getId finds a row's _ID by date and drives the
 * other methods. A result of 0 means no row exists, so setItem and setItem2 insert; otherwise they
 * update that one row through its id URI, and removeItem deletes it. Unlike the storage bridge,
 * getItem hands its result straight back to the caller instead of going through a callback.
 */
package cn.com.elrotor.android.oa.javascript.schedulemanager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class Schedule {
	private Context mContext = null;
	public Schedule(Context c,WebView w) {
		mContext = c;
		mWebView = w;
	}
	private WebView mWebView;
	
	@JavascriptInterface
	public void setSchedule(String date,String inifo){
		
	}
	
	/**
	 * Counts every schedule row by querying the whole collection with no projection or filter; a
	 * null cursor yields 0.
	 */
	private long getsize() {
		long size = 0;		
		Cursor c = mContext.getContentResolver().query(ScheduleKeyValue.ScheduleInfo.CONTENT_URI, null, null, null, null);
		if(c != null){
			size = c.getCount();	
			c.close();
		}
		return size;
	}

	@JavascriptInterface
	public String getdate(String index) {
		return "";
	}

	/**
	 * Returns the _ID of the row whose date equals key. When several rows match, the loop leaves
	 * the last one's id. When none match it returns 0, which every caller reads as "no such row".
	 */
	private long getId(String key){
		long id = 0;  
		String[] PROJECTION = new String[] {  
			ScheduleKeyValue.ScheduleInfo._ID,
			ScheduleKeyValue.ScheduleInfo.INFO,  
		};  
		Cursor c = mContext.getContentResolver().query(ScheduleKeyValue.ScheduleInfo.CONTENT_URI, PROJECTION, ScheduleKeyValue.ScheduleInfo.DATE + "=?", new String[]{key} ,null);
		if(c.moveToFirst()){
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				id = c.getInt(0);
			}
		}	
		c.close();

		return id;
	}
	
	@JavascriptInterface
	public String getItem(String key) {
		String value = "";
		String[] PROJECTION = new String[] {  
			ScheduleKeyValue.ScheduleInfo._ID,
			ScheduleKeyValue.ScheduleInfo.INFO,
		};  
		Cursor c = mContext.getContentResolver().query(ScheduleKeyValue.ScheduleInfo.CONTENT_URI, PROJECTION, ScheduleKeyValue.ScheduleInfo.DATE + "=?", new String[]{key} ,null);
		Log.e("Storage","getItem c.getCount()=" + c.getCount());
		if(c.moveToFirst()){
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				int j = c.getInt(0);
				value = c.getString(1);
				Log.e("Storage","key j=" + j);
				Log.e("Storage","key value=" + value);
			}
		}
		c.close();
		return value;
	}
	
	private long setItem2(String key, String value){
		ContentValues values = new ContentValues();			
		values.put(ScheduleKeyValue.ScheduleInfo.DATE, key);
		values.put(ScheduleKeyValue.ScheduleInfo.INFO, value);
		
		Uri task;
		long id = getId(key);
		// Inserting only when no row exists keeps one row per date through this path; otherwise
		// only the row with this id is overwritten.
		if(id == 0){
			task = mContext.getContentResolver().insert(ScheduleKeyValue.ScheduleInfo.CONTENT_URI, values);			
		}else{ 
			task = ContentUris.withAppendedId(ScheduleKeyValue.ScheduleInfo.CONTENT_URI, id);
			mContext.getContentResolver().update(task, values, null, null);
		}
		
		// After an insert this reads the new row id from the returned URI. After an update it
		// returns the same id that was appended, e.g. schedule/4 gives 4.
		id = ContentUris.parseId(task);
		return id;
	}
	
	@JavascriptInterface
	public void setItem(String key, String value) {		
		ContentValues values = new ContentValues();			
		values.put(ScheduleKeyValue.ScheduleInfo.DATE, key);
		values.put(ScheduleKeyValue.ScheduleInfo.INFO, value);
		
		Uri task;
		long id = getId(key);
		if(id == 0){
			task = mContext.getContentResolver().insert(ScheduleKeyValue.ScheduleInfo.CONTENT_URI, values);			
		}else{ 
			task = ContentUris.withAppendedId(ScheduleKeyValue.ScheduleInfo.CONTENT_URI, id);
			mContext.getContentResolver().update(task, values, null, null);
		}
		
		id = ContentUris.parseId(task);
	}

	@JavascriptInterface
	public void removeItem(String key) {
		long id = getId(key);
		Log.e("removeItem","id="+id);
		if(id != 0){
			Uri task = ContentUris.withAppendedId(ScheduleKeyValue.ScheduleInfo.CONTENT_URI, id);
			mContext.getContentResolver().delete(task, null, null);
		}
	}

	@JavascriptInterface
	public void clear() {
		// The collection URI with no selection removes every schedule row.
		mContext.getContentResolver().delete(ScheduleKeyValue.ScheduleInfo.CONTENT_URI, null, null);
	}
}
