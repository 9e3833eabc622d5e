/*
 * Sends one log record. execute passes m_Log to logEvent over the caller's session and returns
 * true for CREATED, OK or ACCEPTED; the reply is typed as an SrmTransaction result. A 500 logs the
 * service status code and a teapot reply logs each missing field. Those two cases, and any other
 * code, return false. rollback sends nothing.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.srm.SrmLog;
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

public class SrmActionLogEvent extends SrmAction implements Serializable{

    private static final long serialVersionUID = 20130124L;
    /**
     * Messages appear under the SrmActionDeleteSchedule logger category.
     */
    private static final Logger logger = Logger.getLogger(SrmActionDeleteSchedule.class);
    private SrmLog m_Log;
    
    

    public SrmLog getLog() {
        return m_Log;
    }

    public void setLog(SrmLog m_Log) {
        this.m_Log = m_Log;
    }

    

    @Override
    public boolean execute(GlamSession session) throws IOException {
        boolean success = false;
        ClientSrmService service = new ClientSrmService(session);
        // setLog should be called first, since m_Log is passed as-is to the service.
        ServiceResult<SrmTransaction, ServiceErrorList> result = service.logEvent(m_Log);
        // Three codes count as delivered, and there is no follow-up confirmation call.
        if (result.getResultCode() == StatusCode.CREATED.getStatusCode() ||
                result.getResultCode() == StatusCode.OK.getStatusCode() ||
                result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Share created successfully.");
            }
            success = true;
        } else if (result.getResultCode() == StatusCode.INTERNAL_SERVER_ERROR.getStatusCode()) {
            // Only a warning with the service code is logged; execute returns false.
            logger.warn("Internal service error received. Service status code: " + result.getServiceResultCode());
            if ("SFC_OK_DUPLICATES".equals(result.getServiceResultCode())) {
                //TODO Add more information to this action.
            }
        } else if (result.getResultCode() == StatusCode.IM_A_TEAPOT.getStatusCode()) {
            logger.error("Could not find an entity required to create share.");
            if (result.getServiceResult() != null) {
                ServiceErrorList list = result.getServiceResult();

                // Lists missing fields from ENTITY_NOT_FOUND entries; the cast relies on that tag.
                for (ServiceError err : list) {
                    if (err.getErrorType() == ServiceError.eServiceErrorType.ENTITY_NOT_FOUND) {
                        EntityNotFoundError enf = (EntityNotFoundError) err;
                        logger.warn("Field not found: " + enf.getFieldName());
                    }
                }
            }
        }
        return success;
    }

    @Override
    public boolean rollback(GlamSession session) throws IOException {
        // There is no request to reverse, so this always returns true.
        return true;
    }
}
