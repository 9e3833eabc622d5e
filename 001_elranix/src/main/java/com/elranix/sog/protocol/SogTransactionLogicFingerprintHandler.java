/*
 * Serves one key's session over the GLAM message protocol. handleMessage sorts each incoming KMsg
 * by message ID, reads its tags into a Key record and a request type, and answers with
 * transactions, a dynamic schedule, notifications or a key configuration. The site transaction
 * manager is built on the first transaction request, using the serial, fingerprint, software
 * version and user-info flag taken from the tags seen so far, and is reset on later calls as
 * confirmations arrive. State left by one message steers later ones: m_DynSchedMan decides how a
 * confirmation is read, and checkedUnsafeSites lets the unsafe-site check run once. Failures from
 * remote services are logged and the session carries on.
 */
package com.elranix.sog.protocol;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.KeyConfig;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.mobile.api.PointCoordinates;
import com.elranix.glam.server.Configuration;
import com.elranix.sog.client.service.KeyService;
import com.elranix.sog.client.service.SiteTransactionService;
import com.elranix.sog.client.service.StaticLockLogService;
import com.elranix.sog.client.service.TransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.protocol.glam.GlamEvent;
import com.elranix.sog.protocol.sog.DynamicScheduleManager;
import com.elranix.sog.protocol.sog.GLAM;
import com.elranix.sog.protocol.sog.InvalidTransactionManager;
import com.elranix.sog.protocol.sog.SiteTransactionManager;
import com.elranix.sog.protocol.sog.SogEventMan;
import com.elranix.sog.protocol.sog.SogNotificationManager;
import com.elranix.sog.session.ISession;
import com.elranix.sog.utils.GeneralUtils;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.Arrays;

import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagBytes;
import kmsg.KTagFactory;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SogTransactionLogicFingerprintHandler extends SogProtocolHandler
{

    private static final Logger logger = LoggerFactory.getLogger(SogTransactionLogicFingerprintHandler.class);
    /**
     * Set once any MSG_EVT message has been handed to the event manager; nothing in this class
     * clears it.
     */
    protected boolean keyHadEvents = false;
    protected boolean useNotifications = true;
    /**
     * Enrolment flag read from the key's stored config. It is only overwritten when a fetched
     * config has a non-null enrolment value, so otherwise the value from an earlier call stays in
     * force.
     */
    boolean enrolmentMode = false;
    /**
     * Turned on when a request carries TAG_FILE_VERSION, and passed to the site transaction
     * manager when handleTransactions first builds it.
     */
    private boolean supportFingerprintUserInfo = false;
    
    
    /**
     * Holds the notifications fetched for the key on a NOTIFICATION request and supplies either
     * the next notification message or an empty reply.
     */
    protected final SogNotificationManager notificationManager = new SogNotificationManager();
    
    public SogTransactionLogicFingerprintHandler()
    {
        super();
        m_ServerVersion = 7;
    }
    
    public boolean isUseNotifications()
    {
        return useNotifications;
    }

    public void setUseNotifications(boolean useNotifications)
    {
        this.useNotifications = useNotifications;
    }


    /**
     * Fetches the stored config for the given key serial. Any client, HTTP-status or I/O failure
     * is logged and becomes a null result, which handleKeyDynamicConfig treats as having no
     * config.
     */
    private KeyConfig getKeyConfig(int serial)
    {
        KeyConfig keyConfig = null;
        KeyService ks = new KeyService(getSession().getGlamSession());
        try
        {
            keyConfig = ks.keyConfig(serial);
        }
        catch (ClientHandlerException ex)
        {
            logger.error("Could not retrieve key config.\n" + ex);
        }
        catch (UniformInterfaceException ex)
        {
            logger.error("{}", ex);
        }
        catch (IOException ex)
        {
            logger.error("{}", ex);
        }	
        return keyConfig;
    }
    
    /**
     * Builds and sends the MSG_CFG reply to a configuration request. For a known key, the mode
     * byte in TAG_KEY_MANUAL is rebuilt from the stored key record, and the value the key sent is
     * only logged. handleMessage calls this only when a request carried a mode tag and no request
     * type, so keyModeSetting is non-null there.
     */
    private void handleKeyDynamicConfig(Short keyModeSetting)
    {
        if (m_Key != null && keyModeSetting != null)
        {
            KTagFactory factory = new KTagFactory();
            KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_CFG.ordinal());
            // Every configuration reply, in both branches, starts with a lock sequence tag of
            // zero.
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long)0));
            short tmp = keyModeSetting.shortValue();
            if (logger.isDebugEnabled())
                logger.debug("Current configuration key sent: " + tmp);
            // Bit 0: manual mode, bit 1: ACL allowed, bit 2: enrolment mode
            tmp = (short)((m_Key.getKeyMode() == Key.eKeyOperationMode.AUTOMATIC)?0:1);
            
            // A null ACL flag counts as not allowed; masking with 1 keeps only the manual bit.
            if (m_Key.allowACL() != null && m_Key.allowACL() == true)
                tmp = (short)(tmp | 2);
            else
                tmp = (short)(tmp & 1);
            
            // For a validated key, check whether enrolment mode has been activated in its config
            if (m_Key.getValidated() != null && m_Key.getValidated() == true)
            {
                // Defaults to one fingerprint when the config gives no count. The count tag is
                // only added when enrolment mode is on.
                short fpCount = 1;
                KeyConfig keyConfig = getKeyConfig(m_KeySerial);
                if (keyConfig != null && keyConfig.getEnrolmentMode() != null)
                {
                    enrolmentMode = keyConfig.getEnrolmentMode();
                    fpCount = (short) (keyConfig.getFingerprintCount() == null ? 1 : keyConfig.getFingerprintCount().intValue());
                }
                
                if (enrolmentMode)
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Enrollment mode enabled with " + fpCount + " fingerprints to be enrolled");
                    tmp = (short)(tmp | 4);
                    msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_FINGERPRINT_COUNT.ordinal(), fpCount));
                }
                else
                {
                    // Masking with 3 keeps the manual and ACL bits and clears the enrolment bit,
                    // e.g. 7 becomes 3.
                    tmp = (short)(tmp & 3);
                }
            }
            if (logger.isDebugEnabled())
                logger.debug("Key now configured to: " + tmp);
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal(), tmp));
            // With site syncing allowed, pending coordinates in syncCoord are sent as fixed-point
            // latitude and longitude and then set to null, so they go into one configuration reply
            // only.
            if (Configuration.allowSyncSites())
            {
                if (syncCoord != null)
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Need to set coordinates to: " + syncCoord.getLongitude() + " " + syncCoord.getLatitude());
                    msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), GeneralUtils.doubleToFixed(syncCoord.getLatitude().doubleValue())));
                    msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(), GeneralUtils.doubleToFixed(syncCoord.getLongitude().doubleValue())));
                    syncCoord = null;
                }
            }
            else
            {
                // Without site syncing, the sync-site lookup for the key is made but its result is
                // only logged, and no coordinate tags are added.
                KeyService ks = new KeyService(getSession().getGlamSession());
                try
                {
                    PointCoordinates syncCoord = ks.checkKeySyncSite(m_KeySerial);
                    if (syncCoord != null && logger.isDebugEnabled())
                        logger.debug("Site coordinates are out of sync: " + syncCoord.getLongitude() + " " + syncCoord.getLatitude());
                }
                catch (ClientHandlerException ex)
                {
                    logger.error("Could not update key transaction status.\n" + ex);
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
            // The reply is sent even when the config or sync lookup failed, using the bits built
            // from the key record alone.
            sendKMsg(msg);
        }
        else // Unknown key: keep only the manual mode bit
        {
            // Also reached when m_Key is null. The key's own mode value is kept but masked to bit
            // 0, e.g. a sent value of 7 becomes 1, so ACL and enrolment are off.
            if (logger.isDebugEnabled())
                logger.debug("Unknown key requesting settings, default disable ACL");
            KTagFactory factory = new KTagFactory();
            KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_CFG.ordinal());
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long)0));
            short tmp = keyModeSetting.shortValue();
            if (logger.isDebugEnabled())
                logger.debug("Current configuration key sent: " + tmp);
            tmp = (short)(tmp & 1);
            if (logger.isDebugEnabled())
                logger.debug("Key now configured to: " + tmp);
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal(), tmp));
            sendKMsg(msg);
        }
    }
    
    
    /**
     * On the first call, builds the site transaction manager from the serial, fingerprint,
     * keyVersion and supportFingerprintUserInfo captured from earlier request tags, then fetches
     * its transactions. Later calls only reset the existing manager, which may be the
     * InvalidTransactionManager that handleMessage installed for an invalidated key. If
     * transactions are present they are sent; otherwise the transaction phase is closed and the
     * status is reported to the key.
     */
    @Override
    protected void handleTransactions()
    {
        if (m_TransMan == null)
        {
            if (logger.isDebugEnabled())
                logger.debug("Transaction manager being created [SiteTransactionManager]...SendTransactionException: " + Configuration.sendTransactionException());

            GlamSession glamSession = getSession().getGlamSession();
            SiteTransactionManager siteTransactionManager = new SiteTransactionManager(
                    glamSession, 
                    new SiteTransactionService(glamSession), 
                    new TransactionService(glamSession),
                    m_KeySerial, 
                    m_Fingerprint);
            m_TransMan = siteTransactionManager;
            m_TransMan.setAddFakeLogic(Configuration.addFakeLogic());   
            m_TransMan.setIgnoreGPSCoordinates(Configuration.ignoreGPSCoordinates());   
            if (logger.isInfoEnabled()) logger.info("{}",
                    (supportFingerprintUserInfo ? "Fingerprint user info enabled" : "Fingerprint user info NOT enabled"));
            siteTransactionManager.setKeySupportVerification(supportFingerprintUserInfo);
            siteTransactionManager.setCheckKeyFingerprintVersion(keyVersion);
            m_TransMan.fetch();
            if (!m_TransMan.hasTransactions())
            {
                if (logger.isInfoEnabled())
                    logger.info("No site transactions found for this key.");
            }
        }
        else
        {
            m_TransMan.reset();
        }
        if (m_TransMan.hasTransactions())
        {
            sendTransactions();
        }
        else
        {
            // With nothing to send, transactionsDone runs first, then transState is set to
            // TRANS_DONE before the status is indicated.
            transactionsDone();
            transState = SogProtocolHandler.TransactionState.TRANS_DONE;
            indicateTransactionStatus();
        }
    }
    
    /**
     * Calls noSiteTransactionsSentToKey for this key. checkOnly is true on the notification path
     * and false at transaction end. The returned flag only decides a debug line, and service
     * failures are logged and swallowed.
     */
    protected void checkUnsafeSites(boolean checkOnly)
    {
        if (logger.isDebugEnabled())
            logger.debug("Events were sent up we do NOT send down transactions.");
        SiteTransactionService ks = new SiteTransactionService(getSession().getGlamSession());
        try
        {
            boolean updated = ks.noSiteTransactionsSentToKey(m_KeySerial, checkOnly);
            if (updated)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Cleared key/keyholder from site.");
            }
        }
        catch (ClientHandlerException ex)
        {
            logger.error("Could not update key transaction status.\n" + ex);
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
    
    /**
     * Lets the unsafe-site check run at most once per handler, on whichever of the notification or
     * transaction-end paths reaches it first.
     */
    private boolean checkedUnsafeSites = false;
    private boolean checkOnNotification = false;


    /**
     * Sorts one incoming message by ID. MSG_REQ is parsed into a request type plus key details and
     * answered. MSG_TRANS and MSG_LOCK_INFO confirm either transactions or a dynamic schedule.
     * MSG_EVT goes to the event manager. MSG_DATA and MSG_CFG are only logged.
     */
    @Override
    protected void handleMessage(KMsg msg)
    {
        if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_REQ.ordinal())
        {
            if (logger.isDebugEnabled()) logger.debug("Message request received.");
            KTag tag = msg.gotoFirst();
            SogProtocolHandler.eTransactionState reqType = SogProtocolHandler.eTransactionState.NONE;
            Key key = new Key();
            Long lockRFId = null;
            Short keyModeSetting = null;
            // Tags are read in order. If a request holds more than one of the start, end, notify
            // or lock tags, the last one read sets reqType.
            while ((tag = msg.getTag()) != null)
            {
                if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_START.ordinal())
                {
                    reqType = SogProtocolHandler.eTransactionState.TRANSACTION_START;
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_END.ordinal())
                {
                    reqType = SogProtocolHandler.eTransactionState.TRANSACTION_END;
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_NOTIFY_MSG.ordinal())
                {
                    reqType = SogProtocolHandler.eTransactionState.NOTIFICATION;
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal())
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Key requesting dynamic schedule...");
                    reqType = SogProtocolHandler.eTransactionState.DYNAMIC_TRANS_START;
                    m_UpdatedKeyDetails = true;
                    // The lock RF tag bytes are turned into a long, which is logged as ten hex
                    // digits and later picks the dynamic schedule to fetch.
                    lockRFId = GeneralUtils.tagToLong(((KTagBytes)tag).getValue());
                    if (logger.isDebugEnabled())
                        logger.debug("Dynamic schedule request - RF Tag: " + String.format("0x%010X", lockRFId));
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SN.ordinal())
                {
                    // The unsigned 32-bit value is cast to int, so a serial above
                    // Integer.MAX_VALUE comes out negative.
                    key.setKeySerialNo((int)((KTagUInt32)tag).getValue());
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_BOX.ordinal())
                {
                    key.setKeyBoxNo(((KTagString)tag).getValue());
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_CELL.ordinal())
                {
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PIN.ordinal())
                {
                    key.setKeySimPin(((KTagString)tag).getValue());
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PUK.ordinal())
                {
                    key.setKeySimPuk(((KTagString)tag).getValue());
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SW.ordinal())
                {
                    key.setKeySWVersion(((KTagString)tag).getValue());
                    // Kept in keyVersion for the fingerprint version check that handleTransactions
                    // sets on the transaction manager.
                    keyVersion = key.getKeySWVersion();
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_HW.ordinal())
                {
                    key.setKeyHWVersion(((KTagString)tag).getValue());
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN.ordinal())
                {
                    key.setKeyAPN(((KTagString)tag).getValue());
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_USER.ordinal())
                {
                    key.setKeyAPNUsername(((KTagString)tag).getValue());
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_PASS.ordinal())
                {
                    key.setKeyAPNPassword(((KTagString)tag).getValue());
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal())
                {
                    // Bit 0 set means manual, clear means automatic.
                    short keyMode = ((KTagUInt8)tag).getValue();
                    if (logger.isDebugEnabled())
                        logger.debug("Key mode: " + (((keyMode & 1) == 1) ? "MANUAL" : "AUTOMATIC"));
                    key.setKeyMode(((keyMode & 1) == 1) ? Key.eKeyOperationMode.MANUAL : Key.eKeyOperationMode.AUTOMATIC);
                    // The raw mode byte is kept so that a request without a type tag can be
                    // answered as a configuration request.
                    keyModeSetting = keyMode;
                }
                else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_FINGERPRINT_DATA.ordinal())
                {
                    byte[] kmsgArray = ((KTagBytes)tag).getValue();
                    if (kmsgArray != null)
                    {
                        // The fingerprint is copied out of the tag. It only takes effect when
                        // handleTransactions first builds the transaction manager.
                        m_Fingerprint = Arrays.copyOf(kmsgArray, kmsgArray.length);
                        if (logger.isDebugEnabled())
                            logger.debug("Event - Fingerprint length: " + String.format("%d", m_Fingerprint.length));
                    }
                }
				else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_FILE_VERSION.ordinal())
				{
					// We are getting a secondary version here of the key
					int version = (int) ((KTagUInt32) tag).getValue();
					if (logger.isDebugEnabled())
						logger.debug("Key secondary version: " + version);
                                        // The version number is only logged; the tag's presence
                                        // alone enables fingerprint user info for the transaction
                                        // manager built later.
                                        supportFingerprintUserInfo = true;
				}
            }
            updateSystemKeyDetails(key);
            // A key record whose validated flag is null or false gets an InvalidTransactionManager
            // if no manager exists yet. handleTransactions then resets that manager instead of
            // building site transactions, and the request is still processed below.
            if (m_Key != null && (m_Key.getValidated() == null || !m_Key.getValidated()))
            { // Uh-uh - someone has invalidated the key
                if (logger.isDebugEnabled())
                    logger.debug("Ignore transaction request on invalidated key!");
                if (m_TransMan == null)
                    m_TransMan = new InvalidTransactionManager(getSession().getGlamSession(), m_KeySerial);
            }
            
            switch (reqType)
            {
            case TRANSACTION_START:
                // Extended key details are only passed on for a transaction-start request, before
                // the transactions are handled.
                updateSystemKeyExtendedDetails(key);
                if (logger.isDebugEnabled()) logger.debug("Transaction start tag received.");
                handleTransactions();
                break;
            case TRANSACTION_END:
                if (logger.isDebugEnabled()) logger.debug("Transaction end tag received.");
                eventState = SogProtocolHandler.EventState.EVENT_DONE;
                // The unsafe-site check runs at transaction end only when no transactions were
                // sent during this session and no notification request checked already.
                if (!sentTransactions && !checkedUnsafeSites)
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Checking for unsafe sites.");
                    checkUnsafeSites(false);
                    checkedUnsafeSites = true;
                }
                // With key-session failure logging on and the communicating key flagged for login
                // events, a success-upload event stamped in Unix seconds is written to the static
                // lock log. A failure there is only logged.
                if (Configuration.logKeySessionFailure())
                {
                    if (mCommunicatingKey != null && mCommunicatingKey.getLogLoginEvents())
                    {
                        try
                        {
                            DEventLogStaticLock evt = new DEventLogStaticLock();
                            evt.setKeySerialNo(m_KeySerial);
                            evt.setLoggedTime((int)(System.currentTimeMillis() / 1000L));
                            evt.setNotificationId(GlamEvent.EVENT_KEY_EVENT_SUCCESS_UPLOAD);
                            StaticLockLogService logService = new StaticLockLogService(getSession().getGlamSession());
                            logService.addStaticLockLogEntry(evt);
                        }
                        catch (ClientHandlerException ex)
                        {
                            logger.error("Could not log key event upload complete.\n" + ex);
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
                }
                // A transaction-end request marks the session done even when the unsafe-site check
                // or the event logging failed.
                getSession().setSessionState(ISession.eSessionState.DONE);
                break;
            case DYNAMIC_TRANS_START:
                // The schedule manager is built and fetched once, with the RF tag of the first
                // lock-tag request. While it exists, a repeated lock-tag request resends its
                // message, and MSG_TRANS or MSG_LOCK_INFO is read as the schedule confirmation.
                if (m_DynSchedMan == null)
                {
                    m_DynSchedMan = new DynamicScheduleManager(getSession().getGlamSession(), m_KeySerial);
                    m_DynSchedMan.fetch(lockRFId);
                }
                if (m_DynSchedMan.getScheduleMessage() != null)
                    sendKMsg(m_DynSchedMan.getScheduleMessage());
                break;
            case DYNAMIC_TRANS_END:
                // Nothing is done for this state.
                break;
            case NOTIFICATION:
                if (logger.isDebugEnabled())
                    logger.debug("Key requesting notifications.");
                if (!checkedUnsafeSites)
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Checking for unsafe sites.");
                    // The notification path runs the unsafe-site check in check-only mode before
                    // fetching notifications.
                    checkUnsafeSites(true);
                    checkedUnsafeSites = true;
                }
                notificationManager.getKeyNotifications(m_KeySerial, getSession().getGlamSession());
		if (notificationManager != null && notificationManager.isNotificationsAvailable())
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Key has notifications to send down");
                    // Either the next notification or the empty reply from none() is sent, so the
                    // key always gets an answer to this request.
                    sendKMsg(notificationManager.getNotification());
                }
                else
                {
                    sendKMsg(this.notificationManager.none());
                }
                break;
            default:
                // A request with no type tag but a mode tag is a configuration request. Any other
                // request left here gets no reply.
                if (reqType == SogProtocolHandler.eTransactionState.NONE && keyModeSetting != null)
                {
                    if (logger.isDebugEnabled())
                        logger.debug("We have configuration request here...");
                    handleKeyDynamicConfig(keyModeSetting);
                }
                break;
            }
        }
        else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_TRANS.ordinal() || msg.getMsgID() == GLAM.GLAM_MsgID.MSG_LOCK_INFO.ordinal())
        {
            // Which confirmation this is depends on whether a dynamic schedule is still pending.
            if (m_DynSchedMan == null)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Key is confirming transactions sent.");
                KTag tag = msg.gotoFirst();
                while ((tag = msg.getTag()) != null)
                {
                    if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal())
                    {
                        // Each TAG_LOCK_SEQ tag confirms one transaction sequence, and a message
                        // can carry several.
                        int seq = (int)((KTagUInt32)tag).getValue();
                        if (logger.isDebugEnabled())
                            logger.debug("Confirmation for sequence: " + seq);
                        if (m_TransMan != null)
                            m_TransMan.confirm(seq);
                        else
                            logger.warn("Transaction manager is NULL but we are getting confirmations?!");
                    }
                }
                if (logger.isDebugEnabled())
                    logger.debug("Check if this key has some transactions we need to send down.");
                // After the confirmations, handleTransactions runs again, which resets the manager
                // and either sends transactions or closes the transaction phase.
                handleTransactions();
                if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_LOCK_INFO.ordinal())
                {
                    // MSG_LOCK_INFO is handled like MSG_TRANS, plus this log line.
                    logger.info("Update/Bind key to site...");
                }
            }
            else
            {
                if (logger.isDebugEnabled())
                    logger.debug("Key confirming dynamic schedule sent down...");
                // Clearing the manager makes the next confirmation count as a transaction
                // confirmation. The event state and session are then marked done.
                m_DynSchedMan = null;
                eventState = SogProtocolHandler.EventState.EVENT_DONE;
                getSession().setSessionState(ISession.eSessionState.DONE);
            }
        }
        else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_EVT.ordinal())
        {
            if (logger.isDebugEnabled())
                logger.debug("Key is sending up events.");
            if (m_EventMan == null)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Creating event manager.");
                // The event manager is created on the first MSG_EVT and reused for the rest of the
                // session.
                m_EventMan = new SogEventMan(getSession().getGlamSession(), getByteBuffer(), m_KeySerial, m_KeyProtoVersion, m_Key);
            }
            m_EventMan.handleEvent(msg);
            keyHadEvents = true;
        }
        else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_DATA.ordinal())
        {
            if (logger.isDebugEnabled())
                logger.debug("Key is busy saving transactions...");
            KTag tag = msg.gotoFirst();
            while ((tag = msg.getTag()) != null)
            {
                if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_CNT.ordinal())
                {
                    // The count is only logged, and no reply is sent.
                    int seq = (int)((KTagUInt32)tag).getValue();
                    if (logger.isDebugEnabled())
                        logger.debug("Transaction count: " + seq);
                }
            }
        }
        else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_CFG.ordinal())
        {
            // A configuration acknowledgement is only logged and changes no state.
            if (logger.isDebugEnabled())
                logger.debug("Key confirmed configuration...");
        }
        else
        {
            // The unknown ID is logged as two hex digits.
            logger.warn("Unknown message received. Message ID: " + String.format("%02X", msg.getMsgID()));
        }
    }
}
