/*
 * Processes lock events uploaded by a key. handleEvent decodes each message into a SogEvent, drops
 * repeated sequence numbers and hands new ones to process_event. process_event looks the lock up
 * on the server and checks for latch or lock replacement. It then updates lock state, commission
 * state, coordinates or tracking points according to the event type, writes a static-lock log
 * entry and finally sends battery trends. Acknowledgements build up as TAG_LOCK_SEQ tags in one
 * reply message per instance, read back through getReplyMsg. A server exception discards that
 * reply and leaves the sequence uncached, so a resend of the same event is processed again.
 */
package com.elranix.sog.protocol.sog;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lid;
import com.elranix.glam.api.Lock.eLockCommissionState;
import com.elranix.glam.api.Lock.eLockState;
import com.elranix.glam.api.LockState;
import com.elranix.glam.api.TrendMinimal.eTelemetryType;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.server.Configuration;
import com.elranix.glam.server.IGlamConstants;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.logic.service.FingerprintService;
import com.elranix.sog.client.service.KeyTelemetryService;
import com.elranix.sog.client.service.LidService;
import com.elranix.sog.client.service.LockService;
import com.elranix.sog.client.service.StaticLockLogService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.utils.GeneralUtils;
import com.elranix.sog.utils.LockUtils;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kmsg.KMsg;
import kmsg.KTagFactory;
import kmsg.Kourier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance is bound to one key (serial, protocol version and Key record) and one session. The
 * sequence cache and reply message live as long as the instance, so repeated sequences are
 * recognised only within it.
 */
public class SogEventMan {

    private static final Logger logger = LoggerFactory.getLogger(SogEventMan.class);
    private static final short SOG_HEADER_LEN = 2;
    private Kourier replyKourier = null;
    private KMsg replyMsg = null;
    private GlamSession m_GlamSession = null;
    private ByteBuffer m_Buffer = null;
    private int m_KeySerial = 0;
    private int m_KeyProtocol = 0;
    private Key m_Key;
    /**
     * Holds only sequences whose processing returned without an exception. It is never cleared, so
     * it grows with each distinct sequence this instance handles.
     */
    private final HashSet<Integer> sequenceCache = new HashSet<>();

    /**
     * The key may be null; battery trends and key tracking are then skipped, while lock processing
     * and logging still run.
     */
    public SogEventMan(GlamSession session, ByteBuffer buffer, int keySerial, int keyProtocolVer, Key key) {
        m_GlamSession = session;
        m_Buffer = buffer;
        m_KeySerial = keySerial;
        m_KeyProtocol = keyProtocolVer;
        m_Key = key;
    }

    /**
     * Call once per incoming event message and read getReplyMsg afterwards; acknowledgements from
     * successive calls pile up in the same reply until an exception resets it.
     */
    public void handleEvent(KMsg msg) {
        // Created lazily, so after an exception has nulled the reply the next call starts a fresh
        // one with no earlier acknowledgements.
        if (replyMsg == null) {
            replyMsg = new KMsg(GLAM.GLAM_MsgID.MSG_EVT.ordinal());
        }

        SogEvent evt = new SogEvent();
        evt.populate(msg);

        if (evt != null) {
            try {
                KTagFactory factory = new KTagFactory();

                // A repeated sequence is acknowledged again but not sent to the server a second
                // time, so a resent event still gets its tag in the reply.
                if (sequenceCache.contains(evt.getSequence())) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Event sequence " + evt.getSequence() + " repeating!");
                    }

                    if (replyMsg != null) {
                        replyMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long) evt.getSequence()));
                    }
                } else if (!process_event(evt)) {

                    // Reached whenever process_event returns normally, because its serverError
                    // flag is never set to true. The sequence is acknowledged, then cached so that
                    // a later repeat takes the branch above.
                    if (replyMsg != null) {
                        replyMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long) evt.getSequence()));
                    }

                    sequenceCache.add(evt.getSequence());
                }

            } catch (ClientHandlerException ex) {
                logger.error("handleEvent - [ClientHandlerException] : Error in clienthandler. " + ex);
                // Nulling the reply drops every acknowledgement gathered so far, including those
                // from earlier successful calls; getReplyMsg returns null until the next
                // handleEvent.
                replyMsg = null;
            } catch (UniformInterfaceException ex) {
                logger.error("handleEvent - [UniformInterfaceException] : Error in UniformInterfaceException. " + ex);
                replyMsg = null;
            } catch (IOException ex) {
                logger.error("handleEvent - [IOException] : General IOException communicating to server. " + ex);
                replyMsg = null;
            }
        }
    }

    /**
     * Sends the trend list through KeyTelemetryService and only logs the outcome; nothing is
     * returned and failures here are not retried.
     */
    private void logBatteryTelemetry(GlamSession session, List<BatteryTrend> batteryTrends) throws ClientHandlerException, UniformInterfaceException, IOException {
        KeyTelemetryService lockService = new KeyTelemetryService(session);
        ServiceResult<List<BatteryTrend>, ServiceErrorList> result = lockService.log(batteryTrends);

        // A warning appears only when the call or its payload is null; a payload that comes back
        // with a status other than OK, ACCEPTED or CREATED passes without any log line.
        if (result != null && (result.getResult() != null)) {
            if ((result.getResultCode() == StatusCode.OK.getStatusCode())
                    || (result.getResultCode() == StatusCode.ACCEPTED.getStatusCode())
                    || (result.getResultCode() == StatusCode.CREATED.getStatusCode())) {

                for (BatteryTrend logged : result.getResult()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Logged " + logged.getType() + " trend for key");
                    }
                }
            }
        } else {
            logger.warn("Could not log key telemetry");
        }
    }

    /**
     * Returns the server's copy of the lock only when no service errors are reported and the
     * status is OK, ACCEPTED or CREATED. Otherwise it returns null, which process_event stores
     * over its local lock reference.
     */
    private DLock addLock(GlamSession session, DLock lock) throws ClientHandlerException, UniformInterfaceException, IOException {
        DLock added = null;
        LockService lockService = new LockService(session);
        ServiceResult<DLock, ServiceErrorList> result = lockService.addLock(lock, m_KeySerial);

        if (result != null) {
            // A missing service result counts as no errors, so success then depends on the status
            // code alone.
            if (result.getServiceResult() == null || (result.getServiceResult() != null && result.getServiceResult().getServiceErrorList().isEmpty())) {
                if ((result.getResultCode() == StatusCode.OK.getStatusCode())
                        || (result.getResultCode() == StatusCode.ACCEPTED.getStatusCode())
                        || (result.getResultCode() == StatusCode.CREATED.getStatusCode())) {

                    added = result.getResult();
                    if (logger.isDebugEnabled()) {
                        logger.debug("============= ADDED LOCK =============");
                    }
                } else {
                    logger.error("Internal server error...could NOT add lock.");
                }
            } else {
                logger.warn("Could not add lock:");

                // Each reported error type is written as its own warning line.
                if (result.getServiceResult().getServiceErrorList() != null) {
                    for (ServiceError err : result.getServiceResult().getServiceErrorList()) {
                        logger.warn("{}", err.getErrorType());
                    }
                }
            }
        } else {
            logger.warn("Could not add lock:");
        }
        return added;
    }

    /**
     * Builds the state record sent for open, close and unknown events: event time, the given
     * state, this key's serial and the event's position.
     */
    private LockState lockStateFromEvent(SogEvent evt, eLockState state) {
        LockState lockState = new LockState();
        lockState.setTimeUpdated(evt.getTime());
        lockState.setLockState(state.value());
        lockState.setKeySerialNo(m_KeySerial);
        lockState.setLongitude(evt.getLon());
        lockState.setLatitude(evt.getLat());
        return lockState;
    }

    /**
     * Coordinates start as NaN, so a newly discovered lock never takes the event's position here;
     * a later arrival event fills them in while the lock is still DISCOVERED.
     */
    private DLock newLockFromEvent(SogEvent evt, eLockState state, eLockCommissionState commissionState) {
        DLock lock = new DLock();
        lock.setLockSerialNo(evt.getLockSerialNo());
        lock.setLockTagId(evt.getTagRfId());
        lock.setLockState(state);
        lock.setType(evt.getLockType());
        lock.setLastStatusChange(evt.getTime());
        lock.setLockCommissionState(commissionState);
        lock.setLockLongitude(Double.NaN);
        lock.setLockLatitude(Double.NaN);
        return lock;
    }

    /**
     * Runs in a fixed order: find the lock, check for replacement, apply the per-type update,
     * write the log entry, then send battery trends. The log entry is built after the switch
     * because some cases rewrite the event's type or time.
     */
    private boolean process_event(SogEvent evt) throws ClientHandlerException, UniformInterfaceException, IOException {

        boolean serverError = false;
        boolean latchReplaced = false;
        // last_event stays 0, so the switch runs for every event whose time is not negative.
        long last_event = 0;
        DLock lock = null;
        LockService serviceLock = new LockService(m_GlamSession);

        try {
            // The lookup can match on either the RF tag id or the serial number. That is what lets
            // the comparisons below find a lock whose other identifier differs from the event.
            lock = serviceLock.findLockByRfOrSerial(evt.getTagRfId(), evt.getLockSerialNo());

            if (lock != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Lock found: " + lock.getLockId());
                }
                // Replacement checks need both identifiers on the event to be valid, and they skip
                // events already typed 18 or 19 so a replacement event does not trigger another.
                if (LockUtils.validSerial(evt.getLockSerialNo())
                        && LockUtils.validTagId(evt.getTagRfId())
                        && (evt.getType() != 18)
                        && (evt.getType() != 19)) {

                    // Example: the stored lock has serial S and tag T, and the event carries
                    // serial S with tag U; this counts as a latch replacement. A copy retyped 18
                    // is reported, the original event is left as it is, and latchReplaced makes
                    // the final log entry use the lock serial.
                    if (evt.getLockSerialNo() == lock.getLockSerialNo()
                            && evt.getTagRfId() != lock.getLockTagId()) {
                        //Possible lock latch Replacement...check it out
                        SogEvent new_evt = new SogEvent(evt);
                        new_evt.setType(18);

                        DEventLogStaticLock log = GeneralUtils.fromEventLog(new_evt);
                        serviceLock.possibleLatchReplacement(lock.getLockId(), log);
                        latchReplaced = true;
                        logger.debug("Latch replacement logged");
                    }

                    // Example: the stored lock has serial S and tag T, and the event carries
                    // serial R with tag T. A copy retyped 19 is reported as a possible lock
                    // replacement.
                    if (evt.getLockSerialNo() != lock.getLockSerialNo()
                            && evt.getTagRfId() == lock.getLockTagId()) {
                        //Possible lock Replacement...check it out
                        SogEvent new_evt = new SogEvent(evt);

                        new_evt.setType(19);

                        DEventLogStaticLock log = GeneralUtils.fromEventLog(new_evt);
                        serviceLock.possibleLockReplacement(lock.getLockId(), log);
                        logger.debug("Lock replacement logged");
                    }

                    // When both identifiers match but the lock still holds a nonzero replacement
                    // RF id or serial, the server is asked to re-check the replacement with this
                    // event.
                    if (evt.getLockSerialNo() == lock.getLockSerialNo() && evt.getTagRfId() == lock.getLockTagId()) {
                        //Check if FIXED
                        if ((lock.getReplacementRfId() != null && lock.getReplacementRfId() != 0L)
                                || (lock.getReplacementSerialNo() != null && lock.getReplacementSerialNo() != 0)) {
                            //MOG THINKS IT'S REPLACED
                            if (logger.isDebugEnabled()) {
                                logger.debug("Checking if things migth not have restored...");
                            }
                            DEventLogStaticLock log = GeneralUtils.fromEventLog(evt);
                            serviceLock.checkReplacement(lock.getLockId(), log);
                        } else {
                            //MOG THINKS IT'S NOT SO WE LOG A EVENT LOG AS THERE IS NOTHING FURTHER TO DO
                            if (logger.isDebugEnabled()) {
                                logger.debug("No replacement numbers checks out.");
                            }
                        }
                    }
                } else {

                    //NOT A CANDIDATE
                    if (logger.isDebugEnabled()) {
                        logger.debug("Not a replacement candidate");
                    }
                }
            }

            //General logging...
            if (evt.getTime() >= last_event) {

                switch (evt.getType()) {

                    case 0: //UNKNOWN
                        break;
                    case 1: //LOCK_ARRIVAL
                    {
                        // An arrival from an unknown lock registers it as DISCOVERED with UNKNOWN
                        // state. If addLock fails, lock becomes null and only the log entry
                        // follows.
                        if (lock == null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Adding new lock to system.");
                            }
                            lock = newLockFromEvent(evt, eLockState.UNKNOWN, eLockCommissionState.DISCOVERED);
                            lock = addLock(m_GlamSession, lock);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Checking if lock coordinates should be updated.");
                            }
                            // An existing lock's coordinates move only when the event position is
                            // valid and the lock is still DISCOVERED. Both branches apply the same
                            // test, and the new position is written through updateLocation with
                            // the event time.
                            if (evt.validPos()) {
                                switch (lock.getType()) {
                                    case IGlamConstants.LOCK_TYPE_SEMI: {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Semi-Static lock coordinates updated if either 'Discovered'/'Uncommissioned'");
                                        }

                                        if (lock.getLockCommissionState() == eLockCommissionState.DISCOVERED) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Update semi-static lock coordinates...");
                                            }
                                            lock.setLockLongitude(evt.getLon());
                                            lock.setLockLatitude(evt.getLat());
                                            LockService lockService = new LockService(m_GlamSession);
                                            lockService.updateLocation(lock, evt.getTime());
                                        }
                                    }
                                    break;
                                    default: {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Static lock coordinates updated ONLY if 'Discovered'.");
                                        }
                                        if (lock.getLockCommissionState() == eLockCommissionState.DISCOVERED) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Update previously discovered lock coordinates...");
                                            }
                                            lock.setLockLongitude(evt.getLon());
                                            lock.setLockLatitude(evt.getLat());
                                            LockService lockService = new LockService(m_GlamSession);
                                            lockService.updateLocation(lock, evt.getTime());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                    // A known lock is set OPEN with this key's serial and the event position. An
                    // unknown lock is created in OPEN state only if the event's serial and RF id
                    // are both valid.
                    case 2: //LOCK_OPEN
                    case 85: //KEY_EVENT_OPEN_STATIC_LOCK_WITHOUT_PERMISSION_STATUS
                    case 6: //KEY_EVENT_OPEN_STATIC_USING_EXTERNAL_POWER
                    case 83: //KEY_EVENT_LOCKING_MECHANISM_OPEN_WITH_UNKNOWN_LOCK_STATE
                    {
                        if (lock != null) {
                            LockState lockState = lockStateFromEvent(evt, eLockState.OPEN);
                            serviceLock.updateLockState(lock.getLockId(), lockState);
                        } else {
                            logger.warn("Logging open events for non existing locks");
                            if (evt.isValidSerial() && evt.isValidRfId()) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Possible new lock here...");
                                }
                                lock = newLockFromEvent(evt, eLockState.OPEN, eLockCommissionState.DISCOVERED);
                                lock = addLock(m_GlamSession, lock);
                            }

                        }
                    }
                    break;
                    // Mirrors the open case with CLOSED state, including creating the lock only
                    // when both identifiers are valid.
                    case 3: //LOCK_CLOSED
                    case 5: //KEY_EVENT_CLOSE_LOCK_WITHOUT_PERMISSION_STATUS
                    case 82: //KEY_EVENT_LOCKING_MECHANISM_CLOSED_WITH_UNKNOWN_LOCK_STATUS
                    case 84: //KEY_EVENT_LOCK_IS_CLOSED
                    case 4: //KEY_EVENT_CLOSE_LOCK_SECURELY
                    {
                        if (lock != null) {
                            LockState lockState = lockStateFromEvent(evt, eLockState.CLOSED);
                            serviceLock.updateLockState(lock.getLockId(), lockState);
                        } else {
                            logger.warn("Logging close events for non existing locks");
                            if (evt.isValidSerial() && evt.isValidRfId()) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Possible new lock here...");
                                }
                                lock = newLockFromEvent(evt, eLockState.CLOSED, eLockCommissionState.DISCOVERED);
                                lock = addLock(m_GlamSession, lock);
                            }
                        }
                    }
                    break;

                    // These set a known lock to UNKNOWN state; unlike open and close, an unknown
                    // lock is not created here.
                    case 86: //KEY_EVENT_LOCK_IS_OPEN
                    case 87: //KEY_EVENT_LOCK_IS_CLOSED_UNSECURE_PUSH
                    case 7: //KEY_EVENT_LOCKING_MECHANISM_CLOSED_LOCK_STILL_OPEN_UA
                    case 8: //KEY_EVENT_LOCKING_MECHANISM_FAILURE_LOCK_UA
                    {
                        if (lock != null) {
                            LockState lockState = lockStateFromEvent(evt, eLockState.UNKNOWN);
                            serviceLock.updateLockState(lock.getLockId(), lockState);
                        } else {
                            logger.warn("Logging failure events for non existing locks");
                        }
                    }
                    break;

                    // Only the event type changes, so the final log entry records 25 for a lock
                    // not yet commissioned, or 22 for a commissioned lock when the serial is
                    // valid. Unknown locks, and commissioned locks without a valid serial, keep
                    // the original type.
                    case 10: //LART_DETECTED_SOMETHING_ELSE
                    case 9: //LARTE_DETECTED_SOMETHING_ELSE
                    {
                        if (lock != null) {
                            if (lock.getLockCommissionState() != eLockCommissionState.COMMISSIONED) {
                                evt.setType(25);
                                //Just log and be done
                            } else if (lock.getLockCommissionState() == eLockCommissionState.COMMISSIONED && evt.isValidSerial()) {
                                evt.setType(22);//SogEvent.EVT_TYPE_UPDATE_COORD

                                //Just log and be done
                            }
                        }
                    }
                    break;
                    // Commission state and last change time go to the server in two separate
                    // calls, both stamped with the event time.
                    case 11: //LOCK_COMMISSIONED
                    {
                        if (lock != null) {
                            LockState lockState = new LockState();
                            lockState.setTimeUpdated(evt.getTime());
                            lockState.setCommissionState(eLockCommissionState.COMMISSIONED.value());
                            lockState.setKeySerialNo(m_KeySerial);
                            serviceLock.updateLockCommissionState(lock.getLockId(), lockState);
                            serviceLock.updateLockLastChange(lock.getLockId(), evt.getTime());
                        } else {
                            logger.warn("Commissioning non existing locks");
                        }
                    }
                    break;
                    case 12: // TAG_ARRIVAL
                        break;

                    // Only when tracking is enabled and the key is a tracker: a valid position is
                    // stored as a Lid, and the type is rewritten to 26 so the log entry records
                    // the tracked point.
                    case 13: //KEY_TAG_CONTACT_CHECK            
                    case 14: //KEY_TAG_CONTACT_CHECK_WITH_COORD
                    {
                        if (Configuration.trackingEnabled()) {
                            if (m_Key != null) {
                                if (m_Key.isKeyIsTracker()) {
                                    LidService serviceLid = new LidService(m_GlamSession);
                                    logger.debug("Key is tracker");
                                    if (evt.validPos())
                                    {
                                        Lid l = new Lid();
                                        l.setLongitude(evt.getLon());
                                        l.setLatitiude(evt.getLat());
                                        serviceLid.addLid(l);
                                        evt.setType(26);
                                    } else {
                                        logger.debug("Invalid location logged");
                                    }
                                }
                            } else {
                                logger.warn("Key details null, cannot handle key tracking.");
                            }
                        }
                    }
                    break;

                    // A zero event time becomes the current epoch seconds cast to int. This
                    // happens before the log entry is built, so the entry carries the filled-in
                    // time.
                    case 16: //LOCAL_COM_ERROR                
                    case 17: //  NFC_ERROR
                    {
                        /*
                         * Events reported without a time get the current system time.
                         */
                        if (evt.getTime() == 0) {
                            //GET THE SYSTEM TIME
                            long tLong = System.currentTimeMillis() / 1000;
                            int t = (int) tLong;
                            evt.setTime(t);
                        } else {
                            logger.debug("Event time " + evt.getTime() + " is OK");
                        }
                    }
                    break;
                    // Nothing is sent for these beyond a debug line; they still reach the log
                    // entry below.
                    case 31: // KEY_COMMISSIONING_OVERRIDE_START                
                    case 32: // KEY_COMMISSIONING_OVERRIDE_STOP
                    case 36: //KEY_EVENT_LOCKING_MECHANISM_POWER_SUPPLY_ALERT
                    case 33: //KEY_EVENT_SECOND_FACTOR_ATTEMPT_FALSE
                    case 34: //CONCURRENT_DIFFERENT_KEY_CONTACT
                    case 35: //EVT_KEY_OPEN_TAMPER_ATTEMPT
                    {
                        if (logger.isDebugEnabled()) {
                            logger.debug("New failed events.");
                        }
                    }
                    break;
                    // No server call of their own; the log entry below is the whole handling.
                    case 15: //KEY_OVERDUE
                    case 18://SogEvent.EVT_REPLACEMENT_TAG
                    case 19://SogEvent.EVT_REPLACEMENT_LOCK
                    case 22://SogEvent.EVT_TYPE_UPDATE_COORD
                    {
                        //Now just log it...
                    }
                    break;
                    // The enrolment is tied to this key's serial and carries the event time with
                    // the fingerprint value.
                    case 73: //Enrol fingerprint
                    {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Need to enrol a fingerprint for this key.[" + evt.getFingerprint() + "]");
                        }

                        FingerprintService fingerprintService = new FingerprintService(m_GlamSession);
                        fingerprintService.enrolFingerprint(m_KeySerial, evt.getTime(), evt.getFingerprint());
                    }
                    break;
                    // Unknown types are still written to the event log below.
                    default: {
                        logger.warn("Unknown Event type " + evt.getType());
                    }
                    break;
                }
            }

            // Every event that gets this far is logged, whatever its type, with any type or time
            // the switch rewrote.
            StaticLockLogService logService = new StaticLockLogService(m_GlamSession);

            DEventLogStaticLock logEntry = GeneralUtils.fromEventLog(evt);
            if (latchReplaced) {
                logEntry.setLogaction(DEventLogStaticLock.eLogAction.USE_LOCK_SERIAL);
            }

            logService.addStaticLockLogEntry(logEntry);
        } catch (ClientHandlerException ex) {
            logger.error("process_event - [ClientHandlerException] : Error in clienthandler. " + ex);
            throw ex;
        } catch (UniformInterfaceException ex) {
            logger.error("process_event - [UniformInterfaceException] : Error in UniformInterfaceException. " + ex);
            throw ex;
        } catch (IOException ex) {
            logger.error("process_event - [IOException] : General IOException communicating to server. " + ex);
            throw ex;
        }
        // Trends are sent after the log entry, and logTrends swallows its own exceptions, so a
        // telemetry failure never blocks the acknowledgement.
        logTrends(evt);
        return serverError;
    }

    /**
     * Returns null when there is no key or no reading, so events without battery values produce no
     * trend.
     */
    private BatteryTrend createTrend(Integer eventTime, Integer value,
            eTelemetryType type) {
        if ((m_Key != null) && value != null) {
            BatteryTrend trend = new BatteryTrend();
            trend.setAccessObjectId(m_Key.getKeyId());
            trend.setType(type);
            trend.setCreatedOn(eventTime);
            trend.setValue(value.floatValue());
            return trend;
        }
        return null;
    }

    /**
     * Appends only non-null trends, leaving the list untouched when createTrend declines.
     */
    public void appendTrend(List<BatteryTrend> list, int eventTime, Integer value,
            eTelemetryType type) {
        BatteryTrend trend = createTrend(eventTime, value, type);
        if (trend != null) {
            list.add(trend);
        }

    }

    /**
     * Example: an event with a high battery reading and a null low reading yields a one-item list
     * that is sent. Both null, or no key, gives an empty list and returns before any server call.
     */
    public void logTrends(SogEvent evt) {
        try {
            List<BatteryTrend> trends = new ArrayList<>();

            appendTrend(trends, evt.getTime(), evt.getBatteryHigh(),
                    eTelemetryType.BATT_HIGH_READING);
            appendTrend(trends, evt.getTime(), evt.getBatteryLow(),
                    eTelemetryType.BATT_LOW_READING);
            if (trends.isEmpty()) {
                return;
            }

            logBatteryTelemetry(m_GlamSession, trends);
        } catch (ClientHandlerException ex) {
            logger.error("logTrends - [ClientHandlerException] : Error in clienthandler. " + ex);
        } catch (UniformInterfaceException ex) {
            logger.error("logTrends - [UniformInterfaceException] : Error in UniformInterfaceException. " + ex);
        } catch (IOException ex) {
            logger.error("logTrends - [IOException] : General IOException communicating to server. " + ex);
        }
    }

    /**
     * Null before the first handleEvent and after any server exception; otherwise it holds every
     * sequence acknowledged since the reply was created.
     */
    public KMsg getReplyMsg() {
        return replyMsg;
    }
}
