package com.elranix.sog.logic.batch;

import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.sog.logic.api.SchemaAssetMinimal;
import com.elranix.sog.logic.api.SiteMinimal;

/**
 * Holds plain ids next to summary objects for the same asset, site and keyholder. Nothing keeps
 * them in step: setting asset leaves assetId unchanged, so callers must set both.
 */
public class BulkScheduleRowSuccess {
	private String siteTransactionId;
	/**
	 * The only id held as an Integer; the other ids here are Strings.
	 */
	private Integer assetId;
	private String userId;
	private String accessPointId;
	private SchemaAssetMinimal asset;
	private SiteMinimal site;
	/**
	 * Any UserMinimal fits here, including a UserFingerprintMinimal built by fromKeyholder.
	 */
	private UserMinimal keyholder;
	

	/**
	 * @return the siteTransactionId
	 */
	public String getSiteTransactionId() {
		return siteTransactionId;
	}
	/**
	 * @param siteTransactionId the siteTransactionId to set
	 */
	public void setSiteTransactionId(String siteTransactionId) {
		this.siteTransactionId = siteTransactionId;
	}
	/**
	 * @return the assetId
	 */
	public Integer getAssetId() {
		return assetId;
	}
	/**
	 * @param assetId the assetId to set
	 */
	public void setAssetId(Integer assetId) {
		this.assetId = assetId;
	}
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @return the accessPointId
	 */
	public String getAccessPointId() {
		return accessPointId;
	}
	/**
	 * @param accessPointId the accessPointId to set
	 */
	public void setAccessPointId(String accessPointId) {
		this.accessPointId = accessPointId;
	}
	/**
	 * @return the asset
	 */
	public SchemaAssetMinimal getAsset() {
		return asset;
	}
	/**
	 * @param asset the asset to set
	 */
	public void setAsset(SchemaAssetMinimal asset) {
		this.asset = asset;
	}
	/**
	 * @return the site
	 */
	public SiteMinimal getSite() {
		return site;
	}
	/**
	 * @param site the site to set
	 */
	public void setSite(SiteMinimal site) {
		this.site = site;
	}
	/**
	 * @return the keyholder
	 */
	public UserMinimal getKeyholder() {
		return keyholder;
	}
	/**
	 * @param keyholder the keyholder to set
	 */
	public void setKeyholder(UserMinimal keyholder) {
		this.keyholder = keyholder;
	}
		
}
