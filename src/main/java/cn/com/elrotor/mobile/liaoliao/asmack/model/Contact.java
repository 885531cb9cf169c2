/*
 * ORMLite maps each Contact to a Contacts row owned by one User through the user_id column.
 * Because Contact is an Element, it can also sit in the department tree next to Department rows.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Contacts")
public class Contact extends Element {
	/**
	 * Assigned by the database on insert, and 0 until then.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Only the User's id is stored in user_id.
	 */
	@DatabaseField(foreign = true, columnName = "user_id")
	private User user;

	/**
	 * The local part of jid.
	 */
	@DatabaseField
	private String username;

	@DatabaseField
	private String jid;

	/**
	 * The dp_id of the contact's Department.
	 */
	@DatabaseField
	private String department_id;

	@DatabaseField
	private String pinyin;

	/**
	 * Set through setSort; this class has no getter for it.
	 */
	@DatabaseField
	private int sort;

	@DatabaseField
	private String avatar;

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getDepartment_id() {
		return department_id;
	}

	public String getPinyin() {
		return pinyin;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setDepartment_id(String department_id) {
		this.department_id = department_id;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
