/*
 * Handles the messages a key sends during one dynamic-protocol session, branching on each
 * message's ID. For a request, it walks the tags to fill a Key and settle on a single request
 * type, then hands off to the inherited transaction, notification or configuration handling, or
 * builds a dynamic schedule for the requested lock. State carries over between calls:
 * m_DynSchedMan is created on a dynamic request and cleared once the key confirms it, and
 * m_EventMan is created on the first event message and reused after that. The session is marked
 * DONE either when a transaction end tag arrives or when the key confirms a dynamic schedule.
 */
package com.elranix.sog.protocol;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.server.Configuration;
import com.elranix.sog.client.service.StaticLockLogService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.protocol.glam.GlamEvent;
import com.elranix.sog.protocol.sog.DynamicScheduleManager;
import com.elranix.sog.protocol.sog.GLAM;
import com.elranix.sog.protocol.sog.SogEventMan;
import com.elranix.sog.session.ISession;
import com.elranix.sog.utils.GeneralUtils;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;

import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagBytes;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;

import org.apache.log4j.Logger;

/**
 * Inherits its session, key and transaction state and its helper methods from
 * SogNotificationHandlerBase, and only adds the per-message dispatch below.
 */
public class SogDynamicProtocolNotificationHandler extends SogNotificationHandlerBase {
    
    private static final Logger logger = Logger.getLogger(SogDynamicProtocolNotificationHandler.class);

    /**
     * Assigns m_ServerVersion after super() returns, so 0x6 replaces any value the base
     * constructor set.
     */
    public SogDynamicProtocolNotificationHandler() {
        super();
        
        // Create new notification handler that handles dynamic transaction protocol.
        m_ServerVersion = 0x6;
    }

    /**
     * Called once per received message. Messages whose ID matches none of the branches are only
     * logged as a warning.
     */
    @Override
    protected void handleMessage(KMsg msg) {

        // A request message's tags are parsed into locals first, and only after the loop has
        // finished does the switch act on them.
        if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_REQ.ordinal()) {
            // We have requesting SOG controller here... 
            if (logger.isDebugEnabled()) {
                logger.debug("Message request received.");
            }
            
            // Goto first TAG before using.
            KTag tag = msg.gotoFirst();
            
            // Each request tag overwrites reqType, so the last one in the message decides. For
            // example, TAG_TRANS_START followed by TAG_NOTIFY_MSG ends as NOTIFICATION.
            SogProtocolHandler.eTransactionState reqType = SogProtocolHandler.eTransactionState.NONE;
            Key key = new Key();
            // Both of these stay null unless their tags appear. A null keyModeSetting keeps the
            // configuration path in the default case from running.
            Long lockRFId = null;
            Short keyModeSetting = null;
            
            // Tags with unrecognised IDs are skipped. Each cast assumes the tag object matches its
            // ID; a mismatch throws ClassCastException out of handleMessage.
            while ((tag = msg.getTag()) != null)   {
                if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_START.ordinal()) {
                    // Transaction start...
                    reqType = SogProtocolHandler.eTransactionState.TRANSACTION_START;
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_END.ordinal()) {
                    // Transaction end...
                    reqType = SogProtocolHandler.eTransactionState.TRANSACTION_END;
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal()) {
                    // Dynamic request...
                    if (logger.isDebugEnabled()) {
                        logger.debug("Key requesting dynamic schedule...");
                    }
                    // Besides choosing the dynamic path, a lock tag sets the base-class flags so
                    // that key details count as updated and extended details do not.
                    reqType = SogProtocolHandler.eTransactionState.DYNAMIC_TRANS_START;
                    m_UpdatedKeyDetails = true;
                    m_UpdatedExtended = false;
                    
                    lockRFId = GeneralUtils.tagToLong(((KTagBytes)tag).getValue());
                    if (logger.isDebugEnabled()) {
                        // The format pads the lock id to ten hex digits, so a value of 0xAB is
                        // logged as 0x00000000AB.
                        logger.debug("Dynamic schedule request - RF Tag: " + String.format("0x%010X", lockRFId));
                    }
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_NOTIFY_MSG.ordinal()) {
                    reqType = SogProtocolHandler.eTransactionState.NOTIFICATION;
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SN.ordinal()) {
                    // Parse key serial no.
                    key.setKeySerialNo((int)((KTagUInt32)tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_BOX.ordinal()) {
                    // Parse key box No.
                    key.setKeyBoxNo(((KTagString)tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_CELL.ordinal()) {
                    // Don't parse key cell no.
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PIN.ordinal()) {
                    // Parse key PIN
                    key.setKeySimPin(((KTagString)tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PUK.ordinal()) {
                    // Parse key PUK.
                    key.setKeySimPuk(((KTagString)tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SW.ordinal()) {
                    // Parse key SW version.
                    key.setKeySWVersion(((KTagString)tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_HW.ordinal()) {
                    // Parse key HW version.
                    key.setKeyHWVersion(((KTagString)tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN.ordinal()) {
                    // Parse key APN info.
                    key.setKeyAPN(((KTagString)tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_USER.ordinal()) {
                    // Parse APN username.
                    key.setKeyAPNUsername(((KTagString)tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_PASS.ordinal()) {
                    // Parse APN password.
                    key.setKeyAPNPassword(((KTagString)tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal()) {
                    // Parse key mode of operation.
                    short keyMode = ((KTagUInt8)tag).getValue();
                    if (logger.isDebugEnabled()) {
                        // Only bit 0 is tested. A raw value of 3 reports MANUAL and 2 reports
                        // AUTOMATIC.
                        logger.debug("Key mode: " + (((keyMode & 1) == 1) ? "MANUAL" : "AUTOMATIC"));
                    }
                    // Bit 0 set means MANUAL, clear means AUTOMATIC.
                    key.setKeyMode(((keyMode & 1) == 1) ? Key.eKeyOperationMode.MANUAL : Key.eKeyOperationMode.AUTOMATIC);
                    // The full raw byte is kept, not just bit 0, because handleKeyDynamicConfig
                    // receives the whole value.
                    keyModeSetting = keyMode;
                }
            }
            
            // Runs for every request type, NONE included, so basic key details are stored even
            // when the message asks for nothing else.
            updateSystemKeyDetails(key);
            switch (reqType) {
                case TRANSACTION_START:
                    // Only a transaction start also stores the extended key details before pending
                    // transactions are handled.
                    updateSystemKeyExtendedDetails(key);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Transaction start tag received.");
                    }
                    handleTransactions();
                    break;
                    
                case TRANSACTION_END:
                    if (logger.isDebugEnabled()) {
                        logger.debug("Transaction end tag received.");
                    }
                    // Now done with event!
                    eventState = SogProtocolHandler.EventState.EVENT_DONE;
                    // Recording a successful upload is optional and controlled by configuration.
                    // The session ends the same way whether or not it is recorded.
                    if (Configuration.logKeySessionFailure()) {
                        // Create Glam session...
                        GlamSession session = GlamSession.GlamSessionFactory.createSession();

                        // We log the event just the same...
                        try {
                            DEventLogStaticLock evt = new DEventLogStaticLock();
                            evt.setKeySerialNo(m_KeySerial);

                            // Epoch milliseconds are divided down to whole seconds and narrowed to
                            // int.
                            evt.setLoggedTime((int)(System.currentTimeMillis() / 1000));    // Convert ms to seconds.
                            evt.setNotificationId(GlamEvent.EVENT_KEY_EVENT_SUCCESS_UPLOAD);

                            StaticLockLogService logService = new StaticLockLogService(session);
                            logService.addStaticLockLogEntry(evt);
                        } catch (ClientHandlerException ex) {
                            // Logging failures are caught here, so the session is still set to
                            // DONE below even when the upload record cannot be written.
                            logger.error("Could not log key event upload complete.\n" + ex);
                        } catch (UniformInterfaceException ex) {
                            logger.error(ex);
                        } catch (IOException ex) {
                            logger.error(ex);
                        } finally {
                            // The Glam session opened for this log entry is closed in finally, on
                            // success and on every caught exception.
                            session.close();
                        }
                    }
                    
                    // Key sending end tag, let's end our session.
                    getSession().setSessionState(ISession.eSessionState.DONE);
                    break;
                    
                case DYNAMIC_TRANS_START:
                    // The first dynamic request builds a manager on its own Glam session and
                    // fetches the schedule for lockRFId. A later request while the manager still
                    // exists only calls reset(), without fetch.
                    if (m_DynSchedMan == null) {
                        m_DynSchedMan = new DynamicScheduleManager(GlamSession.GlamSessionFactory.createSession(), m_KeySerial, gpsCompensate, null);
                        m_DynSchedMan.setIncludeException(Configuration.sendTransactionException());
                        m_DynSchedMan.setIncludeFingerprint(Configuration.dynamicIncludeFingerprints());
                        m_DynSchedMan.fetch(lockRFId);
                    }
                    else {
                        // Reuse the existing dynamic schedule manager.
                        if (logger.isDebugEnabled()) {
                            logger.debug("Reset dynamic schedule manager.");
                        }
                        m_DynSchedMan.reset();
                    }
                    
                    // If the schedule holds transactions, they are sent and the key's MSG_TRANS
                    // confirmation closes the session. Otherwise transactionsDone() is called
                    // immediately.
                    if (m_DynSchedMan.hasTransactions()) {
                        sendTransactions(m_DynSchedMan);
                    }
                    else {
                        // No transactions to send down, let the key finish the session.
                        transactionsDone();
                    }
                    break;
                case DYNAMIC_TRANS_END:
                    break;
                    
                case NOTIFICATION:
                    handleNotifications();
                    break;

                // Reached for NONE and for any other state not listed above. Configuration is
                // handled only when no request tag was seen but a TAG_KEY_MANUAL tag was, for
                // example a message carrying just a serial number and a mode byte.
                default:
                    // We need to handle the configuration here... 
                    if (reqType == SogProtocolHandler.eTransactionState.NONE && keyModeSetting != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("We have configuration request here...");
                        }
                        handleKeyDynamicConfig(keyModeSetting);
                    }
                    // Not much we can handle so we just exit.
                    break;
            }
        }
        else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_TRANS.ordinal()) {
            // Key is confirming transactions that have been sent... 
            if (m_DynSchedMan == null) {
                // With no dynamic manager in place, a confirmation refers to transactions sent
                // through the regular transaction manager (m_TransMan), and each sequence tag is
                // confirmed on its own.
                if (logger.isDebugEnabled()) {
                    logger.debug("Key is confirming transactions sent.");
                }

                KTag tag = msg.gotoFirst();
                while ((tag = msg.getTag()) != null)   {
                    // Every TAG_LOCK_SEQ in the message confirms one sequence, so a message with
                    // three of them makes three confirm calls. Other tags are ignored.
                    if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal()) {
                        // We have received confirmation for this sequence.
                        int seq = (int)((KTagUInt32)tag).getValue();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Confirmation for sequence: " + seq);
                        }
                        if (m_TransMan != null) {
                            m_TransMan.confirm(seq);
                        }
                        else {
                            logger.warn("Transaction manager is NULL but we are getting confirmations?!");
                        }
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Check if this key has some transactions we need to send down.");
                }
                // After the confirmations, pending transactions are checked again, so further
                // batches can be sent in the same session.
                handleTransactions();
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Key confirming dynamic schedule sent down...");
                }
                // Clearing m_DynSchedMan after the success report means any later dynamic request
                // builds and fetches a new manager instead of resetting this one.
                transactionTransferSuccess();
                m_DynSchedMan = null;
                // Now done with event!
                eventState = SogProtocolHandler.EventState.EVENT_DONE;
                getSession().setSessionState(ISession.eSessionState.DONE);
            }
        }
        else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_EVT.ordinal()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Key is sending up events.");
            }

            // Oh we have transaction event!!!
            if (m_EventMan == null) {
                // The event manager is created only once per handler, using the key serial,
                // protocol version and key held at that moment, and later event messages reuse it.
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating event manager.");
                }
                m_EventMan = new SogEventMan(GlamSession.GlamSessionFactory.createSession(), getByteBuffer(), m_KeySerial, m_KeyProtoVersion, m_Key);
            }
            // All we need is to process the message
            m_EventMan.handleEvent(msg);
        }
        else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_DATA.ordinal()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Key is busy saving transactions...");
            }

            KTag tag = msg.gotoFirst();
            while ((tag = msg.getTag()) != null)   {
                // The transaction count is only logged and is not checked against anything.
                if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_CNT.ordinal()) {
                    // Log the transaction count, but we don't bank on this information..
                    int seq = (int)((KTagUInt32)tag).getValue();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Transaction count: " + seq);
                    }
                }
            }
        }
        else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_CFG.ordinal()) {
            if (logger.isDebugEnabled()) {
                // A configuration acknowledgement changes no state; it is only logged.
                logger.debug("Key confirmed configuration...");
            }
        }

        else {
            // The message ID is printed as at least two uppercase hex digits.
            logger.warn("Unknown message received. Message ID: " + String.format("%02X", msg.getMsgID()));
        }
    }
}
