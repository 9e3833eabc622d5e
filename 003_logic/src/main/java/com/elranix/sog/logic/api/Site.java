/*
 * Describes a site as an extension of RoutePoint, adding its schema, access-time limits, safety
 * and validation flags, audit pairs of who did something and when, keyholder presence, endpoints
 * and classification. JAXB uses field access, so each private field is marshalled under the
 * element name in its annotation, and the getters and setters only serve Java callers. Every field
 * is a reference type, so any value never set is null and its element is left out of the XML.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Keyholder;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.krest.base.SystemUser;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Site")
public class Site extends RoutePoint {
	/**
	 * schemaId and schema describe the same assignment two ways; setting one does not update the
	 * other, so callers must keep them matching.
	 */
	@XmlElement(name = "schemaId")
	private Integer schemaId;
	@XmlElement(name = "deleted")
	private Boolean deleted;
	@XmlElement(name = "abbreviation")
	private String abbreviation;
	@XmlElement(name = "schema")
	private Schema schema;
	/**
	 * maxAllowedTime and minAllowedTime are independent nullable Integers; nothing here keeps the
	 * minimum at or below the maximum.
	 */
	@XmlElement(name = "maxAllowedTime")
	private Integer maxAllowedTime;
	/**
	 * isUnsafe and isValidated are boxed, so an unset flag reads null rather than false, and
	 * unboxing it in a condition throws NullPointerException.
	 */
	@XmlElement(name = "isUnsafe")
	private Boolean isUnsafe;
	@XmlElement(name = "isValidated")
	private Boolean isValidated;
	/**
	 * Each By field holds a SystemUser and the On field after it holds the matching Integer time
	 * value; the two are set by separate calls.
	 */
	@XmlElement(name = "createdBy")
	private SystemUser createdBy;
	@XmlElement(name = "createdOn")
	private Integer createdOn;
	/**
	 * Two independent validation slots, A and B, each with its own user and time, let a site
	 * record two validations; no code here stops the same user filling both.
	 */
	@XmlElement(name = "validatedByA")
	private SystemUser validatedByA;
	@XmlElement(name = "validatedOnA")
	private Integer validatedOnA;
	@XmlElement(name = "validatedByB")
	private SystemUser validatedByB;
	@XmlElement(name = "validatedOnB")
	private Integer validatedOnB;
	@XmlElement(name = "schemaSetBy")
	private SystemUser schemaSetBy;
	@XmlElement(name = "schemaSetOn")
	private Integer schemaSetOn;
	/**
	 * The last-access pair and the atSite pair are separate Keyholder records with their own
	 * times; setting one leaves the other as it was.
	 */
	@XmlElement(name = "siteLastAccessedBy")
	private Keyholder siteLastAccessedBy;
	@XmlElement(name = "siteLastAccessedOn")
	private Integer siteLastAccessedOn;
	@XmlElement(name = "atSite")
	private Keyholder atSite;
	@XmlElement(name = "atSiteFrom")
	private Integer atSiteFrom;
	/**
	 * Starts null rather than empty, so getEndpoints can return null and JAXB writes no endpoints
	 * wrapper until a list is set.
	 */
	@XmlElementWrapper(name = "endpoints")
	@XmlElement(name = "endpoint")
	private List<Endpoint> endpoints = null;
	@XmlElement(name = "siteNumber")
	private Integer siteNumber;
	@XmlElement(name = "mode")
	private ICommonEnums.eSiteorAssetMode mode;
	@XmlElement(name = "minAllowedTime")
	private Integer minAllowedTime;
	@XmlElement(name = "type")
	private ICommonEnums.eSiteType type;
	@XmlElement(name = "branchCode")
	private String branchCode;
	@XmlElement(name = "keyPowerDownTime")
	private Integer keyPowerDownTime;
	/**
	 * A plain stored Integer; nothing here increments it, so whatever records an access must set
	 * the new count.
	 */
	@XmlElement(name = "siteAccessCount")
	private Integer siteAccessCount;
	@XmlElement(name = "inDisasterMode")
	private Boolean inDisasterMode;

	/**
	 * Getters return fields as stored and setters overwrite them without validation, so a null
	 * argument clears the value.
	 */
	public Integer getSchemaId () {
		return schemaId;
	}

	public void setSchemaId (Integer schemaId) {
		this.schemaId = schemaId;
	}

	public Boolean getDeleted () {
		return deleted;
	}

	public void setDeleted (Boolean deleted) {
		this.deleted = deleted;
	}

	public String getAbbreviation () {
		return abbreviation;
	}

	public void setAbbreviation (String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public Schema getSchema () {
		return schema;
	}

	public void setSchema (Schema schema) {
		this.schema = schema;
	}

	public Integer getMaxAllowedTime () {
		return maxAllowedTime;
	}

	public void setMaxAllowedTime (Integer maxAllowedTime) {
		this.maxAllowedTime = maxAllowedTime;
	}

	public Boolean getIsUnsafe () {
		return isUnsafe;
	}

	public void setIsUnsafe (Boolean isUnsafe) {
		this.isUnsafe = isUnsafe;
	}

	public Boolean getIsValidated () {
		return isValidated;
	}

	public void setIsValidated (Boolean isValidated) {
		this.isValidated = isValidated;
	}

	public SystemUser getCreatedBy () {
		return createdBy;
	}

	public void setCreatedBy (SystemUser createdBy) {
		this.createdBy = createdBy;
	}

	public Integer getCreatedOn () {
		return createdOn;
	}

	public void setCreatedOn (Integer createdOn) {
		this.createdOn = createdOn;
	}

	public SystemUser getValidatedByA () {
		return validatedByA;
	}

	public void setValidatedByA (SystemUser validatedByA) {
		this.validatedByA = validatedByA;
	}

	public Integer getValidatedOnA () {
		return validatedOnA;
	}

	public void setValidatedOnA (Integer validatedOnA) {
		this.validatedOnA = validatedOnA;
	}

	public SystemUser getValidatedByB () {
		return validatedByB;
	}

	public void setValidatedByB (SystemUser validatedByB) {
		this.validatedByB = validatedByB;
	}

	public Integer getValidatedOnB () {
		return validatedOnB;
	}

	public void setValidatedOnB (Integer validatedOnB) {
		this.validatedOnB = validatedOnB;
	}

	public SystemUser getSchemaSetBy () {
		return schemaSetBy;
	}

	public void setSchemaSetBy (SystemUser schemaSetBy) {
		this.schemaSetBy = schemaSetBy;
	}

	public Integer getSchemaSetOn () {
		return schemaSetOn;
	}

	public void setSchemaSetOn (Integer schemaSetOn) {
		this.schemaSetOn = schemaSetOn;
	}

	public Keyholder getSiteLastAccessedBy () {
		return siteLastAccessedBy;
	}

	public void setSiteLastAccessedBy (Keyholder siteLastAccessedBy) {
		this.siteLastAccessedBy = siteLastAccessedBy;
	}

	public Integer getSiteLastAccessedOn () {
		return siteLastAccessedOn;
	}

	public void setSiteLastAccessedOn (Integer siteLastAccessedOn) {
		this.siteLastAccessedOn = siteLastAccessedOn;
	}

	public Keyholder getAtSite () {
		return atSite;
	}

	public void setAtSite (Keyholder atSite) {
		this.atSite = atSite;
	}

	public Integer getAtSiteFrom () {
		return atSiteFrom;
	}

	public void setAtSiteFrom (Integer atSiteFrom) {
		this.atSiteFrom = atSiteFrom;
	}

	public List<Endpoint> getEndpoints () {
		return endpoints;
	}

	/**
	 * The caller's list is stored itself, not copied, so later changes to that list show up in
	 * this site.
	 */
	public void setEndpoints (List<Endpoint> endpoints) {
		this.endpoints = endpoints;
	}

	public Integer getSiteNumber () {
		return siteNumber;
	}

	public void setSiteNumber (Integer siteNumber) {
		this.siteNumber = siteNumber;
	}

	public ICommonEnums.eSiteorAssetMode getMode () {
		return mode;
	}

	public void setMode (ICommonEnums.eSiteorAssetMode mode) {
		this.mode = mode;
	}

	public Integer getMinAllowedTime () {
		return minAllowedTime;
	}

	public void setMinAllowedTime (Integer minAllowedTime) {
		this.minAllowedTime = minAllowedTime;
	}

	public ICommonEnums.eSiteType getType () {
		return type;
	}

	public void setType (ICommonEnums.eSiteType type) {
		this.type = type;
	}

	public String getBranchCode () {
		return branchCode;
	}

	public void setBranchCode (String branchCode) {
		this.branchCode = branchCode;
	}

	public Integer getKeyPowerDownTime () {
		return keyPowerDownTime;
	}

	public void setKeyPowerDownTime (Integer keyPowerDownTime) {
		this.keyPowerDownTime = keyPowerDownTime;
	}

	public Integer getSiteAccessCount () {
		return siteAccessCount;
	}

	public void setSiteAccessCount (Integer siteAccessCount) {
		this.siteAccessCount = siteAccessCount;
	}

	public Boolean getInDisasterMode () {
		return inDisasterMode;
	}

	public void setInDisasterMode (Boolean inDisasterMode) {
		this.inDisasterMode = inDisasterMode;
	}
}
