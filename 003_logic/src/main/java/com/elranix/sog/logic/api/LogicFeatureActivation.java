/*
 * Activation feature settings: whether to deactivate automatically, a number of seconds and a time
 * held as a string. The constructor fixes the inherited type as ACTIVATION, and clone narrows the
 * copy from LogicFeature's clone to this class.
 */
package com.elranix.sog.logic.api;

public class LogicFeatureActivation extends LogicFeature {
	private Boolean autoDeactivate;
	private Integer deactivateSeconds;
	/**
	 * Kept as a raw string; this class does not parse or check its format.
	 */
	private String deactivateTime;

	public LogicFeatureActivation () {
		this.type = eLogicFeatureType.ACTIVATION;
	}

	public Boolean getAutoDeactivate () {
		return autoDeactivate;
	}

	public void setAutoDeactivate (Boolean autoDeactivate) {
		this.autoDeactivate = autoDeactivate;
	}

	public Integer getDeactivateSeconds () {
		return deactivateSeconds;
	}

	public void setDeactivateSeconds (Integer deactivateSeconds) {
		this.deactivateSeconds = deactivateSeconds;
	}

	public String getDeactivateTime () {
		return deactivateTime;
	}

	public void setDeactivateTime (String deactivateTime) {
		this.deactivateTime = deactivateTime;
	}

	@Override
	public LogicFeatureActivation clone () throws CloneNotSupportedException {
		return (LogicFeatureActivation) super.clone();
	}
}
