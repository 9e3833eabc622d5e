/*
 * Runs the server side of one key session. run() drains the session's queued buffers: until the
 * handshake is acknowledged each buffer is parsed as a setup PDU, and afterwards as a stream of
 * length-prefixed, CRC8-checked KMsg frames that handleData decodes and hands to handleMessage.
 * Requests from the key update or register its record, start the transaction download, or end the
 * session. Confirmations from the key trigger the next batch of transactions, and event messages
 * go to a per-batch event manager whose reply is sent after decoding. transState and eventState
 * record how far the download and the upload got, so sessionTimeout can log which part did not
 * finish.
 */
package com.elranix.sog.protocol;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.mobile.api.PointCoordinates;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.KeyService;
import com.elranix.sog.client.service.StaticLockLogService;
import com.elranix.sog.client.service.TransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.protocol.glam.GlamEvent;
import com.elranix.sog.protocol.glam.Pdu;
import com.elranix.sog.protocol.glam.PduException;
import com.elranix.sog.protocol.glam.PduSetup;
import com.elranix.sog.protocol.sog.BaseTransManager;
import com.elranix.sog.protocol.sog.CrcUtils;
import com.elranix.sog.protocol.sog.DynamicScheduleManager;
import com.elranix.sog.protocol.sog.GLAM;
import com.elranix.sog.protocol.sog.SogEventMan;
import com.elranix.sog.protocol.sog.SogException;
import com.elranix.sog.protocol.sog.SogTransMan;
import com.elranix.sog.session.ISession;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import kmsg.Buffer;
import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagFactory;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;
import kmsg.Kourier;
import kmsg.KourierError;
import kmsg.KourierErrorCode;
import kmsg.KourierErrors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SogProtocolHandler extends ProtocolHandler
{
	/**
	 * Subtracted from the space left in the transmit buffer when the encoder's output size is
	 * capped, leaving room for the frame's length prefix.
	 */
	private final static short SOG_HEADER_LEN = 2;
	
	/**
	 * Serial number taken from the key's hello PDU; it is the serial used in every event-log entry
	 * and service call of this session.
	 */
	protected int m_KeySerial =  0;
	protected String keyVersion = null;
	protected byte[] m_Fingerprint = null;
	/**
	 * Server-side record of the connected key, set once its details have been found or added; it
	 * is also passed to the event manager.
	 */
	protected Key m_Key;
	protected short m_KeyProtoVersion = 0;
	/**
	 * Record looked up when the handshake is acknowledged, or null if the key is unknown; failure
	 * and success events are logged only when it is set and its login-event logging flag is on.
	 */
	protected Key mCommunicatingKey = null;
	/**
	 * Cleared once the key has sent details good enough to be stored; this class never sets it
	 * back to true.
	 */
	protected boolean requiresAtLeastUpdate = true;
	/**
	 * Coordinates returned by the service when sync sites are allowed and the key reported a
	 * non-zero position at logon.
	 */
	protected PointCoordinates syncCoord = null;
	protected boolean sentTransactions = false;
	protected boolean gpsCompensate = false;
	/**
	 * Upper bound, in bytes, for all frames packed into one outgoing write.
	 */
	protected static final int MAX_TX_BUFFER = 750;
	
	/**
	 * Progress of the transaction download; anything other than TRANS_DONE at timeout counts as a
	 * failed download.
	 */
	public enum TransactionState {
		TRANS_UN_INITIALIZED,
		TRANS_BUSY_TX, 
		TRANS_DONE
    };
    
    public TransactionState transState = TransactionState.TRANS_UN_INITIALIZED;
		
    /**
     * Progress of the event upload; only a transaction-end request sets EVENT_DONE.
     */
    public enum EventState {
		EVENT_UN_INITIALIZED,
		EVENT_BUSY_RX, 
		EVENT_DONE 
    };
    
    public EventState eventState = EventState.EVENT_UN_INITIALIZED;
    
	/**
	 * Highest protocol version this server speaks; the version used for the session is the lower
	 * of this and the key's.
	 */
	protected short m_ServerVersion = SOG_CURR_VERSION;
	
	public SogProtocolHandler()
	{
		this.m_KeySerial = 0;
		this.m_KeyProtoVersion = 0;
		this.m_ServerVersion = SOG_CURR_VERSION;
		
		this.keyVersion = null;
	}

	
	private static final Logger logger = LoggerFactory.getLogger(SogProtocolHandler.class);
	
	/**
	 * Called when the session times out, this logs one failed-download and one failed-upload entry
	 * for whichever of the two never reached its DONE state.
	 */
	@Override
	public void sessionTimeout() {
		
		switch (this.transState) {
			case TRANS_BUSY_TX:
			case TRANS_UN_INITIALIZED:
				if (logger.isDebugEnabled()) {
					logger.debug("Transaction download unsuccessfull for this session " +this.toString()); 
				}
	        	// Logging needs all three conditions: the configuration flag, a known
	        	// communicating key, and that key's login-event flag.
	        	if (com.elranix.glam.server.Configuration.logKeySessionFailure() 
	        			&& null != this.mCommunicatingKey
	        			&& this.mCommunicatingKey.getLogLoginEvents()) {

	                try {
	                	DEventLogStaticLock evtLog = new DEventLogStaticLock();
	                	evtLog.setKeySerialNo(this.m_KeySerial);
	                	// Logged times are Unix seconds truncated to int.
	                	evtLog.setLoggedTime((int)(System.currentTimeMillis()/1000));
	                	evtLog.setNotificationId(GlamEvent.EVENT_KEY_TRANS_FAILED_DOWNLOAD);
	                    StaticLockLogService logService = new StaticLockLogService(this.getSession().getGlamSession());
	                    logService.addStaticLockLogEntry(evtLog);
	                } catch (IOException ex) {
	                    logger.error("Could not log transaction download success event for key: " + this.m_KeySerial);
	                }
	        	}
				break;
			case TRANS_DONE:
				break;
			default:
				break;
		}
		
		// Checked independently of the transaction state, so one timeout can log both failures.
		switch (this.eventState) {
			case EVENT_BUSY_RX:
			case EVENT_UN_INITIALIZED:
				if (logger.isDebugEnabled()) {
					logger.debug("Event upload unsuccessfull for this session " +this.toString()); 
				}
	        	if (com.elranix.glam.server.Configuration.logKeySessionFailure() 
	        			&& null != this.mCommunicatingKey
	        			&& this.mCommunicatingKey.getLogLoginEvents()) {

	                try {
	                	DEventLogStaticLock evtLog = new DEventLogStaticLock();
	                	evtLog.setKeySerialNo(this.m_KeySerial);
	                	evtLog.setLoggedTime((int)(System.currentTimeMillis()/1000));
	                	evtLog.setNotificationId(GlamEvent.EVENT_KEY_EVENT_FAILED_UPLOAD);
	                    StaticLockLogService logService = new StaticLockLogService(this.getSession().getGlamSession());
	                    logService.addStaticLockLogEntry(evtLog);
	                } catch (IOException ex) {
	                    logger.error("Could not log transaction download success event for key: " + this.m_KeySerial);
	                }
	        	}
				break;
			case EVENT_DONE:
				break;
			default:
				break;
		}
	}
	
	/**
	 * Tells the key no more transactions follow by sending a request message with a
	 * transaction-end tag.
	 */
	protected void transactionsDone() {
        if (logger.isDebugEnabled()) { logger.debug("Sending transaction end"); }
		KTagFactory factory = new KTagFactory();
		KMsg trans = new KMsg(GLAM.GLAM_MsgID.MSG_REQ.ordinal());
		trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_END.ordinal(), 0L));
		
		// When the transaction manager recorded an exception and the configuration allows it, the
		// exception text is added as a notify tag.
		if (null != this.m_TransMan)
			if (this.m_TransMan.hasTransactionException())
				if (com.elranix.glam.server.Configuration.sendTransactionException())
					trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_NOTIFY_MSG.ordinal(), this.m_TransMan.getTransactionException().getMessage()));
		
		sendKMsg(trans);
	}
	
	/**
	 * The key confirmed the last transaction: its transactions are marked updated and logged.
	 */
	protected void transactionTransferSuccess() {
		this.transState = TransactionState.TRANS_DONE;
		indicateTransactionStatus();
	}

    /**
     * Marks the key's transactions as downloaded through the key service and, under the same
     * conditions as sessionTimeout, logs a download-success event; service errors are logged and
     * swallowed.
     */
    protected void indicateTransactionStatus() {
        
            KeyService ks = new KeyService(this.getSession().getGlamSession());
            try {
                // The returned flag is only used for debug output.
                boolean updated = ks.keyTransactionsUpdated(this.m_KeySerial);
                if (updated) {
                    if (logger.isDebugEnabled()) { logger.debug("Updated key transaction download status..."); }
                }
                
                if (com.elranix.glam.server.Configuration.logKeySessionFailure()) {
                    if (null != this.mCommunicatingKey 
                    		&& this.mCommunicatingKey.getLogLoginEvents()) {
                		DEventLogStaticLock evt = new DEventLogStaticLock();
                		evt.setKeySerialNo(this.m_KeySerial);
                		evt.setLoggedTime((int)(System.currentTimeMillis()/1000));
                		evt.setNotificationId(GlamEvent.EVENT_KEY_TRANS_SUCCESS_DOWNLOAD);
                        StaticLockLogService logService = new StaticLockLogService(this.getSession().getGlamSession());
                        logService.addStaticLockLogEntry(evt);
                    }
                }
            } catch (ClientHandlerException ex) {
                logger.error("Could not update key transaction status.\n" + ex);
            } catch (UniformInterfaceException ex) {
                logger.error("{}", ex);
            } catch (IOException ex) {
                logger.error("{}", ex);
            }
       
    }

    /**
     * Not read by any code in this class.
     */
    protected int m_TotalTransactions = 1;
    /**
     * Running count of transaction frames packed; this class only increments it and logs it when
     * the buffer fills.
     */
    protected long m_TransactionIndex = 0;
    
	
	/**
	 * Created on the first transaction request and reused for the rest of the session.
	 */
	protected SogTransMan m_TransMan = null;
	/**
	 * Becomes true once the key record has been updated or added, after which key details from
	 * later requests are ignored.
	 */
	protected boolean m_UpdatedKeyDetails = false;
	/**
	 * Makes updateSystemKeyExtendedDetails act at most once per session.
	 */
	protected boolean m_UpdatedExtended = false;
	protected DynamicScheduleManager m_DynSchedMan = null;

	/**
	 * Sends the next batch of pending transactions, or ends the download. It runs on a
	 * transaction-start request and again after every confirmation message, so the session goes
	 * send, confirm, send again until nothing is pending.
	 */
	protected void handleTransactions()	{

        // The first call fetches the key's transactions from the service; later calls only reset
        // the existing manager.
        if (null == this.m_TransMan) {
            if (logger.isDebugEnabled()) { logger.debug("Transaction manager being created..."); }
            GlamSession glamSession = this.getSession().getGlamSession();
            m_TransMan = new SogTransMan(glamSession, new TransactionService(glamSession), this.m_KeySerial);
            m_TransMan.fetch();
        } else {
        	m_TransMan.reset();
        }
        
        // With nothing pending, the end tag is sent, the state becomes TRANS_DONE and the same
        // status update and logging as indicateTransactionStatus follow.
        if (m_TransMan.hasTransactions()) {
            sendTransactions();
        } else {
            transactionsDone();
            this.transState = TransactionState.TRANS_DONE;
            
            KeyService ks = new KeyService(this.getSession().getGlamSession());
            try {
                boolean updated = ks.keyTransactionsUpdated(this.m_KeySerial);
                if (updated) {
                    if (logger.isDebugEnabled()) { logger.debug("Updated key transaction download status..."); }
                }
                
                if (com.elranix.glam.server.Configuration.logKeySessionFailure()) {
                    if (null != this.mCommunicatingKey 
                    		&& this.mCommunicatingKey.getLogLoginEvents()) {
                    	DEventLogStaticLock evt = new DEventLogStaticLock();
                		evt.setKeySerialNo(this.m_KeySerial);
                		evt.setLoggedTime((int)(System.currentTimeMillis()/1000));
                		evt.setNotificationId(GlamEvent.EVENT_KEY_TRANS_SUCCESS_DOWNLOAD);
                        StaticLockLogService logService = new StaticLockLogService(this.getSession().getGlamSession());
                        logService.addStaticLockLogEntry(evt);
                    }
                }
            } catch (ClientHandlerException ex) {
                logger.error("Could not update key transaction status.\n" + ex);
            } catch (UniformInterfaceException ex) {
                logger.error("{}", ex);
            } catch (IOException ex) {
                logger.error("{}", ex);
            }
        }
	}
	
	/**
	 * Packs as many pending transactions as fit into the transmit buffer and writes it out.
	 */
	protected void sendTransactions() {
		sendTransactions(m_TransMan);
	}

	/**
	 * Frames transactions one after another into the shared buffer until the manager has none left
	 * or the encoder reports the remaining space is too small, then writes the buffer once.
	 */
	protected void sendTransactions(BaseTransManager transMan) {
		this.sentTransactions = true;
		ByteBuffer buffer = getByteBuffer();
		// The buffer is cleared first, so each call sends only frames packed in this call.
		buffer.clear();
		
		boolean spaceLeft = true;
		// The loop ends by the break when the manager is null or empty, or when a buffer-size
		// error clears spaceLeft.
		while (spaceLeft) { 
			if (null != transMan && transMan.hasTransactions()) {
				KMsg trans = transMan.getNext();
				if (null != trans) {
					// The message sequence field is set to the message's tag count, the same as in
					// sendKMsg.
					trans.setMsgSeq(trans.getTagCount());

					if (logger.isDebugEnabled()) {
						logger.debug("Got transaction to send along...");
					}

					Kourier kourier = new Kourier(GLAM.get().DictDef);
					KourierErrors errors = null;
					// An encoding error here drops only this transaction; the loop goes on with
					// the next one.
					errors = kourier.sendMessage(trans);
					if (null != errors) {
						logger.error("Error creating message with tags. ");
						KourierError error = null;
						while (errors.hasErrors()) {
							error = errors.pullError();
							logger.error("Error creating transaction message." +error.getCode().name());
						}
					} else {
						Buffer kMsgBuffer = new Buffer();
						if (logger.isDebugEnabled()) {
							logger.debug("Space left: " + (MAX_TX_BUFFER - buffer.position()));
						}
						// Below protocol 7 the length is one byte, so a message takes at most 255.
						errors = kourier.bytesOut(kMsgBuffer, Math.min(this.m_KeyProtoVersion < 7 ? 0xFF : 0xFFFF, MAX_TX_BUFFER - buffer.position() - SOG_HEADER_LEN));

						// The cap passed to bytesOut is the lower of the per-frame length limit
						// and the space left. Example: at position 600 with protocol below 7, 750
						// - 600 - 2 = 148, and min(255, 148) = 148 bytes.
						int len = kMsgBuffer.Length();
						if (null == errors) {
							if (logger.isDebugEnabled()) {
								logger.debug("No Kourier errors, packing data into ByteBuffer.");
							}
							short crc = 0;
							// Protocol below 7 writes the length in one byte, which the 255 cap
							// keeps in range; from 7 on it is two bytes, high byte first, so 300
							// becomes 0x01 0x2C.
							if (this.m_KeyProtoVersion < 7) {
								buffer.put((byte) len);
							} else {
								byte temp = (byte) ((len >> 8) & 0xff);
								buffer.put(temp);
								temp = (byte) (len & 0xff);
								buffer.put(temp);
							}
							if (logger.isDebugEnabled()) { logger.debug("Length: " + len + " byte length: " + (byte) len); }
							// Encoded bytes are held as shorts; only the low eight bits are sent.
							for (short b : kMsgBuffer.Bytes) {
								byte byteVal = (byte) (b & 0xff);
								// The CRC8 starts at 0 for every frame and covers the payload
								// only, not the length prefix.
								crc = CrcUtils.getCrc8(byteVal, crc);
								buffer.put(byteVal);
							}
							if (logger.isDebugEnabled()) {
								logger.debug("TXTransaction CRC: " + String.format("0x%02X", crc));
							}
							// Each frame ends with its one-byte CRC: length, payload, CRC.
							buffer.put((byte) crc);
							m_TransactionIndex++;
						} else {
							KourierError error = null;
							while (errors.hasErrors()) {
								error = errors.pullError();
								// A buffer-size error means the remaining space cannot hold this
								// transaction, so packing stops and what was packed so far is
								// sent.
								if (error.getCode() == KourierErrorCode.KOURIER_ERROR_BUFFER_SIZE) {
									// buffer full, stop packing
									logger.info("Count of transaction sent: " + m_TransactionIndex);
									spaceLeft = false;
								} else {
									logger.error("Error creating transaction message." +error.getCode().name());
								}
							}
						} 
					} 
				}
			} else {
				break;
			}
		}
    	
		// A failed write marks the session as holding faulty data.
		try {
			getSession().write(buffer);
		} catch (IOException e) {
			logger.error("process_setup (SETUP_CMD_HELLO) - Could not reply." + e);
			this.getSession().setSessionState(ISession.eSessionState.FAULTY_DATA);
		}
	}
	
	protected SogEventMan    m_EventMan = null;
	
	/**
	 * Kind of request carried by a request message; this class only sets NONE, TRANSACTION_START
	 * and TRANSACTION_END.
	 */
	public enum eTransactionState{
		NONE,
		TRANSACTION_START, 
  		TRANSACTION_END,
  		DYNAMIC_TRANS_START,
  		DYNAMIC_TRANS_END,
		NOTIFICATION
	}
	
	/**
	 * Returns the current value if it differs from the system value, otherwise null.
	 */
	protected String updateValue(String systemValue, String currentValue) {
		
		// A null current value never clears a stored one. Examples: ("1.0", "1.1") gives "1.1",
		// (null, "A") gives "A", ("1.0", null) and ("1.0", "1.0") give null.
		String value = null;
		if (null == systemValue && null != currentValue) {
			value = currentValue;
		} else if (null != systemValue && null != currentValue) {
			if (!systemValue.equals(currentValue)) {
				value = currentValue;
			}
		}
		
		return value;
	}
	
	/**
	 * Copies changed details of the connected key onto the system key.
	 * 
	 * @return true if the system key was changed
	 */
	protected boolean updateSystemKey(Key systemKey, Key connectedKey) {
		
		// Fields that are null on the connected key are left unchanged; SIM PIN and PUK are not
		// copied.
		boolean updated = false;
		String temp = null;
		if (null != (temp = updateValue(systemKey.getKeyBoxNo(), connectedKey.getKeyBoxNo()))) {
			systemKey.setKeyBoxNo(temp);
			updated = true;
		}
		
		if (null != (temp = updateValue(systemKey.getKeySWVersion(), connectedKey.getKeySWVersion()))) {
			systemKey.setKeySWVersion(temp);
			updated = true;
		}

		if (null != (temp = updateValue(systemKey.getKeyHWVersion(), connectedKey.getKeyHWVersion()))) {
			systemKey.setKeyHWVersion(temp);
			updated = true;
		}

		if (null != (temp = updateValue(systemKey.getKeyAPN(), connectedKey.getKeyAPN()))) {
			systemKey.setKeyAPN(temp);
			updated = true;
		}

		if (null != (temp = updateValue(systemKey.getKeyAPNUsername(), connectedKey.getKeyAPNUsername()))) {
			systemKey.setKeyAPNUsername(temp);
			updated = true;
		}

		if (null != (temp = updateValue(systemKey.getKeyAPNPassword(), connectedKey.getKeyAPNPassword()))) {
			systemKey.setKeyAPNPassword(temp);
			updated = true;
		}

		// Key mode is copied whenever it differs, including to a null mode.
		if (connectedKey.getKeyMode() != systemKey.getKeyMode()) {
			if (logger.isDebugEnabled()) { logger.debug("Connected key mode changed...updating system key."); }
			systemKey.setKeyMode(connectedKey.getKeyMode());
			updated = true;
		}
		
		return updated;
	}
	
	/**
	 * Dispatches a decoded message by ID: request, transaction confirmation, event upload, or the
	 * key's data report.
	 */
	protected void handleMessage(KMsg msg) {
		
		if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_REQ.ordinal()) {
			if (logger.isDebugEnabled()) {logger.debug("Message request received."); }
			KTag tag = msg.gotoFirst();
			eTransactionState reqType = eTransactionState.NONE;
			// Details from the tags go into a fresh Key, which only touches the stored record
			// through the lookup below.
			Key key = new Key();
			// When both start and end tags are present, the later one decides the request type.
			while ( (tag = msg.getTag() ) != null) {
				if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_START.ordinal()) {
					reqType = eTransactionState.TRANSACTION_START;
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_END.ordinal()) {
					reqType = eTransactionState.TRANSACTION_END;
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SN.ordinal()) {
					key.setKeySerialNo((int)((KTagUInt32)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_BOX.ordinal()) {
					key.setKeyBoxNo(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_CELL.ordinal()) {
					// cell tag is ignored
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PIN.ordinal()) {
					key.setKeySimPin(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_PUK.ordinal()) {
					key.setKeySimPuk(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_SW.ordinal()) {
					key.setKeySWVersion(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_HW.ordinal()) {
					key.setKeyHWVersion(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN.ordinal()) {
					key.setKeyAPN(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_USER.ordinal()) {
					key.setKeyAPNUsername(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_APN_PASS.ordinal()) {
					key.setKeyAPNPassword(((KTagString)tag).getValue());
				} else if (tag.getTagID() == GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal()) {
					// A mode value of 1 means manual; any other value means automatic.
					short keyMode = ((KTagUInt8)tag).getValue();
					if (logger.isDebugEnabled()) {logger.debug("Key mode: " + (keyMode == 1 ? "MANUAL" : "AUTOMATIC")); }
					key.setKeyMode(keyMode == 1 ? Key.eKeyOperationMode.MANUAL : Key.eKeyOperationMode.AUTOMATIC);
				}
			}
			
			// Key details are stored only once per session, and only when the serial is non-zero
			// and the box number is non-empty.
			if (!m_UpdatedKeyDetails) {
				if (key.getKeySerialNo() != 0 && (key.getKeyBoxNo() != null && !key.getKeyBoxNo().isEmpty())) {
					KeyService ks = new KeyService(this.getSession().getGlamSession());
					try {
						Key systemKey = ks.keyExist(key.getKeySerialNo());
						if (null != systemKey) {
							// The record is written back even when no field changed.
							updateSystemKey(systemKey, key);
							ks.updateKey(systemKey);
							m_Key = systemKey;
							m_UpdatedKeyDetails = true;
						} else {
							// When the add is not accepted, m_UpdatedKeyDetails stays false and
							// the next request tries again.
							ServiceResult<Key, ServiceErrorList> addKeyResult = ks.addKey(key);
							if(null != addKeyResult
								&& (addKeyResult.getResultCode() == StatusCode.OK.getStatusCode()
									|| addKeyResult.getResultCode() == StatusCode.ACCEPTED.getStatusCode()
									|| addKeyResult.getResultCode() == StatusCode.CREATED.getStatusCode())) {
								
								if (logger.isDebugEnabled()) {logger.debug("Adding key to system..."); }
								m_Key = key;
								m_UpdatedKeyDetails = true;
							}
						}
					} catch (ClientHandlerException ex) {
						logger.error("Could not update key details.\n" + ex);
					} catch (UniformInterfaceException ex) {
						logger.error("{}", ex);
					} catch (IOException ex) {
						logger.error("{}", ex);
					}
				}
			}
			
			switch (reqType) {
			case TRANSACTION_START:
				if (logger.isDebugEnabled()) {logger.debug("Transaction start tag received.");}
				handleTransactions();
				break;
			case TRANSACTION_END:
				if (logger.isDebugEnabled()) {logger.debug("Transaction end tag received.");}
				// The end of the upload also closes the session by setting its state to DONE after
				// logging.
				eventState = EventState.EVENT_DONE;
		        if (com.elranix.glam.server.Configuration.logKeySessionFailure()) {
		            if (null != mCommunicatingKey 
		            		&& mCommunicatingKey.getLogLoginEvents()) {
		            	try {
			            	DEventLogStaticLock evt = new DEventLogStaticLock();
			        		evt.setKeySerialNo(this.m_KeySerial);
			        		evt.setLoggedTime((int)(System.currentTimeMillis()/1000));
			        		evt.setNotificationId(GlamEvent.EVENT_KEY_EVENT_SUCCESS_UPLOAD);
			                StaticLockLogService logService = new StaticLockLogService(this.getSession().getGlamSession());
			                logService.addStaticLockLogEntry(evt);
		            	} catch (ClientHandlerException ex) {
		            		logger.error("Could not log key event upload complete.\n" + ex);
		            	} catch (UniformInterfaceException ex) {
		            		logger.error("{}", ex);
		            	} catch (IOException ex) {
		            		logger.error("{}", ex);
		            	}
		            }
		        }
				this.getSession().setSessionState(ISession.eSessionState.DONE);
				break;
			case NONE:
				break;
			default:
				break;
			}
		} else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_TRANS.ordinal()) {
			if (logger.isDebugEnabled()) {logger.debug("Key is confirming transactions sent."); }
			KTag tag = msg.gotoFirst();
			// Every lock-sequence tag confirms one transaction in the manager.
			while ((tag = msg.getTag()) != null) {
				if (tag.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal()) {
					int seq=  (int)((KTagUInt32)tag).getValue();
					if (logger.isDebugEnabled()) {logger.debug("Confirmation for sequence: " + seq); }
					if (null != m_TransMan) {
						m_TransMan.confirm(seq);
					} else {
						logger.warn("Transaction manager is NULL but we are getting confirmations?!");
					}
				}
			}
			
			if (logger.isDebugEnabled()) {logger.debug("Check if this key has some transactions we need to send down."); }
			// Sends the next batch or, when none is left, the transaction end.
			handleTransactions();
		} else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_EVT.ordinal()) {
			if (logger.isDebugEnabled()) {logger.debug("Key is sending up events."); }
			// The event manager shares the transmit buffer and lives until handleData sends its
			// reply.
			if (null == m_EventMan) {
				if (logger.isDebugEnabled()) {logger.debug("Creating event manager."); }
				m_EventMan = new SogEventMan(this.getSession().getGlamSession(), this.getByteBuffer(), this.m_KeySerial, m_KeyProtoVersion, m_Key);
			}
			
			m_EventMan.handleEvent(msg);
			
		} else if (msg.getMsgID() == GLAM.GLAM_MsgID.MSG_DATA.ordinal()) {
			if (logger.isDebugEnabled()) {logger.debug("Key is busy saving transactions..."); }
			
			KTag tag = msg.gotoFirst();
			while ( (tag = msg.getTag() ) != null) {
				// The transaction count is only logged.
				if (tag.getTagID() == GLAM.GLAM_TagID.TAG_TRANS_CNT.ordinal()) {
					int seq = (int)((KTagUInt32)tag).getValue();
					if (logger.isDebugEnabled()) { logger.debug("Transaction count: " + seq); }
				}
			}
		} else {
			logger.warn("Unknown message received. Message ID: " + String.format("%02X", msg.getMsgID()));
		}
	}
	
	/**
	 * Finds or registers the server record for a key whose details arrived outside a request
	 * message. It acts only while no record is held or the details have not been stored yet.
	 */
	protected void updateSystemKeyDetails(Key key) {
		
		if (null == m_Key || !m_UpdatedKeyDetails) {
			KeyService ks = new KeyService(this.getSession().getGlamSession());
			
			try {
				// A record already held is reused without a new lookup.
				Key systemKey = m_Key;
				if (null == systemKey)
					systemKey = ks.keyExist(key.getKeySerialNo());
				
				if (null != systemKey) {
					// An existing record is merged and written only for a valid serial and box
					// number, but it is kept in m_Key either way.
					if (key.getKeySerialNo() != 0 && key.getKeyBoxNo() != null && !key.getKeyBoxNo().isEmpty()) {
						this.requiresAtLeastUpdate = false;
						updateSystemKey(systemKey, key);
						ks.updateKey(systemKey);
						m_UpdatedKeyDetails = true;
					}
					m_Key = systemKey;
				} else {
					if (key.getKeySerialNo() != 0 && key.getKeyBoxNo() != null && !key.getKeyBoxNo().isEmpty()) {
						// An unknown key with valid identifiers is added; on OK, ACCEPTED or
						// CREATED two log entries are written for it.
						ServiceResult<Key, ServiceErrorList> addKeyResult = ks.addKey(key);
						if(null != addKeyResult
							&& (addKeyResult.getResultCode() == StatusCode.OK.getStatusCode()
								|| addKeyResult.getResultCode() == StatusCode.ACCEPTED.getStatusCode()
								|| addKeyResult.getResultCode() == StatusCode.CREATED.getStatusCode())) {
							
							if (logger.isDebugEnabled()) {logger.debug("Adding key to system..."); }
							m_Key = key;
							m_UpdatedKeyDetails = true;
							
							StaticLockLogService logService = new StaticLockLogService(this.getSession().getGlamSession());
							// The same event object is logged twice, the second time with only its
							// notification ID changed.
							DEventLogStaticLock evtNewKey = new DEventLogStaticLock();
							evtNewKey.setKeySerialNo(this.m_KeySerial);
							evtNewKey.setLoggedTime((int)(System.currentTimeMillis()/1000));
							evtNewKey.setNotificationId(GlamEvent.EVENT_KEY_UNKNOWN_KEY);
							evtNewKey.setKeyId(key.getKeyId());
			                logService.addStaticLockLogEntry(evtNewKey);
							
							evtNewKey.setNotificationId(68); //EVENT CLOUD REG KEY
			                logService.addStaticLockLogEntry(evtNewKey);
			                
						}
					} else {
						logger.error("Key with invalid serial and/or box number communicating with us!");
					}
				}
			} catch (ClientHandlerException ex) {
				logger.error("Could not update key details.\n" + ex);
			} catch (UniformInterfaceException ex) {
				logger.error("{}", ex);
			} catch (IOException ex) {
				logger.error("{}", ex);
			}
		}
	}
	
	/**
	 * Merges software, hardware, APN and mode details into the held record once per session,
	 * writing it only when a field changed. It needs m_Key set, a valid serial and box number, and
	 * a non-empty software version.
	 */
	protected void updateSystemKeyExtendedDetails(Key key) {

		if (null != m_Key && !m_UpdatedExtended) {
			if (key.getKeySerialNo() != 0 && key.getKeyBoxNo() != null && !key.getKeyBoxNo().isEmpty()) {
				if (null != key.getKeySWVersion() && !key.getKeySWVersion().isEmpty()) {
					
					this.requiresAtLeastUpdate = false;
					boolean updateRequired = updateSystemKey(m_Key, key);
					if (updateRequired) {
						KeyService ks = new KeyService(this.getSession().getGlamSession());
						try {
							ks.updateKey(m_Key);
						} catch (ClientHandlerException ex) {
							logger.error("Could not update key extended details.\n" + ex);
						} catch (UniformInterfaceException ex) {
							logger.error("{}", ex);
						} catch (IOException ex) {
							logger.error("{}", ex);
						}
					}
					// Set even when the write failed, so the merge is not retried.
					m_UpdatedExtended = true;	
				}
			}
		}
		
	}
	
	/**
	 * Encodes a single message with length prefix and CRC8 and writes it to the session.
	 */
	protected void sendKMsg(KMsg message) {
		
		// Uses the same framing as sendTransactions for one message, starting from an empty
		// buffer.
		Kourier kourier = new Kourier(GLAM.get().DictDef);
		ByteBuffer buffer = getByteBuffer();
		KourierErrors errors = null;
		buffer.clear();
		
		message.setMsgSeq(message.getTagCount());
		errors = kourier.sendMessage(message);
		logger.info("Message ID being sent out: " +message.getMsgID());
		if (null != errors) {
			logger.error("Error creating message with tags. ");
			KourierError error = null;
			while (errors.hasErrors()) {
				error = errors.pullError();
				logger.error("Error creating transaction message." +error.getCode().name());
			}
		} else {
			Buffer kMsgBuffer = new Buffer();
			if (logger.isDebugEnabled()) {logger.debug("Space left: " + (MAX_TX_BUFFER - buffer.position()));}
			// Below protocol 7 the length is one byte, so a message takes at most 255.
			errors = kourier.bytesOut(kMsgBuffer, Math.min(this.m_KeyProtoVersion < 7 ? 0xFF : 0xFFFF, MAX_TX_BUFFER - buffer.position() - SOG_HEADER_LEN));
			
			int len = kMsgBuffer.Length();
			if (null == errors) {
				if (logger.isDebugEnabled()) {logger.debug("No Kourier errors, packing data into ByteBuffer."); }
				short crc = 0;
				if (this.m_KeyProtoVersion < 7) {
					buffer.put((byte)len);
				} else {
					byte temp = (byte)((len >> 8) & 0xff);
					buffer.put(temp);
					temp = (byte)(len & 0xff);
					buffer.put(temp);
				}
				if (logger.isDebugEnabled()) {logger.debug("Length: " + len); }
				for (short b : kMsgBuffer.Bytes) {
					byte byteVal = (byte) (b & 0xff);
					crc = CrcUtils.getCrc8(byteVal, crc);
					buffer.put(byteVal);
				}
				
				if (logger.isDebugEnabled()) { logger.debug("SendKMSG CRC: " + String.format("0x%02X", crc)); }
				buffer.put((byte)crc);
				
			} else {
				KourierError error = null;
				while (errors.hasErrors()) {
					error = errors.pullError();
					// When the message does not fit, no frame is packed and the cleared buffer is
					// still written.
					if (error.getCode() == KourierErrorCode.KOURIER_ERROR_BUFFER_SIZE) {
						logger.info("Count of transaction sent");
					} else {
						logger.error("Error creating transaction message." +error.getCode().name());
					}
				}
			}
		}
		
    	try {
			getSession().write(buffer);
		} catch (IOException e) {
			logger.error("process_setup (SETUP_CMD_HELLO) - Could not reply." + e);
			this.getSession().setSessionState(ISession.eSessionState.FAULTY_DATA);
		}
		
	}
	
	/**
	 * Once any frame in the session decodes, CRC mismatches no longer count toward resetting the
	 * protocol state.
	 */
	protected boolean receivedGoodKMsg = false;
	
	/**
	 * Unpacks length-prefixed, CRC8-checked messages from the session buffer and handles them.
	 */
	protected void handleData() throws InterruptedException, SogException {
		// Reads the session buffer that run() set and flipped, so position 0 up to the limit holds
		// the received bytes.
		ByteBuffer buffer = getSession().getByteBuffer();
		Kourier kourier = new Kourier(GLAM.get().DictDef);
		// Counts CRC mismatches within this one buffer only.
		int failureCount = 0;
		
		if (logger.isDebugEnabled()) { logger.debug("Unpack starting..."); }
		while (buffer.hasRemaining()) {
			// one length byte before protocol version 7, two bytes from then on
			int msgLength;
			if (this.m_KeyProtoVersion < 7) {
				msgLength = (0xFF & buffer.get());
			} else {
				// Two length bytes, high byte first: 0x01 0x2C gives 256 * 1 + 44 = 300.
				msgLength = 256 * (0xFF & buffer.get());
				msgLength += (0xFF & buffer.get());
			}
			
	        Buffer kMsgBuffer = new Buffer();
	        short crc = 0;
	        int len = 0;
	        
	        boolean inComplete = false;
	        // Each payload byte is fed into the CRC as it is read.
	        for (int i = 0; i < msgLength; i++) {
	        	if (buffer.hasRemaining()) {
	        		
	        		byte b = buffer.get();
					crc = CrcUtils.getCrc8(b, crc);
					kMsgBuffer.Add((short)b);
					len++;
					
	        	} else {
	        		inComplete = true;
	        	}
	        }
	        
	        byte b_crc =  (byte)(crc & 0xff);
	        // A frame cut short, or with no byte left for its CRC, ends unpacking; the rest of the
	        // buffer is not parsed.
	        if (inComplete || !buffer.hasRemaining()) {
	        	logger.warn("Incomplete buffer received.");
	        	break;
	        }
			byte msgCrc8 = buffer.get();
			if (logger.isDebugEnabled()) { logger.debug("Message received CRC8: " + String.format("0x%02X", msgCrc8) + " Calculated CRC8: " + String.format("0x%02X", crc)); }
			
	        if (b_crc == msgCrc8) {
	        	if (logger.isDebugEnabled()) { logger.debug("Length of KMsg: " + len); }
		    	if (len > 0) {
	    	        // A bad container raises SogException. Messages decoded so far are then not
	    	        // handled, and run() retries the whole buffer as a PDU.
	    	        KourierErrors errors = kourier.bytesIn(kMsgBuffer, len);
	    	        if (null != errors) {
	                    while (errors.hasErrors()) {
	                    	KourierError err = errors.pullError();
	                        logger.error("Error in message received: " + err.getCode().name() + " " + err.getCode().toString());
	                    }
	                    throw new SogException("KMessage container errors.");
	                } else {
	                	receivedGoodKMsg = true;
	                	
	                	logger.debug("All good");
	                }
		        } else {
		        	// A zero-length frame is skipped; its CRC byte has already been read.
		        	logger.warn("Zero legnth KMsg received.");
		        	inComplete = true;
		        	continue;
		        }
		        
	        } else {
	        	logger.error ("KMsg contained invalid or corrupt data.");
	        	
	        	if (!receivedGoodKMsg) {
	        		// The post-increment compares the old count, so the fourth mismatch (count 3)
	        		// is the first to set UNKNOWN. run() then treats later buffers as setup PDUs
	        		// again.
	        		if (failureCount++ >= 3) {
						logger.warn("Unknown protocol state, resetting...");
						m_ProtocolState = eSoGProtocolState.UNKNOWN;
					}
	        	}
	        }
	        if (logger.isDebugEnabled()) { logger.debug("Current position: " + buffer.position() + " stored amount: " + buffer.limit()); }
		}
		if (logger.isDebugEnabled()) { logger.debug("Unpacking done!"); }
		
		KMsg msg = null;
		// Every message decoded from this buffer is handled in arrival order, only after all
		// frames have been unpacked.
		while (null != (msg = kourier.getMessage() ) ) {
			if (logger.isDebugEnabled()) { logger.debug("Handling message: " + msg.getMsgID()); }
			handleMessage(msg);
		}
		
		// An event reply goes out after all messages are handled, and the manager is dropped so
		// the next event message starts a new one.
		if (null != m_EventMan) {
			if (null != m_EventMan.getReplyMsg()) {
				sendKMsg(m_EventMan.getReplyMsg());
				m_EventMan = null;
			}
		}
		logger.info("Buffer size : " + buffer.limit());
	}
	
	/**
	 * Negotiation state of a session. `UNKNOWN` is handled like the `CREATED` state.
	 */
	enum eSoGProtocolState {
		UNKNOWN,
		CREATED, 
		HELLO_RECEIVED, 
		HELLO_NEG,
		HELLO_NEG_ACK
	};

	/**
	 * Only an acknowledged handshake, HELLO_NEG_ACK, sends buffers to handleData.
	 */
	protected eSoGProtocolState m_ProtocolState = eSoGProtocolState.CREATED;
	
	private static final short SOG_CURR_VERSION = 0x04;
	
	/**
	 * Writes a log entry with the given notification ID for this key; service errors are logged
	 * and swallowed.
	 */
	protected void logEventMessage(int eventId) {
		try {
			
			DEventLogStaticLock evt = new DEventLogStaticLock();
			evt.setKeySerialNo(this.m_KeySerial);
			evt.setLoggedTime((int)(System.currentTimeMillis()/1000));
			evt.setNotificationId(eventId);
			StaticLockLogService logService = new StaticLockLogService(this.getSession().getGlamSession());
	        logService.addStaticLockLogEntry(evt);
	        
		} catch (ClientHandlerException ex) {
			logger.error("Could not log key event.\n" + ex);
		} catch (UniformInterfaceException ex) {
			logger.error("{}", ex);
		} catch (IOException ex) {
			logger.error("{}", ex);
		}
	}

	/**
	 * Handles the two handshake steps: a hello is answered with a reply PDU, and an
	 * acknowledgement after that hello brings the session up.
	 */
	protected void process_setup(PduSetup p) {
		
		switch (p.getCmd()) {
		case PduSetup.SETUP_CMD_HELLO:
			//-- Reply Hello Ack
			m_ProtocolState = eSoGProtocolState.HELLO_RECEIVED;
			// The serial and negotiated version from the hello are used for the rest of the
			// session.
			m_KeySerial = p.getSerial();
			
			// The session uses the lower version: a key offering 6 against server version 4 gets
			// 4, and a key offering 2 gets 2.
			short proto_version = p.getProtoVersion();
			if (proto_version >= m_ServerVersion) {
				m_KeyProtoVersion = m_ServerVersion;
			} else {
				m_KeyProtoVersion = proto_version;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Got Hello from Serial " + Integer.toHexString(m_KeySerial) + 
						" Session ID " + 0 + " ProtoVersion " + m_KeyProtoVersion);
			}
			
			// The reply carries the hello's fields, session ID 0, the current Unix seconds and the
			// negotiated version.
			Pdu rep_pdu = new PduSetup(p, PduSetup.SETUP_CMD_REPLY, 
					0, (int)(System.currentTimeMillis()/1000), m_KeyProtoVersion);
			getByteBuffer().clear();
			getByteBuffer().put(rep_pdu.getData());
			
			try {
				getSession().write(getByteBuffer());
			} catch (IOException e) {
				logger.error("process_setup (SETUP_CMD_HELLO) - Could not reply." + e);
				this.getSession().setSessionState(ISession.eSessionState.FAULTY_DATA);
			}
			break;
		case PduSetup.SETUP_CMD_ACK: // hello negotiation ack
			// An acknowledgement without an earlier hello is ignored and the state stays as it
			// was.
			if (m_ProtocolState != eSoGProtocolState.HELLO_RECEIVED) {
				//wrong state for neg....
			} else {
				// From here on, run() passes buffers to handleData.
				m_ProtocolState = eSoGProtocolState.HELLO_NEG_ACK;
				logger.debug(this.toString() + " - Session UP");

				DEventLogStaticLock evt = new DEventLogStaticLock();
				evt.setKeySerialNo(this.m_KeySerial);
				evt.setLoggedTime((int)(System.currentTimeMillis()/1000));
				evt.setNotificationId(GlamEvent.EVENT_KEY_LOGON);
				
				KeyService ks = new KeyService(this.getSession().getGlamSession());
				try {
					Key key = null;
					// An unknown key still brings the session up; only the location update and
					// logging below depend on the record.
					key = ks.keyExist(this.m_KeySerial);
					DEventLogStaticLock evtNewKey = null;
					if (null == key) {
						logger.debug ("Key does not exist on the system.");
					} else if (m_KeyProtoVersion > 1) {
						
						// Keys above protocol version 1 report a position, which is added to the
						// logon event.
						evt.setLatitude((float)p.getLat());
						evt.setLongitude((float)p.getLon());
						if(logger.isDebugEnabled()) { logger.debug("Key new Longitude: " + p.getLon() + " and Latitude: " + p.getLat()); }
						boolean invalidGpsReceived = false;

						if (com.elranix.glam.server.Configuration.allowSyncSites()) {
	                        // A position is stored only when both latitude and longitude are
	                        // non-zero; otherwise the key is reported as having no GPS
	                        // coordinates.
	                        if (p.getLat() != 0.0f && p.getLon() != 0.0f) {
	                            key.setKeyLongitude(p.getLon());
	                            key.setKeyLatitude(p.getLat());
	                            // With sync sites allowed, the service returns the coordinates
	                            // kept as syncCoord.
	                            this.syncCoord = ks.updateKeySyncSite(key);
	                        } else {
	                        	invalidGpsReceived = true;
	                        }
						} else {
	                        if (p.getLat() != 0.0f && p.getLon() != 0.0f) {
	                            key.setKeyLongitude(p.getLon());
	                            key.setKeyLatitude(p.getLat());
	                            boolean updated = ks.updateKey(key);
	                            if (updated) {
	                                    if (logger.isDebugEnabled()) { logger.debug("Updated key location"); }
	                            }
	                        } else {
	                        	invalidGpsReceived = true;
	                        }
						}
						
						if (invalidGpsReceived) {
							ks.noGpsCoordinates(key);
						}


					}
					StaticLockLogService logService = new StaticLockLogService(this.getSession().getGlamSession());
	            	// The logon event is logged only for a known key whose login-event flag is
	            	// set.
	            	if (null != key 
	            			&& null != key.getLogLoginEvents() 
	            			&& key.getLogLoginEvents()) {
	            		logService.addStaticLockLogEntry(evt);
	            	}
	            	if (null != evtNewKey) {
	            		logService.addStaticLockLogEntry(evtNewKey);
	            	}
					// Saved even when null, which turns off the failure and success logging in the
					// other methods.
					mCommunicatingKey = key;
					
            		// A key whose validated flag is null or false gets a log entry and a warning,
            		// but the session carries on.
            		if (null != key && (null == key.getValidated() || !key.getValidated())) {
                		logEventMessage(68);//Cloud sent reg key
            			logger.warn("Key: [" + key.getKeySerialNo() + "] is NOT validated!");
            		}
					
				} catch (IOException ex) {
					logger.error("Error update key details. " + ex);
				}
			}
			break;
		default:
			logger.warn("Unknown setup cmd " + p.getCmd());
			break;
		}
	}
	
	/**
	 * Only setup PDUs are acted on; other types are ignored.
	 */
	protected void handlePDU(Pdu p) throws InterruptedException {
		
		switch (p.getType()) {
		case Pdu.PDU_TYPE_SETUP:
			if (logger.isDebugEnabled()) {logger.debug("Setup packet received");}
			process_setup((PduSetup)p);
			break;
		}
	}
	
	/**
	 * Handles every buffer queued for the session, then returns; the running flag is cleared on
	 * any exit.
	 */
	@Override
	public void run() {
		
		try {
			this.setIsRunning(true);
			this.setRunningThread(Thread.currentThread());
			this.getSession().setSessionState(ISession.eSessionState.RUNNING);
			ByteBuffer buffer = null;
			
			//-- process queued session buffers
			while (this.getSession().getDataQueue().peek() != null) {
				this.getSession().updateLastActivity();
				try {
					// An interrupted take leaves buffer null and the loop skips to the next check.
					buffer = this.getSession().getDataQueue().take();
					this.getSession().setByteBuffer(buffer);
				} catch (InterruptedException e) {
					logger.error("Interrupted while trying to take session queue item. " + e);
					buffer = null;
				}
				if (null != buffer) {
					// UNKNOWN falls through to the negotiation states, which all leave the switch
					// and parse the buffer as a setup PDU.
					switch (m_ProtocolState) {
						case UNKNOWN:
							if (logger.isDebugEnabled()) {logger.debug("Unknown state for this session, falling through to negotiation.");}
						case CREATED:
						case HELLO_RECEIVED:
						case HELLO_NEG:
							break;
						default:							
							// Flipping sets the limit to the bytes received and the position to 0
							// before the frames are unpacked.
							buffer.flip();
							try {
								handleData();
							} catch (SogException e) {
								logger.error("KMsg exception...reverting to original protocol.");
								// On a bad container the flipped buffer is rewound and retried as
								// a PDU of limit bytes, so setup PDUs still work after the
								// handshake.
								buffer.rewind();
								
								logger.info("Buffer size : " + buffer.limit() + " position: " + buffer.position());
								try {
									Pdu pdu = Pdu.createPdu(buffer.array(), buffer.limit());
									handlePDU(pdu);
								} catch (PduException pduEx) {
									logger.error("KMsg retry on original packet failed. " +pduEx);
								}
							}
							// Skips the pre-handshake PDU parse below.
							continue;
					}
					logger.info("Buffer size : " + buffer.limit() + " position: " + buffer.position());
					try {
						// The buffer is not flipped here, so its position is the number of bytes
						// received.
						Pdu pdu = Pdu.createPdu(buffer.array(), buffer.position());
						handlePDU(pdu);
					} catch (PduException e) {
						logger.error("Pdu corrupt. " + e);
						continue;
					}
				}
			}
		} catch (InterruptedException e) {
			// An interrupt from handling marks the session as interrupted and ends processing.
			this.getSession().setSessionState(ISession.eSessionState.SESSION_INTERRUPTED);
			logger.error("Something wants us dead...");
		} finally {
			this.setIsRunning(false);
		}
	}

}
