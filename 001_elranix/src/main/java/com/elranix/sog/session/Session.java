/*
 * Holds one client's state: id, remote address, endpoint, last-active time, lifecycle state,
 * protocol handler, a byte buffer, a four-slot data queue and a GlamSession. The constructor fills
 * the address-related fields, stamps the activity time and sets the state to CREATED. The actual
 * read and write are left to subclasses such as UDPSession. Callers must attach a handler with
 * setProtocolHandler before using it, since it starts out null.
 */
package com.elranix.sog.session;

import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.endpoint.ServerEndpoint;
import com.elranix.sog.protocol.IProtocolHandler;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class Session implements ISession
{
    /**
     * No initializer and not set in the constructor, so this stays null until setGlamSessionState
     * is called.
     */
    ISession.eGlamSessionState  m_GlamSessionState;
    protected String m_SessionId;
    protected Date m_LastActive;
    protected ByteBuffer m_ByteBuffer;
    protected ISession.eSessionState m_SessionState;
    protected ServerEndpoint m_Endpoint;
    protected IProtocolHandler m_Handler;
    protected SocketAddress m_Address;
    protected GlamSession glamSession;

    /**
     * Bounded to four buffers: put blocks and offer returns false once four are queued and not yet
     * taken. setDataQueue can swap in a different queue.
     */
    private BlockingQueue<ByteBuffer> m_DataQueue = new ArrayBlockingQueue<ByteBuffer>(4);

    public Session(String id, SocketAddress address, ServerEndpoint endpoint)
    {
        m_SessionId = id;
        m_Address = address;
        m_Endpoint = endpoint;
        // Stamped at creation so a brand-new session counts as active at once; updateLastActivity
        // refreshes it.
        m_LastActive = Calendar.getInstance().getTime();
        m_SessionState = ISession.eSessionState.CREATED;
        m_Handler = null;

        // Every session gets a GlamSession from the factory at construction, so getGlamSession is
        // non-null whenever the factory returns one.
        glamSession =  GlamSession.GlamSessionFactory.createSession();
    }

    public BlockingQueue<ByteBuffer> getDataQueue()
    {
        return m_DataQueue;
    }

    public void setDataQueue(BlockingQueue<ByteBuffer> m_DataQueue)
    {
        this.m_DataQueue = m_DataQueue;
    }


    public eGlamSessionState getGlamSessionState()
    {
        return m_GlamSessionState;
    }

    public void setGlamSessionState(eGlamSessionState m_GlamSessionState)
    {
        this.m_GlamSessionState = m_GlamSessionState;
    }


    public Date getLastActive()
    {
        return m_LastActive;
    }

    public String getSessionId()
    {
        return m_SessionId;
    }

    public ISession.eSessionState getSessionState()
    {
        return m_SessionState;
    }

    public void setSessionState(eSessionState state)
    {
        m_SessionState = state;
    }

    public void updateLastActivity()
    {
        m_LastActive = Calendar.getInstance().getTime();
    }

    public IProtocolHandler getProtocolHandler()
    {
        return m_Handler;
    }

    public void setProtocolHandler(IProtocolHandler handler)
    {
        // The null check runs before the back-link call, which would otherwise fail on a null
        // handler; setSession(this) lets the handler reach this session.
        if(handler == null) throw new NullPointerException("ProtocolHandler cannot be null");
        this.m_Handler = handler;
        this.m_Handler.setSession(this);
    }

    public ByteBuffer getByteBuffer()
    {
        return m_ByteBuffer;
    }

    public void setByteBuffer(ByteBuffer bb)
    {
        m_ByteBuffer = bb;
    }

    public GlamSession getGlamSession()
    {
        return glamSession;
    }


}
