/*
 * Exposes one public static RoomManager reference through a static getter.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.muc.Manager;

public class LookManager {

	public static RoomManager roomManager;

	public static RoomManager getRoomManager() {
		return roomManager;
	}

	private void RoomInit() {

	}

}
