/*
 * Records why one asset rule in a batch was rejected by pairing the rule with a fault code, both
 * marshalled as XML elements. Each static factory creates a new instance that holds one fixed
 * fault and the rule it is given.
 */
package com.elranix.sog.logic.batch;

import com.elranix.sog.logic.api.AssetRule;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="BatchRuleFailure")
public class BatchRuleFailure {
	/**
	 * value() and fromValue() map each constant to and from its exact name. fromValue throws
	 * IllegalArgumentException for any string that is not an exact constant name.
	 */
	@XmlType(name="eFailureType")
	@XmlEnum
	public static enum eFailureType {
		UNKNOWN,
		NO_ASSET_DEFINED,
		NO_RULE_DEFINED,
		ASSET_NOT_FOUND,
		CANNOT_ASSIGN_SELF,
		ASSET_PRE_LOCK,
		ASSET_PART_OF_OWN_GROUP;
		public String value() {
	        return name();
	    }
	    public static eFailureType fromValue(String v) {
	        return valueOf(v);
	    }
	};
	
	/**
	 * Holds the rule passed to a factory as that same reference, which may be null.
	 */
	@XmlElement(name="assetRule")
	private AssetRule assetRule;
	
	@XmlElement(name="fault")
	private eFailureType fault;
	
	/**
	 * @return the assetRule
	 */
	public AssetRule getAssetRule() {
		return assetRule;
	}

	/**
	 * @param assetRule the assetRule to set
	 */
	public void setAssetRule(AssetRule assetRule) {
		this.assetRule = assetRule;
	}

	/**
	 * @return the fault
	 */
	public eFailureType getFault() {
		return fault;
	}

	/**
	 * @param fault the fault to set
	 */
	public void setFault(eFailureType fault) {
		this.fault = fault;
	}
	
	public static BatchRuleFailure noAssetDefined(AssetRule rule) {
		BatchRuleFailure fail = new BatchRuleFailure();
		fail.setFault(eFailureType.NO_ASSET_DEFINED);
		fail.setAssetRule(rule);
		return fail;
	}
	
	public static BatchRuleFailure noRuleDefined(AssetRule rule) {
		BatchRuleFailure fail = new BatchRuleFailure();
		fail.setFault(eFailureType.NO_RULE_DEFINED);
		fail.setAssetRule(rule);
		return fail;
	}
	
	public static BatchRuleFailure assetNotFound(AssetRule rule) {
		BatchRuleFailure fail = new BatchRuleFailure();
		fail.setFault(eFailureType.ASSET_NOT_FOUND);
		fail.setAssetRule(rule);
		return fail;
	}
	
	/**
	 * The factory names do not always match the constants. cannotAssignToSelf sets
	 * CANNOT_ASSIGN_SELF, assetPreLockType sets ASSET_PRE_LOCK, and assetPartofOwnGroup sets
	 * ASSET_PART_OF_OWN_GROUP. No factory sets UNKNOWN.
	 */
	public static BatchRuleFailure cannotAssignToSelf(AssetRule rule) {
		BatchRuleFailure fail = new BatchRuleFailure();
		fail.setFault(eFailureType.CANNOT_ASSIGN_SELF);
		fail.setAssetRule(rule);
		return fail;
	}
	
	public static BatchRuleFailure assetPreLockType(AssetRule rule) {
		BatchRuleFailure fail = new BatchRuleFailure();
		fail.setFault(eFailureType.ASSET_PRE_LOCK);
		fail.setAssetRule(rule);
		return fail;
	}
	
	public static BatchRuleFailure assetPartofOwnGroup(AssetRule rule) {
		BatchRuleFailure fail = new BatchRuleFailure();
		fail.setFault(eFailureType.ASSET_PART_OF_OWN_GROUP);
		fail.setAssetRule(rule);
		return fail;
	}
}
