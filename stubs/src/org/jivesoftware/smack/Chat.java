/*
 * Stands in for org.jivesoftware.smack.Chat of the maker's modified Smack 3.2.1: the one-to-one
 * chat with the members that Smack 3.2.1's own classes and the app call, plus the sends of group
 * (room), file, voice and vdisk messages. Compiled ahead of smack-3.2.1.jar, it replaces the jar's
 * Chat.
 */
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.packet.Message;

/**
 * Wraps one conversation with a participant and a thread ID. Every send stamps the participant, a
 * message type and the thread on the message and hands it to ChatManager. Messages that
 * ChatManager routes back come in through deliver and go to each listener.
 */
public class Chat {
	private final ChatManager chatManager;
	private final String participant;
	private final String threadID;
	private final Set<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();

	Chat(ChatManager chatManager, String participant, String threadID) {
		this.chatManager = chatManager;
		this.participant = participant;
		this.threadID = threadID;
	}

	public String getThreadID() {
		return threadID;
	}

	public String getParticipant() {
		return participant;
	}

	public void sendMessage(String text) throws XMPPException {
		Message message = new Message();
		message.setBody(text);
		sendMessage(message);
	}

	public void sendMessage(Message message) throws XMPPException {
		send(message, Message.Type.chat);
	}

	/**
	 * To the room that is this chat's participant, as groupchat.
	 */
	public void sendGroupMessage(Message message) throws XMPPException {
		send(message, Message.Type.groupchat);
	}

	public void sendFileTransferMessage(Message message) throws XMPPException {
		send(message, message.getType());
	}

	public void sendVoiceTransferMessage(Message message) throws XMPPException {
		send(message, message.getType());
	}

	public void sendGroupFileTransferMessage(Message message) throws XMPPException {
		send(message, Message.Type.groupfile);
	}

	public void sendGroupVoiceTransferMessage(Message message) throws XMPPException {
		send(message, Message.Type.groupvoice);
	}

	public void sendVDiskMessage(Message message) throws XMPPException {
		send(message, Message.Type.vdisk);
	}

	private void send(Message message, Message.Type type) {
		message.setTo(participant);
		message.setType(type);
		message.setThread(threadID);
		chatManager.sendMessage(this, message);
	}

	public void addMessageListener(MessageListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeMessageListener(MessageListener listener) {
		listeners.remove(listener);
	}

	public Collection<MessageListener> getListeners() {
		return Collections.unmodifiableCollection(listeners);
	}

	/**
	 * Hands a message that ChatManager routed to this chat to each listener.
	 */
	void deliver(Message message) {
		message.setThread(threadID);
		for (MessageListener listener : listeners) {
			listener.processMessage(this, message);
		}
	}
}
