package com.elranix.sog.logic.api;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Base of the logic features an asset carries. Subclasses fix their own type in their
 * constructors; the concrete class travels with the JSON so arrays typed LogicFeature keep it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class LogicFeature implements Cloneable {

	public enum eLogicFeatureType { MULTI_ACCESS, TIME_DELAY, ACTIVATION }

	protected Integer featureId;
	protected eLogicFeatureType type;

	public Integer getFeatureId () {
		return featureId;
	}

	public void setFeatureId (Integer featureId) {
		this.featureId = featureId;
	}

	public eLogicFeatureType getType () {
		return type;
	}

	public void setType (eLogicFeatureType type) {
		this.type = type;
	}

	@Override
	public LogicFeature clone () throws CloneNotSupportedException {
		return (LogicFeature) super.clone();
	}
}
