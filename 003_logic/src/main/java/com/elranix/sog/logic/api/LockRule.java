/*
 * Holds one rule of a lock operation: its AssetRule type, the apId, rfId and assetId it refers to,
 * a description and a Lock state. JAXB maps each private field to the element named in its
 * annotation. Every field is a nullable reference, so an element missing from the XML leaves its
 * field null.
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
@XmlType(name = "LockRule")
public class LockRule {
	@XmlElement(name = "rule")
	private AssetRule.eRuleType rule;
	@XmlElement(name = "apId")
	private String apId;

	/**
	 * rfId is a Long and assetId an Integer, so the two identifiers cover different value ranges
	 * and are not interchangeable.
	 */
	@XmlElement(name = "rfId")
	private Long rfId;
	@XmlElement(name = "assetId")
	private Integer assetId;
	@XmlElement(name = "description")
	private String description;

	@XmlElement(name = "state")
	private Lock.eLockState state;

	public AssetRule.eRuleType getRule () {
		return rule;
	}

	public void setRule (AssetRule.eRuleType rule) {
		this.rule = rule;
	}

	public String getApId () {
		return apId;
	}

	public void setApId (String apId) {
		this.apId = apId;
	}

	public String getDescription () {
		return description;
	}

	public void setDescription (String description) {
		this.description = description;
	}

	public Lock.eLockState getState () {
		return state;
	}

	public void setState (Lock.eLockState state) {
		this.state = state;
	}

	public Integer getAssetId () {
		return assetId;
	}

	public void setAssetId (Integer assetId) {
		this.assetId = assetId;
	}

	public Long getRfId () {
		return rfId;
	}

	public void setRfId (Long rfId) {
		this.rfId = rfId;
	}
}
