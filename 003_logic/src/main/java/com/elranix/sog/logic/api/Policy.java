/*
 * Password policy data: character-class minimums, length bounds, day-based change and inactivity
 * periods, a reuse flag and an approval state. No field has an element annotation, so JAXB field
 * access maps each one to an element named after the field. All values are nullable wrappers, and
 * nothing here enforces ranges, such as lengthMin staying at or below lengthMax.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Policy")
public class Policy {
	private Integer id;

	/**
	 * Character-class counts are stored as given; a null count is simply omitted from the XML.
	 */
	private Integer countDigits;
	private Integer countNonAlpha;
	private Integer countUppercase;
	private Integer countLowercase;
	private Integer lengthMin;
	private Integer lengthMax;
	/**
	 * validated and status both express approval and are set separately; no code here keeps the
	 * flag and the enum in step.
	 */
	private Boolean validated;
	private ePolicyStatus status;

	/**
	 * Periods in days; null means no value was supplied.
	 */
	private Integer changePasswordDays;
	private Integer suspendInactiveDays;
	private Boolean allowPreviousPassword;

	/**
	 * fromValue goes through valueOf, so only the exact names CREATED and VALIDATED are accepted
	 * and any other text throws IllegalArgumentException.
	 */
	@XmlType(name = "ePolicyStatus")
	@XmlEnum
	public enum ePolicyStatus {
		CREATED, VALIDATED;

		public String value () {
			return name();
		}

		public static ePolicyStatus fromValue (String v) {
			return valueOf(v);
		}
	}

	public Integer getId () {
		return id;
	}

	public void setId (Integer id) {
		this.id = id;
	}

	public Integer getCountDigits () {
		return countDigits;
	}

	public void setCountDigits (Integer countDigits) {
		this.countDigits = countDigits;
	}

	public Integer getCountNonAlpha () {
		return countNonAlpha;
	}

	public void setCountNonAlpha (Integer countNonAlpha) {
		this.countNonAlpha = countNonAlpha;
	}

	public Integer getCountUppercase () {
		return countUppercase;
	}

	public void setCountUppercase (Integer countUppercase) {
		this.countUppercase = countUppercase;
	}

	public Integer getCountLowercase () {
		return countLowercase;
	}

	public void setCountLowercase (Integer countLowercase) {
		this.countLowercase = countLowercase;
	}

	public Integer getLengthMin () {
		return lengthMin;
	}

	public void setLengthMin (Integer lengthMin) {
		this.lengthMin = lengthMin;
	}

	public Integer getLengthMax () {
		return lengthMax;
	}

	public void setLengthMax (Integer lengthMax) {
		this.lengthMax = lengthMax;
	}

	public Boolean getValidated () {
		return validated;
	}

	public void setValidated (Boolean validated) {
		this.validated = validated;
	}

	public ePolicyStatus getStatus () {
		return status;
	}

	public void setStatus (ePolicyStatus status) {
		this.status = status;
	}

	public Integer getChangePasswordDays () {
		return changePasswordDays;
	}

	public void setChangePasswordDays (Integer changePasswordDays) {
		this.changePasswordDays = changePasswordDays;
	}

	public Integer getSuspendInactiveDays () {
		return suspendInactiveDays;
	}

	public void setSuspendInactiveDays (Integer suspendInactiveDays) {
		this.suspendInactiveDays = suspendInactiveDays;
	}

	public Boolean getAllowPreviousPassword () {
		return allowPreviousPassword;
	}

	public void setAllowPreviousPassword (Boolean allowPreviousPassword) {
		this.allowPreviousPassword = allowPreviousPassword;
	}

}
