/*
 * Base for serializable steps that each run execute against a session and pair it with a rollback
 * step, both reporting success as a boolean. Each action carries a retry budget, three by default.
 */
package com.elranix.sog.srm;

import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;
import java.io.Serializable;

@SuppressWarnings("ClassWithoutLogger")
public abstract class SrmAction implements Serializable {

    // A negative retry count is never decremented, so the action is retried without limit.
    public static final int INFINITE = -1;
    protected int m_RetryCount = 3;
    

    abstract public boolean execute(GlamSession gs) throws IOException;

    abstract public boolean rollback(GlamSession gs) throws IOException;

    /**
     * Stops at zero, so a count of 0 stays 0 on further calls.
     */
    public void decrement() {
        if (m_RetryCount > 0) {
            m_RetryCount--;
        }
    }
    
    public int getRetryCount() {
        return m_RetryCount;
    }

    public void setRetryCount(int m_RetryCount) {
        this.m_RetryCount = m_RetryCount;
    }
}
