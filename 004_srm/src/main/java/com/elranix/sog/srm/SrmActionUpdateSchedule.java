/*
 * Sends the stored SRM transaction to the service as a schedule update, and reports whether the
 * service took it. Execute treats CREATED, OK and ACCEPTED as success, logs details for
 * INTERNAL_SERVER_ERROR and IM_A_TEAPOT, and returns false for any other code. Rollback has
 * nothing to undo and always returns true.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.srm.SrmTransaction;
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

public class SrmActionUpdateSchedule  extends SrmAction
	implements Serializable {

	private static final long serialVersionUID = 201302051241L;

	private static final Logger logger = Logger.getLogger(SrmActionUpdateSchedule.class);

	private SrmTransaction m_Trans;

	public SrmTransaction getTrans() {
		return m_Trans;
	}

	public void setTrans(SrmTransaction trans) {
		m_Trans = trans;
	}
	
	@Override
	public boolean execute(GlamSession session) throws IOException {
		boolean success = false;
		
		ClientSrmService service = new ClientSrmService(session);
		
		// m_Trans is dereferenced unconditionally, so setTrans must be given a non-null
		// transaction before execute, or this throws NullPointerException.
		System.out.println("Unique name: " + m_Trans.getShUniqueId());
		
		ServiceResult<SrmTransaction, ServiceErrorList> result = service.updateSchedule(m_Trans);
		
		// Example: an ACCEPTED result returns true, while INTERNAL_SERVER_ERROR only logs its
		// service status code and returns false.
		if (result.getResultCode() == StatusCode.CREATED.getStatusCode()
			|| result.getResultCode() == StatusCode.OK.getStatusCode()
			|| result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()
			) {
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
			// A null error list skips the loop; each ENTITY_NOT_FOUND entry is cast to
			// EntityNotFoundError so its field name can be logged.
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
