/*
 * Links a numbered asset and a point id to its Site and SchemaAsset objects plus mode and entry
 * type, as a JAXB data object. Accessors only store and return references and enforce nothing.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteAsset")
public class SiteAsset
{
	@XmlElement( name = "assetId" )
	private Integer assetId;
	@XmlElement( name = "pointId" )
	private String pointId;
	/**
	 * Unannotated, but field access still writes these four under their field names (site, asset,
	 * mode, entryType), the same as the annotated fields above.
	 */
	private Site site;
	private SchemaAsset asset;
	private ICommonEnums.eSiteorAssetMode mode;
	private ICommonEnums.eApEntryType entryType;

	/**
	 * assetId and the asset object are set separately; nothing checks that they refer to the same
	 * asset.
	 */
	public Integer getAssetId() {
		return this.assetId;
	}

	public void setAssetId(Integer assetId) {
		this.assetId = assetId;
	}

	public String getPointId() {
		return this.pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public Site getSite() {
		return this.site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public SchemaAsset getAsset() {
		return this.asset;
	}

	public void setAsset(SchemaAsset asset) {
		this.asset = asset;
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
}
