package com.elranix.sog.protocol;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.KeyConfig;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.server.Configuration;
import com.elranix.sog.client.service.KeyService;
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
import java.util.Arrays;

import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagBytes;
import kmsg.KTagFactory;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;

import org.apache.log4j.Logger;

/**
 * The Fingerprint enabled locks inherits some functionalities based on the version and standard code base.
 * This handler only extends notification, dynamic and standard handlers to a
 * maximum so that we don't implement/repeat code across the versions.
 */
public class SogFingerprintProtocolHandler extends SogNotificationHandlerBase {
	/**
	 * State kept in fields (enrolment flag, fingerprint data and the schedule, event and
	 * transaction managers) carries over between messages handled by the same instance.
	 */
	private static final Logger logger = Logger.getLogger(SogFingerprintProtocolHandler.class);
	// Is the key in enrolment mode?
	boolean enrolmentMode = false;
	
    /**
     * Create a new fingerprint protocol handler.
     */
	public SogFingerprintProtocolHandler() {
		super();
		// Assigned after super() so it overrides any value the base constructors set.
		m_ServerVersion = 7;
	}

	/**
	 * Retrieves the key configuration for the given key serial number.
	 * @param serial Key serial number.
	 * @return The key configuration, or null if it could not be retrieved.
	 */
	private KeyConfig getKeyConfig(int serial) {
		// Client, HTTP and I/O failures are logged and swallowed, so callers get null and must
		// fall back to defaults. A new KeyService is built on every call.
		KeyConfig keyConfig = null;
		KeyService ks = new KeyService(getSession().getGlamSession());
		try {
			keyConfig = ks.keyConfig(serial);
		} catch (ClientHandlerException ex) {
			logger.error("Could not retrieve key config.\n" + ex);
		} catch (UniformInterfaceException ex) {
			logger.error(ex);
		} catch (IOException ex) {
			logger.error(ex);
		}
		return keyConfig;
	}

	/**
	 * A well known key message exchange. Here the key's 
	 * configuration is updated to the current configuration. As of 
	 * fingerprint enabled locks this handler has to check if the lock
	 * has enrolments. 
	 */
	@Override
	protected void handleKeyDynamicConfig(Short keyModeSetting) {
		// Is the key has current configuration?
		if (m_Key == null || keyModeSetting == null) return;
		// Reply layout is the sequence tag, then the optional fingerprint count, then the key mode
		// bit field last.
		KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_CFG.ordinal());
		// Add sequence
		msg.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long)0));
		// Add any tags that display key and message configuration
		// values. e.g. Key mode, ACL, enrolment.
		short tmp = keyModeSetting;
		// The reported mode is only logged here; the byte sent back is rebuilt from m_Key. Bits:
		// bit0 manual, bit1 ACL, bit2 enrolment. A manual key with ACL that is enrolling gets
		// 1|2|4 = 7, and an automatic key with neither gets 0.
		if (logger.isDebugEnabled()) {
			logger.debug("Current configuration key sent: " + tmp);
		}
		// Start with key mode. It will a MANUAL or AUTOMATIC bit.
		tmp = (short)(m_Key.getKeyMode() == Key.eKeyOperationMode.AUTOMATIC ? 0 : 1);
		// Now we have to check if the key is capable of ACL
		if (m_Key.allowACL() != null && m_Key.allowACL() == true) {
			// Bit1 is ACL
			tmp = (short)(tmp | 2);
		}
		else {
			// clear ACL bit
			tmp = (short)(tmp & 1);
		}
		// Default fingerprint count
		short fpCount = 1;
		// A null config, or one without an enrolment mode, leaves enrolmentMode at whatever this
		// instance last set, because it is a field and is not reset here.
		KeyConfig keyConfig = getKeyConfig(m_KeySerial);
		// If we have a config
		if (keyConfig != null && keyConfig.getEnrolmentMode() != null) {
			enrolmentMode = keyConfig.getEnrolmentMode();
			// A missing count falls back to one.
			fpCount = (short)(keyConfig.getFingerprintCount() == null? 1 : keyConfig.getFingerprintCount());
		}
		// Finger print enrolment mode?
		if (enrolmentMode) {
			// The count tag is sent only while enrolling, so outside enrolment the key gets no
			// count.
			if (logger.isDebugEnabled()) {
				logger.debug("Enrollment mode enabled with " + fpCount + " fingerprints to be enrolled");
			}
			// Bit2 is Enrolment
			tmp = (short)(tmp | 4);
			// Number of fingerprints to enrol
			msg.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_FINGERPRINT_COUNT.ordinal(), fpCount));
		}
		else {
			// Clear enrolment mode
			tmp = (short)(tmp & 3);
		}
		// New config
		if (logger.isDebugEnabled()) {
			logger.debug("Key now configured to: " + tmp);
		}
		// The mode byte is added after any fingerprint count tag.
		msg.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal(), tmp));
		sendKMsg(msg);
	}
	
	/**
	 * Extracts the sequence identifier to be used to send down a transaction confirmation.
	 * @param msg Message to search for the sequence tag.
	 * @return If found, the sequence number otherwise nothing.
	 */
	protected Integer getSequence(KMsg msg) {
		// Lets go to the first tag
		KTag tag = msg.gotoFirst();
		// Iterate tags now...
		while ((tag = msg.getTag()) != null) {
			// Sequence?
			if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal()) {
				// Only the first sequence tag counts. The unsigned 32-bit value is narrowed to
				// int, so values of 2^31 and above come back negative. A tag with this ID but
				// another type throws ClassCastException.
				int seq = (int)((KTagUInt32)tag).getValue();
				return seq;
			}
		}
		// A message without a sequence tag yields null, not zero.
		return null;
	}
	
	/**
	 * Handles the message message tag. Fingerprint protocol has a superset of tags. Some of the following
	 * messages are extended and as needed. As the handlers are extended, this message will need to be updated.
	 */
	@Override
	protected void handleMessage(KMsg msg) {
		if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_REQ.ordinal()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Message request received.");
			}
			// Each state tag overwrites reqType, so when a request carries several, the last one
			// in message order picks the branch. Key details gathered from the other tags are
			// applied whatever the branch.
			KTag tag = msg.gotoFirst();
			// Transaction request type.
			SogProtocolHandler.eTransactionState reqType = SogProtocolHandler.eTransactionState.NONE;
			// Lets catch up any extended key details here...
			Key key = new Key();
			// Dynamic schedule request tag...
			Long lockRFId = null;
			// Key mode reported by the key
			Short keyModeSetting = null;
			// Takes a look at the information tags and dissect accordingly.
			// A dynamic state is a special state. It will be handled differently.
			while ((tag = msg.getTag()) != null) {
				// Switch on the tag ID
				if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_START.ordinal()) {
					reqType = SogProtocolHandler.eTransactionState.TRANSACTION_START;
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_END.ordinal()) {
					reqType = SogProtocolHandler.eTransactionState.TRANSACTION_END;
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Key requesting dynamic schedule...");
					}
					// Set dynamic state
					reqType = SogProtocolHandler.eTransactionState.DYNAMIC_TRANS_START;
					// Set the updated key details...
					m_UpdatedKeyDetails = true;
					// No extended detailed details as we don't want these details overriding dynamic details.
					m_UpdatedExtended = false;
					// Get the RF TAG
					lockRFId = GeneralUtils.tagToLong(((KTagBytes)tag).getValue());
					if (logger.isDebugEnabled()) {
						logger.debug("Dynamic schedule request - RF Tag: " + String.format("0x%010X", lockRFId));
					}
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_NOTIFY_MSG.ordinal()) {
					reqType = SogProtocolHandler.eTransactionState.NOTIFICATION;
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SN.ordinal()) {
					key.setKeySerialNo((int)((KTagUInt32)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_BOX.ordinal()) {
					key.setKeyBoxNo(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_CELL.ordinal()) {
					// Cell tag is ignored
				} else  if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PIN.ordinal()) {
					key.setKeySimPin(((KTagString)tag).getValue());
				} else  if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PUK.ordinal()) {
					key.setKeySimPuk(((KTagString)tag).getValue());
				} else  if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SW.ordinal()) {
					key.setKeySWVersion(((KTagString)tag).getValue());
					if (logger.isDebugEnabled()) {
						logger.debug("Software version: " + key.getKeySWVersion());
					}
				} else  if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_HW.ordinal()) {
					key.setKeyHWVersion(((KTagString)tag).getValue());
				} else  if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN.ordinal()) {
					key.setKeyAPN(((KTagString)tag).getValue());
				} else  if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_USER.ordinal()) {
					key.setKeyAPNUsername(((KTagString)tag).getValue());
				} else  if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_PASS.ordinal()) {
					key.setKeyAPNPassword(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal()) {
					// Bit 0 set means manual; clear means automatic.
					short keyMode = ((KTagUInt8)tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Key mode: " + ((keyMode & 1) == 1?"MANUAL":"AUTOMATIC"));
					}
					key.setKeyMode((keyMode & 1) == 1 ? 
						Key.eKeyOperationMode.MANUAL : Key.eKeyOperationMode.AUTOMATIC);
					// Save current key mode configuration
					keyModeSetting = keyMode;
				} else  if (tag.getTagID() == GLAM.GLAM_TagID.TAG_FINGERPRINT_DATA.ordinal()) {
					byte[] fingerprintData = ((KTagBytes)tag).getValue();
					if (fingerprintData != null) {
						// Stored as a separate copy in a field. A null payload leaves any earlier
						// fingerprint in place.
						m_Fingerprint = Arrays.copyOf(fingerprintData, fingerprintData.length);
						if (logger.isDebugEnabled()) {
							logger.debug("Event - Fingerprint length: " + String.format("%d", m_Fingerprint.length));
						}
					}
				}
			}
			// Update key details...
			updateSystemKeyDetails(key);
			// Handle the request type
			switch (reqType) {
			// Extended key details are applied only for a transaction start, on top of the basic
			// details applied to every request.
			case TRANSACTION_START: {
				// Update key details from ext key...
				updateSystemKeyExtendedDetails(key);
				if (logger.isDebugEnabled()) {
					logger.debug("Transaction start tag received.");
				}
				handleTransactions();
			} break;
			// The session is marked done even when the log write fails or logging is disabled.
			case TRANSACTION_END: {
				if (logger.isDebugEnabled()) {
					logger.debug("Transaction end tag received.");
				}
				// Set event state to done
				eventState = SogProtocolHandler.EventState.EVENT_DONE;
				// Log key session event if enabled
				if (Configuration.logKeySessionFailure()) {
					// A separate server session is opened just for this log entry and closed in
					// finally whether or not the write succeeds.
					GlamSession session = GlamSession.GlamSessionFactory.createSession();
					try {
						// Logged time is whole seconds since the epoch, cast to int.
						DEventLogStaticLock evt = new DEventLogStaticLock();
						// Key serial number is taken from the key key.
						evt.setKeySerialNo(m_KeySerial);
						// The time now!
						evt.setLoggedTime((int) (System.currentTimeMillis() / 1000));
						evt.setNotificationId(GlamEvent.EVENT_KEY_EVENT_SUCCESS_UPLOAD);
						StaticLockLogService logService = new StaticLockLogService(session);
						logService.addStaticLockLogEntry(evt);
					} catch (ClientHandlerException ex) {
						logger.error("Could not log key event upload complete.\n" + ex);
					} catch (UniformInterfaceException ex) {
						logger.error(ex);
					} catch (IOException ex) {
						logger.error(ex);
					} finally {
						session.close();
					}
				}
				// Done
				getSession().setSessionState(ISession.eSessionState.DONE);
			} break;
			case DYNAMIC_TRANS_START: {
				// Create new dynamic schedule manager if it hasn't been created.
				if (m_DynSchedMan == null) {
					// The manager keeps the fingerprint and GPS setting from the moment it is
					// created. Fingerprint data from later messages reaches a manager only after
					// this field is cleared back to null.
					m_DynSchedMan = new DynamicScheduleManager(
							GlamSession.GlamSessionFactory.createSession(), m_KeySerial, gpsCompensate, m_Fingerprint);
					// Include exceptions in the dynamic schedule?
					m_DynSchedMan.setIncludeException(Configuration.sendTransactionException());
					// Include fingerprints in the dynamic schedule?
					m_DynSchedMan.setIncludeFingerprint(Configuration.dynamicIncludeFingerprints());
					// Fetch transactions for the lock
					m_DynSchedMan.fetch(lockRFId);
				}
				else {
					if (logger.isDebugEnabled()) {
						logger.debug("Reset dynamic schedule manager.");
					}
					// Reset manager...
					m_DynSchedMan.reset();
				}
				// Any transactions?
				if (m_DynSchedMan.hasTransactions()) {
					// With no transactions the exchange ends at once; otherwise MSG_TRANS
					// confirmations drive the next batches.
					sendTransactions(m_DynSchedMan);
				} else {
					// We have no transactions. And we are done here...
					transactionsDone();
				}
			} break;
			case DYNAMIC_TRANS_END: {
				// Nothing to do
			} break;
			case NOTIFICATION: {
				handleNotifications();
			} break;
			default: {
				// We are just requesting some more configuration at this stage.
				if (reqType == SogProtocolHandler.eTransactionState.NONE && keyModeSetting != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("We have configuration request here...");
					}
					// A configuration reply goes out only when no state tag was seen and the key
					// reported its mode.
					handleKeyDynamicConfig(keyModeSetting);
				}
			} break;
			}
		} else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_TRANS.ordinal()) {
			
			// Are we in normal transfer mode?
			if (m_DynSchedMan == null) {
				// A null schedule manager means the confirmation belongs to the normal transaction
				// flow.
				if (logger.isDebugEnabled()) {
					logger.debug("Key is confirming transactions sent.");
				}
				// Lets go to the first tag
				KTag tag = msg.gotoFirst();
				// Key is confirming that all transactions have been stored in the mobile side?
				// Iterate tags now...
				while ((tag = msg.getTag()) != null) {
					// Sequence?
					if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal()) {
						int seq = (int)((KTagUInt32)tag).getValue();
						if (logger.isDebugEnabled()) {
							logger.debug("Confirmation for sequence: " + seq);
						}
						// Confirmations without a transaction manager only raise a warning;
						// handleTransactions still runs afterwards.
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
				// Any transactions will be send down here
				handleTransactions();
			}
			else {
				// Each batch is confirmed by sequence. Once the manager has nothing left it is
				// cleared, so the next lock tag starts a fresh fetch and later MSG_TRANS messages
				// take the normal path.
				if (logger.isDebugEnabled()) {
					logger.debug("Key confirming dynamic schedule sent down...");
				}
				// Lets go to the first tag
				KTag tag = msg.gotoFirst();

				// Iterate tags now...
				while ((tag = msg.getTag()) != null) {
					// Sequence?
					if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal()) {
						// Grab sequence
						int seq = (int)((KTagUInt32)tag).getValue();
						// Confirm the sequence
						m_DynSchedMan.confirm(seq);
					}
				}
				// Done or more transactions?
				if (m_DynSchedMan.hasTransactions()) {
					// Send more down...
					sendTransactions(m_DynSchedMan);
				}
				else {
					// Done here...
					transactionsDone();
					// Mark the transfer as successful
					transactionTransferSuccess();
					// to null and we are done here...
					m_DynSchedMan = null;
					// Event done!
					eventState = SogProtocolHandler.EventState.EVENT_DONE;
					// Done!
					getSession().setSessionState(ISession.eSessionState.DONE);
				}
			}
		} else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_EVT.ordinal()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Key is sending up events.");
			}
			// Created on the first event message and reused for all later ones, so it keeps the
			// key and protocol version current at that moment.
			if (m_EventMan == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Creating event manager.");
				}
				// Lets give it a server session
				m_EventMan = new SogEventMan(GlamSession.GlamSessionFactory.createSession(),
						getByteBuffer(), m_KeySerial, m_KeyProtoVersion, m_Key);
			}
			m_EventMan.handleEvent(msg);
		} else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_DATA.ordinal()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Key is busy saving transactions...");
			}
			// Lets go to the first tag
			KTag tag = msg.gotoFirst();
			// Iterate tags now...
			while ((tag = msg.getTag()) != null) {
				// Transaction count?
				if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_CNT.ordinal()) {
					// The count is only logged; no state changes and nothing is sent back.
					int seq = (int)((KTagUInt32)tag).getValue();
					if (logger.isDebugEnabled()) {
						logger.debug("Transaction count: " + seq);
					}
				}
			}
		} else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_CFG.ordinal()) {
			if (logger.isDebugEnabled()) {
				// Acknowledgement of the MSG_CFG sent by handleKeyDynamicConfig; no reply follows.
				logger.debug("Key confirmed configuration...");
			}
		} else {
			// Unknown IDs are logged in hex and otherwise ignored.
			logger.warn("Unknown message received. Message ID: " + String.format("%02X", msg.getMsgID()));
		}
	}
}
