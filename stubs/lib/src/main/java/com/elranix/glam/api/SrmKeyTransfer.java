/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class SrmKeyTransfer {
    private String keyId;
    private String stakeholderId;

    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public String getStakeholderId() { return stakeholderId; }
    public void setStakeholderId(String stakeholderId) { this.stakeholderId = stakeholderId; }
}
