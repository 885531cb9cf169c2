/*
 * Stands in for org.jivesoftware.smack.packet.Message of the maker's modified Smack 3.2.1: the
 * message packet with the members that Smack 3.2.1's own classes and the app call, plus the types
 * file, voice, groupfile, groupvoice and vdisk and the file and voice elements, which travel as
 * the body. Compiled ahead of smack-3.2.1.jar, it replaces the jar's Message and its inner classes.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds an XMPP message's type, thread, language and per-language subjects and bodies, and toXML
 * writes them out with attribute and text values escaped. Subjects and bodies are looked up by a
 * resolved language: the one given, else the message's, else the default. So setBody and
 * setSubject replace only the entry for that resolved language. A file or voice note travels as
 * the body: setExtensionfile and setExtensionvoice write the element into it. On a received
 * message, the getters read the body's originName, realName and size or time attributes with a
 * regex and cache the result. They return null when the body is not that element.
 */
public class Message extends Packet {
	private Type type = Type.normal;
	private String thread;
	private String language;
	private final List<Subject> subjects = new ArrayList<Subject>();
	private final List<Body> bodies = new ArrayList<Body>();
	private ExtensionFile extensionfile;
	private ExtensionVoice extensionvoice;

	public Message() {
	}

	public Message(String to) {
		setTo(to);
	}

	public Message(String to, Type type) {
		setTo(to);
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * The subject in the message's language (else the default language), or null.
	 */
	public String getSubject() {
		return getSubject(null);
	}

	public String getSubject(String language) {
		Subject subject = getMessageSubject(language);
		return subject == null ? null : subject.subject;
	}

	private Subject getMessageSubject(String language) {
		language = determineLanguage(language);
		for (Subject subject : subjects) {
			if (subject.language.equals(language)) {
				return subject;
			}
		}
		return null;
	}

	/**
	 * Replaces the subject of the message's language; null removes it.
	 */
	public void setSubject(String subject) {
		subjects.remove(getMessageSubject(null));
		if (subject != null) {
			addSubject(null, subject);
		}
	}

	public Subject addSubject(String language, String subject) {
		Subject s = new Subject(determineLanguage(language), subject);
		subjects.add(s);
		return s;
	}

	public String getBody() {
		return getBody(null);
	}

	public String getBody(String language) {
		Body body = getMessageBody(language);
		return body == null ? null : body.message;
	}

	private Body getMessageBody(String language) {
		language = determineLanguage(language);
		for (Body body : bodies) {
			if (body.language.equals(language)) {
				return body;
			}
		}
		return null;
	}

	/**
	 * Replaces the body of the message's language; null removes it.
	 */
	public void setBody(String body) {
		bodies.remove(getMessageBody(null));
		if (body != null) {
			addBody(null, body);
		}
	}

	public Body addBody(String language, String body) {
		Body b = new Body(determineLanguage(language), body);
		bodies.add(b);
		return b;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * A language given, else the message's language, else the default language.
	 */
	private String determineLanguage(String language) {
		if (language != null && language.length() > 0) {
			return language;
		}
		return this.language != null ? this.language : getDefaultLanguage();
	}

	public void setExtensionfile(ExtensionFile extensionfile) {
		this.extensionfile = extensionfile;
		setBody(extensionfile.toXML());
	}

	/**
	 * The file set on this message, else the one its body holds (a received message), else null.
	 */
	public ExtensionFile getExtensionfile() {
		String[] values = extensionfile == null ? readElement(getBody(), "file", "size") : null;
		if (values != null) {
			extensionfile = new ExtensionFile(values[0], values[1], values[2]);
		}
		return extensionfile;
	}

	public void setExtensionvoice(ExtensionVoice extensionvoice) {
		this.extensionvoice = extensionvoice;
		setBody(extensionvoice.toXML());
	}

	/**
	 * The voice set on this message, else the one its body holds (a received message), else null.
	 */
	public ExtensionVoice getExtensionvoice() {
		String[] values = extensionvoice == null ? readElement(getBody(), "voice", "time") : null;
		if (values != null) {
			extensionvoice = new ExtensionVoice(values[0], values[1], values[2]);
		}
		return extensionvoice;
	}

	/**
	 * The originName, realName and third attribute of xml when it is the element named, else null.
	 * Values are read as written, unescaped, as the app's readers of these bodies read them.
	 */
	private static String[] readElement(String xml, String element, String third) {
		if (xml == null || !xml.startsWith("<" + element + " ")) {
			return null;
		}
		return new String[] { readAttribute(xml, "originName"), readAttribute(xml, "realName"),
				readAttribute(xml, third) };
	}

	private static String readAttribute(String xml, String name) {
		Matcher matcher = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String element(String name, String originName, String realName, String third,
			String value) {
		return "<" + name + " originName=\"" + originName + "\" realName=\"" + realName + "\" " + third + "=\""
				+ value + "\"/>";
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<message");
		appendAttribute(buf, "xmlns", getXmlns());
		appendAttribute(buf, "xml:lang", language);
		appendAttribute(buf, "id", getPacketID());
		appendAttribute(buf, "to", getTo());
		appendAttribute(buf, "from", getFrom());
		if (type != Type.normal) {
			appendAttribute(buf, "type", type.name());
		}
		buf.append(">");
		String language = determineLanguage(null);
		for (Subject subject : subjects) {
			appendText(buf, "subject", subject.language, language, subject.subject);
		}
		for (Body body : bodies) {
			appendText(buf, "body", body.language, language, body.message);
		}
		if (thread != null) {
			appendText(buf, "thread", language, language, thread);
		}
		if (type == Type.error && getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append(getExtensionsXML());
		return buf.append("</message>").toString();
	}

	private static void appendAttribute(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
		}
	}

	/**
	 * An element with the text escaped; xml:lang only where the language is not the message's.
	 */
	private static void appendText(StringBuilder buf, String name, String language, String messageLanguage,
			String text) {
		buf.append("<").append(name);
		if (!language.equals(messageLanguage)) {
			appendAttribute(buf, "xml:lang", language);
		}
		buf.append(">").append(StringUtils.escapeForXML(text)).append("</").append(name).append(">");
	}

	public static class Subject {
		private final String language;
		private final String subject;

		private Subject(String language, String subject) {
			this.language = language;
			this.subject = subject;
		}
	}

	public static class Body {
		private final String language;
		private final String message;

		private Body(String language, String message) {
			this.language = language;
			this.message = message;
		}
	}

	/**
	 * A file sent after its upload: the body is <file originName=".." realName=".." size=".."/>,
	 * with the sender's path, the file name the upload was stored under, and the length in bytes.
	 */
	public class ExtensionFile {
		private final String originName;
		private final String realName;
		private final String size;

		public ExtensionFile(String originPath, String realName, String size) {
			this.originName = originPath;
			this.realName = realName;
			this.size = size;
		}

		public String getRealName() {
			return realName;
		}

		public String toXML() {
			return element("file", originName, realName, "size", size);
		}
	}

	/**
	 * A voice note sent after its upload: the body is <voice originName=".." realName=".."
	 * time=".."/>, time in whole seconds.
	 */
	public class ExtensionVoice {
		private final String originName;
		private final String realName;
		private final String time;

		public ExtensionVoice(String originPath, String realName, String seconds) {
			this.originName = originPath;
			this.realName = realName;
			this.time = seconds;
		}

		/**
		 * Reads back a voice element made by toXML.
		 */
		public ExtensionVoice(String xml) {
			this(readElement(xml, "voice", "time"));
		}

		private ExtensionVoice(String[] values) {
			this(values[0], values[1], values[2]);
		}

		public String getRealName() {
			return realName;
		}

		public String toXML() {
			return element("voice", originName, realName, "time", time);
		}
	}

	public enum Type {
		normal, chat, groupchat, headline, error, file, voice, groupfile, groupvoice, vdisk;

		/**
		 * The type of that name; normal for null or an unknown name.
		 */
		public static Type fromString(String name) {
			try {
				return valueOf(name);
			} catch (Exception e) {
				return normal;
			}
		}
	}
}
