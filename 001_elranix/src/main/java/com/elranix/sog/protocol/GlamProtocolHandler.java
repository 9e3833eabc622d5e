/*
 * Runs the server side of a key's session: it drains the session's queue of received buffers,
 * turns each into a Pdu, and dispatches it by type to the setup, event or transaction handler,
 * each of which replies on the same session. A HELLO records the key serial and agrees a protocol
 * version, and the ACK that follows brings the session up. The ACK also logs the logon and
 * registers an unknown key or updates a known key's location. Once the session is up, transaction
 * messages stream stored schedules down to the key in sequence-numbered batches, and event
 * messages feed uploaded key events to an EventManager that updates lock records and writes each
 * event to the static-lock log. The handlers share the negotiated version, the key serial and the
 * transaction and event state fields, which sessionTimeout reads to log whichever phase did not
 * finish.
 */
package com.elranix.sog.protocol;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.LockState;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.server.Configuration;
import com.elranix.glam.server.IGlamConstants;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.KeyService;
import com.elranix.sog.client.service.LockService;
import com.elranix.sog.client.service.StaticLockLogService;
import com.elranix.sog.client.service.TransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.protocol.glam.GlamEvent;
import com.elranix.sog.protocol.glam.LocationTimeStamp;
import com.elranix.sog.protocol.glam.Pdu;
import com.elranix.sog.protocol.glam.PduEvent;
import com.elranix.sog.protocol.glam.PduException;
import com.elranix.sog.protocol.glam.PduSetup;
import com.elranix.sog.protocol.glam.PduTransaction;
import com.elranix.sog.protocol.glam.PrintfFormat;
import com.elranix.sog.protocol.glam.Transaction;
import com.elranix.sog.protocol.glam.TransactionEnum;
import com.elranix.sog.session.ISession;
import com.elranix.sog.utils.GeneralUtils;
import com.elranix.sog.utils.LockUtils;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlamProtocolHandler  extends ProtocolHandler 
{
    private final static Logger logger = LoggerFactory.getLogger(GlamProtocolHandler.class);
    
    /**
     * Highest protocol version this server speaks; the HELLO handler caps the version the key
     * reports at this value before using it.
     */
    private static final short	GLAM_PROTO_VERSION = 2;
    /**
     * Handshake progress, starting at 0 (SESSION_STATE_IDLE) by default; the handlers here assign
     * only HELLO, on a HELLO, and UP, on the ACK that follows, and transaction setup is refused
     * unless it is UP.
     */
    private int SessionState;
    private static final int 	SESSION_STATE_IDLE = 0;
    private static final int 	SESSION_STATE_HELLO = 1;
    private static final int 	SESSION_STATE_UP = 2;	
    private static final int 	SESSION_STATE_TRANS_UP = 3; 
    private static final int 	SESSION_STATE_BUSY_TXRX_TRANS = 4;
    private static final int 	SESSION_STATE_DONE_TXRX_TRANS = 5; 
    private static final int 	SESSION_STATE_EVENT_UP = 6; 
    private static final int 	SESSION_STATE_EVT_LOGGED = 7; 
    private static final short 	GLAM_CURR_VERSION = 2;
    /**
     * Key serial taken from the HELLO; every service lookup, schedule query and log entry in this
     * handler is keyed by it.
     */
    protected int KeySerial;
    protected int GlamSessionID;
    protected int KeySessionID;
    private TransactionManager TransMan;
    private EventManager EventMan;
    private long LastPdu;
    /**
     * Negotiated protocol version, the smaller of the key's version and GLAM_PROTO_VERSION;
     * version 1 changes how transaction completion is detected and how the key's location is
     * reported.
     */
    protected short KeyProtoVersion;
    /**
     * Newest valid position seen among uploaded events, tracked only for protocol version 1 keys
     * and pushed to the key record after each event message.
     */
    private LocationTimeStamp KeyLastLocation;
    private static final int MAX_BUFFER_SIZE = 1024;
    
    /**
     * Progress of the schedule download to the key; sessionTimeout treats every value except
     * TRANS_DONE as a download that failed.
     */
    public enum TransactionState 
    {
        TRANS_UN_INITIALIZED,
        TRANS_UP,
        TRANS_BUSY_TX,
        TRANS_DONE
    }
    
    public TransactionState transState = TransactionState.TRANS_UN_INITIALIZED;

    /**
     * Progress of the event upload from the key; sessionTimeout treats every value except
     * EVENT_DONE as an upload that failed.
     */
    public enum EventState
    {
        EVENT_UN_INITIALIZED,
        EVENT_UP,
        EVENT_BUSY_RX,
        EVENT_DONE
    }
   
    public EventState eventState = EventState.EVENT_UN_INITIALIZED;

    /**
     * Called when the session times out; when key-session failure logging is configured, it writes
     * one failure entry per unfinished phase, so a session that completed neither phase produces
     * two entries and one that completed both produces none.
     */
    @Override
    public void sessionTimeout()
    {
        DEventLogStaticLock evtLog = null;
        if (Configuration.logKeySessionFailure() == true) {
            
            // TRANS_UN_INITIALIZED is included because a HELLO resets the state to it, so a key
            // that never reached transaction setup is also logged as a failed download.
            switch (transState) {
                case TRANS_UN_INITIALIZED:
                case TRANS_UP:
                case TRANS_BUSY_TX:
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Transaction download unsuccessfull for this session " + toString());
                        }
                        // Failure entries carry only the key serial, the time and the notification
                        // id; no lock or coordinates are attached.
                        evtLog = new DEventLogStaticLock();
                        evtLog.setKeySerialNo(KeySerial);
                        // Store in seconds.
                        evtLog.setLoggedTime((int) (System.currentTimeMillis() / 1000));
                        evtLog.setNotificationId(GlamEvent.EVENT_KEY_TRANS_FAILED_DOWNLOAD);
                        StaticLockLogService logService = new StaticLockLogService(getSession().getGlamSession());
                        logService.addStaticLockLogEntry(evtLog);
                    } catch (IOException ex) {
                        logger.error("Could not log transaction download success event for key: " + KeySerial);
                    }
                    break;
                default:
                    break;
            }
            // Checked independently of the transaction switch, so a failed download does not stop
            // the failed-upload entry from being written.
            switch (eventState) {
                case EVENT_UN_INITIALIZED:
                case EVENT_UP:
                case EVENT_BUSY_RX:
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Event upload unsuccessfull for this session " + toString());
                        }
                        evtLog = new DEventLogStaticLock();
                        evtLog.setKeySerialNo(KeySerial);
                        // Store in seconds.
                        evtLog.setLoggedTime((int) (System.currentTimeMillis() / 1000));
                        evtLog.setNotificationId(GlamEvent.EVENT_KEY_EVENT_FAILED_UPLOAD);
                        StaticLockLogService logService = new StaticLockLogService(getSession().getGlamSession());
                        logService.addStaticLockLogEntry(evtLog);
                    } catch (IOException ex) {
                        logger.error("Could not log transaction download success event for key: " + KeySerial);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Record count announced by the key in its EVENT_CMD_SETUP; a data message carrying fewer
     * events than this marks the end of the upload.
     */
    private int fullEventFrame = 0;
    /**
     * Handles event-upload messages: SETUP prepares a fresh EventManager and acknowledges, while
     * DATA hands the carried events to that manager and acknowledges only if they were stored.
     */
    private void process_event(PduEvent p)
    {
        switch (p.getCmd()) 
        {
            case PduEvent.EVENT_CMD_SETUP:
            	eventState = EventState.EVENT_UP;
            	// Full number of records of the event frame, used to determine when all events have been uploaded
            	fullEventFrame = p.getNumRecords();
            	if (logger.isDebugEnabled()) logger.debug(toString() + " - Full event frame length: " + fullEventFrame);
                // A new manager resets both duplicate-detection sequences to -1, so a repeated
                // setup starts sequence checking over.
                EventMan = new EventManager();
                // The acknowledgement is built from the received PDU with the SETUP_ACK command
                // and written through the handler's byte buffer, which is cleared first so no
                // earlier reply bytes are sent.
                PduEvent rep_pdu = new PduEvent(p,PduEvent.EVENT_CMD_SETUP_ACK);
                getByteBuffer().clear();
                getByteBuffer().put(rep_pdu.getData());
                try
                {
                    getSession().write(getByteBuffer());
                }
                catch (IOException ex)
                {
                    logger.error("process_setup (SETUP_CMD_HELLO) - Could not reply." + ex);
                    getSession().setSessionState(ISession.eSessionState.FAULTY_DATA);
                }
                break;
                
            case PduEvent.EVENT_CMD_DATA:
            	// Any data message moves the upload to busy, so a timeout from here on logs a
            	// failed upload until the completion check below succeeds.
            	eventState = EventState.EVENT_BUSY_RX;
                if (logger.isDebugEnabled()) logger.debug(toString() + " - Event ACK no " + p.getSequence());
                GlamEvent[] evt = p.getEvents();
                // Without a prior EVENT_CMD_SETUP there is no manager, so the events are dropped
                // and no acknowledgement is written.
                if (EventMan == null) 
                {
                    logger.error("Event manager NULL!?");
                }
                else
                {
                    // log returns false only when storing an event threw, in which case the key
                    // gets no acknowledgement for this sequence.
                    boolean success = EventMan.log(evt, p.getSequence());
                    if (success)
                    {
                        PduEvent rep_trans_pdu = new PduEvent(p);
                        getByteBuffer().clear();
                        getByteBuffer().put(rep_trans_pdu.getData());
                        try
                        {
                            getSession().write(getByteBuffer());
                        }
                        catch (IOException ex)
                        {
                            logger.error("process_setup (SETUP_CMD_HELLO) - Could not reply." + ex);
                            getSession().setSessionState(ISession.eSessionState.FAULTY_DATA);
                        }
                        // Signal done
                        if (evt.length < fullEventFrame) {
                            // Completion example: with a frame of 10, messages of 10 events keep
                            // the upload open, while a message of 4 ends it; if no setup ran, the
                            // frame is 0 and completion is never reached.
                            if (logger.isDebugEnabled()) logger.debug(toString() + " - Events uploaded, key up to date.");
                            
                            // Only when failure logging is configured does the end of the upload
                            // also mark the key's transactions as updated and write a
                            // successful-upload log entry.
                            if (Configuration.logKeySessionFailure() == true) {
                                DEventLogStaticLock evtLog = null;
                                try {
                                    
                                    KeyService keyService = new KeyService(getSession().getGlamSession());
                                    keyService.keyTransactionsUpdated(KeySerial);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Transctions downloaded successfully for session " + toString());
                                    }
                                    evtLog = new DEventLogStaticLock();
                                    evtLog.setKeySerialNo(KeySerial);
                                    // Store in seconds.
                                    evtLog.setLoggedTime((int) (System.currentTimeMillis() / 1000));
                                    evtLog.setNotificationId(GlamEvent.EVENT_KEY_EVENT_SUCCESS_UPLOAD);
                                    StaticLockLogService logService = new StaticLockLogService(getSession().getGlamSession());
                                    logService.addStaticLockLogEntry(evtLog);
                                } catch (IOException ex) {
                                    logger.error("Could not log transaction download success event for key: " + KeySerial);
                                }
                            }
                            // The session is marked DONE and the event state EVENT_DONE, which
                            // stops sessionTimeout from logging a failed upload.
                            getSession().setSessionState(ISession.eSessionState.DONE);
                            eventState = EventState.EVENT_DONE;
                        }                    	                 
                    }
                    else
                    {
                        // No acknowledgement is written in this branch, so the key receives
                        // nothing for this sequence.
                        logger.warn("Could not store events on system! Unsuccessful upload of events.");
                    }
                }
                break;
            default:
                logger.warn("Unknown Event command " + p.getCmd());
        }
    }

    /**
     * Handles the session handshake: HELLO resets per-session state and replies with the agreed
     * version, and the following ACK brings the session up and records the key.
     */
    private void process_setup(PduSetup p)
    {
        switch (p.getCmd()) 
        {
            case PduSetup.SETUP_CMD_HELLO:
                
                // A HELLO starts the session over: both phase states return to uninitialized, so
                // results from any earlier exchange no longer count.
                SessionState = SESSION_STATE_HELLO;
                transState = TransactionState.TRANS_UN_INITIALIZED;
                eventState = EventState.EVENT_UN_INITIALIZED;
                KeySerial = p.getSerial();
                KeySessionID = p.getKeySessID();
                short proto_version = p.getProtoVersion();
                // Version example: a key reporting 3 is answered with 2, a key reporting 2 gets 2,
                // and a key reporting 1 keeps 1.
                if (proto_version >= GLAM_PROTO_VERSION)
                {
                    KeyProtoVersion = GLAM_PROTO_VERSION;
                }
                else
                {
                    KeyProtoVersion = proto_version;
                }
                
                if (logger.isDebugEnabled()) 
                {
                    logger.debug("Got Hello from Serial " 
                        + Integer.toHexString(KeySerial) + " Session ID " 
                        + KeySessionID + " ProtoVersion " + KeyProtoVersion);
                }
                // The reply carries the session id, the server time in whole seconds since the
                // epoch and the agreed version, and is built from the received HELLO.
                Pdu rep_pdu = new PduSetup (p,PduSetup.SETUP_CMD_REPLY,
                    GlamSessionID, (int) (System.currentTimeMillis() / 1000) , KeyProtoVersion);
                
                getByteBuffer().clear();
                getByteBuffer().put(rep_pdu.getData());
                try
                {
                    getSession().write(getByteBuffer());
                }
                catch (IOException ex)
                {
                    logger.error("process_setup (SETUP_CMD_HELLO) - Could not reply." + ex);
                    getSession().setSessionState(ISession.eSessionState.FAULTY_DATA);
                }
                break;
                
            case PduSetup.SETUP_CMD_ACK:
                // The ACK is honoured only directly after a HELLO; because the state then moves to
                // UP, a repeated ACK is ignored until the next HELLO.
                if (SessionState == SESSION_STATE_HELLO)
                {
                	SessionState = SESSION_STATE_UP;
                    logger.debug(toString() + " - Session UP");
                    // Logon entry for the key; coordinates are attached below depending on whether
                    // the key is known and on the agreed version.
                    DEventLogStaticLock evt = new DEventLogStaticLock();
                    
                    evt.setKeySerialNo(KeySerial);
                    // Store in seconds.
                    evt.setLoggedTime((int) (System.currentTimeMillis() / 1000));
                    evt.setNotificationId(GlamEvent.EVENT_KEY_LOGON);
                    
                    //Do we need to add the key to the database?
                    KeyService ks = new KeyService(getSession().getGlamSession());
                    try {
                        Key key = null;
                        // keyExist returns null when the key is not registered, which selects the
                        // new-key branch.
                        key = ks.keyExist(KeySerial);
                        DEventLogStaticLock evtNewKey = null;
                        if (key == null) {

                            logger.debug("Key does not exist on the system.");
                            // An unknown key is added using the coordinates reported in the ACK,
                            // and a separate unknown-key log entry is prepared.
                            Key newKey = new Key();

                            newKey.setKeySerialNo(KeySerial);
                            // A newly seen key is added with the delete flag set
                            newKey.setKeyIsDeleted(true);
                            newKey.setKeyLongitude(p.getLon());
                            newKey.setKeyLatitude(p.getLat());

                            evt.setLatitude((float) p.getLat());
                            evt.setLongitude((float) p.getLon());
                            ks.addKey(newKey);

                            evtNewKey = new DEventLogStaticLock();

                            evtNewKey.setKeySerialNo(KeySerial);
                            // Store in seconds.
                            evtNewKey.setLoggedTime((int) (System.currentTimeMillis() / 1000));
                            evtNewKey.setNotificationId(GlamEvent.EVENT_KEY_UNKNOWN_KEY);
                            // The unknown-key entry gets coordinates only for version 2, while the
                            // logon entry in this branch receives them whatever the version.
                            if (KeyProtoVersion > 1) {
                                evtNewKey.setLatitude(p.getLat());
                                evtNewKey.setLongitude(p.getLon());
                            }

                        } else if (KeyProtoVersion > 1) {
                            // For a known key on version 2 the logon entry always gets the
                            // reported coordinates, but the stored key location is changed only
                            // when both values are non-zero, so a key reporting 0.0 for either
                            // keeps its previous location.
                            evt.setLatitude((float) p.getLat());
                            evt.setLongitude((float) p.getLon());
                            //Only update the key location when the key reported one
                            if ((p.getLat() != 0.0) && (p.getLon() != 0.0)) {
                                key.setKeyLongitude(p.getLon());
                                key.setKeyLatitude(p.getLat());
                                boolean updated = ks.updateKey(key);
                                if (updated) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Updated key location");
                                    }
                                }
                            }
                        } else {
                            System.out.println("smaller?");
                        }
                        // The logon entry is written before the unknown-key entry; an exception
                        // anywhere earlier in this block skips both log writes.
                        StaticLockLogService logService = new StaticLockLogService(getSession().getGlamSession());
                        logService.addStaticLockLogEntry(evt);
                        if (evtNewKey != null) {
                            logService.addStaticLockLogEntry(evtNewKey);
                        }
                    } catch (ClientHandlerException ex) {
                        logger.error("Could not update key details.\n" + ex);
                    } catch (UniformInterfaceException ex) {
                        logger.error("Could not update key details.\n" + ex);
                    } catch (IOException ex) {
                        logger.error("Error update key details. " + ex);
                    }
                }
                break;

            default:
                logger.warn("Unknown setup cmd " + p.getCmd());
        }
    }
    int totalTransToSend = 0;
    int totalTransSent = 0;
    int testcnt=0;
    /**
     * Handles the schedule download: SETUP loads the key's schedules and acknowledges, and each
     * DATA request is answered with the batch for its sequence number until the schedules are
     * exhausted.
     */
    private void process_transaction(PduTransaction p) throws InterruptedException
    {
       
        switch (p.getCmd()) 
        {
            case PduTransaction.TRANS_CMD_SETUP:
                // Transaction setup is only accepted after the HELLO and ACK handshake has brought
                // the session up; otherwise the request is only logged.
                if (SessionState == SESSION_STATE_UP)
                {
                    TransactionService serviceTrans = new TransactionService(getSession().getGlamSession());
                    // The key supplies the number of records per batch and the record length; the
                    // batch size decides how many transactions each DATA reply carries.
                    TransMan = new TransactionManager(p.getNumRecords(), p.getRecordLen(), KeySerial, serviceTrans);
                    boolean retrievedTrans = false;
                    try {
                        TransMan.retrieve();
                        retrievedTrans = true;
                    } catch (ClientHandlerException ex) {
                        logger.error("Transactions could not be retrieved.\n" + ex);
                    } catch (UniformInterfaceException ex) {
                        logger.error("Transactions could not be retrieved.\n" + ex);
                    } catch (IOException ex) {
                        logger.error("Transactions could not be retrieved for: " + KeySerial + ". " + ex);
                    }
                    
                    // If retrieving the schedules failed, no SETUP_ACK is sent and transState is
                    // not advanced, so a later timeout still logs a failed download.
                    if (retrievedTrans == true) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(toString() + " - Requesting no transactions: " + TransMan.NumRecords + " length of : " + TransMan.RecordLen);
                        }
                        PduTransaction rep_trans_pdu = new PduTransaction(p, PduTransaction.TRANS_CMD_SETUP_ACK);
                        // Now find total transactions for the key
                        totalTransToSend = TransMan.keyTotalTransactions();
                        if (logger.isDebugEnabled()) {
                            logger.debug(toString() + " - Total transactions for key: " + totalTransToSend);
                        }
                        transState = TransactionState.TRANS_UP;
                        getByteBuffer().clear();
                        getByteBuffer().put(rep_trans_pdu.getData());

                        try {
                            getSession().write(getByteBuffer());
                        } catch (IOException ex) {
                            logger.error("process_setup (SETUP_CMD_HELLO) - Could not reply." + ex);
                            getSession().setSessionState(ISession.eSessionState.FAULTY_DATA);
                        }
                    }
                }
                else
                {
                    logger.error("State not created but key: " 
                            + new PrintfFormat("%08X").sprintf(KeySerial));
                }
                break;

            case PduTransaction.TRANS_CMD_DATA:
                
                // DATA is answered only after a successful setup and before the download is
                // complete; once TRANS_DONE is reached, further requests fall through to the
                // warning below.
                if ((TransMan != null) && ((transState == TransactionState.TRANS_UP) || (transState == TransactionState.TRANS_BUSY_TX)))
                {
                    boolean done = false;
                    // The key's sequence number picks which batch to return; a null result means
                    // there was nothing more to send.
                    Transaction[] trans = TransMan.getTransaction(p.getSequence());
                    totalTransSent = totalTransSent + ((trans == null) ? 0 : trans.length);
                    if (logger.isDebugEnabled()) {
                        // Progress example: 30 transactions sent of 120 gives 25.0%; when the
                        // total is 0, the value stays at 100 to avoid dividing by zero.
                        float per = 100;
                        if (totalTransToSend > 0) {
                            per = ((float) totalTransSent / (float) (totalTransToSend)) * 100;
                        }

                        logger.debug("Transactions transferred: " + per + "%");
                    } 

                    transState = TransactionState.TRANS_BUSY_TX;
                    // Completion rules: a version 1 key is done on a short batch, for example 5
                    // records when 8 were requested, or on null; a version 2 key keeps requesting
                    // until a batch comes back null.
                    if (KeyProtoVersion == 1)
                    {
                        if ((trans == null) || (trans.length < TransMan.getNumRecords()))
                        {
                            done = true;
                        }
                    }
                    else
                    {
                        if (trans == null) // Means last trans done.
                        {
                            done = true;
                        }
                    }
                   
                    // A null batch is replaced by an empty array so the final acknowledgement
                    // still carries a record list, with zero entries.
                    if (trans == null) 
                    {
                        trans = new Transaction[0];
                    }
                    PduTransaction rep_trans_pdu = new PduTransaction(p,PduTransaction.TRANS_CMD_DATA_ACK,trans);
                    getByteBuffer().clear();
                    getByteBuffer().put(rep_trans_pdu.getData());
                    try
                    {
                        getSession().write(getByteBuffer());
                    }
                    catch (IOException ex)
                    {
                        logger.error("process_setup (SETUP_CMD_HELLO) - Could not reply." + ex);
                        getSession().setSessionState(ISession.eSessionState.FAULTY_DATA);
                    }
                    // After the last batch has been acknowledged, the key's transactions are
                    // marked as updated and, when failure logging is configured, a
                    // successful-download entry is written.
                    if (done == true) 
                    {
                       
                        try {
                            KeyService keyService = new KeyService(getSession().getGlamSession());
                            keyService.keyTransactionsUpdated(KeySerial);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Transctions downloaded successfully for session " + toString());
                            }
                            if (Configuration.logKeySessionFailure() == true) {
                                DEventLogStaticLock evt = new DEventLogStaticLock();

                                evt.setKeySerialNo(KeySerial);
                                // Store in seconds.
                                evt.setLoggedTime((int) (System.currentTimeMillis() / 1000));
                                evt.setNotificationId(GlamEvent.EVENT_KEY_TRANS_SUCCESS_DOWNLOAD);
                                StaticLockLogService logService = new StaticLockLogService(getSession().getGlamSession());
                                logService.addStaticLockLogEntry(evt);
                            }

                        } catch (ClientHandlerException ex) {
                            logger.error("Could not update key transaction status.\n" + ex);
                        } catch (UniformInterfaceException ex) {
                            logger.error("{}", ex);
                        } catch (IOException ex) {
                            logger.error("Could not log transaction download success event for key: " + KeySerial);
                        }

                        // Set even if marking the key updated failed, so sessionTimeout will not
                        // log a failed download for this session.
                        transState = TransactionState.TRANS_DONE;
                    }
                }
                else
                {
                    logger.warn("The Transaction Manager should be here by now");
                }
                break;
            default:
                logger.debug("Unknown transaction cmd " + p.getCmd());
        }
    }

    /**
     * Holds the schedules fetched for this key and serves them in fixed-size batches selected by
     * the key's sequence numbers.
     */
    private class TransactionManager
    {
        private int NumRecords;
        private int RecordLen;
        private TransactionEnum TransEnum;

        private TransactionService m_Service;

        /**
         * TransEnum stays null until retrieve succeeds, so before that getTransaction returns null
         * and keyTotalTransactions returns 0.
         */
        private TransactionManager(int num, int len, int serial, TransactionService service) 
        {
            NumRecords = num;
            RecordLen = len;
            TransEnum = null;
            m_Service = service;
        }

        /**
         * Retrieves transactions for the key
         * based on it's serial number
         * @throws ClientHandlerException
         * @throws UniformInterfaceException
         * @throws IOException 
         */
        public void retrieve() throws ClientHandlerException, UniformInterfaceException, IOException {
            List<DSchedule> schedules = null;
            // The configured operation mode selects whether schedules are looked up by location or
            // as the latest set for the key serial.
            if (Configuration.operationMode() == Configuration.eScheduleMode.COORDINATE_BASED) {
                schedules = m_Service.findLocationBasedKeyTransactionsBySerial(KeySerial);
            } else {
                schedules = m_Service.findLatestKeyTransactionsBySerial(KeySerial);
            }
            // The schedules are wrapped in a TransactionEnum, which does the batching and
            // counting.
            TransEnum = new TransactionEnum(schedules);
        }

        private int getNumRecords()
        {
            return NumRecords;
        }

        /**
         * Delegates to TransactionEnum with the batch size the key requested at setup.
         */
        private Transaction[] getTransaction(int seq)
        {
            if (TransEnum != null)
            {
                return TransEnum.getTransaction(seq, NumRecords);
            }

            return null;
        }

        public int keyTotalTransactions() {
            return (TransEnum == null) ? 0 : TransEnum.transactionCount();
        }
    }

    /**
     * Applies uploaded events exactly once by remembering the highest message sequence and the
     * highest event sequence already handled, then writes each event to the lock records and the
     * log.
     */
    private class EventManager
    {
        /**
         * Both sequences start at -1, so the first message and the first event of a session,
         * including sequence 0, are always accepted.
         */
        private int MessageSequence;
        private int EventSequence;

        private EventManager()
        {
            MessageSequence = -1;
            EventSequence = -1;
        }

        /**
         * Returns false only when storing an event threw; repeated messages and repeated events
         * are skipped with a warning but still count as success, so the key is acknowledged and
         * can move on.
         */
        private boolean log(GlamEvent[] evt, int seq)
        {
            boolean success = true;
            // Example: after message 3 has been handled, message 2 is skipped whole, while a
            // resend of message 3 is walked again and each of its events is dropped because its
            // sequence is not above EventSequence.
            if (seq < MessageSequence)
            {
                logger.warn("Log Message " + seq + " repeating");
            }
            else 
            {
                MessageSequence = seq;

                for (int i=0; i<evt.length; i++)
                {
                    if (evt[i].getSequence() <= EventSequence) 
                    {
                        logger.warn("Event " + evt[i].getSequence() + " repeating");
                    }
                    else 
                    {
                        // The high-water mark is raised before the event is applied, so events
                        // within one message must arrive in increasing sequence order to be
                        // accepted.
                        EventSequence = evt[i].getSequence();

                        try
                        {
                            //Log the event
                            process_event(evt[i]);
                            if (logger.isDebugEnabled()) logger.debug("Logging Event " + evt[i].getSequence());
                        }
                        catch (ClientHandlerException ex)
                        {
                            logger.error("Could not update key details.\n" + ex);
                            success = false;
                            // Break stops at the first storage failure, leaving the rest of this
                            // message's events unprocessed.
                            break;
                        }
                        catch (UniformInterfaceException ex) 
                        {
                            logger.error("{}", ex);
                            success = false;
                            break;
                        }
                        catch (IOException ex) 
                        {
                            logger.error("{}", ex);
                            success = false;
                            break;
                        }
                    }
                }
            }
            
            // For version 1 keys the newest tracked position is pushed to the key record after
            // every message, even when storing an event failed; location errors are logged and do
            // not change the result.
            if (KeyProtoVersion == 1 && KeyLastLocation != null) 
            {
                try
                {
                    KeyService keyService = new KeyService(getSession().getGlamSession());
                    keyService.updateKeyLocation(KeySerial, (float) KeyLastLocation.getLon(), (float) KeyLastLocation.getLat());
                }
                catch (ClientHandlerException ex)
                {
                    logger.error("Could not update key location.\n" + ex);
                }
                catch (UniformInterfaceException ex) 
                {
                    logger.error("{}", ex);
                }
                catch (IOException ex) 
                {
                    logger.error("{}", ex);
                }
            }
            return success;
        }
        
        /**
         * Adds a lock through the lock service and returns the stored lock only when the service
         * reports no errors and an OK, ACCEPTED or CREATED status; otherwise it returns null after
         * logging the reason.
         */
        private DLock addLock(GlamSession session, DLock lock) throws ClientHandlerException, UniformInterfaceException, IOException 
        {
            DLock added = null;
            LockService lockService = new LockService(session);
            ServiceResult<DLock, ServiceErrorList> result = lockService.addLock(lock, KeySerial);

            if (result != null) {
                // A missing service-result wrapper is treated the same as an empty error list, so
                // only the status code decides the outcome.
                if ((result.getServiceResult() == null) || (result.getServiceResult().getServiceErrorList().isEmpty())) {
                    if ((result.getResultCode() == StatusCode.OK.getStatusCode()) || (result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) || (result.getResultCode() == StatusCode.CREATED.getStatusCode())) {
                        added = result.getResult();
                        if (logger.isDebugEnabled()) logger.debug("============= ADDED LOCK =============");
                    } 
                    else 
                    {
                        logger.error("Internal server error...could NOT add lock.");
                    }
                }
                else 
                {
                    logger.warn("Could not add lock:");
                    if (result.getServiceResult().getServiceErrorList() != null) 
                    {
                        for (ServiceError err : result.getServiceResult().getServiceErrorList()) 
                        {
                        	logger.warn("{}", err.getErrorType());
                        }
                    }
                }
            }
            return added;
        }

        /**
         * Applies one uploaded event: it finds the lock, checks for latch or lock replacement,
         * updates lock state according to the event type, tracks the key's location for version 1,
         * and always writes a log entry.
         */
        private void process_event(GlamEvent evt) throws ClientHandlerException, UniformInterfaceException, IOException
        {
            long last_event = 0;
            DLock lock = null;
            boolean latchReplaced = false;
            LockService serviceLock = new LockService(getSession().getGlamSession());
            // The lock is found by the tag RF id or the lock serial, so a lock may match on only
            // one of the two, which the replacement checks below rely on.
            lock = serviceLock.findLockByRfOrSerial(evt.getTagRfId(), evt.getLockSerialNo());

            if(lock != null) 
            {
            	logger.debug(" Lock lookup OK");	
            	// The lock's last status change becomes the cut-off time; an unknown lock leaves
            	// it 0, so every event with a non-negative time is applied.
            	last_event = lock.getLastStatusChange();
                //Replacement checks only apply when both tag serial and tag Rf are known and the event is not a replacement event itself
                if(LockUtils.validSerial(evt.getLockSerialNo()) && LockUtils.validTagId(evt.getTagRfId()) && evt.getType() != GlamEvent.EVENT_KEY_LATCH_MISMATCH && evt.getType() != GlamEvent.EVENT_KEY_LOCK_MISMATCH)
                {
                    //If serial matches but rf does not this means that a latch replacement has happened
                    if (evt.getLockSerialNo() == lock.getLockSerialNo() && evt.getTagRfId() != lock.getLockTagId()) 
                    {
                    	// A copy is retyped and sent as the replacement notice, which leaves the
                    	// original event and its own type for the log entry at the end.
                    	GlamEvent new_evt = new GlamEvent(evt);
                    	new_evt.setType(GlamEvent.EVENT_KEY_LATCH_MISMATCH);
                        DEventLogStaticLock log = GeneralUtils.fromEventLog(new_evt);
                        serviceLock.possibleLatchReplacement(lock.getLockId(), log);
                        // Remembered so that the final log entry is written with the
                        // USE_LOCK_SERIAL action.
                        latchReplaced = true;
                        logger.debug("Latch replacement logged");
                    }
                    //If the serial does not match but the tag rfid does match then the lock has been replaced
                    if (evt.getLockSerialNo() != lock.getLockSerialNo() && evt.getTagRfId() == lock.getLockTagId()) 
                    {
                    	GlamEvent new_evt = new GlamEvent(evt);
                    	new_evt.setType(GlamEvent.EVENT_KEY_LOCK_MISMATCH);
                        DEventLogStaticLock log = GeneralUtils.fromEventLog(new_evt);
                        serviceLock.possibleLockReplacement(lock.getLockId(), log);
				
                        logger.debug("Lock replacement logged");
                    }
                    //A check to see if we have matching latch/lock serial numbers
                    if(evt.getLockSerialNo() == lock.getLockSerialNo() && evt.getTagRfId() == lock.getLockTagId())	
                    {
                        // Replacement numbers that are null or 0 mean no replacement is pending;
                        // otherwise the service is asked to check whether the matching identifiers
                        // resolve it.
                        if((lock.getReplacementRfId() == null || lock.getReplacementRfId() == 0) && (lock.getReplacementSerialNo() == null || lock.getReplacementSerialNo() == 0))	
                        {
                            if (logger.isDebugEnabled()) logger.debug("No replacement numbers checks out.");
                        }
                        else 
                        {			
                            if (logger.isDebugEnabled()) logger.debug("Checking if things migth not have restored...");
                            DEventLogStaticLock log = GeneralUtils.fromEventLog(evt);
                            serviceLock.checkReplacement(lock.getLockId(), log);
                        }
                    }
                }
                else 
                {
                    if (logger.isDebugEnabled()) logger.debug("Not a replacement candidate");
                }
            }
        
            // Only events at least as new as the lock's last status change alter lock state; older
            // events skip the switch but are still logged below.
            if (evt.getTime() >= last_event) 
            {	
            	// Event to process
            	switch (evt.getType())
            	{
                    case GlamEvent.EVENT_KEY_START:
                    case GlamEvent.EVENT_KEY_AUTH_COMM_FAILURE:
                    case GlamEvent.EVENT_KEY_OPEN_NOTAG:
                    case GlamEvent.EVENT_KEY_CLOSE_NOTAG:
                    case GlamEvent.EVENT_KEY_TAG_CHECK_ERROR:
                    case GlamEvent.EVENT_KEY_LATCH_MISMATCH:
                    case GlamEvent.EVENT_KEY_LOCK_MISMATCH:
                        break;

                    case GlamEvent.EVENT_KEY_LOCK_DISCOVERY:
                        // A discovery event for an unknown lock registers it as a discovered lock
                        // in an unknown state at the event's position.
                        if (lock == null)
                        {
                            // Unknown lock: register it as discovered
                            lock = new DLock();
                            lock.setLockSerialNo(evt.getLockSerialNo());
                            lock.setLockTagId(evt.getTagRfId());
                            lock.setLockState(Lock.eLockState.UNKNOWN);
                            lock.setLockCommissionState(Lock.eLockCommissionState.DISCOVERED);
                            lock.setLockLongitude(evt.getLon());
                            lock.setLockLatitude(evt.getLat());
                            LockService lockService = new LockService(getSession().getGlamSession());
                            ServiceResult<DLock, ServiceErrorList> result = lockService.addLock(lock, KeySerial);
                            // Unlike addLock, this path takes the result without checking the
                            // status code; if the service reports errors, lock stays as the
                            // unsaved object built above.
                            if ((result != null) && ((result.getServiceResult() == null) || (result.getServiceResult().getServiceErrorList().isEmpty())))
                            {
                                lock = result.getResult();
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("========== ADDED LOCK =============");
                                    logger.debug("{}", lock.getLockId());
                                }
                            }
                        }
                        else
                        {
                            if (logger.isDebugEnabled()) logger.debug("Checking if lock coordinates should be updated.");
                            // Coordinates are filled in only when the event has a valid position
                            // and both stored values are missing (NaN or 0.0), so a lock with a
                            // location already set is never moved here.
                            if (evt.validPos() && (Double.isNaN(lock.getLockLongitude()) || lock.getLockLongitude() == 0.0)
                                    && (Double.isNaN(lock.getLockLatitude()) || lock.getLockLatitude() == 0.0))
                            {
                                if (logger.isDebugEnabled()) logger.debug("Update previously discovered lock coordinates...");
                                lock.setLockLongitude(evt.getLon());
                                lock.setLockLatitude(evt.getLat());
                                LockService lockService = new LockService(getSession().getGlamSession());
                                lockService.updateLocation(lock, evt.getTime());
                            }
                            else
                            {
                                if (logger.isDebugEnabled()) logger.debug("No need to update lock coordinates");
                            }
                        }
                        break;
				
                    // Open events
                    case GlamEvent.EVENT_KEY_OPEN_AUTH:
                    case GlamEvent.EVENT_KEY_CLOSE_AUTH_OPENED:
                        // An open reported for a known lock sets its state to OPEN with the
                        // event's time, key serial and position.
                        if (lock != null) 
                        {
                            LockState lockState = new LockState();
                            lockState.setTimeUpdated(evt.getTime());
                            lockState.setLockState(Lock.eLockState.OPEN.value());
                            lockState.setKeySerialNo(KeySerial);
                            lockState.setLongitude(evt.getLon());
                            lockState.setLatitude(evt.getLat());
                            serviceLock.updateLockState(lock.getLockId(), lockState);
				//State set, logging done below
                        }
                        else
                        {
                            logger.warn("Logging open events for non existing locks");
                            // An unknown lock is registered only when the event carries both a
                            // valid serial and a valid RF id; its coordinates are left NaN so a
                            // later discovery event can fill them in, and lock is null if the add
                            // was rejected.
                            if(evt.isValidSerial() && evt.isValidRfId()) 
                            {
                                if (logger.isDebugEnabled()) logger.debug("Possible new lock here...");
                                lock = new DLock();
                                lock.setLockSerialNo(evt.getLockSerialNo());
                                lock.setLockTagId(evt.getTagRfId());
                                lock.setLockState(Lock.eLockState.OPEN);
                                lock.setType(IGlamConstants.LOCK_TYPE_STATIC);
                                lock.setLastStatusChange(evt.getTime());
                                lock.setLockCommissionState(Lock.eLockCommissionState.DISCOVERED);
                                lock.setLockLongitude(Double.NaN);
                                lock.setLockLatitude(Double.NaN);
                                lock = addLock(getSession().getGlamSession(), lock);
				
                            }
                        }
                        break;	
				
                    // Close events
                    case GlamEvent.EVENT_KEY_CLOSE_AUTH:
                    case GlamEvent.EVENT_KEY_CLOSE_AUTH_LATE:
                    case GlamEvent.EVENT_KEY_OPEN_AUTH_CLOSED:
                        if (lock != null) 
                        {
                            LockState lockState = new LockState();
                            lockState.setTimeUpdated(evt.getTime());
                            lockState.setLockState(Lock.eLockState.CLOSED.value());
                            lockState.setKeySerialNo(KeySerial);
                            lockState.setLongitude(evt.getLon());
                            lockState.setLatitude(evt.getLat());
                            serviceLock.updateLockState(lock.getLockId(), lockState);
				//State set, logging done below
                        }
                        else
                        {
                            logger.warn("Logging close events for non existing locks");
                            if(evt.isValidSerial() && evt.isValidRfId()) 
                            {
                                if (logger.isDebugEnabled()) logger.debug("Possible new lock here...");
                                lock = new DLock();
                                lock.setLockSerialNo(evt.getLockSerialNo());
                                lock.setLockTagId(evt.getTagRfId());
                                // Same as the open path, except that the new lock is recorded as
                                // CLOSED.
                                lock.setLockState(Lock.eLockState.CLOSED);
                                lock.setType(IGlamConstants.LOCK_TYPE_STATIC);
                                lock.setLastStatusChange(evt.getTime());
                                lock.setLockCommissionState(Lock.eLockCommissionState.DISCOVERED);
                                lock.setLockLongitude(Double.NaN);
                                lock.setLockLatitude(Double.NaN);
                                lock = addLock(getSession().getGlamSession(), lock);
				
                            }
                        } 
                        break;
				
                    // Failure events
                    case GlamEvent.EVENT_KEY_OPEN_ERROR:
                    case GlamEvent.EVENT_KEY_CLOSE_ERROR:
                    case GlamEvent.EVENT_KEY_LOCK_COMMS_FAILURE:
                        // Failure events set the known lock's state to UNKNOWN without
                        // coordinates.
                        if (lock != null) 
                        {
                            //State updated, logging done below
                            LockState lockState = new LockState();
                            lockState.setTimeUpdated(evt.getTime());
                            lockState.setLockState(Lock.eLockState.UNKNOWN.value());
                            lockState.setKeySerialNo(KeySerial);
                            serviceLock.updateLockState(lock.getLockId(), lockState);
                        }
                        else
                        {
                            logger.warn("Logging failure events for non existing locks");
                        }
                        break;
				
                    case GlamEvent.EVENT_KEY_OPEN_ATTEMPT:
                    case GlamEvent.EVENT_KEY_CLOSE_ATTEMPT:
                        // Attempt events only change the event type: an uncommissioned lock turns
                        // them into an initial comms failure, and a commissioned lock with a valid
                        // serial into a comms failure; otherwise the type is kept, and the log
                        // entry carries whatever type results.
                        if( (lock != null) && (lock.getLockCommissionState() != Lock.eLockCommissionState.COMMISSIONED)) 
                        {
                            //Let's just log
                            evt.setType(GlamEvent.EVENT_KEY_LOCK_INIT_COMMS_FAILURE);
                        }
                        else {
                            if ((lock != null) && (lock.getLockCommissionState() == Lock.eLockCommissionState.COMMISSIONED) && (evt.isValidSerial())) 
                            {
                            	evt.setType(GlamEvent.EVENT_KEY_LOCK_COMMS_FAILURE);		
                            }
                        }
                        break;
                    // Commissioning
                    case GlamEvent.EVENT_KEY_AUTH_COMM_SUCCESS:
                        // A successful authorised communication marks a known lock as
                        // commissioned, with the event's time, key serial and position.
                        if (lock != null) 
                        {
                            LockState lockState = new LockState();
                            lockState.setTimeUpdated(evt.getTime());		
                            lockState.setCommissionState(Lock.eLockCommissionState.COMMISSIONED.value());
                            lockState.setKeySerialNo(KeySerial);
                            lockState.setLongitude(evt.getLon());
                            lockState.setLatitude(evt.getLat());
                            serviceLock.updateLockCommissionState(lock.getLockId(), lockState);
                        }
                        else
                        {
                            logger.warn("Commissioning non existing locks");
                        }
                        break;
				
                    // Events without a valid time get the current time
                    case GlamEvent.EVENT_KEY_DURESS:
                    case GlamEvent.EVENT_KEY_TAMPER:
				
                        // A time of 0 is replaced by the current time in seconds, so the log entry
                        // carries that time.
                        if(evt.getTime() == 0) 
                        {
                            evt.setTime((int) (System.currentTimeMillis() / 1000));
                        }
                        else
                        {
                            logger.debug("Event time " + evt.getTime() + " is OK");
                        }
                        break;
				
                    default:
					logger.warn("Unknown Event type " + evt.getType());
				}
            	
            	if (lock != null) serviceLock.updateLockLastChange(lock.getLockId(), evt.getTime());	//Prevent older latch events from updating the latch state
            }
            
            // Version 1 keys report their position only through events. Example: with a stored
            // time of 100, an event at 90 is ignored and one at 120 replaces the position.
            if (KeyProtoVersion == 1)
            {
            	//Saves the key last position if protocol V1 is use.
                if (evt.validPos())
                {    
                    if (KeyLastLocation != null) 
                    {
                        if (KeyLastLocation.getTimeStamp() < evt.getTime())
                        {
                            KeyLastLocation.setTime(evt.getTime());
                            KeyLastLocation.setLocation(evt.getLon(), evt.getLat());
                        }
                    }
                    else
                    {
                        KeyLastLocation = new LocationTimeStamp(evt.getTime(), evt.getLon(), evt.getLat());
                    }
                }
            }
            
            // Every event that reaches this method is logged, including ones older than the lock's
            // last change and ones whose type was changed above.
            StaticLockLogService logService = new StaticLockLogService(getSession().getGlamSession());
            DEventLogStaticLock logEntry = GeneralUtils.fromEventLog(evt);
            if (latchReplaced) logEntry.setLogaction(DEventLogStaticLock.eLogAction.USE_LOCK_SERIAL);
            logService.addStaticLockLogEntry(logEntry);
            
        }
        
        
    }
    
    /**
     * Dispatches a parsed PDU by type to the setup, event or transaction handler; unknown types
     * are silently ignored.
     */
    protected void handlePDU(Pdu p) throws InterruptedException
    {
        switch (p.getType()) 
        {
            case Pdu.PDU_TYPE_SETUP:
                if (logger.isDebugEnabled()) logger.debug("Setup packet received");
                process_setup((PduSetup) p);
                break;

            case Pdu.PDU_TYPE_EVENT:
                if (logger.isDebugEnabled()) logger.debug("Event packets");
                process_event((PduEvent) p);
                break;

            case Pdu.PDU_TYPE_TRANS:
                if (logger.isDebugEnabled()) logger.debug("Transaction packets...");
                process_transaction((PduTransaction) p);
                break;

            default:
                break;
        }

    }

    /**
     * Processes the buffers already queued for this session and then returns, marking the session
     * RUNNING while it works and clearing the running flag when it finishes.
     */
    @Override
    public void run()
    {
        ByteBuffer buffer = null;
        try
        {
            setIsRunning(true);
            setRunningThread(Thread.currentThread());
            getSession().setSessionState(ISession.eSessionState.RUNNING);
            getSession().updateLastActivity();
            // The loop ends as soon as peek finds the queue empty, so buffers that arrive after
            // that are not handled by this run.
            while(getSession().getDataQueue().peek() != null)
            {
                try 
                {
                    buffer = getSession().getDataQueue().take();
                    // The buffer is also stored on the session before parsing.
                    getSession().setByteBuffer(buffer);
                    
                } 
                catch (InterruptedException ex) 
                {
                    java.util.logging.Logger.getLogger(GlamProtocolHandler.class.getName()).log(Level.SEVERE, null, ex);
                    buffer = null;
                }
                if(buffer != null)
                {
                    logger.info("Buffer size: " + buffer.limit() + " buffer position: " + buffer.position());
                    // The PDU is parsed from the backing array up to the buffer's current
                    // position, so the position must mark the end of the received bytes.
                    Pdu pdu = Pdu.createPdu(buffer.array(), buffer.position());
                    handlePDU(pdu);
                }
            }
        }
        catch(PduException ex)
        {
            // One unparseable buffer ends the whole run and marks the session FAULTY_DATA, leaving
            // any later queued buffers unprocessed.
            logger.error("PDU cannot be created. " + ex);
            getSession().setSessionState(ISession.eSessionState.FAULTY_DATA);
            if(buffer != null)
            {
                buffer.clear();
            }
        }
        catch (InterruptedException ex) 
        {
            // An interrupt raised by the transaction handler ends the run and marks the session
            // interrupted.
            getSession().setSessionState(ISession.eSessionState.SESSION_INTERRUPTED);
            logger.error("Something wants us dead...");
        }
        finally
        {
            // Always cleared, so the handler is reported as not running whether the loop finished
            // normally or failed.
            setIsRunning(false);
        }
    }
}
