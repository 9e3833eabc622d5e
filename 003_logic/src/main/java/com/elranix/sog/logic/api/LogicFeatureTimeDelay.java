/*
 * Time-delay feature settings measured in seconds: the delay, a grace period and an optional
 * duress mode with its own duration. The constructor sets the inherited type to TIME_DELAY, and
 * clone returns the copy cast to this class.
 */
package com.elranix.sog.logic.api;

public class LogicFeatureTimeDelay extends LogicFeature {
	private Integer delaySeconds;
	private Integer graceSeconds;
	/**
	 * Boxed Boolean, so a value never set reads as null rather than false, and unboxing it in a
	 * condition throws NullPointerException.
	 */
	private Boolean duressEnabled;
	private Integer duressSeconds;

	public LogicFeatureTimeDelay () {
		this.type = eLogicFeatureType.TIME_DELAY;
	}

	public Integer getDelaySeconds () {
		return delaySeconds;
	}

	public void setDelaySeconds (Integer delaySeconds) {
		this.delaySeconds = delaySeconds;
	}

	public Integer getGraceSeconds () {
		return graceSeconds;
	}

	public void setGraceSeconds (Integer graceSeconds) {
		this.graceSeconds = graceSeconds;
	}

	public Boolean getDuressEnabled () {
		return duressEnabled;
	}

	public void setDuressEnabled (Boolean duressEnabled) {
		this.duressEnabled = duressEnabled;
	}

	public Integer getDuressSeconds () {
		return duressSeconds;
	}

	public void setDuressSeconds (Integer duressSeconds) {
		this.duressSeconds = duressSeconds;
	}

	@Override
	public LogicFeatureTimeDelay clone () throws CloneNotSupportedException {
		return (LogicFeatureTimeDelay) super.clone();
	}
}
