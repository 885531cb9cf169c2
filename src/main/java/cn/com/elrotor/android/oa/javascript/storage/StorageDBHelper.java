/*
 * Opens KeyValue.db and creates the keyvalue table that IMStorageProvider reads and writes.
 * Raising DATABASE_VERSION runs onUpgrade, which drops the table and every stored pair.
 */
package cn.com.elrotor.android.oa.javascript.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StorageDBHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "KeyValue.db";
	public static final String STORAGE_TABLE_NAME = "keyvalue";

	public StorageDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes _id the rowid, which db.insert returns. Nothing makes key
		// unique, so lookups have to handle duplicate keys.
		db.execSQL("CREATE TABLE " + STORAGE_TABLE_NAME + " ("
				+ KeyValue.KeyInfo._ID + " INTEGER PRIMARY KEY,"
				+ KeyValue.KeyInfo.KEY + " TEXT,"
				+ KeyValue.KeyInfo.VALUE + " TEXT"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + STORAGE_TABLE_NAME);
		onCreate(db);
	}
}
