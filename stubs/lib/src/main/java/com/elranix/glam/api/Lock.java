/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class Lock {
    public enum eLockState {
        UNKNOWN, OPEN, CLOSED;

        public int value() { return ordinal(); }
    }

    public enum eLockCommissionState {
        DISCOVERED, COMMISSIONED, UNCOMMISSIONED;

        public int value() { return ordinal(); }
    }
    private String lockId;

    public String getLockId() { return lockId; }
    public void setLockId(String lockId) { this.lockId = lockId; }
}
