/*
 * Creates and versions the local Schedule.db SQLite file, which holds one table of schedule rows
 * with an id, a date text and an info text. SQLiteOpenHelper calls onCreate on first open and
 * calls onUpgrade when DATABASE_VERSION rises.
 */
package cn.com.elrotor.android.oa.javascript.schedulemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScheduleDBHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "Schedule.db";
	public static final String SCHEDULE_TABLE_NAME = "schedule";

	public ScheduleDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Declaring _ID as INTEGER PRIMARY KEY makes it the rowid, so an insert without an id gets
		// the next number.
		db.execSQL("CREATE TABLE " + SCHEDULE_TABLE_NAME + " ("
				+ ScheduleKeyValue.ScheduleInfo._ID + " INTEGER PRIMARY KEY,"
				+ ScheduleKeyValue.ScheduleInfo.DATE + " TEXT,"
				+ ScheduleKeyValue.ScheduleInfo.INFO + " TEXT"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising DATABASE_VERSION therefore drops every stored schedule row before the table is
		// made again.
		db.execSQL("DROP TABLE IF EXISTS " + SCHEDULE_TABLE_NAME);
		onCreate(db);
	}
}
