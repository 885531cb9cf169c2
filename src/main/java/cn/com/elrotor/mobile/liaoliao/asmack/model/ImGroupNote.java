/*
 * Keeps one note text per group jid for a User in the ImGroupNotes table. Of the stored values,
 * only the note can be read back through this class.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ImGroupNotes")
public class ImGroupNote {
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(foreign = true, columnName = "user_id")
	private User user;

	@DatabaseField
	private String jid;

	@DatabaseField
	private String note;

	public String getNote() {
		return note;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
