/*
 * Opens the SQLite file Rooms.db at schema version 1 and owns the table that RoomProvider reads
 * and writes. onCreate builds the table room with an integer primary key _id and text columns
 * name, nickname and jid, all named by Rooms.room. Any version change drops the table and
 * recreates it empty, so stored rooms are lost.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.muc.Manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RoomDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Rooms.db";
	private static final int DATABASE_VERSION = 1;
	public static final String ROOM_TABLE_NAME = "room";

	public RoomDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ROOM_TABLE_NAME + " ("
				+ Rooms.room._ID + " INTEGER PRIMARY KEY,"
				+ Rooms.room.NAME + " TEXT,"
				+ Rooms.room.NICKNAME + " TEXT," + Rooms.room.JID
				+ " TEXT" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + ROOM_TABLE_NAME);
		onCreate(db);
	}
}
