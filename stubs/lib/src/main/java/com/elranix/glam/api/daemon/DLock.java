/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.daemon;

import com.elranix.glam.api.Lock.eLockCommissionState;
import com.elranix.glam.api.Lock.eLockState;

public class DLock implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String lockId;
    private int lockSerialNo;
    private long lockTagId;
    private eLockState lockState;
    private eLockCommissionState lockCommissionState;
    private int type;
    private int lastStatusChange;
    private double lockLongitude;
    private double lockLatitude;
    private Long replacementRfId;
    private Integer replacementSerialNo;
    private String lockDescription;

    public String getLockId() { return lockId; }
    public void setLockId(String lockId) { this.lockId = lockId; }
    public int getLockSerialNo() { return lockSerialNo; }
    public void setLockSerialNo(int lockSerialNo) { this.lockSerialNo = lockSerialNo; }
    public long getLockTagId() { return lockTagId; }
    public void setLockTagId(long lockTagId) { this.lockTagId = lockTagId; }
    public eLockState getLockState() { return lockState; }
    public void setLockState(eLockState lockState) { this.lockState = lockState; }
    public eLockCommissionState getLockCommissionState() { return lockCommissionState; }
    public void setLockCommissionState(eLockCommissionState lockCommissionState) { this.lockCommissionState = lockCommissionState; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getLastStatusChange() { return lastStatusChange; }
    public void setLastStatusChange(int lastStatusChange) { this.lastStatusChange = lastStatusChange; }
    public double getLockLongitude() { return lockLongitude; }
    public void setLockLongitude(double lockLongitude) { this.lockLongitude = lockLongitude; }
    public double getLockLatitude() { return lockLatitude; }
    public void setLockLatitude(double lockLatitude) { this.lockLatitude = lockLatitude; }
    public Long getReplacementRfId() { return replacementRfId; }
    public void setReplacementRfId(Long replacementRfId) { this.replacementRfId = replacementRfId; }
    public Integer getReplacementSerialNo() { return replacementSerialNo; }
    public void setReplacementSerialNo(Integer replacementSerialNo) { this.replacementSerialNo = replacementSerialNo; }
    public String getLockDescription() { return lockDescription; }
    public void setLockDescription(String lockDescription) { this.lockDescription = lockDescription; }
}
