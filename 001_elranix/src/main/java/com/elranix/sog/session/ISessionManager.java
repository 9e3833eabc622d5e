package com.elranix.sog.session;

import com.elranix.sog.endpoint.ServerEndpoint;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Session manager to create new sessions in order to handle received data.
 * The implementation handles the timer to ensure all data has been received from
 * a client and is handled appropriately by an IProtocolHandler.
 */
public interface ISessionManager {

	/**
	 * Create a new session based on a communication address (e.g. socket or RMI). A unique identifier needs to be
	 * generated in order to identify the session at a later stage. This means that data received for a specific
	 * connection is linked to the previous data.
	 *
	 * @param address remote address which can fully identify a unique session for communication.
	 * @return newly created session. If the session already exists the identifier of the already created session is returned.
	 */
	ISession createSession(SocketAddress address, ServerEndpoint endPoint);

	/**
	 * Determine whether the session exists or not based on the hash for the socket address.
	 *
	 * @param session session identifier.
	 * @return true if the session exists else false.
	 */
	boolean sessionExists(String session);

	/**
	 * Handle the data received on the socket. This data should be queued in the session and matched to an
	 * appropriate protocol handler using the supplied buffer.
	 *
	 * @param session session object which links received data to a lock.
	 * @param buffer  buffer received on the communication layer.
	 */
	void handleData(ISession session, ByteBuffer buffer);

	/**
	 * Called on a timer basis to handle queued data. When a session times out all data is rejected for that session.
	 * If more data has been received than has been processed by the protocol handler then that data should be queued
	 * for processing until all has been processed or a session timeout occurs.
	 */
	void handleTimer();
}
