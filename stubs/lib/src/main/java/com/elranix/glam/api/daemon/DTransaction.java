/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.daemon;

public class DTransaction {
    private String transId;
    private int lockSerialNo;
    private long lockRfId;
    private Integer tranStart;
    private Integer transEnd;

    public String getTransId() { return transId; }
    public void setTransId(String transId) { this.transId = transId; }
    public int getLockSerialNo() { return lockSerialNo; }
    public void setLockSerialNo(int lockSerialNo) { this.lockSerialNo = lockSerialNo; }
    public long getLockRfId() { return lockRfId; }
    public void setLockRfId(long lockRfId) { this.lockRfId = lockRfId; }
    public Integer getTranStart() { return tranStart; }
    public void setTranStart(Integer tranStart) { this.tranStart = tranStart; }
    public Integer getTransEnd() { return transEnd; }
    public void setTransEnd(Integer transEnd) { this.transEnd = transEnd; }
}
