/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.srm;

public class SrmKey implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String keyId;
    private int keySerialNo;
    private String shId;

    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public int getKeySerialNo() { return keySerialNo; }
    public void setKeySerialNo(int keySerialNo) { this.keySerialNo = keySerialNo; }
    public String getShId() { return shId; }
    public void setShId(String shId) { this.shId = shId; }
}
