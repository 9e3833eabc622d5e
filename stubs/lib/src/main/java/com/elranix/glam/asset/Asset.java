/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.asset;

public class Asset {
    private String assetId;
    private String description;

    public String getAssetId() { return assetId; }
    public void setAssetId(String assetId) { this.assetId = assetId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
