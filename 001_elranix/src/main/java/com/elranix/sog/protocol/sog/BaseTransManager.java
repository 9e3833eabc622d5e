/*
 * Builds GLAM KMsg messages from schedules and runs a send-and-confirm window over m_Transactions,
 * a map from sequence index to message. toMessage turns one DSchedule into an MSG_TRANS message,
 * and addFakeKMsgInfo stores an MSG_LOCK_INFO message under m_IndexCnt and then advances that
 * counter. getNext hands out entries in index order from m_LastTransSent, confirm removes an entry
 * and records m_LastConfirm, and reset rewinds the send pointer to that confirmed index. The map
 * stays null in this class until a subclass or caller assigns it. addFakeKMsgInfo needs it
 * non-null, while confirm, hasTransactions and getNext treat null as empty.
 */
package com.elranix.sog.protocol.sog;

import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.server.Configuration;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.utils.GeneralUtils;

import java.util.HashMap;
import java.util.Map;

import kmsg.KMsg;
import kmsg.KTagFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseTransManager
{
    private final static Logger logger = LoggerFactory.getLogger(BaseTransManager.class);
    /**
     * Job card text longer than this is cut to its first 24 characters before sending.
     */
    private static final int MAX_TEXT_LENGTH = 24;
    /**
     * Fixed RF tag placed in the extra logic block of toMessage and in the message built by
     * addFakeKMsgInfo.
     */
    private final static long FAKE_LOCK_RF = 0x0987654321L;
    protected final HashMap<String, Integer> siteIdMap = new HashMap<String, Integer>();
    protected boolean siteTransactionsUsed;
    protected GlamSession m_Session = null;
    protected int m_KeySerial = 0;
    protected byte[] m_Fingerprint;
    /**
     * Keyed by sequence index; in this class, entries leave only through confirm.
     */
    protected Map<Integer, KMsg> m_Transactions = null;
    /**
     * Index that getNext returns next; it moves only forward, except through reset and
     * resetLastSend.
     */
    protected int m_LastTransSent = 0;
    /**
     * Sequence of the most recent confirm that actually removed an entry.
     */
    protected int m_LastConfirm = 0;
    /**
     * Next free sequence index; addFakeKMsgInfo stores under it and then increments it.
     */
    protected int m_IndexCnt = 0;

    
    protected boolean addFakeLogic = false;
	public boolean addFakeLogic() {
		return addFakeLogic;
	}
	public void setAddFakeLogic(boolean addFakeLogic) {
		this.addFakeLogic = addFakeLogic;
	}
	
    private boolean ignoreGPSCoordinates = false;

    
	public boolean isIgnoreGPSCoordinates() {
		return ignoreGPSCoordinates;
	}
	public void setIgnoreGPSCoordinates(boolean ignoreGPSCoordinates) {
		this.ignoreGPSCoordinates = ignoreGPSCoordinates;
	}
	public void setFingerprint(byte[] fingerprint) {
		m_Fingerprint = fingerprint;
	}
    /**
     * The sequence index comes from the parameter, which hides the field of the same name. Nothing
     * here stores the message or advances a counter, so the caller decides where the message goes.
     */
    protected KMsg toMessage(DSchedule sched, int m_IndexCnt) 
    {
        KTagFactory factory = new KTagFactory();
        KMsg keyTransMsg = new KMsg(GLAM.GLAM_MsgID.MSG_TRANS.ordinal());

        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long)m_IndexCnt));
        if (logger.isDebugEnabled()) 
        	logger.debug("Lock Serial as string: " + String.format("%08X", sched.getLockSerialNo()));
        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SN.ordinal(), (long)sched.getLockSerialNo()));
        
        if (logger.isDebugEnabled()) 
        	logger.debug("Lock RF as string: " + String.format("%010X",sched.getLockRfId()));
        // tagToBytes turns the RF id into the bytes sent as TAG_LOCK_TAG. The debug block below
        // prints those bytes to standard output, not through the logger.
        byte []rfId = GeneralUtils.tagToBytes(sched.getLockRfId());
        
        if (logger.isDebugEnabled())
        {
        	for(byte b: rfId)
        		System.out.print(String.format("0x%02X ", b));
        	System.out.println(""); 
        }
        
        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal(), rfId));
        if (logger.isDebugEnabled()) 
        	logger.debug("Lock description: " +  sched.getLockDescription());
        // A null description is sent as an empty string, so this tag is always present.
        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_DESC.ordinal(), (sched.getLockDescription()==null?"":sched.getLockDescription())));

        // Access is the fallback: any operation without its own case maps to the access mask, and
        // a null operation throws NullPointerException at the switch.
        short operation = (short)GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_ACCESS.getMask();
        switch (sched.getScheduleOperation()) 
        {
	        case ACCESS:
	            operation = (short)GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_ACCESS.getMask();
	            break;
	        case ACCESS_COMMISSION:
	            operation = (short)GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_ACCESS_COMM.getMask();
	            break;
	        case COMMISSION:
	            operation = (short)GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_COMMISSION.getMask();
	            break;
	        case LATCH_REPLACEMENT:
	            operation = (short)GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_REPLACE_LATCH.getMask();
	            break;
	        default:
	            operation = (short)GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_ACCESS.getMask();
	            break;
        }
        
        if (logger.isDebugEnabled()) 
        	logger.debug("Operation: " + operation);

        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_TYPE.ordinal(), operation));
        // Zero is treated as no time, so the tag is left out and only a warning is logged; the end
        // time below follows the same rule.
        if(sched.getTranStart() == 0)
        {
        	logger.warn("Start date was NULL.");
        }
        else
        {
	        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_START.ordinal(), (long)sched.getTranStart()));
	        if (logger.isDebugEnabled()) 
	        	logger.debug("Start: " + sched.getTranStart());
        }
        
        if(sched.getTransEnd() == 0)
        {
        	logger.warn("End date was NULL.");
        }
        else
        {	        	
	        if (logger.isDebugEnabled()) 
	        	logger.debug("End: " + sched.getTransEnd());
	        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_END.ordinal(), (long)sched.getTransEnd()));
        }
        // Radius is sent only when present and not NaN, and longValue truncates it toward zero, so
        // 12.9 goes as 12.
        if (sched.getRadius() != null && !sched.getRadius().isNaN()) 
        	keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_RADUIS.ordinal(), sched.getRadius().longValue()));
        
	    // When both schedule coordinates are valid, they are sent twice, as transaction
	    // coordinates and as lock coordinates. Otherwise only the lock tags are sent, filled from
	    // the lock's own stored position.
	    if (sched.getLatitude() != null && !sched.getLatitude().isNaN() &&
	    	sched.getLongitude() != null && !sched.getLongitude().isNaN())
	    {	            
			if (logger.isDebugEnabled()) 
	        	logger.debug("Lock latitude: " + sched.getLatitude() + " Hex: " + String.format("0x%08X", GeneralUtils.doubleToFixed(sched.getLatitude())));
	        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_LAT.ordinal(), GeneralUtils.doubleToFixed(sched.getLatitude())));
	        
	        if (logger.isDebugEnabled()) 
	        	logger.debug("Lock longitude: " + sched.getLongitude() + " Hex: " + String.format("0x%08X", GeneralUtils.doubleToFixed(sched.getLongitude())));
	        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_LON.ordinal(), GeneralUtils.doubleToFixed(sched.getLongitude())));

	        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), GeneralUtils.doubleToFixed(sched.getLatitude())));
	        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(), GeneralUtils.doubleToFixed(sched.getLongitude())));
	    }
	    else
	    {
	        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(), GeneralUtils.doubleToFixed(sched.getLockLongitude())));
	        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), GeneralUtils.doubleToFixed(sched.getLockLatitude())));	        
	    }

        // The job card is sent only when the configuration allows it and the text is non-empty; a
        // 30-character card is sent as its first 24 characters.
        if (Configuration.sendJobCardNo() && sched.getJobCard() != null && sched.getJobCard().length() > 0) 
        {
        	String jobCardNo = (sched.getJobCard().length()>MAX_TEXT_LENGTH?sched.getJobCard().substring(0,MAX_TEXT_LENGTH):sched.getJobCard());        	
        	if (logger.isDebugEnabled())
        		logger.debug("Adding job card: '" + jobCardNo + "'");
        	keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_JOB_CARD.ordinal(), jobCardNo));
        }

        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_SITE_ID.ordinal(), (long)1));
        
        if (logger.isDebugEnabled()) 
    		logger.debug("Transaction sequence: " + sched.getSequence());        
        // TAG_TRANS_CNT carries the schedule's own sequence, which is separate from the
        // TAG_LOCK_SEQ index set at the top.
        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_CNT.ordinal(), (long)sched.getSequence()));
        
        if (logger.isDebugEnabled()) 
        	logger.debug("Place transaction message with index: " + m_IndexCnt);

        // The extra block is added only when addFakeLogic is on and site transactions are not in
        // use. It carries the fixed RF tag as TAG_ID_CLOSE, framed by TAG_LOGIC_OR and
        // TAG_LOGIC_END.
        if(this.addFakeLogic && !this.siteTransactionsUsed)
	    {
	    	if (logger.isDebugEnabled())
	    		logger.debug("FAKE Transaction logic...");
	        
	        if (logger.isDebugEnabled())
	        	logger.debug("TAG_LOGIC_OR");
	    	keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOGIC_OR.ordinal()));
	        
	    	byte []rfLogicId = GeneralUtils.tagToBytes(FAKE_LOCK_RF);
	    	if (logger.isDebugEnabled())
	    		logger.debug("TAG_ID_OPEN");        		    	
	    	keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_ID_CLOSE.ordinal(), rfLogicId));

	    	if(logger.isDebugEnabled())
	    		logger.debug("TAG_LOGIC_END");    		
	    	keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOGIC_END.ordinal()));
	    }
        
        return keyTransMsg;	    	    	
    }
    
    /**
     * Appends a lock-info message for the fixed RF tag, with a close value of 0, under the current
     * index. With m_IndexCnt at 3 it is stored at 3 and the counter becomes 4, so hasTransactions
     * and getNext will reach it.
     */
    public void addFakeKMsgInfo()
    {
    	final KTagFactory factory = new KTagFactory();
    	final KMsg keyTransMsg = new KMsg(GLAM.GLAM_MsgID.MSG_LOCK_INFO.ordinal());

    	keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long)m_IndexCnt));

		if (logger.isDebugEnabled())
			logger.debug("TAG_LOCK_INFO");
		keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_INFO.ordinal()));

		byte []rfLogicId = GeneralUtils.tagToBytes(FAKE_LOCK_RF);
		keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal(), rfLogicId));
		
		if (logger.isDebugEnabled())		
			logger.debug("TAG_LOCK_CLOSE");
		keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_CLOSE.ordinal(), (short)0));

		if (logger.isDebugEnabled())
			logger.debug("TAG_LOCK_END");
		keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_END.ordinal()));

		if (logger.isDebugEnabled())
			logger.debug("Lock info message sequence: " + m_IndexCnt + " Message size: " + keyTransMsg.getMsgBytes());

		m_Transactions.put(m_IndexCnt++, keyTransMsg);
     }
    
    // Drops the confirmed message from the table and remembers its sequence.
    public void confirm(int seq) 
    {
        // An unknown or already removed seq is ignored, so m_LastConfirm moves only when an entry
        // was actually removed.
        if (m_Transactions != null && m_Transactions.get(seq) != null) 
        {
            if (logger.isDebugEnabled())
            	logger.debug("Removing index: " + seq + " from table");
            m_Transactions.remove(seq);
            m_LastConfirm = seq;
        }
    }

    /**
     * Restarts sending from index 0, unlike reset, which restarts from the last confirm.
     */
    public void resetLastSend() 
    {
        m_LastTransSent = 0;
    }

    public boolean hasTransactions() 
    {
        if (m_Transactions == null) return false;
        if (m_Transactions.isEmpty()) return false;
        // True only when the map holds entries and some index below m_IndexCnt has not yet been
        // handed out; with m_IndexCnt 3 and m_LastTransSent 3 it returns false.
        return m_LastTransSent < m_IndexCnt;
    }

    public void reset() 
    {
        m_LastTransSent = m_LastConfirm;
    }

    public KMsg getNext() 
    {
        KMsg next = null;
        if (m_Transactions == null || m_LastTransSent >= m_IndexCnt) return next;
        // The pointer advances even when confirm has already removed that index, in which case
        // null is returned for that slot.
        return m_Transactions.get(m_LastTransSent++);
    }

}
