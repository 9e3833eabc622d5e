/*
 * Plain bean for an asset: a nullable Integer id, description text and one eAssetType value, each
 * set and read through getters and setters without checks.
 */
package com.elranix.sog.logic.api;

public class SchemaAssetBase {
	/**
	 * The four asset kinds; assetType stays null until set.
	 */
	public enum eAssetType { LOCK, ATM, SITE, OTHER }
    private Integer assetId;
    private String description;
    private eAssetType assetType;

    public Integer getAssetId() { return assetId; }
    public void setAssetId(Integer assetId) { this.assetId = assetId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public eAssetType getAssetType() { return assetType; }
    public void setAssetType(eAssetType assetType) { this.assetType = assetType; }
}
