/*
 * Maps the account to one Users row with its login name, hashed password, jid and profile fields.
 * Other tables point to it through their user_id foreign columns. rosterDate is kept only in
 * memory on the object.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The account signed in on this device. DBservice keeps a copy in the preferences.
 */
@DatabaseTable(tableName = "Users")
public class User {
	/**
	 * Generated on insert. setId lets a copy built elsewhere carry the row's id, so an update by
	 * id reaches the same row.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * The login name, which MeFragment shows as the name and uses to look up the user's roster
	 * row.
	 */
	@DatabaseField
	private String account;

	/**
	 * The MD5 hex of the password, as sent to the server.
	 */
	@DatabaseField
	private String passWord;

	@DatabaseField
	private String jid;

	/**
	 * Kept per account by MyApplication, not in this table.
	 */
	private String rosterDate;

	@DatabaseField
	private String email;

	@DatabaseField
	private String mobile;

	@DatabaseField
	private String departmentPhone;

	@DatabaseField
	private String sex;

	@DatabaseField
	private String note;

	/**
	 * Loaded by MeFragment through AQuery when non-empty, falling back to the default face image.
	 */
	@DatabaseField
	private String avatar;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getRosterDate() {
		return rosterDate;
	}

	public void setRosterDate(String rosterDate) {
		this.rosterDate = rosterDate;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDepartmentPhone() {
		return departmentPhone;
	}

	public void setDepartmentPhone(String departmentPhone) {
		this.departmentPhone = departmentPhone;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
