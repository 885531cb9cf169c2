/*
 * Stores a contact's card details in the ContactVCards table. The card is linked to its Contact by
 * a plain integer id, not by a foreign field.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ContactVCards")
public class ContactVCard {
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * The id of the Contact this card belongs to.
	 */
	@DatabaseField
	private int contactid;

	@DatabaseField
	private String avatar;

	@DatabaseField
	private String mobile;

	@DatabaseField
	private String sex;

	@DatabaseField
	private String departmentPhone;

	@DatabaseField
	private String email;

	@DatabaseField
	private String note;

	/**
	 * ORMLite needs a no-argument constructor to build the objects it reads.
	 */
	public ContactVCard() {

	}

	/**
	 * Pass Contact.getId() of a saved contact, since an unsaved one still has id 0.
	 */
	public ContactVCard(int contactid) {
		this.contactid = contactid;
	}

	public void setContactid(int contactid) {
		this.contactid = contactid;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getDepartmentPhone() {
		return departmentPhone;
	}

	public void setDepartmentPhone(String departmentPhone) {
		this.departmentPhone = departmentPhone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
