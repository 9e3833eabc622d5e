/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.srm;

public class SrmLog implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String shUniqueId;
    private String lockId;
    private int loggedTime;
    private int notificationId;

    public String getShUniqueId() { return shUniqueId; }
    public void setShUniqueId(String shUniqueId) { this.shUniqueId = shUniqueId; }
    public String getLockId() { return lockId; }
    public void setLockId(String lockId) { this.lockId = lockId; }
    public int getLoggedTime() { return loggedTime; }
    public void setLoggedTime(int loggedTime) { this.loggedTime = loggedTime; }
    public int getNotificationId() { return notificationId; }
    public void setNotificationId(int notificationId) { this.notificationId = notificationId; }
}
