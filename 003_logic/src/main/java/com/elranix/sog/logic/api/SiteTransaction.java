/*
 * Plain bean for one site transaction. It holds the ids of the transaction, access point, user and
 * asset, an operation, a start and end, an optional area given by latitude, longitude and radius,
 * a job card and a reason. Every field is a wrapper or reference that stays null until set, and
 * the setters store values without checks, so every reader must handle null.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.GenericReason;

public class SiteTransaction {
	/**
	 * The four operations a site transaction can carry; operation stays null until set.
	 */
	public enum eSiteOperation { ACCESS, ACCESS_COMMISSION, SYNC_SITE, LATCH_REPLACEMENT }
    private String siteTransactionId;
    private String accessPointId;
    private String userId;
    private Integer assetId;
    private eSiteOperation operation;
    private Integer keyPowerDownTime;
    private Integer start;
    private Integer end;
    /**
     * Area radius. GlamService.nearAnySite compares it with the great-circle distance in metres
     * (Earth radius 6371000 m) from the key's reported position. It counts a transaction as near
     * when any of radius, latitude or longitude is null.
     */
    private Double radius;
    private Double longitude;
    private Double latitude;
    private String jobCard;
    /**
     * reasonId and reason are separate fields; nothing here keeps them in step, so setting one
     * leaves the other as it was.
     */
    private Integer reasonId;
    private GenericReason reason;
    /**
     * Nullable Integer count with no range check; zero and null are distinct values.
     */
    private Integer siteAccessCount;

    public String getSiteTransactionId() { return siteTransactionId; }
    public void setSiteTransactionId(String siteTransactionId) { this.siteTransactionId = siteTransactionId; }
    public String getAccessPointId() { return accessPointId; }
    public void setAccessPointId(String accessPointId) { this.accessPointId = accessPointId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public Integer getAssetId() { return assetId; }
    public void setAssetId(Integer assetId) { this.assetId = assetId; }
    public eSiteOperation getOperation() { return operation; }
    public void setOperation(eSiteOperation operation) { this.operation = operation; }
    public Integer getKeyPowerDownTime() { return keyPowerDownTime; }
    public void setKeyPowerDownTime(Integer keyPowerDownTime) { this.keyPowerDownTime = keyPowerDownTime; }
    public Integer getStart() { return start; }
    public void setStart(Integer start) { this.start = start; }
    public Integer getEnd() { return end; }
    public void setEnd(Integer end) { this.end = end; }
    public Double getRadius() { return radius; }
    public void setRadius(Double radius) { this.radius = radius; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public String getJobCard() { return jobCard; }
    public void setJobCard(String jobCard) { this.jobCard = jobCard; }
    public Integer getReasonId() { return reasonId; }
    public void setReasonId(Integer reasonId) { this.reasonId = reasonId; }
    public GenericReason getReason() { return reason; }
    public void setReason(GenericReason reason) { this.reason = reason; }
    public Integer getSiteAccessCount() { return siteAccessCount; }
    public void setSiteAccessCount(Integer siteAccessCount) { this.siteAccessCount = siteAccessCount; }
}
