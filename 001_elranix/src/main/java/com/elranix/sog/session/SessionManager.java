/*
 * Creates UDP sessions and finds them again, keyed by a hex digest of the client's address and
 * port, in a concurrent map. The same address:port always hashes to the same id, so a returning
 * client gets its existing session with its activity time refreshed. The constructor also starts a
 * named timer that calls handleTimer once per second after a one-second delay. Non-Inet addresses
 * are not supported and yield null.
 */
package com.elranix.sog.session;

import com.elranix.sog.endpoint.ServerEndpoint;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SessionManager implements ISessionManager
{
	private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);
	protected final BlockingQueue<ISession> m_Sessions;
    protected final ConcurrentMap<String, ISession> m_SessionMap;
    protected final AtomicInteger m_SessionId;

    /**
     * Delay and period are read only when the constructor schedules the task, so changing them
     * afterwards has no effect on the running timer.
     */
    protected long m_SessionDelay = 1000L; // 1 second
    protected long m_SessionPeriod = 1000L; // 1 second
    /**
     * This default never survives, because the constructor overwrites it with its argument.
     */
    protected int  m_SessionTimeout = 1000*20; // 20 seconds
    protected Timer m_SessionTimer;

    public SessionManager(int sessionTimeout)
    {
        m_Sessions = new ArrayBlockingQueue<ISession>(64);
        m_SessionMap = new ConcurrentHashMap<String, ISession>();
        m_SessionId = new AtomicInteger();

        m_SessionTimeout = sessionTimeout;

        // A Timer built this way runs on a non-daemon thread, which keeps the JVM alive until the
        // timer is cancelled.
        m_SessionTimer = new Timer("GlamSessionManagerTimer");
        // Fixed-rate scheduling means that if one run is late, the following runs fire closer
        // together to keep the one-second average.
        m_SessionTimer.scheduleAtFixedRate(
            new TimerTask(){
                public void run()
                {
                    handleTimer();
                }
            }, m_SessionDelay, m_SessionPeriod);
    }

    // Derive a hex id from the SHA1 (or MD5) digest of address:port.
    protected String generateUniqueId(SocketAddress address)
    {
        String id = null;

        // The cast requires an InetSocketAddress; createSession checks this first, and any other
        // caller passing a different type gets a ClassCastException.
        InetSocketAddress inet = (InetSocketAddress)address;
        String straddr;
        // An unresolved address has no InetAddress, so its host name is hashed instead.
        if(inet.getAddress() == null)
            straddr = inet.getHostName();
        else
            straddr = inet.getAddress().getHostAddress();

        MessageDigest md = null;

        try
        {
            // Tries SHA1, then MD5; if neither exists the error is logged and md stays null.
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException ex) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex1) {
                logger.error("Could not generate unique id: " +ex1);
            }
        }

        // No encoder for algorithm. Just use the address:port
        if(md == null)
        {
            id = straddr+":"+inet.getPort();
        }
        else
        {
            try {
                id = straddr+":"+inet.getPort();

                byte[] value = id.getBytes("UTF-8");
                byte[] digest = md.digest(value);

                StringBuilder sb = new StringBuilder();
                for(byte b:digest)
                {
                    // Masking with 0xFF turns each signed byte into 0..255, so every byte becomes
                    // exactly two digits, e.g. -1 becomes "FF".
                    sb.append(String.format("%02X", (0xFF & b)));
                }
                id = sb.toString();
            }
            catch (UnsupportedEncodingException ex)
            {
                // The id was already set to address:port, so on this failure that plain string is
                // returned instead of a digest.
                logger.error("Unsupported encoding: " +ex);
            }
        }

        return id;
    }

    public ISession createSession(SocketAddress address, ServerEndpoint endpoint)
    {
        String id = null;

        if(address instanceof InetSocketAddress)
        {
            id = generateUniqueId(address);

            if(m_SessionMap.containsKey(id))
            {
            	if(logger.isDebugEnabled())
            	{
            		logger.debug("Found existing session...");
            	}
                // The entry can vanish between containsKey and get, so get may return null, and
                // null is then returned to the caller. The endpoint argument is ignored for an
                // existing session.
                ISession s = m_SessionMap.get(id);
                if(s != null) {
                    s.updateLastActivity();
                }
                return s;
            }
            else
            {
            	if(logger.isDebugEnabled())
            	{
            		logger.debug("Creating new session...");
            	}

                // New sessions are always UDPSession, stored under the digest id so later packets
                // from the same address:port find them.
                ISession s = new UDPSession(id, address, endpoint);
                m_SessionMap.put(id, s);
                return s;
            }
        }
        // Only support UDP at the moment
        else
        {
            // Callers must handle null for any non-Inet address.
            return null;
        }
    }

    public boolean sessionExists(String id)
    {
        if(m_SessionMap.containsKey(id))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
