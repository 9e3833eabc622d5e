/*
 * Mutable holder pairing a short index with a LockRule. The no-argument constructor leaves index
 * at 0 and lock null until the setters are called.
 */
package com.elranix.sog.protocol.sog;

import com.elranix.sog.logic.api.LockRule;

public class LookupLock {
    private short index;
    private LockRule lock;

    public LookupLock(short index, LockRule lock) {
        this.index = index;
        this.lock = lock;
    }

    public LookupLock() {
    }

    public short getIndex() {
        return index;
    }

    public void setIndex(short index) {
        this.index = index;
    }

    public LockRule getLock() {
        return lock;
    }

    public void setLock(LockRule lock) {
        this.lock = lock;
    }

}
