/*
 * Shared state for protocol handlers: the session, its manager, a running flag and the thread
 * running the handler, while run and sessionTimeout remain for subclasses. The byte buffer is not
 * stored here; both buffer accessors go through the session, so setSession must come first or they
 * throw NullPointerException.
 */
package com.elranix.sog.protocol;

import com.elranix.sog.session.ISession;
import com.elranix.sog.session.ISessionManager;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProtocolHandler implements IProtocolHandler {
	
	private ISession 				m_Session; 
	
	private ISessionManager 		m_SessionManager;
	
	/**
	 * Atomic so that a flag set by one thread is seen by the handler's own thread.
	 */
	private AtomicBoolean		    m_Running		 = new AtomicBoolean(false);
	
	private Thread					m_CurrentThread  = null;
	
	@Override
	public Thread getRunningThread() {
		return m_CurrentThread;
	}
	
	@Override
	public void setRunningThread(Thread running) {
		m_CurrentThread = running;
	}	

	@Override
	public ByteBuffer getByteBuffer() {
		return m_Session.getByteBuffer();
	}

	@Override
	public ISession getSession() {
		return m_Session;
	}

	@Override
	public ISessionManager getSessionManager() {
		return m_SessionManager;
	}

	@Override
	public void setByteBuffer(ByteBuffer buffer) {
		m_Session.setByteBuffer(buffer);
	}

	@Override
	public void setSession(ISession session) {
		m_Session = session;
	}

	@Override
	public void setSessionManager(ISessionManager manager) {
		m_SessionManager = manager;
	}
	
	@Override
	public boolean isRunning() {
		return m_Running.get();
	}
	
	@Override
	public void setIsRunning(boolean run) {
		m_Running.set(run);
	}	
	
}
