/*
 * Holds only an asset id and a description, the same two fields SchemaAssetBase carries, without
 * its asset type.
 */
package com.elranix.sog.logic.api;

public class SchemaAssetMinimal {
    private Integer assetId;
    private String description;

    public Integer getAssetId() { return assetId; }
    public void setAssetId(Integer assetId) { this.assetId = assetId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
