/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class KeyConfig {
    private int keySerialNo;
    private Boolean enrolmentMode;
    private Integer fingerprintCount;

    public int getKeySerialNo() { return keySerialNo; }
    public void setKeySerialNo(int keySerialNo) { this.keySerialNo = keySerialNo; }
    public Boolean getEnrolmentMode() { return enrolmentMode; }
    public void setEnrolmentMode(Boolean enrolmentMode) { this.enrolmentMode = enrolmentMode; }
    public Integer getFingerprintCount() { return fingerprintCount; }
    public void setFingerprintCount(Integer fingerprintCount) { this.fingerprintCount = fingerprintCount; }
}
