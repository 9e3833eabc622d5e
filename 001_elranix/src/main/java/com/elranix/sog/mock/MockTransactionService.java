/*
 * Test double whose lookups ignore their arguments: the fingerprint query returns a freshly
 * constructed FingerprintSchedule and the latest-transactions query a new empty list, never null.
 */
package com.elranix.sog.mock;

import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.sog.client.service.TransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.FingerprintSchedule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MockTransactionService extends TransactionService {

	public MockTransactionService() {
		// Only the base constructor needs a session; neither override uses it.
		super(new GlamSession());
		
	}
	
	@Override
	public FingerprintSchedule findKeyTransactionsByFingerprint(byte[] fingerData, int keySerialNo) throws IOException  {
		
		FingerprintSchedule tmp = new FingerprintSchedule();
		
		return tmp;
		
	}

	@Override
	public List<DSchedule> findLatestKeyTransactionsBySerial(int keySerialNo) throws IOException {
		List<DSchedule> empty = new ArrayList<DSchedule>();
		
	    return empty;
	}

}
