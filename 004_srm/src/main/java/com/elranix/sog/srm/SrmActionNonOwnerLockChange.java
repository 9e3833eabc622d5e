/*
 * Wraps one lock in a serializable action whose execute has a ClientSrmService, built on the given
 * session, broadcast that lock's change from the non-owner side. setLock should come before
 * execute. Rollback does no work and returns true.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.daemon.DLock;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class SrmActionNonOwnerLockChange extends SrmAction
	implements Serializable {

	private static final long serialVersionUID = 20130124L;
	private static final Logger logger = Logger.getLogger(SrmActionOwnerLockChange.class);

	private DLock m_Lock;

	public DLock getLock() {
		return m_Lock;
	}

	public void setLock(DLock lock) {
		m_Lock = lock;
	}

	@Override
	public boolean execute(GlamSession session) throws IOException {
		ClientSrmService service = new ClientSrmService(session);

		service.nonOwnerBroadcastLockChange(m_Lock);
		System.out.println("Here");

		// No outcome is checked, so a failed broadcast can only show up as an exception from the
		// call above.
		return true;
	}

	@Override
	public boolean rollback(GlamSession session) throws IOException {
		// There is nothing to roll back
		return true;
	}
}
