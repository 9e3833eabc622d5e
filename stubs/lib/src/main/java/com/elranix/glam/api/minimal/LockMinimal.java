/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.minimal;

public class LockMinimal {
    private String lockId;
    private int lockSerialNo;

    public String getLockId() { return lockId; }
    public void setLockId(String lockId) { this.lockId = lockId; }
    public int getLockSerialNo() { return lockSerialNo; }
    public void setLockSerialNo(int lockSerialNo) { this.lockSerialNo = lockSerialNo; }
}
