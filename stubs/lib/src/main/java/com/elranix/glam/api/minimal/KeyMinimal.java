/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.minimal;

public class KeyMinimal {
    private String keyId;
    private int keySerialNo;

    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public int getKeySerialNo() { return keySerialNo; }
    public void setKeySerialNo(int keySerialNo) { this.keySerialNo = keySerialNo; }
}
