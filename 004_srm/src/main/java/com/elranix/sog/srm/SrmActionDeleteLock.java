package com.elranix.sog.srm;

import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Unshares m_Lock, then confirms the unshare for m_ShId through a factory session.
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
        service.unShareLockWithStakeholder(m_Lock);
        service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());
        SrmLockOperation op = new SrmLockOperation();
        op.setLockId(m_Lock.getLockId());
        op.setStakeholderId(m_ShId);
        service.confirmUnShareLockWithStakeholder(op);
        return true;
    }

    @Override
    public boolean rollback(GlamSession session) throws IOException {
        // Nothing is undone here; rollback always reports success.
        return true;
    }
}
