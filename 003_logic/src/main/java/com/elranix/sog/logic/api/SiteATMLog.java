/*
 * Records one opened or closed event for a site's ATM as a JAXB data object, with its notification
 * and confirmation state, event times, asset, access point, site, ATM, user and box identifiers.
 * The three nested enums bind to XML by constant name, and their fromValue methods parse those
 * names back. The fields are plain values with no checks between them, so keeping, for example,
 * porId and porIdAlt or the notification and confirmation states consistent is left to whoever
 * fills the object.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteATMLog")
public class SiteATMLog {
	@XmlType(name = "eOperation")
	@XmlEnum
	public enum eOperation {
		OPENED,
		CLOSED;

		/**
		 * Gives the same text JAXB writes, so value() and fromValue() round-trip:
		 * fromValue(CLOSED.value()) returns CLOSED.
		 */
		public String value() {
			return name();
		}

		/**
		 * Matching is exact and case-sensitive through Enum.valueOf: "opened" throws
		 * IllegalArgumentException and null throws NullPointerException, so parse only trusted
		 * constant names.
		 */
		public static eOperation fromValue(String v) {
			return valueOf(v);
		}
	}
	/**
	 * Shares the CONFIRMED constant name with eConfirmationStatus, but the two are separate types,
	 * so one cannot be assigned to the other field.
	 */
	@XmlType(name = "eNotificationStatus")
	@XmlEnum
	public enum eNotificationStatus {
		PENDING,
		CONFIRMED;

		public String value() {
			return name();
		}

		public static eNotificationStatus fromValue(String v) {
			return valueOf(v);
		}
	}
	/**
	 * The text form of a constant is its name, as in eOperation.
	 */
	@XmlType(name = "eConfirmationStatus")
	@XmlEnum
	public enum eConfirmationStatus {
		UNCONFIRMED,
		CONFIRMED;

		public String value() {
			return name();
		}

		public static eConfirmationStatus fromValue(String v) {
			return valueOf(v);
		}
	}

	/**
	 * A String identifier, unlike the Integer identifiers below; nothing here ties it to any of
	 * them.
	 */
	@XmlElement( name = "id" )
	private String id;
	@XmlElement( name = "operation" )
	private eOperation operation;
	/**
	 * Starts null on a new instance; PENDING is not filled in automatically.
	 */
	@XmlElement( name = "notified" )
	private eNotificationStatus notified;
	@XmlElement( name = "confirmation" )
	private eConfirmationStatus confirmation;
	/**
	 * Two Integer stamps kept apart, so when an event happened and when it was logged can differ;
	 * both are null until set.
	 */
	@XmlElement( name = "eventOccured" )
	private Integer eventOccured;
	@XmlElement( name = "eventLogged" )
	private Integer eventLogged;
	/**
	 * Identifies the asset by number, while porId and porIdAlt below carry text identifiers; the
	 * setters keep no link among them.
	 */
	@XmlElement( name = "assetId" )
	private Integer assetId;
	@XmlElement( name = "sitePointId" )
	private String sitePointId;
	@XmlElement( name = "accessPointId" )
	private String accessPointId;
	@XmlElement( name = "siteNumber" )
	private Integer siteNumber;
	@XmlElement( name = "porId" )
	private String porId;
	/**
	 * A second text identifier beside porId, set on its own; the class neither derives nor checks
	 * it.
	 */
	@XmlElement( name = "porIdAlt" )
	private String porIdAlt;
	@XmlElement( name = "siteName" )
	private String siteName;
	@XmlElement( name = "atmName" )
	private String atmName;
	/**
	 * These two names are stored as well as siteName and atmName; each pair is set separately and
	 * may differ.
	 */
	@XmlElement( name = "glamAssetName" )
	private String glamAssetName;
	@XmlElement( name = "glamSiteName" )
	private String glamSiteName;
	/**
	 * User identity is kept as id plus first and last name strings, copied into the record instead
	 * of referring to a user object.
	 */
	@XmlElement( name = "userId" )
	private String userId;
	@XmlElement( name = "firstName" )
	private String firstName;
	@XmlElement( name = "lastName" )
	private String lastName;
	@XmlElement( name = "accessObjectId" )
	private String accessObjectId;
	@XmlElement( name = "boxNo" )
	private String boxNo;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public eOperation getOperation() {
		return this.operation;
	}

	public void setOperation(eOperation operation) {
		this.operation = operation;
	}

	public eNotificationStatus getNotified() {
		return this.notified;
	}

	public void setNotified(eNotificationStatus notified) {
		this.notified = notified;
	}

	public eConfirmationStatus getConfirmation() {
		return this.confirmation;
	}

	public void setConfirmation(eConfirmationStatus confirmation) {
		this.confirmation = confirmation;
	}

	public Integer getEventOccured() {
		return this.eventOccured;
	}

	public void setEventOccured(Integer eventOccured) {
		this.eventOccured = eventOccured;
	}

	public Integer getEventLogged() {
		return this.eventLogged;
	}

	public void setEventLogged(Integer eventLogged) {
		this.eventLogged = eventLogged;
	}

	public Integer getAssetId() {
		return this.assetId;
	}

	public void setAssetId(Integer assetId) {
		this.assetId = assetId;
	}

	public String getSitePointId() {
		return this.sitePointId;
	}

	public void setSitePointId(String sitePointId) {
		this.sitePointId = sitePointId;
	}

	public String getAccessPointId() {
		return this.accessPointId;
	}

	public void setAccessPointId(String accessPointId) {
		this.accessPointId = accessPointId;
	}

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

	public String getPorIdAlt() {
		return this.porIdAlt;
	}

	public void setPorIdAlt(String porIdAlt) {
		this.porIdAlt = porIdAlt;
	}

	public String getGlamAssetName() {
		return this.glamAssetName;
	}

	public void setGlamAssetName(String glamAssetName) {
		this.glamAssetName = glamAssetName;
	}

	public String getGlamSiteName() {
		return this.glamSiteName;
	}

	public void setGlamSiteName(String glamSiteName) {
		this.glamSiteName = glamSiteName;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getAccessObjectId() {
		return this.accessObjectId;
	}

	public void setAccessObjectId(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}

	public String getBoxNo() {
		return this.boxNo;
	}

	public void setBoxNo(String boxNo) {
		this.boxNo = boxNo;
	}
}
