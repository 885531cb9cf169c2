/*
 * Stands in for the isSocketClosed() that the maker's modified Smack 3.2.1 adds to XMPPConnection.
 * It lives in Smack's package to read the connection's socket.
 */
package org.jivesoftware.smack;

/**
 * Tells whether the connection's socket is null or closed.
 */
public class SocketXMPPConnection extends XMPPConnection {

	public SocketXMPPConnection(ConnectionConfiguration config) {
		super(config);
	}

	/**
	 * True before the first connect and once the socket has been closed, by disconnect() or by a
	 * connection error.
	 */
	public boolean isSocketClosed() {
		return socket == null || socket.isClosed();
	}
}
