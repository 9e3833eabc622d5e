/*
 * A SogTransMan built with its own TransactionService over the given session that always reports
 * no transactions and ignores fetch().
 */
package com.elranix.sog.protocol.sog;

import com.elranix.sog.client.service.TransactionService;
import com.elranix.sog.client.session.GlamSession;

public class InvalidTransactionManager extends SogTransMan {

    public InvalidTransactionManager(GlamSession session, int keySerial) {
        super(session, new TransactionService(session), keySerial);
    }

    @Override
    public boolean hasTransactions() {
        return false;
    }

    @Override
    public void fetch() {

    }
}
