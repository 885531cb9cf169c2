/*
 * Plain holder for one contact entry with public fields. The constructor sets the jid, username,
 * nickname and avatar to empty strings and the unread count to 0; status and sort stay null until
 * they are set.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

public class RosterItem{
	public int id;
	public int userid;
	public String userjid;
	public String username;
	public String nickname;
	public String status;
	public String avatar;
	public int unreadmessage;

	private String sort;

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public RosterItem(int id,int userId) {
		this.id=id;
		this.userid = userId;
		this.username = "";
		this.unreadmessage = 0;
		this.userjid = "";
		this.nickname = "";
		this.avatar = "";
	}
}
