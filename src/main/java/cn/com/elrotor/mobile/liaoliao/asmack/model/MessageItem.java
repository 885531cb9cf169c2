/*
 * Maps one chat message to a row of the ORMLite table Messages, with the linked User stored in the
 * foreign key column user_id and loaded back on read. Every field except divide_time is persisted.
 * A static helper wraps outgoing text in fixed HTML markup. Two formatting methods turn the stored
 * epoch-millisecond date into a display label whose shape depends on the TimeConvert checks.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

import cn.com.elrotor.mobile.liaoliao.util.TimeConvert;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Messages")
public class MessageItem {
	@DatabaseField
	private int transferflag;

	@DatabaseField
	private String Form;

	@DatabaseField
	private String To;

	@DatabaseField
	private String Language;

	@DatabaseField
	private String Type;

	/**
	 * ORMLite fills this in when the row is created because generatedId is set; an unsaved object
	 * keeps 0.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Nullable foreign key. foreignAutoRefresh makes ORMLite load the User row whenever a message
	 * is read, so the returned object has its fields filled, not just its id.
	 */
	@DatabaseField(canBeNull = true, foreign = true, columnName = "user_id", foreignAutoRefresh = true)
	private User user;

	@DatabaseField
	private String body;

	@DatabaseField
	private String PacketID;

	@DatabaseField
	private int messageflag;

	@DatabaseField
	private long date;

	@DatabaseField
	private String filetype;

	@DatabaseField
	private String communicate;

	@DatabaseField
	private int group;

	/**
	 * This field is not annotated, so it is never stored and is false again after every load.
	 */
	private boolean divide_time = false;

	@DatabaseField
	private boolean isread = false;

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getForm() {
		return Form;
	}

	public void setForm(String form) {
		Form = form;
	}

	public String getTo() {
		return To;
	}

	public void setTo(String to) {
		To = to;
	}

	public String getLanguage() {
		return Language;
	}

	public void setLanguage(String language) {
		Language = language;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public String getPacketID() {
		return PacketID;
	}

	public void setPacketID(String packetID) {
		PacketID = packetID;
	}

	public int getMessageflag() {
		return messageflag;
	}

	public void setMessageflag(int messageflag) {
		this.messageflag = messageflag;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public int getTransferflag() {
		return transferflag;
	}

	public void setTransferflag(int transferflag) {
		this.transferflag = transferflag;
	}

	public String getCommunicate() {
		return communicate;
	}

	public void setCommunicate(String communicate) {
		this.communicate = communicate;
	}

	public MessageItem() {

	}

	public MessageItem(User user, String communicate) {

	}

	private static String prebody = "<HTML><BODY><P ALIGN=\"left\"><FONT FACE=\"微软雅黑\" SIZE=\"14\" COLOR=\"#000000\" LETTERSPACING=\"0\" KERNING=\"1\">";
	private static String endbody = "</FONT></P></BODY></HTML>";

	/**
	 * Wraps the text in one left-aligned HTML paragraph with a fixed font face, size 14 and black
	 * colour. For "hi" the result is prebody + "hi" + endbody.
	 */
	public static String getSendBody(String str) {
		return prebody + str + endbody;
	}

	public boolean isIsread() {
		return isread;
	}

	public void setIsread(boolean isread) {
		this.isread = isread;
	}

	public boolean isDivide_time() {
		return divide_time;
	}

	public void setDivide_time(boolean divide_time) {
		this.divide_time = divide_time;
	}

	/**
	 * Returns "" when date is 0 or negative. Otherwise the TimeConvert checks run in order and the
	 * first true one picks the label. The same day gives an AM/PM word plus "hh:mm:ss". The
	 * previous week gives a weekday word plus "HH:mm:ss". The same year gives month and day with
	 * seconds, and anything older adds the year.
	 */
	public String getDivideTimeStr() {
		String tms = "";
		if (date > 0) {
			if (TimeConvert.isSameDate(date)) {
				tms = TimeConvert.getAMPMStrTimeMillis(date) + " "
						+ TimeConvert.getStrTimeMillis(date, "hh:mm:ss");
			} else if (TimeConvert.isPreWeekDate(date)) {
				tms = TimeConvert.getWeekStrTimeMillis(date) + " "
						+ TimeConvert.getStrTimeMillis(date, "HH:mm:ss");
			} else if (TimeConvert.isSameYearDate(date)) {
				tms = TimeConvert.getStrTimeMillis(date, "MM月dd日 HH:mm:ss");
			} else {
				tms = TimeConvert.getStrTimeMillis(date, "yyyy年MM月dd日 HH:mm:ss");
			}
		}
		return tms;

	}
	
	
	
	/**
	 * Uses the same branch order as getDivideTimeStr but drops the seconds from every pattern, so
	 * a same-day message shows the AM/PM word plus "hh:mm".
	 */
	public String getDivideTimeStrNoss() {
		String tms = "";
		if (date > 0) {
			if (TimeConvert.isSameDate(date)) {
				tms = TimeConvert.getAMPMStrTimeMillis(date) + " "
						+ TimeConvert.getStrTimeMillis(date, "hh:mm");
			} else if (TimeConvert.isPreWeekDate(date)) {
				tms = TimeConvert.getWeekStrTimeMillis(date) + " "
						+ TimeConvert.getStrTimeMillis(date, "HH:mm");
			} else if (TimeConvert.isSameYearDate(date)) {
				tms = TimeConvert.getStrTimeMillis(date, "MM月dd日 HH:mm");
			} else {
				tms = TimeConvert.getStrTimeMillis(date, "yyyy年MM月dd日 HH:mm");
			}
		}
		return tms;

	}

}
