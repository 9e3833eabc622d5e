/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class EventLogStaticLock {
    private int keySerialNo;
    private int loggedTime;
    private int notificationId;
    private int lockSerialNo;
    private long lockRfId;
    private String accessPointId;
    private String keyholderId;
    private double latitude;
    private double longitude;

    public int getKeySerialNo() { return keySerialNo; }
    public void setKeySerialNo(int keySerialNo) { this.keySerialNo = keySerialNo; }
    public int getLoggedTime() { return loggedTime; }
    public void setLoggedTime(int loggedTime) { this.loggedTime = loggedTime; }
    public int getNotificationId() { return notificationId; }
    public void setNotificationId(int notificationId) { this.notificationId = notificationId; }
    public int getLockSerialNo() { return lockSerialNo; }
    public void setLockSerialNo(int lockSerialNo) { this.lockSerialNo = lockSerialNo; }
    public long getLockRfId() { return lockRfId; }
    public void setLockRfId(long lockRfId) { this.lockRfId = lockRfId; }
    public String getAccessPointId() { return accessPointId; }
    public void setAccessPointId(String accessPointId) { this.accessPointId = accessPointId; }
    public String getKeyholderId() { return keyholderId; }
    public void setKeyholderId(String keyholderId) { this.keyholderId = keyholderId; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
}
