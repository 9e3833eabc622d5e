/*
 * Fetches the schedules tied to one key fingerprint from the server through a TransactionService,
 * picking the mobile lookup in MOBILE or EXAM operation mode and the regular lookup otherwise.
 * Each schedule becomes a KMsg stored in the inherited m_Transactions table under a running index,
 * and any fingerprints returned with the schedules are appended after them. The session is closed
 * and cleared when the lookup ends, so a later fetch on the same manager has no session to use.
 * Lookup errors are logged, and only a FingerprintException is kept in m_TransactionException.
 */
package com.elranix.sog.protocol.sog;

import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.fingerprint.FingerprintSchedule;
import com.elranix.glam.server.Configuration;
import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.service.TransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.protocol.glam.Transaction;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import kmsg.KMsg;

import org.apache.log4j.Logger;

/**
 * Handles the retrieval of key transactions for a particular key
 * fingerprint.
 *
 */
public class FingerprintTransactionManager extends SogTransMan {

	private static final Logger logger = Logger
			.getLogger(FingerprintTransactionManager.class);

	public FingerprintTransactionManager(GlamSession session, int keySerial,
			boolean gpsCompensate, byte[] fingerprint) {
		super(session, keySerial, gpsCompensate);
		if (fingerprint != null) {
			// The array is copied so that later changes to the caller's array cannot alter the
			// fingerprint sent in the lookup.
			m_Fingerprint = Arrays.copyOf(fingerprint, fingerprint.length);
		} else {
			m_Fingerprint = null;
		}
	}

	@Override
	public void fetch() {

		// The index restarts at zero on every fetch, so schedules get keys 0 to n-1 and
		// fingerprint entries continue from n.
		m_IndexCnt = 0;
		TransactionService transService = new TransactionService(m_Session);

		List<DSchedule> schedules = null;
		FingerprintSchedule fpSchedules = null;
		try {
			// mobile and exam modes use the mobile lookup, all others the
			// regular one
			if (null == Configuration.operationMode()) {
				fpSchedules = transService.findKeyTransactionsByFingerprint(
						m_Fingerprint, m_KeySerial);
			} else {
				switch (Configuration.operationMode()) {
				case MOBILE:
				case EXAM:
					fpSchedules = transService
							.findMobileKeyTransactionsByFingferprint(
									m_Fingerprint, m_KeySerial);
					break;
				default:
					fpSchedules = transService
							.findKeyTransactionsByFingerprint(m_Fingerprint,
									m_KeySerial);
					break;
				}
			}

		} catch (FingerprintException ex) {
			logger.error("FingerprintException during retrieval : "
					+ ex.getMessage());
			m_TransactionException = ex;

		} catch (ClientHandlerException ex) {
			logger.error("Could not connect to server to retrieve key transactions.\n"
					+ ex);

		} catch (UniformInterfaceException | IOException ex) {
			logger.error(ex);
		} finally {
			// This runs on success and on every caught error, so the session is closed either way.
			m_Session.close();
			m_Session = null;
		}

		// fpSchedules stays null after any caught exception, so the existing table and iterator
		// are left untouched.
		if (fpSchedules != null)
			schedules = fpSchedules.getSchedules().getList();

		if (schedules != null) {

			// Initialize the structure that holds the retrieved transactions
			Transaction keyTrans = null;
			m_Transactions = new Hashtable<>();

			// Cycle through schedules and convert to KMsg

			if (logger.isDebugEnabled())
				logger.debug("Number of transactions: " + schedules.size());

			// The loop walks the list from last to first, so indexes run in reverse list order:
			// with three schedules, list[2] gets 0, list[1] gets 1 and list[0] gets 2.
			for (int i = schedules.size() - 1; i >= 0; i--) {

				DSchedule sched = schedules.get(i);

				// The offset is subtracted from both ends and written back into the DSchedule
				// itself: a start of 1000 with an offset of 200 becomes 800.
				if (m_gpsCompensate) {
					Integer start = sched.getTranStart()
							- Configuration.gpsRollOverOffset();

					Integer end = sched.getTransEnd()
							- Configuration.gpsRollOverOffset();

					if (logger.isDebugEnabled()) {
						logger.debug("Apply GPS offset of "
								+ Configuration.gpsRollOverOffset()
								+ "| to schedule start and/end.");
						logger.debug("Start went from |"
								+ sched.getTranStart() + "| to |"
								+ start + "| and end from |"
								+ sched.getTransEnd() + "| to "
								+ "|" + end + "|");
					}

					sched.setTranStart(start);
					sched.setTransEnd(end);
				}

				KMsg keyTransMsg = toMessage(sched, m_IndexCnt);
				m_Transactions.put(m_IndexCnt++, keyTransMsg);
			}
			// resets the iterator back to the start of the collection
			it = m_Transactions.elements();

			new HashMap<Integer, String>();

			if ((fpSchedules != null)
					&& (fpSchedules.getFingerprints() != null)) {
				// The returned count becomes the next free index, following the schedule entries.
				m_IndexCnt = addKMsgFingerprints(fpSchedules.getFingerprints(),
						m_Transactions, m_IndexCnt);
			}
		}
	}
}
