/*
 * Confirms a stakeholder in two rounds. execute first sends m_Stakeholder to confirmStakeholder
 * over the caller's session. If that is ACCEPTED, it sends the stakeholder returned by the server
 * back through confirmOurStakeholder over a factory-made session. Success needs ACCEPTED from both
 * calls. The retry budget starts at INFINITE instead of the default three, and rollback performs
 * no request.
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

public class SrmActionConfirm extends SrmAction implements Serializable{

    private static final long serialVersionUID = 20130124L;
    private static final Logger logger = Logger.getLogger(SrmActionConfirm.class);
    private Stakeholder m_Stakeholder;

    public SrmActionConfirm() {
        // Replaces the base default of 3 before any caller can set its own value.
        m_RetryCount = INFINITE;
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
        ServiceResult<Stakeholder, ServiceErrorList> result = service.confirmStakeholder(m_Stakeholder);
        // Only ACCEPTED moves on; CREATED or OK from the first call leave success false.
        if (result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Confirm with our system the new share.");
            }
            service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());
            Stakeholder theirSh = result.getResult();
            // The server's copy keeps the fields it came back with but takes our shId before it is
            // confirmed locally.
            theirSh.setShId(m_Stakeholder.getShId());
            // Reassigning result means the error branches below only ever see the first call's
            // reply; a second reply other than ACCEPTED returns false without logging.
            result = service.confirmOurStakeholder(theirSh);
            if (result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Share created successfully.");
                }
                success = true;
            }
        } else if (result.getResultCode() == StatusCode.INTERNAL_SERVER_ERROR.getStatusCode()) {
            // Logged at warn with the service status code, and execute returns false.
            logger.warn("Internal service error received. Service status code: " + result.getServiceResultCode());
            if ("SFC_OK_DUPLICATES".equals(result.getServiceResultCode())) {
                //TODO Add more information to this action.
            }
        } else if (result.getResultCode() == StatusCode.IM_A_TEAPOT.getStatusCode()) {
            logger.error("Could not find an entity required to create share.");
            if (result.getServiceResult() != null) {
                ServiceErrorList list = result.getServiceResult();

                // The cast is guarded by the ENTITY_NOT_FOUND type check.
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
        // No undo request is sent; rollback always reports true.
        return true;
    }
}
