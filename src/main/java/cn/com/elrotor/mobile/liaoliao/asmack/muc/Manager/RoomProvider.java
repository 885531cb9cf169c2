/*
 * Serves the room table to the ContentResolver from the database opened by RoomDBHelper. The
 * UriMatcher tells a path of room (the whole table) from room/<number> (one row). For the
 * single-row form, delete, update and query add an _id condition taken from the second path
 * segment. Every write notifies observers, and query cursors register on their URI, so listeners
 * can reload after changes.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.muc.Manager;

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

public class RoomProvider extends ContentProvider {
	private RoomDBHelper dbHelper;

	private static final int ROOM = 1;
	private static final int ROOM_ID = 2;
	private static final UriMatcher sUriMatcher;

	/**
	 * Maps each public column name to itself. When it is given to SQLiteQueryBuilder, query
	 * projections are limited to these four columns.
	 */
	private static HashMap<String, String> empProjectionMap;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(Rooms.AUTHORITY, "room", ROOM);
		sUriMatcher.addURI(Rooms.AUTHORITY, "room/#", ROOM_ID);

		empProjectionMap = new HashMap<String, String>();
		empProjectionMap.put(Rooms.room._ID, Rooms.room._ID);
		empProjectionMap.put(Rooms.room.NAME, Rooms.room.NAME);
		empProjectionMap
				.put(Rooms.room.NICKNAME, Rooms.room.NICKNAME);
		empProjectionMap.put(Rooms.room.JID, Rooms.room.JID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new RoomDBHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sld = dbHelper.getWritableDatabase();
		// The null-column hack "name" lets an empty ContentValues still insert a row. SQLite
		// returns -1 on failure, which falls through to the null return; row 5 yields CONTENT_URI
		// with 5 appended.
		long rowId = sld.insert(RoomDBHelper.ROOM_TABLE_NAME, "name", values);
		if (rowId > 0) {
			Uri noteUri = ContentUris
					.withAppendedId(Rooms.room.CONTENT_URI,
							rowId);
			getContext().getContentResolver().notifyChange(
					noteUri, null);
			return noteUri;
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case ROOM:
			count = db.delete(RoomDBHelper.ROOM_TABLE_NAME,
					selection, selectionArgs);
			break;

		case ROOM_ID:
			// For a path room/7 the segments are room and 7, so index 1 is the row id.
			String noteId = uri.getPathSegments().get(1);
			// With selection "jid=?" this becomes "_id=7 AND (jid=?)"; an empty selection leaves
			// just "_id=7".
			count = db.delete(RoomDBHelper.ROOM_TABLE_NAME,
					Rooms.room._ID + "=" + noteId
							+ (
					!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
							: ""), selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("错误的 URI " + uri);
		}
		// Notifies on the URI that was passed in, so cursors registered on it see the change.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case ROOM:
			count = db.update(RoomDBHelper.ROOM_TABLE_NAME, values,
					selection, selectionArgs);
			break;

		case ROOM_ID:
			String noteId = uri.getPathSegments().get(1);
			count = db.update(RoomDBHelper.ROOM_TABLE_NAME, values,
					Rooms.room._ID + "=" + noteId
							+ (
					!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
							: ""), selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("错误的 URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case ROOM:
			qb.setTables(RoomDBHelper.ROOM_TABLE_NAME);
			qb.setProjectionMap(empProjectionMap);
			break;

		case ROOM_ID:
			qb.setTables(RoomDBHelper.ROOM_TABLE_NAME);
			qb.setProjectionMap(empProjectionMap);
			qb.appendWhere(Rooms.room._ID + "="
					+ uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Uri错误！ " + uri);
		}

		String orderBy;
		// A null or empty sortOrder falls back to Rooms.room.DEFAULT_SORT_ORDER, which is name
		// DESC.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = Rooms.room.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(
				db,
				projection,
				selection,
				selectionArgs,
				null,
				null,
				orderBy
		);
		// Registers the cursor on the request URI, so changes notified on it or on its child row
		// URIs reach the cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
}
