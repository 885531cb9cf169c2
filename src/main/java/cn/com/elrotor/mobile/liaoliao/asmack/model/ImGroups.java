/*
 * Stores a chat group of the User in the ImGroups table: its room jid, display name, kind and sort
 * value.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ImGroups")
public class ImGroups {
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Ties the row to the signed-in account, and only the User's id is stored.
	 */
	@DatabaseField(foreign = true, columnName = "user_id")
	private User user;

	/**
	 * The bare jid of the group's room.
	 */
	@DatabaseField
	private String jid;

	@DatabaseField
	private String name;

	/**
	 * "department" for a department's group.
	 */
	@DatabaseField
	private String type;

	/**
	 * Written through setSort and not readable through this class.
	 */
	@DatabaseField
	private int sort;

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
