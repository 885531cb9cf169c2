/*
 * Records one member of a group room for a User in the MucUsers table. Each row holds the room by
 * the local part of its jid, the member's jid, and the member's affiliation and role.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "MucUsers")
public class MucUser {
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(foreign = true, columnName = "user_id")
	private User user;

	/**
	 * The local part of the room's jid.
	 */
	@DatabaseField
	private String groupid;

	@DatabaseField
	private String jid;

	/**
	 * Affiliation and role are plain text columns, and this class checks no set of allowed values.
	 */
	@DatabaseField
	private String affiliation;

	@DatabaseField
	private String role;

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
