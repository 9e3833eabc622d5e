/*
 * Holds the details of one ATM at a site as a JAXB data object. Because access is by field, the
 * annotated private fields, not the getters, are written to XML, each under the element name
 * shown. Its IEndpointSerial serial is the porId field itself, so the serial accessors and the
 * porId accessors read and write the same value.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteATM")
public class SiteATM implements IEndpointSerial {
	@XmlElement( name = "siteNumber" )
	private Integer siteNumber;
	@XmlElement( name = "porId" )
	private String porId;
	@XmlElement( name = "siteName" )
	private String siteName;
	@XmlElement( name = "atmName" )
	private String atmName;
	@XmlElement( name = "routeId" )
	private Integer routeId;
	@XmlElement( name = "routeDescription" )
	private String routeDescription;
	/**
	 * A Boolean wrapper, so a missing element leaves it null rather than false; callers must
	 * handle all three states.
	 */
	@XmlElement( name = "isDeleted" )
	private Boolean isDeleted;

	public Integer getSiteNumber() {
		return this.siteNumber;
	}

	public void setSiteNumber(Integer siteNumber) {
		this.siteNumber = siteNumber;
	}
	
	public String getPorId() {
		return this.porId;
	}
	
	public void setPorId(String porId) {
		this.porId = porId;
	}
	
	public String getSiteName() {
		return this.siteName;
	}
	
	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}
	
	public String getAtmName() {
		return this.atmName;
	}
	
	public void setAtmName(String atmName) {
		this.atmName = atmName;
	}
	
	public Integer getRouteId() {
		return this.routeId;
	}
	
	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}
	
	public String getRouteDescription() {
		return this.routeDescription;
	}
	
	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}
	
	public Boolean getIsDeleted() {
		return this.isDeleted;
	}
	
	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * Aliases porId: a value given to setAssetSerial comes back from getPorId, and the reverse,
	 * because no separate serial field exists.
	 */
	@Override
	public String getAssetSerial() {
		return this.porId;
	}

	@Override
	public void setAssetSerial(String value) {
		this.porId = value;
	}
}
