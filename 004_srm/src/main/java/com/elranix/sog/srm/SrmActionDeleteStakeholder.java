/*
 * Removes a stakeholder in two steps. execute calls deleteStakeholder, which takes no argument,
 * over the caller's session. On CREATED, OK or ACCEPTED it sends confirmDeleteStakeholder with
 * m_Stakeholder's shId over a factory-made session. execute returns true only when both replies
 * are one of those three codes. rollback sends the same confirmation regardless of what execute
 * did, and the retry budget starts at 10 instead of 3.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.Stakeholder;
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

public class SrmActionDeleteStakeholder extends SrmAction implements Serializable{

    private static final long serialVersionUID = 20130124L;
    /**
     * Logs go to the SrmActionDeleteSchedule category, not to one named for this class.
     */
    private static final Logger logger = Logger.getLogger(SrmActionDeleteSchedule.class);
    private Stakeholder m_Stakeholder;

    public SrmActionDeleteStakeholder() {
        // Ten tries instead of the base three; decrement counts them down to zero.
        m_RetryCount = 10;
    }
    
    

    public Stakeholder getStakeholder() {
        return m_Stakeholder;
    }

    public void setStakeholder(Stakeholder m_Stakeholder) {
        this.m_Stakeholder = m_Stakeholder;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        boolean success = false;
        ClientSrmService service = new ClientSrmService(session);
        // No stakeholder is passed here; m_Stakeholder is only read for the confirmation's shId.
        ServiceResult<Stakeholder, ServiceErrorList> result = service.deleteStakeholder();
        if (result.getResultCode() == StatusCode.CREATED.getStatusCode() ||
                result.getResultCode() == StatusCode.OK.getStatusCode() ||
                result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Share created successfully.");
            }
            service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());
            // Reassigning result hides the second reply from the error branches, so a refused
            // confirmation returns false without logging.
            result = service.confirmDeleteStakeholder(m_Stakeholder.getShId());
            if (result.getResultCode() == StatusCode.CREATED.getStatusCode() ||
                    result.getResultCode() == StatusCode.OK.getStatusCode() ||
                    result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) {
                success = true;
            }
        } else if (result.getResultCode() == StatusCode.INTERNAL_SERVER_ERROR.getStatusCode()) {
            // Logs the service status code, and execute returns false.
            logger.warn("Internal service error received. Service status code: " + result.getServiceResultCode());
            if ("SFC_OK_DUPLICATES".equals(result.getServiceResultCode())) {
                //TODO Add more information to this action.
            }
        } else if (result.getResultCode() == StatusCode.IM_A_TEAPOT.getStatusCode()) {
            logger.error("Could not find an entity required to create share.");
            if (result.getServiceResult() != null) {
                ServiceErrorList list = result.getServiceResult();

                // Only ENTITY_NOT_FOUND entries are cast and logged.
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
        ClientSrmService service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());
        // The confirmation is sent even when execute never ran or failed, and m_Stakeholder must
        // be set.
        ServiceResult<Stakeholder, ServiceErrorList> result = service.confirmDeleteStakeholder(m_Stakeholder.getShId());
        if (result.getResultCode() == StatusCode.CREATED.getStatusCode() ||
                result.getResultCode() == StatusCode.OK.getStatusCode() ||
                result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) {
            logger.info("Delete stakeholder.");
        }
        // Returns true whatever the reply; an accepted reply is only logged at info.
        return true;
    }
    
    

    
}
