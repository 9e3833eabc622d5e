package com.elranix.sog.protocol;

import com.elranix.sog.session.ISession;
import com.elranix.sog.session.ISessionManager;

import java.nio.ByteBuffer;

/**
 * The main purpose of this interface is to allow the implementing class to perform logic on 
 * a connected {@link ISession}.
 * 
 *
 */
public interface IProtocolHandler extends Runnable {

	public void 			setSession(ISession session);
	public void 			setByteBuffer(ByteBuffer buffer);
	public void 			setSessionManager(ISessionManager manager);
	public void 			setIsRunning(boolean run);
	public void				setRunningThread(Thread running);
	
	public void				sessionTimeout(); 
	
	public boolean 			isRunning();
	public ISession			getSession();
	public ByteBuffer 		getByteBuffer();
	public ISessionManager	getSessionManager();
	public Thread			getRunningThread();
}
