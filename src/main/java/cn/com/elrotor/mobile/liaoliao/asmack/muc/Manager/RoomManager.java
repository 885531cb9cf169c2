/*
 * Keeps an in-memory list of Rooms that mirrors the rows behind Rooms.room.CONTENT_URI and writes
 * every change through the ContentResolver. The constructor fills the list from query(). insert,
 * update and del change the provider first and the list after. update and del find a row by the
 * jid at the given list position, so list order must stay in step with the table.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.muc.Manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.MucException;

import java.util.ArrayList;
import java.util.List;

public class RoomManager {

	public List<Rooms> rooms = new ArrayList<Rooms>();
	private Context context;

	public RoomManager(Context app) {
		context = app;
		RefreshRoomsList();
	}

	private void test() {
		Rooms r = new Rooms();
		r.RoomName = "test1";
		r.NickName = "456";
		r.RoomJid = "221.3232.";
		insert(r);
		query();
		r.NickName = "789";
		try {
			update(r, 1);
		} catch (MucException e) {
			e.printStackTrace();
		}
		query();
		try {
			del(1L);
		} catch (MucException e) {
			e.printStackTrace();
		}
		query();
	}

	/**
	 * Returns the live list itself, so callers see later inserts, updates and removals.
	 */
	public List<Rooms> getRoomsList() {
		return rooms;
	}

	/**
	 * Clears and refills the same list object, so references taken from getRoomsList stay valid.
	 */
	private List<Rooms> RefreshRoomsList() {
		rooms.clear();
		rooms.addAll(query());
		return rooms;
	}

	public void del(long id) throws MucException {
		// The id is the list position plus one, so only 1 to rooms.size() is accepted; id 1
		// removes rooms.get(0) and its row (found by its jid).
		if (id <= 0 || id > rooms.size()) {
			throw new MucException("id error");
		} else {
			context.getContentResolver().delete(Rooms.room.CONTENT_URI, Rooms.room.JID + "=?",
					new String[] { rooms.get((int) (id - 1)).RoomJid });
			rooms.remove((int) (id - 1));
		}
	}

	/**
	 * Uses the same 1-based position rule as del. The row is matched by the jid at that position,
	 * read before rooms.set replaces the entry, so a changed jid in roominfo still updates the
	 * right row.
	 */
	public void update(Rooms roominfo, int id) throws MucException {
		if (id <= 0 || id > rooms.size()) {
			throw new MucException("id error");
		} else {
			ContentValues values = new ContentValues();
			values.put(Rooms.room.NAME, roominfo.RoomName);
			values.put(Rooms.room.NICKNAME, roominfo.NickName);
			values.put(Rooms.room.JID, roominfo.RoomJid);
			context.getContentResolver().update(Rooms.room.CONTENT_URI, values,
					Rooms.room.JID + "=?", new String[] { rooms.get(id - 1).RoomJid });
			rooms.set(id - 1, roominfo);
		}
	}

	/**
	 * Reads columns by index in PROJECTION order (1 name, 2 nickname, 3 jid); _id is fetched but
	 * not kept. Rows arrive sorted by name descending, and an empty table gives an empty list.
	 */
	private List<Rooms> query() {
		List<Rooms> tmp = new ArrayList<Rooms>();

		String[] PROJECTION = new String[] { Rooms.room._ID,
				Rooms.room.NAME, Rooms.room.NICKNAME,
				Rooms.room.JID };

		Cursor c = context.getContentResolver().query(Rooms.room.CONTENT_URI,
				PROJECTION, null, null, Rooms.room.DEFAULT_SORT_ORDER);
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				Rooms r = new Rooms();
				r.RoomName = c.getString(1);
				r.NickName = c.getString(2);
				r.RoomJid = c.getString(3);
				tmp.add(r);
			}
		}
		if (c != null) {
			c.close();
		}
		return tmp;
	}

	public void insert(Rooms roominfo) {
		Uri uri = Rooms.room.CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(Rooms.room.NAME, roominfo.RoomName);
		values.put(Rooms.room.NICKNAME, roominfo.NickName);
		values.put(Rooms.room.JID, roominfo.RoomJid);
		context.getContentResolver().insert(uri, values);

		// A new room goes to the end of the list, while a reload sorts by name descending, so
		// positions can shift after the next refresh.
		rooms.add(roominfo);
	}
}
