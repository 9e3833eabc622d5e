/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.daemon;

public class DEventLogStaticLock {
    public enum eLogAction { USE_LOCK_RF, USE_LOCK_SERIAL }
    private int keySerialNo;
    private int loggedTime;
    private int notificationId;
    private double latitude;
    private double longitude;
    private long lockRfId;
    private int lockSerialNo;
    private String keyholderId;
    private String keyId;
    private eLogAction logaction;

    public int getKeySerialNo() { return keySerialNo; }
    public void setKeySerialNo(int keySerialNo) { this.keySerialNo = keySerialNo; }
    public int getLoggedTime() { return loggedTime; }
    public void setLoggedTime(int loggedTime) { this.loggedTime = loggedTime; }
    public int getNotificationId() { return notificationId; }
    public void setNotificationId(int notificationId) { this.notificationId = notificationId; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public long getLockRfId() { return lockRfId; }
    public void setLockRfId(long lockRfId) { this.lockRfId = lockRfId; }
    public int getLockSerialNo() { return lockSerialNo; }
    public void setLockSerialNo(int lockSerialNo) { this.lockSerialNo = lockSerialNo; }
    public String getKeyholderId() { return keyholderId; }
    public void setKeyholderId(String keyholderId) { this.keyholderId = keyholderId; }
    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public eLogAction getLogaction() { return logaction; }
    public void setLogaction(eLogAction logaction) { this.logaction = logaction; }

    @Override
    public String toString() {
        return "DEventLogStaticLock [key=" + keySerialNo + ", event=" + notificationId + ", time=" + loggedTime
                + ", lock=" + lockSerialNo + "/" + lockRfId + ", keyholder=" + keyholderId + "]";
    }
}
