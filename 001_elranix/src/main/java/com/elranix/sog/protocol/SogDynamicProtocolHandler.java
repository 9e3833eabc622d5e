/*
 * Processes messages from a key over one session and picks the action from the message ID. A
 * request (MSG_REQ) is parsed tag by tag into a Key and a request type, and the key is registered
 * or updated in the system. The handler then sends transactions, ends the session, sends a dynamic
 * schedule for a lock RF tag, or replies with key configuration. Confirmations (MSG_TRANS) go to
 * the transaction manager, or close the session when a dynamic schedule is pending, and event
 * uploads (MSG_EVT) go to a lazily created event manager. State kept in inherited fields such as
 * m_Key, m_UpdatedKeyDetails, m_DynSchedMan and m_EventMan carries over between messages.
 */
package com.elranix.sog.protocol;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Key.eKeyOperationMode;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.server.Configuration;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.KeyService;
import com.elranix.sog.client.service.StaticLockLogService;
import com.elranix.sog.protocol.glam.GlamEvent;
import com.elranix.sog.protocol.sog.DynamicScheduleManager;
import com.elranix.sog.protocol.sog.GLAM.GLAM_MsgID;
import com.elranix.sog.protocol.sog.GLAM.GLAM_TagID;
import com.elranix.sog.protocol.sog.SogEventMan;
import com.elranix.sog.session.ISession;
import com.elranix.sog.utils.GeneralUtils;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;

import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagBytes;
import kmsg.KTagFactory;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SogDynamicProtocolHandler extends SogProtocolHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(SogDynamicProtocolHandler.class);
    
    public SogDynamicProtocolHandler() { 
        // Only the server version differs from the base handler at construction; all other state
        // comes from SogProtocolHandler.
        m_ServerVersion = 0x04;
    }
    
    //<editor-fold defaultstate="collapsed" desc="Handle dynamic key configuration">
    private void handleKeyDynamicConfig(Short keyModeSetting) {
        // Sends nothing unless both a stored m_Key and a received key mode exist; the mode byte
        // sent is rebuilt from m_Key, and the received setting only appears in the debug log.
        if(m_Key != null && keyModeSetting != null) {
            KTagFactory factory = new KTagFactory();
            KMsg msg = new KMsg(GLAM_MsgID.MSG_CFG.ordinal());
            // The configuration message always carries lock sequence 0 ahead of the key mode tag.
            msg.addTag(factory.createKTag(GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long) 0));
            
            short tmp = keyModeSetting;
            if(logger.isDebugEnabled()) 
                logger.debug("Current configuration key sent: "+tmp);
            // Bit 0 is 0 for AUTOMATIC and 1 for any other mode; bit 1 is added when ACL is
            // allowed, so MANUAL with ACL gives 1 | 2 = 3 and AUTOMATIC without ACL gives 0.
            tmp = (short) (m_Key.getKeyMode()==eKeyOperationMode.AUTOMATIC ? 0 : 1);
            // A null allowACL is handled like false, leaving bit 1 clear.
            if(m_Key.allowACL()!=null && m_Key.allowACL())
                tmp |= (1<<1);
            else tmp &= 1;
            if(logger.isDebugEnabled()) 
                logger.debug("Key now configured to: "+tmp);
            msg.addTag(factory.createKTag(GLAM_TagID.TAG_KEY_MANUAL.ordinal(), tmp));
            
            sendKMsg(msg);
        }
    }
    //</editor-fold>
    
    @Override
    protected void handleMessage(KMsg msg) {
        if(msg.getMsgID()==GLAM_MsgID.MSG_REQ.ordinal()) {
            if(logger.isDebugEnabled()) 
                logger.debug("Message request received.");
            KTag tag = msg.gotoFirst();
            
            // Starts as NONE; if a message carries several of the start, end or lock tags, the
            // last one read decides the request type.
            eTransactionState reqType = eTransactionState.NONE;
            Key key = new Key();
            Long lockRFId = null;
            Short keyModeSetting = null;
            while((tag=msg.getTag())!=null) {
                if(tag.getTagID() == GLAM_TagID.TAG_TRANS_START.ordinal()) {
                    reqType = eTransactionState.TRANSACTION_START;
                } else if(tag.getTagID() == GLAM_TagID.TAG_TRANS_END.ordinal()) {
                    reqType = eTransactionState.TRANSACTION_END;
                } else if(tag.getTagID() == GLAM_TagID.TAG_LOCK_TAG.ordinal()) {
                    if(logger.isDebugEnabled()) 
                        logger.debug("Key requesting dynamic schedule...");
                    // Setting m_UpdatedKeyDetails here makes the registration block below skip
                    // this request, so a lock-tag request never adds or updates the key.
                    reqType = eTransactionState.DYNAMIC_TRANS_START;
                    m_UpdatedKeyDetails = true;
                    // The raw tag bytes become the lock RF id, logged as ten hex digits, e.g.
                    // 0x00000000FF for a value of 255.
                    lockRFId = GeneralUtils.tagToLong(((KTagBytes) tag).getValue());
                    if(logger.isDebugEnabled()) 
                        logger.debug("Dynamic schedule request - RF Tag: "+String.format("0x%010X", lockRFId));
                } else if(tag.getTagID() == GLAM_TagID.TAG_KEY_SN.ordinal()) {
                    // The 32-bit unsigned tag value is narrowed to int for the Key's serial
                    // number.
                    key.setKeySerialNo((int) ((KTagUInt32) tag).getValue());
                } else if(tag.getTagID() == GLAM_TagID.TAG_KEY_BOX.ordinal()) {
                    key.setKeyBoxNo(((KTagString) tag).getValue());
                } else if(tag.getTagID() == GLAM_TagID.TAG_KEY_CELL.ordinal()) {
                    ; // cell number is ignored here
                } else if(tag.getTagID() == GLAM_TagID.TAG_KEY_PIN.ordinal()) {
                    key.setKeySimPin(((KTagString) tag).getValue());
                } else if(tag.getTagID() == GLAM_TagID.TAG_KEY_PUK.ordinal()) {
                    key.setKeySimPuk(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM_TagID.TAG_KEY_SW.ordinal()) {
                    key.setKeySWVersion(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM_TagID.TAG_KEY_HW.ordinal()) {
                    key.setKeyHWVersion(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM_TagID.TAG_KEY_APN.ordinal()) {
                    key.setKeyAPN(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM_TagID.TAG_KEY_APN_USER.ordinal()) {
                    key.setKeyAPNUsername(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM_TagID.TAG_KEY_APN_PASS.ordinal()) {
                    key.setKeyAPNPassword(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM_TagID.TAG_KEY_MANUAL.ordinal()) {
                    // Only the value 1 means MANUAL; every other value is taken as AUTOMATIC.
                    short keyMode = ((KTagUInt8) tag).getValue();
                    if(logger.isDebugEnabled()) 
                        logger.debug("Key mode: "+(keyMode==1 ? "MANUAL" : "AUTOMATIC"));
                    key.setKeyMode(keyMode==1 ? eKeyOperationMode.MANUAL : eKeyOperationMode.AUTOMATIC);
                    // Remembering the raw mode lets a request with no transaction or lock tag be
                    // answered as a configuration request in the NONE case.
                    keyModeSetting = keyMode;
                }
            }
            // Registration needs a non-zero serial and a non-empty box number and runs until it
            // succeeds once; after any failure the flag stays false, so the next request tries
            // again.
            if(!m_UpdatedKeyDetails && key.getKeySerialNo()!=0) {
                if(key.getKeyBoxNo()!=null && !key.getKeyBoxNo().isEmpty()) {
                    KeyService ks = new KeyService(getSession().getGlamSession());
                    try {
                        // A key already known by serial has the received details copied onto the
                        // system copy, which is saved and becomes m_Key.
                        Key systemKey = ks.keyExist(key.getKeySerialNo());
                        if(systemKey != null) {
                            // Update system key details.
                            updateSystemKey(systemKey, key);
                            ks.updateKey(systemKey);
                            m_Key = systemKey;
                            m_UpdatedKeyDetails = true;
                        } else {
                            // Add actual hw key to system.
                            ServiceResult<Key, ServiceErrorList> addKeyResult = ks.addKey(key);
                            // Only OK, ACCEPTED or CREATED count as success; on any other result,
                            // or a null result, m_Key is left unchanged and a later request
                            // retries.
                            if(addKeyResult!=null &&
                                    (addKeyResult.getResultCode()==StatusCode.OK.getStatusCode() ||
                                    addKeyResult.getResultCode()==StatusCode.ACCEPTED.getStatusCode() ||
                                    addKeyResult.getResultCode()==StatusCode.CREATED.getStatusCode())) {
                                if(logger.isDebugEnabled()) 
                                    logger.debug("Adding key to system...");
                                m_Key = key;
                                m_UpdatedKeyDetails = true;
                            }
                        }
                    } catch(ClientHandlerException ex) {
                        logger.error("Could not update key details.\n"+ex);
                    } catch (UniformInterfaceException ex) {
                        logger.error("{}", ex);
                    } catch (IOException ex) {
                        logger.error("{}", ex);
                    }
                }
            }
            switch(reqType) {
                case NONE:
                    // Without a key mode tag, a NONE request gets no reply from this handler.
                    if(keyModeSetting != null) {
                        if(logger.isDebugEnabled()) 
                            logger.debug("We have configuration request here...");
                        handleKeyDynamicConfig(keyModeSetting);
                    }
                    break;
                case TRANSACTION_START:
                    if(logger.isDebugEnabled()) 
                        logger.debug("Transaction start tag received.");
                    handleTransactions();
                    break;
                case TRANSACTION_END:
                    if(logger.isDebugEnabled()) 
                        logger.debug("Transaction end tag received.");
                    // The event is marked done and the session set to DONE whether or not the
                    // optional log entry below is written.
                    eventState = EventState.EVENT_DONE;
                    // The success-upload entry is written only when the server configuration
                    // enables it and the communicating key has login event logging turned on.
                    if(Configuration.logKeySessionFailure() && mCommunicatingKey != null && mCommunicatingKey.getLogLoginEvents()) {
                        try {
                            DEventLogStaticLock evt = new DEventLogStaticLock();
                            evt.setKeySerialNo(m_KeySerial);
                            // Logged time is whole seconds since the epoch, narrowed to int.
                            evt.setLoggedTime((int) (System.currentTimeMillis()/1000));
                            evt.setNotificationId(GlamEvent.EVENT_KEY_EVENT_SUCCESS_UPLOAD);
                            StaticLockLogService logService = new StaticLockLogService(getSession().getGlamSession());
                            logService.addStaticLockLogEntry(evt);
                        } catch(ClientHandlerException ex) {
                            logger.error("Could not log key event upload complete.\n"+ex);
                        } catch (UniformInterfaceException ex) {
                           logger.error("{}", ex);
                        } catch (IOException ex) {
                            logger.error("{}", ex);
                        }
                    }
                    getSession().setSessionState(ISession.eSessionState.DONE);
                    break;
                case DYNAMIC_TRANS_START: {
                    // The schedule is fetched only for the first lock-tag request; later lock-tag
                    // requests resend the same message without fetching again, even if the RF id
                    // differs.
                    if(m_DynSchedMan == null) {
                        m_DynSchedMan = new DynamicScheduleManager(
                                getSession().getGlamSession(), m_KeySerial);
                        m_DynSchedMan.fetch(lockRFId);
                    }
                    // If the fetch produced no schedule message, nothing is sent and the session
                    // state is left as it was.
                    if(m_DynSchedMan.getScheduleMessage() != null) {
                        sendKMsg(m_DynSchedMan.getScheduleMessage());
                    }
                    break;
                }
                case DYNAMIC_TRANS_END:
                    break;
            }
        } else if(msg.getMsgID()==GLAM_MsgID.MSG_TRANS.ordinal()) {
            // The meaning of MSG_TRANS depends on whether a dynamic schedule manager exists:
            // without one it confirms normal transactions, with one it confirms the schedule.
            if(m_DynSchedMan==null) {
                if(logger.isDebugEnabled()) 
                    logger.debug("Key is confirming transactions sent.");
                KTag tag = msg.gotoFirst();
                while((tag=msg.getTag())!=null) {
                    if(tag.getTagID()==GLAM_TagID.TAG_LOCK_SEQ.ordinal()) {
                        // Each TAG_LOCK_SEQ tag confirms one transaction sequence number.
                        int seq = (int) ((KTagUInt32) (Object) tag).getValue();
                        if(logger.isDebugEnabled()) 
                            logger.debug("Confirmation for sequence: " + seq);
                        if(m_TransMan != null)
                            m_TransMan.confirm(seq);
                        else
                            logger.warn("Transaction manager is NULL but we are getting confirmations?!");
                    }
                }
                if(logger.isDebugEnabled()) 
                    logger.debug("Check if this key has some transactions we need to send down.");
                // After confirmations are applied, any transactions still outstanding for the key
                // are sent.
                handleTransactions();
            } else {
                if(logger.isDebugEnabled()) 
                    logger.debug("Key confirming dynamic schedule sent down...");
                // Clearing the manager lets a later lock-tag request fetch a fresh schedule, and
                // the session is then marked DONE.
                m_DynSchedMan = null;
                
                eventState = EventState.EVENT_DONE;
                getSession().setSessionState(ISession.eSessionState.DONE);
            }
        } else if(msg.getMsgID()==GLAM_MsgID.MSG_EVT.ordinal()) {
            if(logger.isDebugEnabled()) 
                logger.debug("Key is sending up events.");
            // The event manager is created on the first MSG_EVT and reused, so it keeps the byte
            // buffer, key serial, protocol version and m_Key from that moment.
            if(m_EventMan == null) {
                if(logger.isDebugEnabled()) 
                    logger.debug("Creating event manager.");
                // Built from the session's shared byte buffer and the key details known at this
                // point.
                m_EventMan = new SogEventMan(getSession().getGlamSession(), getByteBuffer(), 
                        m_KeySerial, m_KeyProtoVersion, m_Key);
            }
            m_EventMan.handleEvent(msg);
        } else if(msg.getMsgID()==GLAM_MsgID.MSG_DATA.ordinal()) {
            if(logger.isDebugEnabled()) 
                logger.debug("Key is busy saving transactions...");
            KTag tag = msg.gotoFirst();
            while((tag=msg.getTag())!=null) {
                // The transaction count is only logged; no state changes here.
                if(tag.getTagID()==GLAM_TagID.TAG_TRANS_CNT.ordinal()) {
                    int seq = (int) ((KTagUInt32) (Object) tag).getValue();
                    if(logger.isDebugEnabled()) 
                        logger.debug("Transaction count: " + seq);
                }
            }
        } else if(msg.getMsgID()==GLAM_MsgID.MSG_CFG.ordinal()) {
            // A configuration acknowledgement from the key only produces a log line.
            if(logger.isDebugEnabled()) 
                logger.debug("Key confirmed configuration...");
        } else {
            // Unknown IDs are logged as two hex digits and otherwise ignored.
            logger.warn("Unknown message received. Message ID: " + String.format("%02X", msg.getMsgID()));
        }
    }
}
