/*
 * Registers a stakeholder through auto-discovery and then confirms it locally. execute sends
 * m_Stakeholder through a fresh session, and a CREATED reply carrying a stakeholder is passed to
 * confirmAutoStakeholder over a factory-made session. Every other reply only logs and returns
 * false. rollback does nothing but return true.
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

public class SrmActionAutoDiscover extends SrmAction implements Serializable{

    private static final long serialVersionUID = 20130124L;
    private static final Logger logger = Logger.getLogger(SrmActionAutoDiscover.class);
    private Stakeholder m_Stakeholder;

    public Stakeholder getStakeholder() {
        return m_Stakeholder;
    }

    public void setStakeholder(Stakeholder m_Stakeholder) {
        this.m_Stakeholder = m_Stakeholder;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        boolean success = false;
        GlamSession authLess = new GlamSession();
        // Only the URL is copied from the caller's session; the other two initialize arguments are
        // null.
        authLess.initialize(null, null, session.getUrl());
        ClientSrmService service = new ClientSrmService(authLess);
        ServiceResult<Stakeholder, ServiceErrorList> result = service.autoDiscover(m_Stakeholder);
        if (result.getResultCode() == StatusCode.CREATED.getStatusCode()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Stakeholder created successfully.");
            }
            // A CREATED reply with no stakeholder body returns false at once, before any
            // confirmation.
            if (result.getResult() == null) {
                return false;
            }
            service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());
            // The confirmation's reply is not checked; reaching this line makes execute return
            // true.
            service.confirmAutoStakeholder(result.getResult());
            success = true;
        } else if (result.getResultCode() == StatusCode.INTERNAL_SERVER_ERROR.getStatusCode()) {
            // A 500 is logged with the service status code, and execute returns false.
            logger.warn("Internal service error received. Service status code: " + result.getServiceResultCode());
            if ("SFC_OK_DUPLICATES".equals(result.getServiceResultCode())) {
                //TODO Add more information to this action.
            }
        } else if (result.getResultCode() == StatusCode.IM_A_TEAPOT.getStatusCode()) {
            logger.error("Could not find an entity required to create share.");
            if (result.getServiceResult() != null) {
                ServiceErrorList list = result.getServiceResult();

                // Lists each field the server reported missing; entries of other error types are
                // skipped.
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
        // Nothing to undo here: rollback sends no request and always returns true.
        return true;
    }
}
