/*
 * The two requests go out in a fixed order: the unshare through the caller's session, then the
 * confirmation through a new session from GlamSession.GlamSessionFactory. No reply is logged and
 * error lists are never read. rollback sends nothing, and the retry budget stays at the default
 * three.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Unshares m_Lock, then confirms the unshare for m_ShId through a factory session. It succeeds
 * only when both are accepted.
 */
public class SrmActionDeleteLock extends SrmAction implements Serializable{

    private static final long serialVersionUID = 20130124L;
    private static final Logger logger = Logger.getLogger(SrmActionDeleteLock.class);
    private DLock m_Lock;
    private String m_ShId;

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
        // When the unshare is refused, no confirmation is sent and execute returns false.
        if (accepted(service.unShareLockWithStakeholder(m_Lock))) {
            service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());
            SrmLockOperation op = new SrmLockOperation();
            // m_Lock must be set before execute; its lock id and m_ShId identify the operation
            // being confirmed.
            op.setLockId(m_Lock.getLockId());
            op.setStakeholderId(m_ShId);
            success = accepted(service.confirmUnShareLockWithStakeholder(op));
        }
        return success;
    }

    /**
     * OK, CREATED and ACCEPTED count as done, as for the other deletes.
     */
    private static boolean accepted(ServiceResult<SrmLockOperation, ServiceErrorList> result) {
        // Any other code, for example 500, gives false, and the result's error list is not read.
        return result.getResultCode() == StatusCode.CREATED.getStatusCode()
                || result.getResultCode() == StatusCode.OK.getStatusCode()
                || result.getResultCode() == StatusCode.ACCEPTED.getStatusCode();
    }

    @Override
    public boolean rollback(GlamSession session) throws IOException {
        // Nothing to reverse, so this always returns true.
        return true;
    }
}
