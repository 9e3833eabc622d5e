/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class SrmLockOperation {
    private String lockId;
    private String stakeholderId;
    private String state;

    public String getLockId() { return lockId; }
    public void setLockId(String lockId) { this.lockId = lockId; }
    public String getStakeholderId() { return stakeholderId; }
    public void setStakeholderId(String stakeholderId) { this.stakeholderId = stakeholderId; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
}
