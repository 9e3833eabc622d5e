/*
 * Common base for server endpoints, holding a non-null session manager, a lifecycle state that
 * starts at NOT_INITIALIZED, a running flag and a list of frame handlers; subclasses supply
 * initialize, run, send and shutdown.
 */
package com.elranix.sog.endpoint;

import com.elranix.sog.framer.IFrameHandler;
import com.elranix.sog.session.ISessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ServerEndpoint {

	public enum eEndpointState {
		
			NOT_INITIALIZED,
			INITIALIZED,
			READY,
			STOPPING,
			STOPPED
			
	}
	
	protected ISessionManager m_SessionManager;

	public ServerEndpoint(ISessionManager manager) {

		if (manager == null) 
			throw new NullPointerException();
			
		m_SessionManager = manager; 
		
		m_EndpointState = eEndpointState.NOT_INITIALIZED;

	}

	/**
	 * Volatile because shutdown runs on a different thread from the one looping in run, and that
	 * loop must see the cleared flag.
	 */
	protected volatile boolean m_Running = false;
	
	protected eEndpointState m_EndpointState;
	
	protected List<IFrameHandler> m_FrameHandler = new ArrayList<IFrameHandler>();

	public void addFrameHandler(IFrameHandler fh) {
		m_FrameHandler.add(fh);
	}

	public void removeFrameHandler(IFrameHandler fh) {
		m_FrameHandler.remove(fh);
	}
	
	public eEndpointState getEndpointState() {
		return m_EndpointState;
	}
	
	public abstract void send(ITransmittable packet);

	public abstract boolean initialize(int port);

	public abstract void run() throws IOException;

	public abstract void shutdown();

}
