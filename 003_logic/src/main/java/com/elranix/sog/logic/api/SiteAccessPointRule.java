/*
 * Describes the rule for one access point at a site as a JAXB data object, combining point and
 * access point ids, the asset, the site, the lock, the asset's descriptive strings, enum settings
 * and a feature list. It both holds a SchemaAsset object and copies asset details such as serial,
 * make and model into flat strings, and nothing here keeps the two in step. The accessors only
 * store and return references; all filling and checking happens in the callers.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Lock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteAccessPointRule")
public class SiteAccessPointRule {
	@XmlElement( name = "pointId" )
	private String pointId;
	@XmlElement( name = "apId" )
	private String apId;
	@XmlElement( name = "assetId" )
	private Integer assetId;
	@XmlElement( name = "site" )
	private Site site;
	/**
	 * Lock comes from the com.elranix.glam.api package, so this object's XML includes that type's
	 * own binding.
	 */
	@XmlElement( name = "lock" )
	private Lock lock;
	@XmlElement( name = "asset" )
	private SchemaAsset asset;
	/**
	 * A flat copy of asset detail stored apart from the asset object above; updating one leaves
	 * the other unchanged.
	 */
	@XmlElement( name = "assetSerial" )
	private String assetSerial;
	@XmlElement( name = "assetMake" )
	private String assetMake;
	@XmlElement( name = "assetModel" )
	private String assetModel;
	@XmlElement( name = "assetAltName" )
	private String assetAltName;
	@XmlElement( name = "assetSerialAlt" )
	private String assetSerialAlt;
	private ICommonEnums.eSiteorAssetMode mode;
	private ICommonEnums.eApEntryType entryType;
	private ICommonEnums.eClearingDevice clearingDevice;
	/**
	 * Each array item is written as a repeated features element; a null array writes no elements
	 * at all.
	 */
	@XmlElement( name = "features" )
	private LogicFeature[] features;

	public String getPointId() {
		return this.pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public String getApId() {
		return this.apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public Integer getAssetId() {
		return this.assetId;
	}

	public void setAssetId(Integer assetId) {
		this.assetId = assetId;
	}

	public Site getSite() {
		return this.site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public Lock getLock() {
		return this.lock;
	}

	public void setLock(Lock lock) {
		this.lock = lock;
	}

	public SchemaAsset getAsset() {
		return this.asset;
	}

	public void setAsset(SchemaAsset asset) {
		this.asset = asset;
	}

	public String getAssetSerial() {
		return this.assetSerial;
	}

	public void setAssetSerial(String assetSerial) {
		this.assetSerial = assetSerial;
	}

	public String getAssetMake() {
		return this.assetMake;
	}

	public void setAssetMake(String assetMake) {
		this.assetMake = assetMake;
	}

	public String getAssetModel() {
		return this.assetModel;
	}

	public void setAssetModel(String assetModel) {
		this.assetModel = assetModel;
	}

	public String getAssetAltName() {
		return this.assetAltName;
	}

	public void setAssetAltName(String assetAltName) {
		this.assetAltName = assetAltName;
	}

	public ICommonEnums.eSiteorAssetMode getMode() {
		return this.mode;
	}

	public void setMode(ICommonEnums.eSiteorAssetMode mode) {
		this.mode = mode;
	}

	public ICommonEnums.eApEntryType getEntryType() {
		return this.entryType;
	}

	public void setEntryType(ICommonEnums.eApEntryType entryType) {
		this.entryType = entryType;
	}

	public ICommonEnums.eClearingDevice getClearingDevice() {
		return this.clearingDevice;
	}

	public void setClearingDevice(ICommonEnums.eClearingDevice clearingDevice) {
		this.clearingDevice = clearingDevice;
	}

	public String getAssetSerialAlt() {
		return this.assetSerialAlt;
	}

	public void setAssetSerialAlt(String assetSerialAlt) {
		this.assetSerialAlt = assetSerialAlt;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to its items show up in this rule.
	 */
	public LogicFeature[] getFeatures() {
		return this.features;
	}

	public void setFeatures(LogicFeature[] features) {
		this.features = features;
	}
}
