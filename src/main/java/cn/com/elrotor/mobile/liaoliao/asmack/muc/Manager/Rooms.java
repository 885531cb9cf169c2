/*
 * Holds the provider contract and the in-memory room record. A Rooms instance carries the name,
 * nickname and jid that RoomManager stores, plus a MultiUserChat handle that is not among the
 * stored columns. The nested room class supplies the content URI, MIME type strings, column names
 * and default sort.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.muc.Manager;

import android.net.Uri;
import android.provider.BaseColumns;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class Rooms {
	public static final String AUTHORITY = "cn.com.elrotor.liaoliao.muc.rooms";

	public String NickName;
	public String RoomJid;
	public MultiUserChat Muc;
	public String RoomName;

	public static final class room implements BaseColumns {
		private room() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/room");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.muc.rooms";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.muc.rooms";
		public static final String DEFAULT_SORT_ORDER = "name DESC";

		public static final String NAME = "name";
		public static final String NICKNAME = "nickname";
		public static final String JID = "jid";
	}

}
