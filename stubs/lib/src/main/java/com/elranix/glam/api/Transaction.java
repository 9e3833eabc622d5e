/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class Transaction {
    private String transId;
    private String keyId;
    private String lockId;
    private Integer transStart;
    private Integer transEnd;

    public String getTransId() { return transId; }
    public void setTransId(String transId) { this.transId = transId; }
    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public String getLockId() { return lockId; }
    public void setLockId(String lockId) { this.lockId = lockId; }
    public Integer getTransStart() { return transStart; }
    public void setTransStart(Integer transStart) { this.transStart = transStart; }
    public Integer getTransEnd() { return transEnd; }
    public void setTransEnd(Integer transEnd) { this.transEnd = transEnd; }
}
