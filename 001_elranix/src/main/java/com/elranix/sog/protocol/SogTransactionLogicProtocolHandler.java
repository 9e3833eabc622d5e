/*
 * Handles one key's session messages on the server side: it turns each incoming KMsg into
 * transaction, dynamic-schedule, notification, event or configuration work, and replies with
 * KMsgs. handleMessage parses a request's tags, records key details, then either sends site
 * transactions through handleTransactions, which creates the transaction manager once and resets
 * it on later calls, or sends schedules, notifications or the key configuration from
 * handleKeyDynamicConfig. Confirmation messages move the session on, and once transactions end or
 * a dynamic schedule is confirmed the session state is set to DONE. The managers and flags held in
 * fields carry state from one message to the next, so the key's request order decides which path
 * runs.
 */
package com.elranix.sog.protocol;

import com.elranix.glam.api.Key;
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

import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagBytes;
import kmsg.KTagFactory;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SogTransactionLogicProtocolHandler extends SogProtocolHandler {

    private static final Logger logger = LoggerFactory.getLogger(SogTransactionLogicProtocolHandler.class);

    /**
     * Set to true on the first MSG_EVT message and never cleared within this class.
     */
    protected boolean keyHadEvents = false;

    /**
     * Only the setter changes this; the constructor's supportNotifications argument does not set
     * it.
     */
    protected boolean useNotifications = false;
    /**
     * A single manager is kept per handler and queried again on every NOTIFICATION request.
     */
    protected final SogNotificationManager notificationManager = new SogNotificationManager();

    /**
     * Chooses the protocol version this server reports: 6 when notifications are supported,
     * otherwise 5.
     */
    public SogTransactionLogicProtocolHandler(boolean supportNotifications) {
        if(supportNotifications) {
            m_ServerVersion = 6;
        } else {
            m_ServerVersion = 5;
        }
    }

    public boolean isUseNotifications() {
        return useNotifications;
    }

    public void setUseNotifications(boolean useNotifications) {
        this.useNotifications = useNotifications;
    }

    /**
     * Builds and sends a MSG_CFG reply to a key's configuration request. When the key is known,
     * the reply is built from the stored key record rather than from the mode the key reported.
     * When the key is unknown, the key's own bit 0 is kept and every other bit is cleared.
     */
    protected void handleKeyDynamicConfig(Short keyModeSetting) {
        if (m_Key != null && keyModeSetting != null) {
            KTagFactory factory = new KTagFactory();
            KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_CFG.ordinal());

            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), 0L));

            short tmp = 0;

            // This reported value is only logged; the line below overwrites it with the mode
            // stored for the key.
            tmp = keyModeSetting.shortValue();

            if (logger.isDebugEnabled()) {
                logger.debug("Current configuration key sent: " + tmp);
            }

            // Set transaction mode
            tmp = (short) ((m_Key.getKeyMode() == Key.eKeyOperationMode.AUTOMATIC) ? 0 : 1);

            // Update the flag for allowing access to other keys.
            if (m_Key.allowACL() != null && m_Key.allowACL().booleanValue()) {
                // Bit 1 grants access to other keys' locks. For example, a MANUAL key with ACL
                // allowed gets 1 | 2 = 3, and an AUTOMATIC key without ACL gets 0.
                tmp |= 2;
            } else {
                // tmp already holds only bit 0 here, so this keeps it at 0 or 1.
                tmp &= 1;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Key now configured to: " + tmp);
            }

            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal(), tmp));

            // With site sync enabled, pending coordinates held in syncCoord are added as
            // fixed-point latitude and longitude tags.
            if (Configuration.allowSyncSites()) {
                if (syncCoord != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Need to set coordinates to: " + syncCoord.getLongitude() + " " + syncCoord.getLatitude());
                    }

                    msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), GeneralUtils.doubleToFixed(syncCoord.getLatitude())));
                    msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(), GeneralUtils.doubleToFixed(syncCoord.getLongitude())));

                    // Cleared so the same coordinates go into only one configuration reply.
                    syncCoord = null;
                }
            } else {
                // Without site sync, the key service is only asked about the site; the coordinates
                // it returns are logged and no tags are added. Service errors are logged and the
                // reply is still sent.
                KeyService ks = new KeyService(getSession().getGlamSession());
                try {
                    PointCoordinates syncCoord = ks.checkKeySyncSite(m_KeySerial);
                    if (syncCoord != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Site coordinates are out of sync: " + syncCoord.getLongitude() + " " + syncCoord.getLatitude());
                        }
                    }
                } catch (ClientHandlerException ex) {
                    logger.error("Could not update key transaction status.\n" + ex);
                } catch (UniformInterfaceException ex) {
                    logger.error("{}", ex);
                } catch (IOException ex) {
                    logger.error("{}", ex);
                } finally {
                }
            }

            sendKMsg(msg);
        } else {
            // The only caller passes a non-null setting, so this branch is reached when m_Key is
            // null.
            if (logger.isDebugEnabled()) {
                logger.debug("Unknown key requesting settings, default disable ACL");
            }

            KTagFactory factory = new KTagFactory();
            KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_CFG.ordinal());

            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), 0L));

            short tmp = 0;

            // Only the key's reported bit 0 survives the mask below, so a key that reports 3 is
            // told 1 and access to other keys stays off.
            tmp = keyModeSetting.shortValue();

            if (logger.isDebugEnabled()) {
                logger.debug("Current configuration key sent: " + tmp);
            }

            // Update the flag for allowing access to other keys.
            tmp &= 1;

            if (logger.isDebugEnabled()) {
                logger.debug("Key now configured to: " + tmp);
            }

            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal(), tmp));

            sendKMsg(msg);
        }
    }

    /**
     * Sends the next batch of site transactions or finishes the transaction phase. It runs both on
     * a transaction-start request and after each confirmation, so the manager is created and
     * fetched only once. Later calls reset it instead of fetching again.
     */
    @Override
    protected void handleTransactions() {
        if (m_TransMan == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Transaction manager being created [SiteTransactionManager]...");
            }
            GlamSession glamSession = getSession().getGlamSession();
            // keyVersion comes from the TAG_KEY_SW tag of the request parsed just before, so the
            // fingerprint check uses the key's reported software version.
            SiteTransactionManager siteTransactionManager = new SiteTransactionManager(glamSession, new SiteTransactionService(glamSession), new TransactionService(glamSession), m_KeySerial);
            m_TransMan = siteTransactionManager;
            siteTransactionManager.setCheckKeyFingerprintVersion(keyVersion);
            m_TransMan.setAddFakeLogic(Configuration.addFakeLogic());
            m_TransMan.setIgnoreGPSCoordinates(Configuration.ignoreGPSCoordinates());
            // Fetch runs after the options above are set, so they apply to the fetched
            // transactions.
            m_TransMan.fetch();

            if (!m_TransMan.hasTransactions() && logger.isInfoEnabled()) {
                logger.info("No site transactions found for this key.");
            }
        } else {
            // This also covers an InvalidTransactionManager set by handleMessage for an
            // unvalidated key: that manager is reset here, never replaced by a site manager.
            m_TransMan.reset();
        }

        if (m_TransMan.hasTransactions()) {
            sendTransactions();
        } else {
            // With nothing left to send, the transaction state is marked done and then reported to
            // the key.
            transactionsDone();
            transState = TransactionState.TRANS_DONE;
            indicateTransactionStatus();
        }
    }

    /**
     * Asks the site transaction service to handle a key that got no site transactions this
     * session. The checkOnly flag is passed straight through, and service errors are logged
     * without being rethrown.
     */
    protected void checkUnsafeSites(boolean checkOnly) {
        if (logger.isDebugEnabled()) {
            logger.debug("Events were sent up we do NOT send down transactions.");
        }
        SiteTransactionService ks = new SiteTransactionService(getSession().getGlamSession());
        try {
            boolean updated = ks.noSiteTransactionsSentToKey(m_KeySerial, checkOnly);
            if (logger.isDebugEnabled()) {
                if (updated) {
                    logger.debug("Cleared key/keyholder from site.");
                }
            }
        } catch (ClientHandlerException ex) {
            logger.error("Could not update key transaction status.\n" + ex);
        } catch (UniformInterfaceException ex) {
            logger.error("{}", ex);
        } catch (IOException ex) {
            logger.error("{}", ex);
        } finally {
        }
    }

    /**
     * Limits the unsafe-site check to one run per handler, whichever of transaction end or
     * notification request comes first.
     */
    private boolean checkedUnsafeSites = false;
    private boolean checkOnNotification = false;

    /**
     * Dispatches on the message ID. MSG_REQ requests are parsed tag by tag before acting, and
     * confirmation, event, data and configuration messages are handled in the branches that
     * follow.
     */
    @Override
    protected void handleMessage(KMsg msg) {
        if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_REQ.ordinal()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Message request received.");
            }

            KTag tag = msg.gotoFirst();

            // If several request tags are present, the last one read decides the request type.
            eTransactionState reqType = eTransactionState.NONE;

            Key key = new Key();

            Long lockRFId = null;

            Short keyModeSetting = null;
            while ((tag = msg.getTag()) != null) {
                if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_START.ordinal()) {
                    reqType = eTransactionState.TRANSACTION_START;
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_END.ordinal()) {
                    reqType = eTransactionState.TRANSACTION_END;
                } else if(tag.getTagID() == GLAM.GLAM_TagID.TAG_NOTIFY_MSG.ordinal()) {
                    reqType = eTransactionState.NOTIFICATION;
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Key requesting dynamic schedule...");
                    }
                    reqType = eTransactionState.DYNAMIC_TRANS_START;
                    // Sets the inherited m_UpdatedKeyDetails flag before the RF tag bytes are
                    // converted to a long.
                    m_UpdatedKeyDetails = true;

                    // Extract the RF tag ID received
                    lockRFId = GeneralUtils.tagToLong(((KTagBytes) tag).getValue());
                    
                    if (logger.isDebugEnabled()) {
                        // Logs the RF tag ID as ten upper-case hex digits, zero-padded.
                        logger.debug("Dynamic schedule request - RF Tag: " + String.format("0x%010X", lockRFId));
                    }
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SN.ordinal()) {
                    key.setKeySerialNo((int) ((KTagUInt32) tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_BOX.ordinal()) {
                    key.setKeyBoxNo(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_CELL.ordinal()) {
                    // Tag is ignored
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PIN.ordinal()) {
                    key.setKeySimPin(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PUK.ordinal()) {
                    key.setKeySimPuk(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SW.ordinal()) {
                    key.setKeySWVersion(((KTagString) tag).getValue());
                    // Kept in a field because handleTransactions reads it when it first creates
                    // the transaction manager.
                    keyVersion = key.getKeySWVersion();
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_HW.ordinal()) {
                    key.setKeyHWVersion(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN.ordinal()) {
                    key.setKeyAPN(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_USER.ordinal()) {
                    key.setKeyAPNUsername(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_PASS.ordinal()) {
                    key.setKeyAPNPassword(((KTagString) tag).getValue());
                } else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal()) {
                    short keyMode = ((KTagUInt8) tag).getValue();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Key mode: " + ((keyMode & 1) == 1 ? "MANUAL" : "AUTOMATIC"));
                    }
                    // Only bit 0 selects the mode; for example, 3 gives MANUAL and 2 gives
                    // AUTOMATIC. The raw value is kept so a configuration request can be answered.
                    key.setKeyMode(((keyMode & 1) == 1) ? Key.eKeyOperationMode.MANUAL : Key.eKeyOperationMode.AUTOMATIC);
                    keyModeSetting = keyMode;
                }

            }

            // Key details are updated for every request, before the request type is handled.
            updateSystemKeyDetails(key);

            // A null or false validated flag counts as unvalidated. Installing an
            // InvalidTransactionManager first means a later handleTransactions reuses it rather
            // than fetching site transactions.
            if (m_Key != null && (m_Key.getValidated() == null || !m_Key.getValidated())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Ignore transaction request on invalidated key!");
                }

                if (m_TransMan == null) {
                    m_TransMan = new InvalidTransactionManager(getSession().getGlamSession(), m_KeySerial);
                }
            }

            switch (reqType) {
                case TRANSACTION_START:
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

                    // Event upload is marked finished before the optional unsafe-site check and
                    // logging.
                    eventState = EventState.EVENT_DONE;

                    // Runs only when this session sent no transactions down and no notification
                    // request checked already; checkOnly is false here, unlike the notification
                    // path.
                    if (!sentTransactions && !checkedUnsafeSites) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Checking for unsafe sites.");
                        }

                        checkUnsafeSites(false);
                        checkedUnsafeSites = true;
                    }

                    // Logs a successful event upload only when configuration allows it and the
                    // communicating key has login-event logging on. Service errors are logged and
                    // the session still ends.
                    if (Configuration.logKeySessionFailure() && mCommunicatingKey != null && mCommunicatingKey.getLogLoginEvents()) {
                        try {
                            DEventLogStaticLock evt = new DEventLogStaticLock();

                            evt.setKeySerialNo(m_KeySerial);
                            // The logged time is in whole seconds since the epoch, narrowed to
                            // int.
                            evt.setLoggedTime((int) (System.currentTimeMillis() / 1000));
                            evt.setNotificationId(GlamEvent.EVENT_KEY_EVENT_SUCCESS_UPLOAD);

                            StaticLockLogService logService = new StaticLockLogService(getSession().getGlamSession());

                            logService.addStaticLockLogEntry(evt);
                        } catch (ClientHandlerException ex) {
                            logger.error("Could not log key event upload complete.\n" + ex);
                        } catch (UniformInterfaceException ex) {
                            logger.error("{}", ex);
                        } catch (IOException ex) {
                            logger.error("{}", ex);
                        } finally {
                        }
                    }

                    getSession().setSessionState(ISession.eSessionState.DONE);

                    break;
                case DYNAMIC_TRANS_START:
                    // The schedule is fetched once for the first RF tag. Repeated requests resend
                    // the cached message, and nothing is sent if it is null.
                    if (m_DynSchedMan == null) {
                        m_DynSchedMan = new DynamicScheduleManager(getSession().getGlamSession(), m_KeySerial);
                        m_DynSchedMan.fetch(lockRFId);
                    }

                    if (m_DynSchedMan.getScheduleMessage() != null) {
                        sendKMsg(m_DynSchedMan.getScheduleMessage());
                    }
                    break;
                case DYNAMIC_TRANS_END:
                    // Not needed
                    break;
                case NOTIFICATION:
                    if(logger.isDebugEnabled()) {
                        logger.debug("Key requesting notifications.");
                    }

                    if(!checkedUnsafeSites) {
                        if(logger.isDebugEnabled()) {
                            logger.debug("Checking for unsafe sites.");
                        }

                        // Unlike transaction end, this check passes checkOnly true.
                        checkUnsafeSites(true);
                        checkedUnsafeSites = true;
                    }

                    notificationManager.getKeyNotifications(m_KeySerial, getSession().getGlamSession());

                    if(notificationManager != null && notificationManager.isNotificationsAvailable()) {
                        if(logger.isDebugEnabled()) {
                            logger.debug("Key has notifications to send down");
                        }
                        
                        // Sends one notification message per request. When none is available, a
                        // "none" reply is sent so the key still gets an answer.
                        sendKMsg(notificationManager.getNotification());
                    } else {
                        sendKMsg(notificationManager.none());
                    }
                    break;
                default:
                    // This could be configuration message
                    if (reqType == eTransactionState.NONE && keyModeSetting != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("We have configuration request here...");
                        }

                        // A request with no request-type tag but a TAG_KEY_MANUAL tag is treated
                        // as a configuration request; with neither tag, nothing is sent.
                        handleKeyDynamicConfig(keyModeSetting);
                    }
                    break;
            }

        } else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_TRANS.ordinal() || msg.getMsgID() == GLAM.GLAM_MsgID.MSG_LOCK_INFO.ordinal()) {
            // A live dynamic schedule manager means the key is confirming a schedule; otherwise it
            // is confirming site transactions by sequence number.
            if (m_DynSchedMan == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Key is confirming transactions sent.");
                }

                KTag tag = msg.gotoFirst();

                while ((tag = msg.getTag()) != null) {
                    if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal()) {
                        int seq = (int) ((KTagUInt32) tag).getValue();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Confirmation for sequence: " + seq);
                        }

                        if (m_TransMan != null) {
                            // Each TAG_LOCK_SEQ tag confirms one transaction sequence before the
                            // manager is asked for more.
                            m_TransMan.confirm(seq);
                        } else {
                            logger.warn("Transaction manager is NULL but we are getting confirmations?!");
                        }
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Check if this key has some transactions we need to send down.");
                }

                // After the confirmations, the next batch is sent, or the transaction phase is
                // finished if nothing remains.
                handleTransactions();

                if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_LOCK_INFO.ordinal()) {
                    logger.info("Update/Bind key to site...");
                }

            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Key confirming dynamic schedule sent down...");
                }

                // Confirm dynamic schedule and end
                m_DynSchedMan = null;
                // Confirming a dynamic schedule ends the session at once; the manager is dropped
                // so later MSG_TRANS messages take the transaction path.
                eventState = EventState.EVENT_DONE;
                getSession().setSessionState(ISession.eSessionState.DONE);
            }
        } else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_EVT.ordinal()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Key is sending up events.");
            }

            // Created on the first event message and reused for later ones, sharing this handler's
            // byte buffer and key details.
            if (m_EventMan == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating event manager.");
                }

                m_EventMan = new SogEventMan(getSession().getGlamSession(), getByteBuffer(), m_KeySerial, m_KeyProtoVersion, m_Key);
            }

            // Insert Event(s)
            m_EventMan.handleEvent(msg);

            keyHadEvents = true;

        } else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_DATA.ordinal()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Key is busy saving transactions...");
            }

            KTag tag = msg.gotoFirst();

            // Only logs the transaction count the key reports; no state changes.
            while ((tag = msg.getTag()) != null) {
                if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_CNT.ordinal()) {
                    int seq = (int) ((KTagUInt32) tag).getValue();

                    if (logger.isDebugEnabled()) {
                        logger.debug("Transaction count: " + seq);
                    }
                }
            }
        } else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_CFG.ordinal()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Key confirmed configuration...");
            }
        } else {
            // The unknown message ID is logged as two-digit hex and the message is otherwise
            // ignored.
            logger.warn("Unknown message received. Message ID: " + String.format("%02X", msg.getMsgID()));
        }
    }
}
