/*
 * Asks the SRM service to replace a latch with the stored lock, and turns the status code it
 * returns into a true or false result. Only CREATED counts as success. INTERNAL_SERVER_ERROR and
 * IM_A_TEAPOT are logged with extra detail, and any other code returns false without logging. The
 * constructor sets the action to retry without limit, and rollback has nothing to undo.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class SrmActionReplaceLatch extends SrmAction
	implements Serializable {

	private static final long serialVersionUID = 20130124L;
	private static final Logger logger = Logger.getLogger(SrmActionReplaceLatch.class);

	private DLock m_Lock;

	public SrmActionReplaceLatch() {
		// Overwrites the inherited m_RetryCount with INFINITE; actions here without a constructor
		// keep whatever value they inherit.
		m_RetryCount = INFINITE;
	}

	public DLock getLock() {
		return m_Lock;
	}

	public void setLock(DLock lock) {
		m_Lock = lock;
	}

	@Override
	public boolean execute(GlamSession session) throws IOException {
		boolean success = false;

		ClientSrmService service = new ClientSrmService(session);

		ServiceResult<SrmLockOperation, ServiceErrorList> result = service.replaceLatch(m_Lock);

		// Example: CREATED sets success to true, while OK or ACCEPTED match no branch below and
		// the method returns false.
		if (result.getResultCode() == StatusCode.CREATED.getStatusCode()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Share created successfully.");
			}
			success = true;
		} else if (result.getResultCode() == StatusCode.INTERNAL_SERVER_ERROR.getStatusCode()) {
			logger.warn("Internal service error received. Service status code: " + result.getServiceResultCode());
			if ("SFC_OK_DUPLICATES".equals(result.getServiceResultCode())) {
			}
		} else if (result.getResultCode() == StatusCode.IM_A_TEAPOT.getStatusCode()) {
			// Problem with a relationship.
			logger.error("Could not find an entity required to create share.");
			// Example: an IM_A_TEAPOT result carrying two errors, one of them ENTITY_NOT_FOUND,
			// logs one field warning and returns false. The cast depends on every ENTITY_NOT_FOUND
			// error being an EntityNotFoundError, or it throws ClassCastException.
			if (result.getServiceResult() != null) {
				ServiceErrorList list = result.getServiceResult();
				for (ServiceError err: list) {
					if (err.getErrorType() == ServiceError.eServiceErrorType.ENTITY_NOT_FOUND) {
						EntityNotFoundError enf = (EntityNotFoundError)err;
						logger.warn("Field not found: " + enf.getFieldName());
					}
				}
			}
		}

		return success;
	}

	@Override
	public boolean rollback(GlamSession session) throws IOException {
		// There is nothing to roll back
		return true;
	}
}
