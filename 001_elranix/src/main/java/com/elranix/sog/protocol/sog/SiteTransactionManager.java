/*
 * Turns the site transactions fetched for one key into an ordered set of KMsg messages for that
 * key. fetch asks ISiteTransactionService by fingerprint or by key serial, then fills
 * m_Transactions in a fixed order: fingerprint messages from addKMsgFingerprints, one MSG_TRANS
 * per asset rule from addKMsg, MSG_LOCK_INFO messages from addKMsgInfo and, when the key supports
 * verification, MSG_USER_INFO messages from addUserInfo. m_IndexCnt, reset at the start of fetch,
 * is both the map key and the TAG_LOCK_SEQ value of the messages this class adds. m_LockStates and
 * userInfoList are filled early in the pass and read at its end, so the later steps depend on the
 * earlier ones having run in the same fetch.
 */
package com.elranix.sog.protocol.sog;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.server.Configuration;
import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.service.ISiteTransactionService;
import com.elranix.sog.client.service.TransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.api.AssetRule;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.LockOperation;
import com.elranix.sog.logic.api.LockRule;
import com.elranix.sog.logic.api.Operation;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionDetails;
import com.elranix.sog.logic.api.min.UserFingerprintMinimal;
import com.elranix.sog.utils.GeneralUtils;
import com.elranix.sog.utils.KeyUtils;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kmsg.KMsg;
import kmsg.KTagFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteTransactionManager extends SogTransMan {

	private static final Logger logger = LoggerFactory.getLogger(SiteTransactionManager.class);
	/**
	 * Cap in characters for site names and job card numbers, applied with substring; a
	 * 30-character job card keeps its first 24 characters.
	 */
	private static final int MAX_TEXT_LENGTH = 24;

    /**
     * Set only when fetch catches a FingerprintException and cleared at the start of each fetch;
     * other failures leave it false and only set m_TransactionException.
     */
    private boolean transactionExceptionRaised;

    private ISiteTransactionService siteTransactionService;

    /**
     * When non-null, fetch passes it to KeyUtils.allowNoFingerprint and returns without querying
     * if there is no fingerprint and that check refuses.
     */
    private String checkKeyFingerprintVersion;

    public String getCheckKeyFingerprintVersion() {
        return checkKeyFingerprintVersion;
    }

    public void setCheckKeyFingerprintVersion(String checkKeyFingerprintVersion) {
        this.checkKeyFingerprintVersion = checkKeyFingerprintVersion;
    }

    // True if the key supports multi access verification data
    private boolean keySupportVerification = false;

    public void setKeySupportVerification(boolean keySupportVerification) {
        this.keySupportVerification = keySupportVerification;
    }

    /**
     * The fingerprint is copied, so later changes to the caller's array do not reach the queries;
     * a null fingerprint makes fetch query by key serial only.
     */
    public SiteTransactionManager(GlamSession session, ISiteTransactionService siteTransactionService, TransactionService transactionService, int keySerial, byte[] fingerprint) {
        super(session, transactionService, keySerial);
        transactionExceptionRaised = false;
        this.siteTransactionService = siteTransactionService;
        if (fingerprint != null) {
        	m_Fingerprint = Arrays.copyOf(fingerprint, fingerprint.length);
        } else {
        	m_Fingerprint = null;
        }
    }

    /**
     * Serial-only variant: with no fingerprint, fetch uses findKeyTransactionsBySerial.
     */
    public SiteTransactionManager(GlamSession session, ISiteTransactionService siteTransactionService, TransactionService transactionService, int keySerial){
        this(session, siteTransactionService, transactionService, keySerial, null);
    }

	/**
	 * Locks referenced by rule logic, keyed by apId, filled by addRuleSet and turned into lock
	 * info messages by addKMsgInfo. It stays null until fetch gets its first non-null result, and
	 * both of those methods rely on fetch having created it.
	 */
	private HashMap<String, LookupLock> m_LockStates = null;
    /**
     * Users to describe in MSG_USER_INFO messages, keyed by user id; the first entry seen for an
     * id is kept. Cleared by fetch and filled by populateFingerprints and populateFromAssetLogic.
     */
    private HashMap<String, UserFingerprintMinimal> userInfoList = new HashMap<>();
	/**
	 * Next index handed to a new LookupLock in addRuleSet.
	 */
	private short m_LookupIndex = 0;

    /**
     * Returns the values view of the map current at call time; because fetch swaps in a new map, a
     * view obtained before a fetch keeps showing the old messages. The LinkedHashMap inside gives
     * insertion order.
     */
    Collection<KMsg> getMessages() {
		return m_Transactions.values();
	}

	@Override
    public void fetch(){
		logger.error("SiteTransactionManager");
		transactionExceptionRaised = false;

		// If the current key version requires fingerprint than send schedules only if we have fingerprint.
		if ( checkKeyFingerprintVersion != null ){

			// Only the missing-fingerprint case is refused; with a fingerprint, or when the
			// version allows none, fetch goes on.
			if ( m_Fingerprint == null && ! KeyUtils.allowNoFingerprint(checkKeyFingerprintVersion) ) {
				logger.error( "The key with version {} requires fingerprint", checkKeyFingerprintVersion );
				return;
			}

		}

		// Restarted before querying so the messages built below are keyed from 0.
		m_IndexCnt = 0;
		List<SiteTransactionDetails> result = null;

		try {
			try {

				// A fingerprint takes precedence; the serial-only query is used only without one.
				if ( m_Fingerprint != null ) {

					if (logger.isDebugEnabled()) {
						logger.debug( "Request schedules with fingerprint" );
					}

					result = siteTransactionService.findKeyTransactionsByFingerprint( m_Fingerprint, m_KeySerial );

				} else {

					if (logger.isDebugEnabled()) {
						logger.debug( "Request schedules using key serial only" );
					}

					result = siteTransactionService.findKeyTransactionsBySerial(m_KeySerial);
				}

			} catch ( TransactionException ex ) {
				logger.error( "TransactionException during retrieval : " + ex.getMessage() );
				// The result stays null, so the rebuild below is skipped and resetLastSend still
				// runs.
				m_TransactionException = ex;
			}

			// On a null result m_Transactions and m_LockStates keep their previous contents. A
			// TransactionException caught above also ends up here with result null. An empty
			// result leaves no messages.
			if ( result != null ) {

                siteTransactionsUsed = true;
                // A fresh LinkedHashMap keeps insertion order, so iterating the messages follows
                // their index keys; the synchronized wrapper guards individual calls.
                m_Transactions = Collections.synchronizedMap(new LinkedHashMap<Integer, KMsg>());
                m_LockStates = new HashMap<String, LookupLock>();
                userInfoList.clear();

                // Must run before the loop below: it fills userInfoList and builds the user id to
                // fingerprint map from which the owner objects take their arrays.
                HashMap<String, Fingerprint[]> fingerprints = extractFingerprints(result);

                // The map also holds multi access users when keySupportVerification is true, so it
                // can be non-empty even if no transaction carries owner fingerprints.
                if (fingerprints.size() > 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("FINGERPRINT_BEGIN");
                    }

                    for (String id : fingerprints.keySet()) {
                        addKMsgFingerprints(id, fingerprints.get(id));
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("FINGERPRINT_END");
                    }
                }

                for (SiteTransactionDetails trans : result) {

                    // A missing keyholder is filed under "not-specified", the same id
                    // populateFingerprints uses, so the lookup below finds the array stored for
                    // it.
                    String ownerId = trans.getKeyholder() == null ? "not-specified" : trans.getKeyholder().getUserId();
                    UserFingerprintMinimal ownerFingerprintMinimal = null;

                    if (trans.getFingerprints() != null && trans.getFingerprints().length > 0) {

                    	if (trans.getKeyholder() == null && logger.isInfoEnabled()) {
                            logger.info("Transaction keyholder is NULL fallback to default");
                        }

                        ownerFingerprintMinimal = new UserFingerprintMinimal();
                        ownerFingerprintMinimal.setUserId(ownerId);
                        setKeyholderDetails(ownerFingerprintMinimal, trans);
                        // Takes the array stored for this id, which is the first one seen for it;
                        // two transactions of the same keyholder with different arrays both get
                        // the first transaction's array.
                        ownerFingerprintMinimal.setFingerprints(fingerprints.get(ownerId));
                    }

                    // The owner is null when the transaction has no fingerprints; addKMsg then
                    // adds no user tags for it.
                    addKMsg(trans, ownerFingerprintMinimal);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("LOCK_STATUS_INFO_BEGIN");
                }

                // Must follow the addKMsg loop, because addRuleSet, called from addKMsg, is what
                // fills m_LockStates.
                addKMsgInfo();

                if (logger.isDebugEnabled()) {
                    logger.debug("LOCK_STATUS_INFO_END");
                }

				// User info goes last and only when fingerprints were found and the key supports
				// verification.
				if ( fingerprints.size() > 0 ) {

                    if ( keySupportVerification ) {
                        addUserInfo(userInfoList.values());
                    }
				}

            }

			// Runs after retrieval whether or not the result was null, including after a
			// TransactionException, but not after the exceptions caught below.
			resetLastSend();

		} catch ( FingerprintException ex ) {
			logger.error( "FingerprintException during retrieval : " + ex.getMessage() );
			transactionExceptionRaised = true;
			m_TransactionException = ex;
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
	}

	/**
	 * Stores under the current counter and then advances it, so a TAG_LOCK_SEQ read from
	 * m_IndexCnt just before the call equals the map key.
	 */
	private void append(KMsg msg) {
        m_Transactions.put(m_IndexCnt++, msg);
    }

    /**
     * Writes one user block in fixed order: TAG_USER_INFO, TAG_USER_INDEX carrying idx,
     * TAG_USER_ID and TAG_USER_END.
     */
    private void addUserToTransaction(KTagFactory factory, KMsg keyTransMsg, UserFingerprintMinimal userFingerprintMinimal, int idx) {

        if (logger.isDebugEnabled()) {
			logger.debug( "\tTAG_USER_INFO" );
		}

		keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_USER_INFO.ordinal()));

		if (logger.isDebugEnabled()) {
			logger.debug("\tIndex: " + idx);
		}
		keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_USER_INDEX.ordinal(), (long) idx));

        if (logger.isDebugEnabled()) {
			logger.debug("\tUser id: " + userFingerprintMinimal.getUserId());
		}

		keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_USER_ID.ordinal(), userFingerprintMinimal.getUserId()));

		if (logger.isDebugEnabled()) {
			logger.debug("\tTAG_USER_END");
		}

		keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_USER_END.ordinal()));
	}

    /**
     * True only when the rule's multi access feature lists at least one user; a missing feature, a
     * null array or an empty array all give false.
     */
    private boolean verificationRequired(AssetLogic logicRule) {
        return ((logicRule.getFeatureMultiAccess() != null)
                && (logicRule.getFeatureMultiAccess().getUsers() != null)
                && (logicRule.getFeatureMultiAccess().getUsers().length != 0));
    }

	/**
     * For each Site Transaction we extract: Owner fingerprint + MA Users fingerprints
     */
	private HashMap<String, Fingerprint[]> extractFingerprints(List<SiteTransactionDetails> siteTransactions) {

        HashMap<String, Fingerprint[]> fingerprints = new HashMap<String, Fingerprint[]>();

		if (siteTransactions == null || siteTransactions.isEmpty()) {
			return fingerprints;
		}

		for (SiteTransactionDetails trans : siteTransactions) {
            populateFingerprints(trans, fingerprints);
		}

		return fingerprints;
	}

    /**
     * Copies the keyholder's names; a null keyholder, or a null or empty name, becomes a single
     * space, so a keyholder with no last name gets " ".
     */
    private void setKeyholderDetails(UserFingerprintMinimal ownerFingerprintMinimal, SiteTransactionDetails trans) {
        if (trans.getKeyholder() == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Transaction keyholder is NULL fallback to default");
            }
            ownerFingerprintMinimal.setFirstName(" ");
            ownerFingerprintMinimal.setLastName(" ");
        } else {

            if (trans.getKeyholder().getFirstName() != null && !trans.getKeyholder().getFirstName().isEmpty()) {
                ownerFingerprintMinimal.setFirstName(trans.getKeyholder().getFirstName());
            } else {
                ownerFingerprintMinimal.setFirstName(" ");
            }

            if (trans.getKeyholder().getLastName() != null && !trans.getKeyholder().getLastName().isEmpty()) {
                ownerFingerprintMinimal.setLastName(trans.getKeyholder().getLastName());
            } else {
                ownerFingerprintMinimal.setLastName(" ");
            }
        }
    }

    private void populateFingerprints(SiteTransactionDetails trans, HashMap<String, Fingerprint[]> fingerprints) {

        // Same "not-specified" fallback as in fetch, so both places agree on the id.
        String ownerId = trans.getKeyholder() == null ? "not-specified" : trans.getKeyholder().getUserId();

        if (trans.getFingerprints() != null && trans.getFingerprints().length > 0) {

            // Keeps the first array seen for an owner; later transactions of the same owner do not
            // replace it.
            if (!fingerprints.containsKey(ownerId)) {
                fingerprints.put(ownerId, trans.getFingerprints());
            }

            UserFingerprintMinimal ownerFingerprintMinimal = new UserFingerprintMinimal();
            ownerFingerprintMinimal.setUserId(ownerId);
            setKeyholderDetails(ownerFingerprintMinimal, trans);
            ownerFingerprintMinimal.setFingerprints(fingerprints.get(ownerId));

            // The owner record is built here as well as in fetch so that userInfoList is complete
            // before any messages are built.
            if (!userInfoList.containsKey(ownerFingerprintMinimal.getUserId())) {
                userInfoList.put(ownerFingerprintMinimal.getUserId(), ownerFingerprintMinimal);
            }

        }

        /* Also collect the multi access users of each rule */
        if (trans.getAssetRules() != null && keySupportVerification) {
            // Multi access users are collected only when the key supports verification; otherwise
            // they get neither fingerprint messages nor user info.
            for (AssetLogic logicRule : trans.getAssetRules()) {
                populateFromAssetLogic(fingerprints, logicRule);
            }
        }
    }

    /**
     * Registers each multi access user of the rule in userInfoList and in the fingerprint map
     * unless the id is already present, so a user listed by several rules is taken from the first
     * one.
     */
    private void populateFromAssetLogic(HashMap<String, Fingerprint[]> fingerprints, AssetLogic logicRule) {
        if ((logicRule.getFeatureMultiAccess() != null)
                && (logicRule.getFeatureMultiAccess().getUsers() != null) &&keySupportVerification ) {
            for (UserFingerprintMinimal userFingerprintMinimal : logicRule.getFeatureMultiAccess().getUsers()) {
                if (!userInfoList.containsKey(userFingerprintMinimal.getUserId())) {
                    userInfoList.put(userFingerprintMinimal.getUserId(), userFingerprintMinimal);
                }
                if (!fingerprints.containsKey(userFingerprintMinimal.getUserId())) {
                    fingerprints.put(userFingerprintMinimal.getUserId(), userFingerprintMinimal.getFingerprints());
                }
            }
        }
    }

    /**
     * Builds the user blocks for one transaction. The owner always comes first at index 0, even
     * when no verification is required; then come the timeout and the multi access users from
     * index 1, so two users give indices 0, 1 and 2, with one TAG_VERIFY_TIMEOUT before the users.
     */
    private void handleMultiAccessValidation(KTagFactory factory, KMsg keyTransMsg, UserFingerprintMinimal ownerMinimalFingerprint, AssetLogic logicRule) {
        int idx = 0;

        /* first we add the owner always, idx = 0 */
        addUserToTransaction(factory, keyTransMsg, ownerMinimalFingerprint, idx++);

        if (!verificationRequired(logicRule)) {
            return;
        }

        // The rule's own timeout wins; a null one falls back to
        // Configuration.getVerificationTimeout.
        int verifyTimeout = logicRule.getFeatureMultiAccess().getVerificationTimeout() == null ? Configuration.getVerificationTimeout() : logicRule.getFeatureMultiAccess().getVerificationTimeout();
        if (logger.isDebugEnabled()) {
            logger.debug("Verify timeout: {} seconds", verifyTimeout);
        }

        keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_VERIFY_TIMEOUT.ordinal(), (long) verifyTimeout));

        for (UserFingerprintMinimal userFingerprintMinimal : logicRule.getFeatureMultiAccess().getUsers()) {
            addUserToTransaction(factory, keyTransMsg, userFingerprintMinimal, idx++);
        }
    }

	/**
	 * Adds one MSG_USER_INFO per user through append. The iteration order of HashMap values is
	 * unspecified, so the order of these messages is not fixed. Null or empty input adds nothing.
	 */
	public void addUserInfo(Collection<UserFingerprintMinimal> users) {
		if (users == null || users.isEmpty()) {
			return;
		}

		KTagFactory factory = new KTagFactory();

		for (UserMinimal user : users) {
			KMsg userInfoMessage = new KMsg(GLAM.GLAM_MsgID.MSG_USER_INFO.ordinal());
			if (logger.isDebugEnabled()) {
				logger.debug("TAG_USER_ID: {}", user.getUserId());
			}

			// Taken before append advances the counter, so the sequence tag matches the message's
			// map key.
			userInfoMessage.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long) m_IndexCnt));
			userInfoMessage.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_USER_ID.ordinal(), user.getUserId()));
			if (logger.isDebugEnabled()) {
				logger.debug("TAG_USER_FIRSTNAME: {}", KeyUtils.clipDefault(user.getFirstName()));
			}
			// Names pass through KeyUtils.clipDefault for both the log and the tag, so the key
			// gets the clipped text.
			userInfoMessage.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_USER_FIRSTNAME.ordinal(), KeyUtils.clipDefault(user.getFirstName())));
			if (logger.isDebugEnabled()) {
				logger.debug("TAG_USER_LASTNAME: {}", KeyUtils.clipDefault(user.getLastName()));
			}
			userInfoMessage.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_USER_LASTNAME.ordinal(), KeyUtils.clipDefault(user.getLastName())));

			this.append(userInfoMessage);
		}
	}

	/**
	 * Packs the locks in m_LockStates into MSG_LOCK_INFO messages of at most nine lock blocks
	 * each; no locks means no message.
	 */
	public void addKMsgInfo() {

		int i = 0;
		int totalLocks = m_LockStates.size();

		KTagFactory factory = new KTagFactory();

		Iterator it = m_LockStates.keySet().iterator();

		// totalLocks counts the locks still to be written; each message closes when the counter
		// hits a multiple of 10 or the iterator runs out.
		while (totalLocks > 0) {

			KMsg keyTransMsg = new KMsg(GLAM.GLAM_MsgID.MSG_LOCK_INFO.ordinal());

			keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long) m_IndexCnt));

			while (it.hasNext()) {

				++i;
				// The break comes before next(), so no lock is lost, but that pass consumes none:
				// 20 locks give messages of 9, 9 and 2 as the counter runs 1 to 9, 11 to 19 and 21
				// to 22.
				if ((i % 10) == 0) {
					break;
				}

				String apId = (String) it.next();

				LookupLock lookupLock = m_LockStates.get(apId);

				LockRule lockRule = lookupLock.getLock();

				if (logger.isDebugEnabled()) {
					logger.debug( "\tTAG_LOCK_INFO" );
				}
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_INFO.ordinal()));

				if (logger.isDebugEnabled()) {
					logger.debug( "\tLock description: " + lockRule.getDescription() );
				}
				// Same byte conversion of the RF id as TAG_LOCK_TAG in the transaction messages.
				byte[] rfLogicId = GeneralUtils.tagToBytes( lockRule.getRfId() );

				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal(), rfLogicId));

				if (lockRule.getState() != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("\tTAG_LOCK_STATUS " + lockRule.getState());
					}

					// Any non-null state other than OPEN is reported as closed; a null state adds
					// no status tag at all.
					if (lockRule.getState() == Lock.eLockState.OPEN) {
						if (logger.isDebugEnabled()) {
							logger.debug("\t\tTAG_LOCK_OPEN");
						}
						keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_OPEN.ordinal(), (short) 0));
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("\t\tTAG_LOCK_CLOSE");
						}
						keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_CLOSE.ordinal(), (short) 0));
					}

				}

				if (logger.isDebugEnabled()) {
					logger.debug("\tTAG_LOCK_END");
					logger.debug("");
				}
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_END.ordinal()));

				totalLocks--;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Lock info message sequence: " + m_IndexCnt + " Message size: " + keyTransMsg.getMsgBytes());
			}

			// Same keying as append: stored under the current counter, which then advances.
			m_Transactions.put(m_IndexCnt++, keyTransMsg);
		}
	}

	/**
	 * Adds one MSG_TRANS per asset rule, keyed by m_IndexCnt; a rule skipped by the multi access
	 * checks consumes no index. Null rules add nothing.
	 */
	public void addKMsg(SiteTransactionDetails sched, UserFingerprintMinimal ownerFingerprintMinimal) {

		if (sched.getAssetRules() == null) {
			logger.error( "No rules defined..." );
			return;
		}

		// With no site name set this is "" and TAG_SITE_NAME is left out below.
		String siteName = sched.siteNameSet() ? sched.getSiteName() : "";
		// Truncate if the site name is longer than 24 bytes
		siteName = siteName.length() > MAX_TEXT_LENGTH ? siteName.substring(0, MAX_TEXT_LENGTH) : siteName;

		KTagFactory factory = new KTagFactory();

		for (AssetLogic logicRule : sched.getAssetRules()) {

			if (logger.isDebugEnabled()) {
				logger.debug("TRANSACTION_START");
			}

			KMsg keyTransMsg = new KMsg(GLAM.GLAM_MsgID.MSG_TRANS.ordinal());

			// The first tag's sequence number is the key the message is stored under at the end of
			// the loop.
			keyTransMsg.addTag( factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long) m_IndexCnt) );
			if (logger.isDebugEnabled()) {
				logger.debug("Lock Serial as string: " + String.format("%08X", logicRule.getSerialNo()));
			}
			keyTransMsg.addTag( factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SN.ordinal(), (long) logicRule.getSerialNo() ) );

			if (logger.isDebugEnabled()) {
				logger.debug("Lock RF as string: " + String.format("%010X", logicRule.getRfId()));
			}
			byte[] rfId = GeneralUtils.tagToBytes( logicRule.getRfId());
			keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_TAG.ordinal(), rfId));

			if (logger.isDebugEnabled()) {
				logger.debug("Lock description: " + logicRule.getDescription());
			}
			String lockDesc = (logicRule.getDescription() == null) ? "" : logicRule.getDescription();
			keyTransMsg.addTag( factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_DESC.ordinal(), KeyUtils.clipDefault(lockDesc)) );

			SiteTransaction trans = sched.getTransaction();

			// Plain access is the default when the operation is null or not one of the listed
			// cases.
			short operation = (short) GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_ACCESS.getMask();

			if (trans.getOperation() != null) {

				switch (trans.getOperation()) {

					case SYNC_SITE:
						if (logger.isDebugEnabled()) {
							logger.debug("This is a SYNC_SITE schedule!" );
						}
						operation = (short) GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_SITE_SYNC.getMask();
						break;

					case ACCESS_COMMISSION:
						operation = (short) GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_ACCESS_COMM.getMask();
						break;
					case LATCH_REPLACEMENT:
						if (logger.isDebugEnabled()) {
							logger.debug("Latch replacement schedule!");
						}
						operation = (short) GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_REPLACE_LATCH.getMask();
						break;
					default:
						operation = (short) GLAM.TAG_TRANS_TYPE_Type.TRANS_TYPE_ACCESS.getMask();
						break;
				}

			}

			if (logger.isDebugEnabled()) {
				logger.debug("Operation: " + operation);
			}
			keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_TYPE.ordinal(), operation));

			if (sched.getSiteUniqueId() != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Site unique id: " + sched.getSiteUniqueId());
				}
				// Only the value 1 is sent, as a flag; the unique id itself is just logged.
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_SITE_ID.ordinal(), 1L));
			}

			// If we want to send down exit lock verification time
			if (logicRule.getIsExitLock() != null && logicRule.getIsExitLock() && logicRule.getMinTime() != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Min time of " + logicRule.getMinTime() + " minutes");
				}

				// Minutes to seconds: a minimum time of 5 gives a cooldown of 300.
				int seconds = logicRule.getMinTime() * 60;

				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_COOLDOWN_TIME.ordinal(), (long) seconds));
			}

			// Only SINGLE entry adds the one-shot tag; other entry types send nothing.
			if (logicRule.getEntryType() == ICommonEnums.eEntryType.SINGLE) {
				if (logger.isDebugEnabled()) {
					logger.debug("Single entry allowed.");
				}
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_ONE_SHOT.ordinal(), (short) 1));
			}

			if (trans.getKeyPowerDownTime() != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Key power down set to " + sched.getTransaction().getKeyPowerDownTime());
				}
				// The power down time goes through intValue and is widened to long for the tag.
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_POWER_DOWN.ordinal(), (long) trans.getKeyPowerDownTime().intValue()));
			}

			// Copied into locals so the exit lock handling can override them without changing the
			// transaction.
			Integer start = trans.getStart();
			Integer end = trans.getEnd();
			Double radius = trans.getRadius();
			Double longitude = trans.getLongitude();
			Double latitude = trans.getLatitude();

			// Special handling for exit locks with the configuration 'AlwaysAllowExit' set to true
			if (com.elranix.glam.server.Configuration.allowAlwaysExit() && logicRule.getIsExitLock() != null && logicRule.getIsExitLock()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Exit lock schedule needs to be a bit different.");
				}
				// A start of 0 makes the start check below log a warning and send no
				// TAG_TRANS_START.
				start = 0;
				// Without configured exit hours, extend the end time by the original schedule duration.
				if (com.elranix.glam.server.Configuration.getExitHours() == 0 && trans.getStart() != null && end != null) {
					// Doubles the window: start 1000 and end 4600 give a difference of 3600 and a
					// new end of 8200.
					int diff = end - trans.getStart();
					int extra = 1;

					end = end + (extra * diff);

				} else {
					// Adds the configured exit hours in seconds: 2 hours on an end of 4600 give
					// 11800; a null end counts as 0, giving 7200.
					end = (end == null ? 0 : end) + (3600 * com.elranix.glam.server.Configuration.getExitHours());
				}

				// Don't send additional security params.
				radius = Double.NaN;
				// A NaN radius and null coordinates make both GPS branches below skip every
				// location tag.
				longitude = null;
				latitude = null;
			}

			// Added before the multi access check; if the rule is skipped there, these tags go
			// with the dropped message.
			addTimeDelayToMessage(factory, keyTransMsg, logicRule);

            // Don't send multi access data unless the key supports it
            if (keySupportVerification) {
                // The owner is non-null only for transactions that carry fingerprints, so
                // transactions without them never get user tags. A rule that requires
                // verification cannot be verified without them and is skipped.
                if (ownerFingerprintMinimal != null) {
                    handleMultiAccessValidation(factory, keyTransMsg, ownerFingerprintMinimal, logicRule);
                } else if (verificationRequired(logicRule)) {
                    logger.warn("Verification required but the transaction has no fingerprints. Skip over transaction for {}", lockDesc);
                    // continue drops the message before it is stored: m_IndexCnt does not advance,
                    // addRuleSet does not run so its locks stay out of m_LockStates, and
                    // addLockSchedule is not called.
                    continue;
                }
            } else {
                if (verificationRequired(logicRule)) {
                    logger.warn("Verification required but the key does not support it. Skip over transaction for {}", lockDesc);
                    continue;
                }
            }

            // If start time is defined only then we add start date
			if (start != null && start != 0) {

				// A start of 0 or null adds no start tag; the end below follows the same rule.
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_START.ordinal(), start.longValue()));
				if (logger.isDebugEnabled()) {
					logger.debug("Start: " + start.intValue());
				}
			} else {
				logger.warn("Start date is Zero/NULL.");
			}

			if (end != null && end != 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("End: " + end.intValue());
				}
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_END.ordinal(), end.longValue()));
			} else {
				logger.warn("End date is Zero/NULL.");
			}

			// Add GPS restrictions unless coordinates are ignored
			if ( ! isIgnoreGPSCoordinates() ) {

				// Add radius if set and is a number
				if ( radius != null && ! radius.isNaN() ) {

					if (logger.isDebugEnabled()) {
						logger.debug("Radius: " + radius);
					}
					// longValue truncates the fraction, so a radius of 150.7 is sent as 150.
					keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_RADUIS.ordinal(), radius.longValue()));
				}

				// Add latitude and longitude pair if set and is a number
				if (latitude != null && !latitude.isNaN() && longitude != null && !longitude.isNaN()) {

					if (logger.isDebugEnabled()) {
						logger.debug("Lock latitude: "+latitude+" Hex: " + String.format("0x%08X", GeneralUtils.doubleToFixed(latitude)));
					}
					// Both coordinates must be present and numbers; each is converted by
					// GeneralUtils.doubleToFixed and sent as the transaction restriction and as
					// the lock position.
					keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_LAT.ordinal(), GeneralUtils.doubleToFixed(latitude)));

					if (logger.isDebugEnabled()) {
						logger.debug("Lock longitude: " + longitude + " Hex: " + String.format("0x%08X", GeneralUtils.doubleToFixed(longitude)));
					}
					keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_LON.ordinal(), GeneralUtils.doubleToFixed(longitude)));

					keyTransMsg.addTag(factory.createKTag( GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), GeneralUtils.doubleToFixed(latitude)));
					keyTransMsg.addTag(factory.createKTag( GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(), GeneralUtils.doubleToFixed(longitude)));

				}
			} else  {
				if (logger.isDebugEnabled()) {
					logger.debug("Coordinates NOT being sent down to key!");
				}

				if (latitude != null && !latitude.isNaN() && longitude != null && !longitude.isNaN()) {
					// With GPS ignored only the lock position is sent, not the transaction
					// restriction.
					keyTransMsg.addTag(factory.createKTag(  GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), GeneralUtils.doubleToFixed(latitude)));
					keyTransMsg.addTag(factory.createKTag( GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(), GeneralUtils.doubleToFixed(longitude)));
				}
			}

            // Add Job card number if set
			if (com.elranix.glam.server.Configuration.sendJobCardNo()) {

				if (trans.getJobCard() != null && trans.getJobCard().length() > 0) {

					// A longer job card keeps its first MAX_TEXT_LENGTH characters; an empty one
					// is never sent.
					String jobCardNo = trans.getJobCard().length() > MAX_TEXT_LENGTH ? trans.getJobCard().substring(0, MAX_TEXT_LENGTH) : trans.getJobCard();

					if (logger.isDebugEnabled()) {
						logger.debug("Adding job card: '" + jobCardNo + "'");
					}
					keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_JOB_CARD.ordinal(), jobCardNo));
				}
			}

			LockOperation lockOperation = logicRule.getOperations();

			// The rule tags are the only place that registers locks in m_LockStates, so a rule
			// without operations adds no lock info.
			if (lockOperation != null) {
				// Send the rule tags
				addRuleSet(keyTransMsg, lockOperation);
			}

			// siteName was already truncated at the top of the method.
			if (sched.siteNameSet()) {
				logger.debug("Adding site name: '" + siteName + "'");
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_SITE_NAME.ordinal(), siteName));
			}

			if (logger.isDebugEnabled()) {
				logger.debug("TRANSACTION_END");
				logger.debug("Message size: " + keyTransMsg.getMsgBytes());
				logger.debug("");
			}

			// The lock's RF id goes to addLockSchedule only once its message is stored.
			m_Transactions.put(m_IndexCnt++, keyTransMsg );
            addLockSchedule(logicRule.getRfId());
		}
	}

	/**
	 * Adds nothing without a time delay. Grace defaults to 300 and the duress delay to twice the
	 * time delay, so a 30-second delay gives 60 unless a duress delay is set.
	 */
	private void addTimeDelayToMessage(KTagFactory factory, KMsg keyTransMsg, AssetLogic logicRule) {
		if (logicRule.getTimeDelay() != null) {
			int grace = 300;

			if (logicRule.getTimeDelayGrace() != null) {
				grace = logicRule.getTimeDelayGrace();
			}

			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Time delay: %d second(s)", logicRule.getTimeDelay()));
				logger.debug(String.format("Grace delay: %d second(s)", grace));
			}
			keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_SUSPEND.ordinal(), (long) logicRule.getTimeDelay().intValue()));
			keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_UNSUSPEND.ordinal(), (long) grace));
			if (logicRule.getDuressEnabled() != null && logicRule.getDuressEnabled()) {
				int duressDelay = logicRule.getTimeDelay().intValue() * 2;

				if (logicRule.getDuressDelay() != null) {
					duressDelay = logicRule.getDuressDelay();
				}

				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Duress delay: %d seconds", duressDelay));
				}

				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_DURESS.ordinal(), (short)1));
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_SUSPEND_DURESS.ordinal(), (long) duressDelay));
			}
		}
	}

	/**
	 * Writes one logic group: the AND or OR tag, one open or close id tag per rule, any child
	 * group, then TAG_LOGIC_END. An operation with no rules returns at once, so its child chain is
	 * also left out.
	 */
	private void addRuleSet(KMsg keyTransMsg, LockOperation lockOperation) {

		if ((lockOperation.getRules() == null) || (lockOperation.getRules().isEmpty())) {
			return;
		}

		KTagFactory factory = new KTagFactory();

		// Anything other than OR, including a null operation, becomes AND.
		if (lockOperation.getOperation() == Operation.eOperationType.OR) {
			if (logger.isDebugEnabled()) {
				logger.debug( "\tTAG_LOGIC_OR" );
			}
			keyTransMsg.addTag( factory.createKTag(GLAM.GLAM_TagID.TAG_LOGIC_OR.ordinal()) );

		} else {
			if (logger.isDebugEnabled()) {
				logger.debug( "\tTAG_LOGIC_AND" );
			}
			keyTransMsg.addTag( factory.createKTag(GLAM.GLAM_TagID.TAG_LOGIC_AND.ordinal()) );
		}

		for (LockRule lockRule : lockOperation.getRules()) {

			// The first rule for an apId creates its LookupLock with the next index; later rules
			// for that apId reuse it, so each lock gets one entry in the lock info messages.
			if (!m_LockStates.containsKey(lockRule.getApId())) {
				LookupLock luLock = new LookupLock(m_LookupIndex++, lockRule);
				m_LockStates.put(lockRule.getApId(), luLock);
			}

			byte[] rfLogicId = GeneralUtils.tagToBytes( lockRule.getRfId() );

			if (lockRule.getRule() == AssetRule.eRuleType.OPEN) {
				if (logger.isDebugEnabled()) {
					logger.debug( "\tTAG_ID_OPEN" );
				}
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_ID_OPEN.ordinal(), rfLogicId));

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug( "\tTAG_ID_CLOSE" );
				}
				keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_ID_CLOSE.ordinal(), rfLogicId));
			}
			if (logger.isDebugEnabled()) {
				logger.debug( "\tLock description: " + lockRule.getDescription() );
			}

		}

		// Check if there are child rules
		if (lockOperation.getChild() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("\tCHILD_TAGS_BEGIN");
			}
			// The child group is nested inside the parent before the parent's end tag, giving AND
			// ids OR ids END END for a two-level chain; recursion follows the child chain to its
			// end.
			addRuleSet(keyTransMsg, lockOperation.getChild());
			if (logger.isDebugEnabled()) {
				logger.debug("\tCHILD_TAGS_END");
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("\tTAG_LOGIC_END");
		}
		// Closes this group; every group opened above gets exactly one end tag.
		keyTransMsg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOGIC_END.ordinal()));
	}

}
