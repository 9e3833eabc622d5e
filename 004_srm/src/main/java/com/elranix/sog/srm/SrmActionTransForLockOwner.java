/*
 * Creates an SRM transaction for the lock owner, then sends each schedule of the returned
 * transaction back to the service as a confirmation update. Execute first submits m_Trans using
 * the caller's session. On CREATED, OK or ACCEPTED it opens a new session from the factory, stamps
 * each returned schedule with the transaction's id and updates it. The result is true only when
 * the creation succeeded and both the returned transaction and its schedule list are non-null; the
 * confirmation updates never change it. Rollback does nothing.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.srm.SrmSchedule;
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

public class SrmActionTransForLockOwner extends SrmAction
	implements Serializable {

	private static final long serialVersionUID = 20130124L;
	private static final Logger logger = Logger.getLogger(SrmActionTransForLockOwner.class);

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

		if (logger.isDebugEnabled()) {
			logger.debug("Unique name: " + m_Trans.getShUniqueId());
		}

		ServiceResult<SrmTransaction, ServiceErrorList> result = service.lockOwnerCreateTransaction(m_Trans);

		if (result.getResultCode() == StatusCode.CREATED.getStatusCode()
			|| result.getResultCode() == StatusCode.OK.getStatusCode()
			|| result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()
			) {
			if (logger.isDebugEnabled()) {
				logger.debug("Schedule created successfully.");
			}

			// The confirmation updates go through a fresh session from GlamSessionFactory, not the
			// session passed to execute.
			service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());

			SrmTransaction trans = result.getResult();

			if (trans != null) {
				if (trans.getSchedules() != null) {
					for (SrmSchedule sched : trans.getSchedules()){
						// Copies the id from the returned transaction onto each schedule before
						// its update request is sent.
						sched.setTransId(trans.getTransId()); 
						logger.debug ("Schedule confirmation: " + sched.getScheduleConfirmation());
						ServiceResult<SrmSchedule, ServiceErrorList> schedResult = service.updateScheduleConfirmation(sched);

						// A failed confirmation update is not acted upon
						if (schedResult.getResultCode() == StatusCode.CREATED.getStatusCode()
								|| schedResult.getResultCode() == StatusCode.OK.getStatusCode()
								|| schedResult.getResultCode() == StatusCode.ACCEPTED.getStatusCode() 
								) {
							if (logger.isDebugEnabled()) {
								logger.debug("Schedule confirmation updated successfully.");
							}
						} //end if
					} //end for

					// Reached even when the schedule list is empty or every update failed: three
					// schedules with the second update rejected still give true.
					success = true;
				} else {
					logger.warn("Schedules returned was NULL.");
				}// end if/else not null
			} else {
				logger.warn("Transaction returned was NULL.");
			}// end if/else not null
		} else if (result.getResultCode() == StatusCode.INTERNAL_SERVER_ERROR.getStatusCode()) {
			logger.warn("Internal service error received. Service status code: " + result.getServiceResultCode());
			if ("SFC_OK_DUPLICATES".equals(result.getServiceResultCode())) {
			}
		} else if (result.getResultCode() == StatusCode.IM_A_TEAPOT.getStatusCode()) {
			// Problem with a relationship.
			logger.error("Could not find an entity required to create share.");
			// Only an IM_A_TEAPOT result has its error list examined; INTERNAL_SERVER_ERROR and
			// unrecognised codes leave success false.
			if (result.getServiceResult() != null) {
				ServiceErrorList list = result.getServiceResult();
				for (ServiceError err: list) {
					if (err.getErrorType() == ServiceError.eServiceErrorType.ENTITY_NOT_FOUND) {
						EntityNotFoundError enf = (EntityNotFoundError)err;
						logger.warn("Field not found: " + enf.getFieldName());
					}
				}
			}
		} // end if result not ok

		return success;
	}

	@Override
	public boolean rollback(GlamSession session) throws IOException {
		// There is nothing to roll back
		return true;
	}
}
