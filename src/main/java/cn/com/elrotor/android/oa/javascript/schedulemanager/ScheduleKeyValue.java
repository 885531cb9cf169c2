/*
 * Constants shared by Schedule and ScheduleProvider: the provider authority, the schedule
 * collection URI that item URIs extend with a row id, and the date and info column names.
 */
package cn.com.elrotor.android.oa.javascript.schedulemanager;

import android.net.Uri;
import android.provider.BaseColumns;

public class ScheduleKeyValue {
	public static final String AUTHORITY = "cn.com.elrotor.android.oa.javascript.schedulemanager.ScheduleKeyValue";
	public static final class ScheduleInfo implements BaseColumns {
		private ScheduleInfo() {

		}				
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/schedule");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.storage.schedules";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.storage.schedules";
		/**
		 * The provider's query falls back to this when the caller gives no sort order.
		 */
		public static final String DEFAULT_SORT_ORDER = "date DESC";
		public static final String DATE = "date";
		public static final String INFO = "info";
	}	
}
