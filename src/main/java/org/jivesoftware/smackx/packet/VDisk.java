/*
 * Holds plain fields set by callers and writes them in toXML. Null fields are omitted, every value
 * is XML-escaped, and the request flag chooses between a request marker and a result marker.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The x element in the jabber:x:vdisk namespace, for group files: a request (or a result, or an
 * error) about file groupid with its mime type, name, host and port. VDiskProvider reads it back.
 */
public class VDisk implements PacketExtension {
	/**
	 * Written as the id child; it has no getter.
	 */
	private String packetID;
	private String groupid;
	private String mime;
	private String name;
	private String host;
	private String port;
	/**
	 * true writes <request/> and false writes <result/>, so one of the two always appears.
	 */
	private boolean request;
	private boolean error;

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return "jabber:x:vdisk";
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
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

	/**
	 * With groupid g1, request true and the rest null, the result is <x
	 * xmlns="jabber:x:vdisk"><groupid>g1</groupid><request/></x>. The child order is fixed as
	 * written.
	 */
	public String toXML() {
		// The namespace literal here must match getNamespace.
		StringBuilder buf = new StringBuilder("<x xmlns=\"jabber:x:vdisk\">");
		appendChild(buf, "id", packetID);
		appendChild(buf, "groupid", groupid);
		appendChild(buf, "mime", mime);
		appendChild(buf, "name", name);
		appendChild(buf, "host", host);
		appendChild(buf, "port", port);
		buf.append(request ? "<request/>" : "<result/>");
		if (error) {
			buf.append("<error/>");
		}
		return buf.append("</x>").toString();
	}

	/**
	 * A null value drops the whole element rather than writing an empty one.
	 */
	private static void appendChild(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value)).append("</")
					.append(name).append(">");
		}
	}
}
