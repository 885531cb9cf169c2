/*
 * A content provider over the key/value table of StorageDBHelper, addressed as "keyvalue" for
 * every row or "keyvalue/<number>" for one row. The static UriMatcher picks the branch. Item URIs
 * add an "_id=<n>" condition ahead of any caller filter in delete, update and query. Writes notify
 * observers of the URI they touched, and returned cursors watch the query URI, so changes reach
 * registered readers.
 */
package cn.com.elrotor.android.oa.javascript.storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class IMStorageProvider extends ContentProvider {
	/**
	 * Maps _ID, key and value to themselves, limiting which columns a query can request.
	 */
	private static HashMap<String, String> empProjectionMap;
	private static final int KEYVALUE = 1;
	private static final int KEYVALUE_ID = 2;
	private static final UriMatcher sUriMatcher;
	private StorageDBHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Only creates the helper; the database file is opened lazily by the first get*Database
		// call.
		dbHelper = new StorageDBHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		long rowId = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// KEY is the null-column hack, so empty ContentValues still produce a row with key NULL.
		// The uri argument is ignored.
		rowId = db.insert(StorageDBHelper.STORAGE_TABLE_NAME,
				KeyValue.KeyInfo.KEY, initialValues);
		// A failed insert returns -1, so null comes back instead of a row URI; rowId 3 gives
		// .../keyvalue/3.
		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(
					KeyValue.KeyInfo.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		String noteId;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case KEYVALUE:
			count = db.delete(StorageDBHelper.STORAGE_TABLE_NAME, where,
					whereArgs);
			break;

		case KEYVALUE_ID:
			// The "#" pattern guarantees this segment is numeric, e.g. "3" for keyvalue/3.
			noteId = uri.getPathSegments().get(1);
			// Resulting clause: "_id=3", plus " AND (<where>)" only when the caller supplied a
			// filter.
			count = db.delete(StorageDBHelper.STORAGE_TABLE_NAME,
					KeyValue.KeyInfo._ID
							+ "="
							+ noteId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("错误的 URI " + uri);
		}

		// Notification happens whatever count is, including 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri arg0) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case KEYVALUE: {
			qb.setTables(StorageDBHelper.STORAGE_TABLE_NAME);
			qb.setProjectionMap(empProjectionMap);
			break;
		}
		case KEYVALUE_ID: {
			qb.setTables(StorageDBHelper.STORAGE_TABLE_NAME);
			qb.setProjectionMap(empProjectionMap);
			// The row-id restriction is ANDed with the caller's selection.
			qb.appendWhere(KeyValue.KeyInfo._ID + "="
					+ uri.getPathSegments().get(1));
			break;
		}
		default:
			throw new IllegalArgumentException("Uri错误！ " + uri);
		}

		String orderBy;
		// Without a caller order, rows come back newest id first.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = KeyValue.KeyInfo.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// Ties the cursor to this URI so notifyChange on it reaches the cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count = 0;
		String noteId;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case KEYVALUE:
			count = db.update(StorageDBHelper.STORAGE_TABLE_NAME, values,
					where, whereArgs);
			break;
		case KEYVALUE_ID:
			noteId = uri.getPathSegments().get(1);
			// Same filter shape as delete: id first, caller's where appended in parentheses.
			count = db.update(StorageDBHelper.STORAGE_TABLE_NAME, values,
					KeyValue.KeyInfo._ID
							+ "="
							+ noteId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("错误的 URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	static {
		// Unregistered URIs match as NO_MATCH (-1) and make every operation throw.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(KeyValue.AUTHORITY, "keyvalue",
				KEYVALUE);
		sUriMatcher.addURI(KeyValue.AUTHORITY, "keyvalue/#",
				KEYVALUE_ID);
		empProjectionMap = new HashMap<String, String>();		
		empProjectionMap.put(KeyValue.KeyInfo._ID, KeyValue.KeyInfo._ID);
		empProjectionMap.put(KeyValue.KeyInfo.KEY, KeyValue.KeyInfo.KEY);
		empProjectionMap.put(KeyValue.KeyInfo.VALUE, KeyValue.KeyInfo.VALUE);
	}
}
