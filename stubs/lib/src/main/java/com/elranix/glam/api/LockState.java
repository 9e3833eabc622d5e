/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class LockState {
    private int timeUpdated;
    private int lockState;
    private int commissionState;
    private int keySerialNo;
    private double longitude;
    private double latitude;

    public int getTimeUpdated() { return timeUpdated; }
    public void setTimeUpdated(int timeUpdated) { this.timeUpdated = timeUpdated; }
    public int getLockState() { return lockState; }
    public void setLockState(int lockState) { this.lockState = lockState; }
    public int getCommissionState() { return commissionState; }
    public void setCommissionState(int commissionState) { this.commissionState = commissionState; }
    public int getKeySerialNo() { return keySerialNo; }
    public void setKeySerialNo(int keySerialNo) { this.keySerialNo = keySerialNo; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
}
