/*
 * Assembles the details of one site transaction as a JAXB data object: the transaction, its
 * keyholder, the asset logic rules, the site's unique id and name, and fingerprints. The rule list
 * starts as an empty ArrayList, while every other field starts null. siteNameSet gives callers one
 * test for whether a usable site name is present.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Keyholder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The schema type is named SiteTransaction, not after this class, so that name is what appears in
 * the generated schema for this type.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteTransaction")
public class SiteTransactionDetails
{
	@XmlElement( name = "transaction" )
	private SiteTransaction transaction;
	@XmlElement( name = "keyholder" )
	private Keyholder keyholder;
	/**
	 * The list is written inside a logicSet element, one logicSetItem per rule, e.g. two rules
	 * give logicSet holding two logicSetItem children.
	 */
	@XmlElementWrapper( name = "logicSet" )
	@XmlElement(name = "logicSetItem")
	List<AssetLogic> assetRules = new ArrayList<>();
	@XmlElement( name = "siteUniqueId" )
	private Integer siteUniqueId;
	@XmlElement( name = "siteName" )
	private String siteName;
	/**
	 * Each array item is written as a repeated fingerprint element; there is no wrapper element,
	 * unlike the rule list.
	 */
	@XmlElement( name = "fingerprint")
	private Fingerprint[] fingerprints;

	public SiteTransaction getTransaction() {
		return this.transaction;
	}

	public void setTransaction(SiteTransaction transaction) {
		this.transaction = transaction;
	}

	public Keyholder getKeyholder() {
		return this.keyholder;
	}

	public void setKeyholder(Keyholder keyholder) {
		this.keyholder = keyholder;
	}

	/**
	 * Returns the live list, so adding to it changes this object directly.
	 */
	public List<AssetLogic> getAssetRules() {
		return this.assetRules;
	}

	public void setAssetRules(List<AssetLogic> assetRules) {
		this.assetRules = assetRules;
	}

	public Integer getSiteUniqueId() {
		return this.siteUniqueId;
	}

	public void setSiteUniqueId(Integer siteUniqueId) {
		this.siteUniqueId = siteUniqueId;
	}

	public Fingerprint[] getFingerprints() {
		return this.fingerprints;
	}

	public void setFingerprints(Fingerprint[] fingerprints) {
		this.fingerprints = fingerprints;
	}

	public String getSiteName() {
		return this.siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	/**
	 * True only for a non-null, non-empty name: null and "" give false, but " " gives true because
	 * whitespace is not trimmed.
	 */
	public boolean siteNameSet() {
		return this.siteName != null && !this.siteName.isEmpty();
	}
}
