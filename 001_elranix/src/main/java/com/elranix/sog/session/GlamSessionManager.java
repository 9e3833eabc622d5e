package com.elranix.sog.session;

import com.elranix.glam.server.Configuration;
import com.elranix.sog.protocol.GlamProtocolHandler;
import com.elranix.sog.protocol.ProtocolHandler;
import com.elranix.sog.protocol.SogProtocolHandler;
import com.elranix.sog.protocol.SogTransactionLogicFingerprintHandler;
import com.elranix.sog.protocol.SogTransactionLogicProtocolHandler;
import com.elranix.sog.protocol.glam.Pdu;
import com.elranix.sog.protocol.glam.PduException;
import com.elranix.sog.protocol.glam.PduSetup;
import com.elranix.sog.session.ISession.eSessionState;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the sessions that have been created and hand their received data to
 * the matching protocol handler.
 */
public class GlamSessionManager extends SessionManager implements ISessionManager {

	private static final Logger logger = LoggerFactory.getLogger(GlamSessionManager.class);

	private final BlockingQueue<Runnable> m_Queue;
	private final ThreadPoolExecutor m_HandlerPool;

	/**
	 * These are values of the PDU protocol version that createProtocolHandler uses to choose a
	 * handler.
	 */
	private final static short GLAM_CUR_VERSION 		= 7;
	private final static short GLAM_BFG_LOGIC_FP		= 7;
	private final static short GLAM_BFG_LOGIC_NOTIFICATION = 6;
	private final static short GLAM_BFG_LOGIC 			= 5;
	private final static short GLAM_SOG_DS_VERSION 		= 4;
	private final static short GLAM_SOG_VERSION 		= 3;
	
	/**
	 * Construct with the associated session timeout.
	 * 
	 * @param sessionTimeout timeout for the session.
	 */
	public GlamSessionManager(int sessionTimeout) {
		super(sessionTimeout);
		this.m_Queue = getBlockingQueue();
		this.m_HandlerPool = getExecutor(this.m_Queue);		
	}
	
	/*
	 * Handle the previous queue and if anything is on the queue then
	 * start up a protocol handler to retrieve the data on the queue.
	 */
	@Override
	public void handleTimer() {
		// Entries are removed only through it.remove(), which is the supported way to drop entries
		// during a key-set iteration.
		Iterator<String> it = this.m_SessionMap.keySet().iterator();
		while ( it.hasNext() ) {
			String key = it.next();			
			
			eSessionState state = this.m_SessionMap.get(key).getSessionState();
			if ( state == eSessionState.FAULTY_DATA ) {
				// Timeout is in milliseconds from the last activity. For example, lastActive=10000
				// and timeout=30000 remove the session at or after 40000.
				if ( this.m_SessionMap.get(key).getLastActive().getTime() + this.m_SessionTimeout
					<= Calendar.getInstance().getTimeInMillis() ) {
					System.out.println("Remove session...");
					this.m_SessionMap.get(key).setSessionState(eSessionState.STOPPED);
					if ( this.m_SessionMap.get(key).getProtocolHandler() != null ) {
						this.m_SessionMap.get(key).getProtocolHandler().setIsRunning(false);
						this.m_SessionMap.get(key).getProtocolHandler().sessionTimeout();
					}
					if( this.m_SessionMap.get(key).getGlamSession() != null ) {
						this.m_SessionMap.get(key).getGlamSession().close();						
					}
					logger.debug("Before remove size: " + this.m_SessionMap.keySet().size() );
					it.remove();
					logger.debug("After remove size: " + this.m_SessionMap.keySet().size() );
				}
			} else if ( state == eSessionState.RUNNING || state == eSessionState.HANDLER_DEFINED ) {
				// A session whose handler was just handed to the pool is HANDLER_DEFINED until it
				// runs; it is kept like a running one.
				if ( this.m_SessionMap.get(key).getLastActive().getTime() + this.m_SessionTimeout
						<= Calendar.getInstance().getTimeInMillis() ) {
					System.out.println("Remove session...");
					this.m_SessionMap.get(key).setSessionState(eSessionState.STOPPED);
					this.m_SessionMap.get(key).getProtocolHandler().setIsRunning(false);
					this.m_SessionMap.get(key).getProtocolHandler().sessionTimeout();					
					if ( this.m_SessionMap.get(key).getGlamSession() != null ) {
						this.m_SessionMap.get(key).getGlamSession().close();						
					}
					logger.debug("Before remove size: " + this.m_SessionMap.keySet().size() );
					it.remove();
					logger.debug("After remove size: " + this.m_SessionMap.keySet().size() );
				} else if ( this.m_SessionMap.get(key).getDataQueue().peek() != null && 
						this.m_SessionMap.get(key).getProtocolHandler() != null &&
						!this.m_SessionMap.get(key).getProtocolHandler().isRunning()) {
					// Data is still queued while the handler is idle, so execute the handler again.
					logger.warn("Not all data has been handled");
					try {
						this.m_SessionMap.get(key).getProtocolHandler().setIsRunning(true);
						this.m_HandlerPool.execute(this.m_SessionMap.get(key).getProtocolHandler());
					} catch ( RejectedExecutionException ex ) {
						logger.error("Could not execute data queue: " + ex);
						ex.printStackTrace(System.err);
					} catch ( Exception ex ) {
						logger.error("General exception: " + ex);
						ex.printStackTrace(System.err);
					}
				}
			} else if ( state == eSessionState.DONE ) {
				logger.debug("Session done.");
				logger.debug("Before remove size: " + this.m_SessionMap.keySet().size() );
				if( this.m_SessionMap.get(key).getGlamSession() != null ) {
					this.m_SessionMap.get(key).getGlamSession().close();						
				}
				it.remove();
				logger.debug("After remove size: " + this.m_SessionMap.keySet().size() );
			} else {
				logger.warn("Unhandled state, removing session.");
				it.remove();
			}
		}
	}

	/**
	 * Drops every entry without stopping handlers or closing GlamSessions.
	 */
	public void clearSessions() {
		System.out.println("Clearing session...");
		Iterator<String> it = this.m_SessionMap.keySet().iterator();
		while ( it.hasNext() ) {
			it.next();
			it.remove();
		}
	}
	
	/**
	 * Retrieve the blocking queue to be used when creating the thread pool executor.
	 * @return new instance of the blocking queue.
	 */
	private ArrayBlockingQueue<Runnable> getBlockingQueue() {
		int poolQueueSize = Configuration.getPoolQueueSize();
		if ( logger.isDebugEnabled() ) {
			logger.debug("Queue size: " + poolQueueSize);
		}
		// ArrayBlockingQueue throws IllegalArgumentException for a capacity below 1.
		return new ArrayBlockingQueue<Runnable>( poolQueueSize );
	}
	
	/**
	 * Retrieve the thread pool executor with the sizes and timeout from the configuration.
	 * @param queue the blocking queue to be used for the thread pool executor.
	 * @return new instance of the thread pool executor.
	 */
	private ThreadPoolExecutor getExecutor(BlockingQueue<Runnable> queue) {
		int corePoolSize = Configuration.getCorePoolSize();
		int maxPoolSize = Configuration.getMaxPoolSize();
		int timeout = Configuration.getPoolTimeout();
		if ( logger.isDebugEnabled() ) {
			logger.debug("CorePool size: " + corePoolSize);
			logger.debug("MaxPool size: " + maxPoolSize);
			logger.debug("PoolTimeout: " + timeout);
		}
		// Threads above the core size start only once the bounded queue is full. When both are
		// exhausted, execute throws RejectedExecutionException. The timeout is the idle time, in
		// milliseconds, before such extra threads end.
		return new ThreadPoolExecutor( corePoolSize, maxPoolSize, timeout, TimeUnit.MILLISECONDS, queue);
	}

	private void createProtocolHandler( ISession session, ByteBuffer buffer) throws PduException {
		try {
			ProtocolHandler protocolHandler = null;
			// The PDU is parsed from the start of the backing array up to limit, ignoring
			// position. array() throws for buffers that are not array-backed.
			Pdu pdu = Pdu.createPdu(buffer.array(), buffer.limit() );
			short keyProtoVersion = pdu.getProtoVersion();
			// Version 7 and up get the fingerprint handler, 6 the notifying logic handler, and 4
			// and 5 the logic handler. Version 3 gets the SoG handler, and these all require a
			// PduSetup. Every other version gets the GLAM handler whatever the PDU type.
			if ( keyProtoVersion >= GLAM_CUR_VERSION ) {
				if ( logger.isDebugEnabled() ) {
					logger.debug("createProtocolHandler: SogTransactionLogicFingerprintHandler being used.");
				}
				if ( pdu instanceof PduSetup ) {
					protocolHandler = new SogTransactionLogicFingerprintHandler();
				} else {
					logger.warn("Unable to start up SogTransactionLogicFingerprintHandler handler without PduSetup.");
				}
			} else if ( keyProtoVersion == GLAM_BFG_LOGIC_FP ) {
				if ( logger.isDebugEnabled() ) {
					logger.debug("createProtocolHandler: SogTransactionLogicFingerprintHandler being used.");
				}
				if ( pdu instanceof PduSetup ) {
					protocolHandler = new SogTransactionLogicFingerprintHandler();
				} else {
					logger.warn("Unable to start up SogTransactionLogicFingerprintHandler handler without PduSetup.");
				}
			} else if ( keyProtoVersion == GLAM_BFG_LOGIC_NOTIFICATION ) {
				if ( logger.isDebugEnabled() ) {
					logger.debug("createProtocolHandler: SogTransactionLogicProtocolHandler being used.");
				}
				if ( pdu instanceof PduSetup ) {
					protocolHandler = new SogTransactionLogicProtocolHandler(true);
				} else {
					logger.warn("Unable to start up SogTransactionLogicProtocolHandler handler without PduSetup.");
				}
			} else if ( keyProtoVersion == GLAM_SOG_DS_VERSION || keyProtoVersion == GLAM_BFG_LOGIC ) {
				if ( logger.isDebugEnabled() ) {
					logger.debug("createProtocolHandler: SogTransactionLogicProtocolHandler being used.");
				}
				if ( pdu instanceof PduSetup ) {
					protocolHandler = new SogTransactionLogicProtocolHandler(false);
				} else {
					logger.warn("Unable to start up SogTransactionLogicProtocolHandler handler without PduSetup.");
				}
			} else if ( keyProtoVersion == GLAM_SOG_VERSION ) {
				if ( logger.isDebugEnabled() ) {
					logger.debug("createProtocolHandler: SogProtocolHandler being used.");
				}
				if ( pdu instanceof PduSetup ) {
					protocolHandler = new SogProtocolHandler();
				} else {
					logger.warn("Unable to start up SoGProtocol handler without PduSetup.");
				}
			} else {
				if ( logger.isDebugEnabled() ) {
					logger.debug("createProtocolHandler: GlamProtocolHandler being used.");
				}
				protocolHandler = new GlamProtocolHandler();
			}

			// If no handler was chosen, the session keeps none, so the next packet for it goes
			// through selection again.
			if ( protocolHandler != null ) {
				session.setProtocolHandler(protocolHandler);
			}
		}	catch ( PduException ex ) {
			logger.error("Could not create PDU, erroronous packet received.");
			throw ex;
		}
	}
	
	@Override
	public void handleData(ISession session, ByteBuffer buffer) 
	{
		try {
			if ( session == null ) {
				logger.error("====================== NULL Session ======================");
			}
			// Create a protocol handler if the session does not have one yet
			if ( session.getProtocolHandler() == null ) {
				try {
					if ( logger.isDebugEnabled() ) {
						logger.debug("Creating protocol handler");
					}
					createProtocolHandler(session, buffer);
					// Without a handler the packet is dropped and the session keeps its state.
					if ( session.getProtocolHandler() == null ) {
						return;
					}
					session.setSessionState(eSessionState.HANDLER_DEFINED);
				} catch ( PduException ex ) {
					// A FAULTY_DATA session is kept until its timeout expires and is then removed
					// by handleTimer.
					session.setSessionState(eSessionState.FAULTY_DATA);
					return;
				}
			}
			
			// If the handler is not running it is not working on any previous data,
			// so queue the buffer and execute the handler
			if ( !session.getProtocolHandler().isRunning() ) {
				// The buffer is queued before execute so the handler finds it when it starts. put
				// blocks if the session's queue is bounded and full.
				session.getDataQueue().put(buffer);
				// Marked running before it starts, so neither the next datagram nor handleTimer
				// runs the same handler on a second thread meanwhile.
				session.getProtocolHandler().setIsRunning(true);
				this.m_HandlerPool.execute(session.getProtocolHandler());
			} else {
				// A running handler is not submitted again. If it stops with data still queued,
				// handleTimer resubmits it.
				session.getDataQueue().put(buffer);
				logger.warn("Next packet received for this session but it is still running...");
			}
		} catch ( Exception ex ) {
			logger.error("Error in running session manager. " + ex );
			ex.printStackTrace(System.err);
		}
	}

}
