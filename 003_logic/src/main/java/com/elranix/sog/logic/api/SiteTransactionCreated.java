/*
 * Carries the identifiers returned when a site transaction is created: the transaction, the access
 * point, the user and the asset number. It declares no @XmlRootElement, so JAXB marshals it only
 * as a nested element or inside a JAXBElement.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlElement;

public class SiteTransactionCreated
{
	@XmlElement( name = "siteTransactionId" )
	private String siteTransactionId;
	@XmlElement( name = "accessPointId" )
	private String accessPointId;
	@XmlElement( name = "userId" )
	private String userId;
	/**
	 * The only numeric id here; the other three are strings.
	 */
	@XmlElement( name = "assetId" )
	private Integer assetId;

	public String getSiteTransactionId() {
		return this.siteTransactionId;
	}

	public void setSiteTransactionId(String siteTransactionId) {
		this.siteTransactionId = siteTransactionId;
	}

	public String getAccessPointId() {
		return this.accessPointId;
	}

	public void setAccessPointId(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Integer getAssetId() {
		return this.assetId;
	}

	public void setAssetId(Integer assetId) {
		this.assetId = assetId;
	}
}
