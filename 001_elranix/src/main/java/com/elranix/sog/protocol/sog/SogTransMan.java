package com.elranix.sog.protocol.sog;

import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.server.Configuration;
import com.elranix.sog.client.service.TransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.sog.logic.api.FingerprintSchedule;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import kmsg.KMsg;
import kmsg.KTagFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transaction manager to retrieve schedule information from the server and to
 * convert to the appropriate messages which are sent to the SoG by the protocol
 * layer.
 */
public class SogTransMan extends BaseTransManager {

	/**
	 * Sequence numbers come from m_IndexCnt. Every add method stores its message under the current
	 * value and then increments it, so map keys and TAG_LOCK_SEQ values stay equal and in order.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SogTransMan.class);

	private final TransactionService transService;

	protected Exception m_TransactionException = null;

	/**
	 * Determine whether there has been a transaction exception or not.
	 * 
	 * @return whether an exception occurred or not.
	 */
	public boolean hasTransactionException() {
		return m_TransactionException != null;
	}

	/**
	 * Retrieve the exception if it exists.
	 * 
	 * @return the transaction exception.
	 */
	public Exception getTransactionException() {
		return m_TransactionException;
	}
	
	/**
	 * RF ids of locks that already have a current (unexpired) schedule. This class only adds to
	 * the set and never removes from it.
	 */
	private final HashSet<Long> lockSchedules = new HashSet<Long>();
	
	/**
	 * Adding an id that is already present changes nothing.
	 */
	protected void addLockSchedule(long rfId ) {
		if ( !lockSchedules.contains(rfId) ) {
			lockSchedules.add(rfId);
		}
	}

	/**
	 * Construct the manager with the appropriate service to retrieve schedules
	 * and the key serial number.
	 * 
	 * @param transService the web service to retrieve schedules.
	 * @param keySerial the key serial number.
	 */
	public SogTransMan(GlamSession session, TransactionService transService, int keySerial) {
		// This is only checked when assertions are enabled with -ea.
		assert transService != null;
		this.m_Session = session;
		this.transService = transService;
		this.m_KeySerial = keySerial;
	}

	/**
	 * Retrieve schedule information from the server by using the supplied
	 * transaction service and key serial number.
	 * 
	 * @param transService the web service to retrieve schedules.
	 * @param serial the key serial number.
	 * @return list of schedules.
	 * @throws IOException on server errors.
	 */
	private List<DSchedule> getSchedulesByKeySerial(TransactionService transService, int serial) throws IOException {
		List<DSchedule> schedules = null;
		// A switch on a null enum throws NullPointerException. A null mode is therefore handled
		// first and uses the same lookup as the default case.
		if (null == Configuration.operationMode())
			schedules = transService.findLatestKeyTransactionsBySerial(serial);
		else
			switch (Configuration.operationMode()) {
			case MOBILE:
				schedules = transService.findMobileKeyTransactionsBySerial(serial);
				break;
			case COORDINATE_BASED:
				schedules = transService.findLocationBasedKeyTransactionsBySerial(serial);
				break;
			default:
				schedules = transService.findLatestKeyTransactionsBySerial(serial);
			}
		return schedules;
	}

	/*
	 * Retrieve the schedules from the server using the serial number.
	 */
	public void fetch() {

		List<DSchedule> schedules = null;
		try {
			schedules = getSchedulesByKeySerial(this.transService, this.m_KeySerial);
		} catch (ClientHandlerException ex) {
			logger.error("Could not connect to server to retrieve key transactions.\n" + ex);
			m_TransactionException = ex;
		} catch (UniformInterfaceException ex) {
			logger.error("{}", ex);
			m_TransactionException = ex;
		} catch (IOException ex) {
			logger.error("{}", ex);
			m_TransactionException = ex;
		}
		// This runs even after a failed lookup. With null schedules nothing is added, and the
		// failure is kept as the transaction exception.
		handleScheduleConversion(schedules, null);
	}

	/*
	 * Retrieve the schedules from the server using the fingerprint.
	 */
	public void fetchByFingerprint() 
	{
		List<DSchedule> schedules = null;
		Fingerprint[] fingerprints = null;
		try {
			FingerprintSchedule fingerprintSchedule = 
					this.transService.findKeyTransactionsByFingerprint(this.m_Fingerprint, this.m_KeySerial);
			// A null schedule container leaves schedules null. The conversion then returns early,
			// so any fingerprints received are dropped too.
			if ( fingerprintSchedule.getSchedules() != null ) {
				schedules = fingerprintSchedule.getSchedules().getList();
			}
			fingerprints = fingerprintSchedule.getFingerprints();
		} catch (ClientHandlerException ex) {
			logger.error("Could not connect to server to retrieve key transactions.\n" + ex);
			m_TransactionException = ex;
		} catch (UniformInterfaceException ex) {
			logger.error("{}", ex);
			m_TransactionException = ex;
		} catch (IOException ex) {
			logger.error("{}", ex);
			m_TransactionException = ex;
		}
		handleScheduleConversion(schedules, fingerprints);
	}

	/**
	 * Takes the server schedules and converts them to lock messages and adds
	 * the messages to a list to be sent to the lock by the protocol layer.
	 * 
	 * @param schedules the list of retrieved schedules.
	 */
	private void handleScheduleConversion(List<DSchedule> schedules, Fingerprint[] fingerprints) {

		// Loop through the schedules retrieved from the server and add them to
		// the transaction map for the lock.
		if (schedules == null)
			return;
		if (this.m_Transactions == null)
			this.m_Transactions = new Hashtable<>();

		if (logger.isDebugEnabled()) {
			logger.debug("Number of transactions: " + schedules.size());
		}
		String userId = null;
		// The order matters. An expired schedule is skipped only if a current schedule for the
		// same lock was already recorded: earlier in this loop (that is, later in the list) or by
		// a previous call. After the loop, userId holds the holder of the first list element.
		for ( int i=schedules.size()-1; i>=0; i-- ) {
			DSchedule sched = schedules.get(i);
			userId = sched.getObjHolderId();
			// The message is tagged with the current index. If addScheduleMessage drops it, the
			// index is not incremented and the next schedule reuses the number, so keys have no
			// gaps.
			KMsg keyTransMsg = toMessage(sched, this.m_IndexCnt);
			addScheduleMessage(sched.getLockRfId(), sched.getTransEnd(), keyTransMsg);
		}
		if ( addFakeLogic && !siteTransactionsUsed && !schedules.isEmpty() ) {
			addFakeKMsgInfo();
		}
		// Fingerprint messages follow the schedule messages and continue the same sequence
		// numbering.
		if ( !siteTransactionsUsed && fingerprints != null && m_IndexCnt > 0 && fingerprints.length > 0 ) {
			if (logger.isDebugEnabled()) {
				logger.debug("FINGERPRINT_BEGIN");
			}
			addKMsgFingerprints(userId, fingerprints);
			if (logger.isDebugEnabled()) {
				logger.debug("FINGERPRINT_END");
			}
		}
		// Reset the iterator to the first element.
		resetLastSend();
	}
	
	protected void addScheduleMessage(long rfId, Integer scheduleEnd, KMsg keyTransMsg) {
		// A missing end time counts as never expiring. Both values are whole epoch seconds.
		int endTime = (scheduleEnd == null) ? Integer.MAX_VALUE : scheduleEnd.intValue();
		int now = (int) (System.currentTimeMillis()/1000L);
		if ( endTime < now ) {
			// An expired schedule is only added when the lock has no current schedule.
			if ( !lockSchedules.contains(rfId) ) {
				this.m_Transactions.put(Integer.valueOf(m_IndexCnt++), keyTransMsg);
			}
		} else {
			// Record that the lock has a current schedule and add the message.
			if ( !lockSchedules.contains(rfId) ) {
				lockSchedules.add(rfId);
			}
			this.m_Transactions.put(Integer.valueOf(m_IndexCnt++), keyTransMsg);
		}
	}
	
	protected void addKMsgFingerprints(String userId, Fingerprint[] fingerprints)
	{
		KTagFactory factory = new KTagFactory();
		for ( Fingerprint fp : fingerprints ) {
			// Invalid Base64 throws IllegalArgumentException. That propagates out of the fetch
			// methods, because their try blocks cover only the server call.
			byte[] rawData = Base64.getDecoder().decode(fp.getData());
			if (logger.isDebugEnabled()) {
				logger.debug("Adding fingerprint for {} data length {}", userId, rawData.length);
			}
			KMsg keyTransMsg = new KMsg(GLAM.GLAM_MsgID.MSG_FINGERPRINT_INFO.ordinal());
			// The sequence tag equals the map key this message is stored under.
			keyTransMsg.addTag( factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long)m_IndexCnt) );
			keyTransMsg.addTag( factory.createKTag(GLAM.GLAM_TagID.TAG_FINGERPRINT_DATA.ordinal(), rawData) );
			if ( userId != null ) {
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_USER_ID.ordinal(), userId));
			}
			this.m_Transactions.put(Integer.valueOf(m_IndexCnt++), keyTransMsg);
		}
	}
	
	protected void addKTransactionError(Exception exception) {
		if (this.m_Transactions == null) {
			// When no map exists yet, this path creates an insertion-ordered synchronized map. The
			// schedule path creates a Hashtable instead.
			this.m_Transactions = Collections.synchronizedMap(new LinkedHashMap<Integer, KMsg>());
		}
		KTagFactory factory = new KTagFactory();
		KMsg keyTransMsg = new KMsg(GLAM.GLAM_MsgID.MSG_ERR.ordinal());
		keyTransMsg.addTag( factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long)m_IndexCnt) );
		// The notify text is the exception message as-is, which may be null.
		keyTransMsg.addTag( factory.createKTag(GLAM.GLAM_TagID.TAG_NOTIFY_MSG.ordinal(), exception.getMessage() ));
		this.m_Transactions.put(Integer.valueOf(m_IndexCnt++), keyTransMsg);
	}
}
