/*
 * Multi-access feature settings: a required verification count, a timeout, the users who may take
 * part and a multi-access type. The constructor fixes the inherited type as MULTI_ACCESS, and
 * clone returns LogicFeature's copy cast to this class.
 */
package com.elranix.sog.logic.api;

import com.elranix.sog.logic.api.min.UserFingerprintMinimal;

public class LogicFeatureMultiAccess extends LogicFeature {
	private Integer verificationCount;
	private Integer verificationTimeout;
	/**
	 * getUsers and setUsers pass the array reference itself, so changes a caller makes to its
	 * elements show up in this object.
	 */
	private UserFingerprintMinimal[] users;
	private ICommonEnums.eMultiAccessType multiAccessType;

	public LogicFeatureMultiAccess () {
		this.type = eLogicFeatureType.MULTI_ACCESS;
	}

	public Integer getVerificationCount () {
		return verificationCount;
	}

	public void setVerificationCount (Integer verificationCount) {
		this.verificationCount = verificationCount;
	}

	public ICommonEnums.eMultiAccessType getMultiAccessType () {
		return multiAccessType;
	}

	public void setMultiAccessType (ICommonEnums.eMultiAccessType multiAccessType) {
		this.multiAccessType = multiAccessType;
	}

	public UserFingerprintMinimal[] getUsers () {
		return users;
	}

	public void setUsers (UserFingerprintMinimal[] users) {
		this.users = users;
	}

	public Integer getVerificationTimeout () {
		return verificationTimeout;
	}

	public void setVerificationTimeout (Integer verificationTimeout) {
		this.verificationTimeout = verificationTimeout;
	}

	@Override
	public LogicFeatureMultiAccess clone () throws CloneNotSupportedException {
		return (LogicFeatureMultiAccess) super.clone();
	}
}
