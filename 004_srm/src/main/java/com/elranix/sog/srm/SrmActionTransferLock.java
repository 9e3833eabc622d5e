/*
 * Asks the SRM service to transfer the stored lock to a stakeholder, and can undo that transfer by
 * the lock's id. Execute uses the caller's session and returns true only for CREATED, logging
 * details for INTERNAL_SERVER_ERROR and IM_A_TEAPOT. Rollback calls the service's transfer
 * rollback through a new session from the factory, and returns false unless the answer is CREATED
 * or ACCEPTED. setLock must be called before either method.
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

public class SrmActionTransferLock extends SrmAction
	implements Serializable{

	private static final long serialVersionUID = 20130124L;
	private static final Logger logger = Logger.getLogger(SrmActionTransferLock.class);

	private DLock m_Lock;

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

		ServiceResult<SrmLockOperation, ServiceErrorList> result = service.transferLockToStakeholder(m_Lock);

		// OK and ACCEPTED count as failure here; only CREATED makes execute return true.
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
			// Each ENTITY_NOT_FOUND error adds one warning naming its field; other error types are
			// skipped, and the method still returns false.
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
		// Only CREATED or ACCEPTED counts as rolled back.
		boolean success = false;

		// Ignores the session argument and opens its own through GlamSessionFactory.
		ClientSrmService service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());

		// The lock id is read directly, so a null m_Lock throws NullPointerException before any
		// service call.
		ServiceResult<DLock, ServiceErrorList> result = service.transferRollback(m_Lock.getLockId());

		if (result.getResultCode() == StatusCode.CREATED.getStatusCode()
			|| result.getResultCode() ==  StatusCode.ACCEPTED.getStatusCode()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Share created successfully.");
			}
			success = true;
		}

		return success;
	}
}
