package com.elranix.sog.session;

import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.protocol.IProtocolHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

/**
 * Describes the session characteristics
 */
public interface ISession {
	/**
	 * In GlamSessionManager, FAULTY_DATA and RUNNING sessions are removed after their timeout, and
	 * DONE sessions at once. All other states are removed on the next timer tick.
	 */
	enum eSessionState { 
		CREATED, 
		HANDLER_DEFINED, 
		RUNNING, 
		IDLE, 
		PENDING_REMOVAL, 
		STOPPED, 
		FAULTY_DATA, 
		SESSION_INTERRUPTED, 
		DONE };
	enum eGlamSessionState {
		SESSION_STATE_IDLE,
		SESSION_STATE_HELLO,
		SESSION_STATE_UP,
		SESSION_STATE_TRANS_UP,
		SESSION_STATE_BUSY_TXRX_TRANS,
		SESSION_STATE_DONE_TXRX_TRANS,
		SESSION_STATE_EVENT_UP,
		SESSION_STATE_EVT_LOGGED
	};

	/**
	 * Retrieve the last active date/time. This is the last time a packet was received or sent.
	 * @return last date/time the session was active.
	 */
	Date getLastActive();
	
	/**
	 * Retrieve the session identifier for this session.
	 * @return session identifier.
	 */
	String getSessionId();
	
	/**
	 * Update the last activity if this is a known connection which has been interupted in communication.
	 */
	void updateLastActivity();
	
	/**
	 * Null until the first received packet selects a handler.
	 */
	IProtocolHandler getProtocolHandler();
	
	ByteBuffer getByteBuffer();
	
	eSessionState getSessionState();
	
	eGlamSessionState getGlamSessionState();
	
	/**
	 * handleData puts every received buffer here in arrival order. handleTimer reruns an idle
	 * handler while this queue is non-empty.
	 */
	BlockingQueue<ByteBuffer> getDataQueue();
	
	GlamSession getGlamSession();

	/**
	 * Called when data has been received from the lock. It is parsed by the protocol handler.
	 * @param buffer byte buffer received which could contain multiple messages
	 * @throws IOException server communication error.
	 */
	void read(ByteBuffer buffer) throws IOException;

	/**
	 * Write messages to the lock.
	 * @param buffer byte buffer to be sent to the lock which contains multiple messages or data packets.
	 * @throws IOException Comm exceptions.
	 */
	void write(ByteBuffer buffer) throws IOException;

	void setProtocolHandler(IProtocolHandler protoHandler);
	
	void setByteBuffer(ByteBuffer byteBuffer);
	
	void setSessionState(eSessionState session);
	
	void setGlamSessionState( eGlamSessionState session);
	
	void setDataQueue( BlockingQueue<ByteBuffer> queue );
}
