/*
 * getConnection and CleanConnection are both synchronized. As a result, concurrent first calls
 * share one instance, and dropping the connection cannot interleave with creating it.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.comm;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SocketXMPPConnection;

/**
 * Holds the one XMPP connection of the app. It is made on first use and is not connected yet.
 */
public class ConnectionUtils {
	private static SocketXMPPConnection connection;

	public static synchronized SocketXMPPConnection getConnection() {
		if (connection == null) {
			// The host value serves as both the address and the XMPP service name.
			ConnectionConfiguration config = new ConnectionConfiguration(Constants.host, Constants.port,
					Constants.host);
			// The server offers PLAIN without TLS.
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			// Automatic reconnection is off, so a fresh link comes only from CleanConnection
			// followed by getConnection.
			config.setReconnectionAllowed(false);
			// MessageService sends the first presence once the user is set, as the server then
			// hands over the messages kept while offline.
			config.setSendPresence(false);
			connection = new SocketXMPPConnection(config);
		}
		return connection;
	}

	/**
	 * Disconnects and drops the connection, so the next getConnection() makes a new one.
	 */
	public static synchronized void CleanConnection() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
