/*
 * Fetches one dynamic schedule for this key serial and a given RF id through
 * DynamicScheduleService, and keeps the reply message for getScheduleMessage. A found schedule
 * becomes an MSG_TRANS message via the inherited toMessage. No schedule, or a lookup that failed
 * with one of the caught errors, becomes an MSG_REQ message carrying only a zero end time. Each
 * fetch replaces the previous reply.
 */
package com.elranix.sog.protocol.sog;

import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.sog.client.service.DynamicScheduleService;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;

import kmsg.KMsg;
import kmsg.KTagFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicScheduleManager extends BaseTransManager
{
    private final static Logger logger = LoggerFactory.getLogger(DynamicScheduleManager.class);
    protected KMsg m_DynSched = null;
    /**
     * Hides the base m_IndexCnt; fetch passes this field to toMessage, and nothing in this class
     * changes it from 0.
     */
    protected int m_IndexCnt = 0;
    protected int m_LastRead = 0;
    protected boolean m_GpsCompensate = false;
    protected boolean m_IncludeException = false;
    protected boolean m_IncludeFingerprint = false;

    public DynamicScheduleManager(GlamSession session, int keySerial) 
    {
        m_Session = session;
        m_KeySerial = keySerial;
        m_LastRead = 0;
    }

    /**
     * The fingerprint is stored in the inherited m_Fingerprint, the same field that setFingerprint
     * writes.
     */
    public DynamicScheduleManager(GlamSession session, int keySerial, boolean gpsCompensate, byte[] fingerprint)
    {
        this(session, keySerial);
        m_GpsCompensate = gpsCompensate;
        m_Fingerprint = fingerprint;
    }

    public void setIncludeException(boolean includeException)
    {
        m_IncludeException = includeException;
    }

    public void setIncludeFingerprint(boolean includeFingerprint)
    {
        m_IncludeFingerprint = includeFingerprint;
    }

    public void fetch(Long apRfId) 
    {
        DSchedule sched = null;
        // A new service is made on every call. The three caught exception types are logged and
        // leave sched null, so the call falls through to the MSG_REQ reply, while any other
        // exception propagates to the caller.
        try 
        {
        	DynamicScheduleService service = new DynamicScheduleService(m_Session);
            sched = service.findDynamicSchedule(m_KeySerial, apRfId);
        } 
        catch (ClientHandlerException ex) 
        {
        	logger.error("Could not retrieve dynamic schedule.\n" + ex);
        } 
        catch (UniformInterfaceException ex) 
        {
        	logger.error("{}", ex);
        } 
        catch (IOException ex) 
        {
        	logger.error("{}", ex);
        }
        
        KTagFactory factory = new KTagFactory();
        if (sched != null) 
        {
        	if(logger.isDebugEnabled())
        		logger.debug("We found a schedule for this request.");
        	m_DynSched = toMessage(sched, m_IndexCnt);
        	if(m_DynSched == null)
        	{
                m_DynSched = new KMsg(GLAM.GLAM_MsgID.MSG_REQ.ordinal());
                // Without a schedule, reply with a zero end time.
                m_DynSched.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_END.ordinal(), 0L));
        	}
        }
        else
        {
            m_DynSched = new KMsg(GLAM.GLAM_MsgID.MSG_REQ.ordinal());
            // Without a schedule, reply with a zero end time.
            m_DynSched.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_END.ordinal(), 0L));
        }
    }

    /**
     * Returns null until fetch has run at least once.
     */
    public KMsg getScheduleMessage() 
    {
        return m_DynSched;
    }

}
