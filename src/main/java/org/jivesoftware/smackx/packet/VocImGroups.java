/*
 * Collects Group entries through addGroups and writes them in order as conference elements in
 * toXML. The request and error flags are stored by their setters but are not written into the XML.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The user's groups as bookmarks (storage:bookmarks private data): one conference element per
 * group room, with its name, jid, autojoin and type ("department" or other).
 */
public class VocImGroups implements PrivateData, PacketExtension {
	private String packetID;
	/**
	 * Kept in insertion order, which is the order toXML writes them.
	 */
	private List<Group> groups = new ArrayList<Group>();
	private boolean request;
	private boolean error;

	/**
	 * An inner, non-static class: entries are created as outer.new Group(), tied to a VocImGroups
	 * instance.
	 */
	public class Group {
		public String name;
		public String jid;
		public String autojoin;
		public String type;
		public String note;
	}

	public String getElementName() {
		return "storage";
	}

	public String getNamespace() {
		return "storage:bookmarks";
	}

	public String getPacketID() {
		return packetID;
	}

	public boolean GetRequest() {
		return request;
	}

	public void setRequest(boolean request) {
		this.request = request;
	}

	public boolean GetError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void addGroups(Group group) {
		groups.add(group);
	}

	/**
	 * Returns the live list, so additions made through it also reach toXML.
	 */
	public List<Group> getGroups() {
		return groups;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<storage xmlns=\"storage:bookmarks\">");
		for (Group group : groups) {
			// One group with name Sales and jid room1 gives <conference name="Sales"
			// jid="room1"/>. A null field leaves its attribute out.
			buf.append("<conference");
			appendAttribute(buf, "name", group.name);
			appendAttribute(buf, "jid", group.jid);
			appendAttribute(buf, "autojoin", group.autojoin);
			appendAttribute(buf, "type", group.type);
			buf.append("/>");
		}
		return buf.append("</storage>").toString();
	}

	private static void appendAttribute(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
		}
	}
}
