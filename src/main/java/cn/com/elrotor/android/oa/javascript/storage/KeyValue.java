/*
 * Constants shared by Storage and IMStorageProvider: the authority, the keyvalue collection URI
 * that item URIs extend with a row id, and the key and value column names.
 */
package cn.com.elrotor.android.oa.javascript.storage;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 键值对存储的常量定义
 */
public class KeyValue {
	public static final String AUTHORITY = "cn.com.elrotor.android.oa.javascript.storage.imkeyvalue";
	public static final class KeyInfo implements BaseColumns {
		private KeyInfo() {

		}				
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/keyvalue");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.storage.keyvalues";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.storage.keyvalue";
		/**
		 * SQLite column names ignore case, so "_ID DESC" sorts by the _id primary key, largest
		 * first.
		 */
		public static final String DEFAULT_SORT_ORDER = "_ID DESC";
		public static final String KEY = "key";
		public static final String VALUE = "value";
	}	
}
