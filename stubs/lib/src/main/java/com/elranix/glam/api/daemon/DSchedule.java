/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.daemon;

import com.elranix.glam.api.IShareLockEnums.eScheduleOperation;

public class DSchedule {
    private int lockSerialNo;
    private long lockRfId;
    private String lockDescription;
    private eScheduleOperation scheduleOperation;
    private Integer tranStart;
    private Integer transEnd;
    private Double radius;
    private Double latitude;
    private Double longitude;
    private double lockLatitude;
    private double lockLongitude;
    private String jobCard;
    private int sequence;
    private String objHolderId;

    public int getLockSerialNo() { return lockSerialNo; }
    public void setLockSerialNo(int lockSerialNo) { this.lockSerialNo = lockSerialNo; }
    public long getLockRfId() { return lockRfId; }
    public void setLockRfId(long lockRfId) { this.lockRfId = lockRfId; }
    public String getLockDescription() { return lockDescription; }
    public void setLockDescription(String lockDescription) { this.lockDescription = lockDescription; }
    public eScheduleOperation getScheduleOperation() { return scheduleOperation; }
    public void setScheduleOperation(eScheduleOperation scheduleOperation) { this.scheduleOperation = scheduleOperation; }
    public Integer getTranStart() { return tranStart; }
    public void setTranStart(Integer tranStart) { this.tranStart = tranStart; }
    public Integer getTransEnd() { return transEnd; }
    public void setTransEnd(Integer transEnd) { this.transEnd = transEnd; }
    public Double getRadius() { return radius; }
    public void setRadius(Double radius) { this.radius = radius; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public double getLockLatitude() { return lockLatitude; }
    public void setLockLatitude(double lockLatitude) { this.lockLatitude = lockLatitude; }
    public double getLockLongitude() { return lockLongitude; }
    public void setLockLongitude(double lockLongitude) { this.lockLongitude = lockLongitude; }
    public String getJobCard() { return jobCard; }
    public void setJobCard(String jobCard) { this.jobCard = jobCard; }
    public int getSequence() { return sequence; }
    public void setSequence(int sequence) { this.sequence = sequence; }
    public String getObjHolderId() { return objHolderId; }
    public void setObjHolderId(String objHolderId) { this.objHolderId = objHolderId; }
}
