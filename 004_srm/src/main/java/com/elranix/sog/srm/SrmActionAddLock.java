/*
 * Shares a lock with a stakeholder. execute asks the server behind the caller's session to share
 * m_Lock, and on CREATED reports the share through a second session built by
 * GlamSession.GlamSessionFactory, tagged with the lock id and m_ShId. Other replies only log and
 * return false. rollback reports the share as failed through a factory session. Both methods read
 * m_Lock, so setLock must be called before either runs, and m_ShId should be set too, since it
 * goes into every operation sent through the factory session.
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

public class SrmActionAddLock extends SrmAction implements Serializable{

    private static final long serialVersionUID = 20130124L;
    private static final Logger logger = Logger.getLogger(SrmActionAddLock.class);
    private DLock m_Lock;
    private String m_ShId;

   

    public SrmActionAddLock() {
       
    }

    public DLock getLock() {
        return m_Lock;
    }

    public void setLock(DLock m_Lock) {
        this.m_Lock = m_Lock;
    }

    public String getShId() {
        return m_ShId;
    }

    public void setShId(String m_ShId) {
        this.m_ShId = m_ShId;
    }
    
    

    @Override
    public boolean execute(GlamSession session) throws IOException {


        boolean success = false;
        ClientSrmService service = new ClientSrmService(session);
        ServiceResult<SrmLockOperation, ServiceErrorList> result = service.shareLockWithStakeholder(m_Lock);
        // Only CREATED counts; OK, ACCEPTED or any other code skip the confirmation and leave
        // success false.
        if (result.getResultCode() == StatusCode.CREATED.getStatusCode()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Share created successfully.");
            }
            service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());
            SrmLockOperation op = new SrmLockOperation();
            op.setLockId(m_Lock.getLockId());
            op.setStakeholderId(m_ShId);
            // The reply to this confirmation is not read; once the call returns without an
            // exception, execute reports true.
            service.confirmLockSharedWithStakeholder(op);
            success = true;
        } else if (result.getResultCode() == StatusCode.INTERNAL_SERVER_ERROR.getStatusCode()) {
            // A 500 is logged with the service's own status code, and execute returns false.
            logger.warn("Internal service error received. Service status code: " + result.getServiceResultCode());
            if ("SFC_OK_DUPLICATES".equals(result.getServiceResultCode())) {
                //TODO Add more information to this action.
            }
        } else if (result.getResultCode() == StatusCode.IM_A_TEAPOT.getStatusCode()) {
            logger.error("Could not find an entity required to create share.");
            if (result.getServiceResult() != null) {
                ServiceErrorList list = result.getServiceResult();

                // Only ENTITY_NOT_FOUND entries are logged; the cast depends on that type tag
                // matching an EntityNotFoundError.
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
        SrmLockOperation op = new SrmLockOperation();
        op.setLockId(m_Lock.getLockId());
        op.setStakeholderId(m_ShId);
        // The reply is ignored, and rollback returns true whatever the server answers.
        service.failedLockSharedWithStakeholder(op);
        return true;
    }
}
