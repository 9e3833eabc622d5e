/*
 * Tells the server that m_Lock's details changed, using the caller's session. execute then prints
 * a fixed marker to standard output and returns true whatever the reply. rollback sends nothing
 * and also returns true.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.daemon.DLock;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class SrmActionLockDetailsUpdated extends SrmAction implements Serializable{

    private static final long serialVersionUID = 20130124L;
    private static final Logger logger = Logger.getLogger(SrmActionOwnerLockChange.class);
    private DLock m_Lock;

    public DLock getLock() {
        return m_Lock;
    }

    public void setLock(DLock m_Lock) {
        this.m_Lock = m_Lock;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        ClientSrmService service = new ClientSrmService(session);
        // The reply is discarded; only an IOException or another exception stops execute from
        // returning true.
        service.lockDetailsUpdated(m_Lock);
        System.out.println("Here");
        return true;
    }

    @Override
    public boolean rollback(GlamSession session) throws IOException {
        return true;
    }
}
