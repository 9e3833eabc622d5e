/*
 * Pairs the policy in force with a requested policy so one message can carry both; either may be
 * null.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyDetail")
public class PolicyDetail {
	private Policy activePolicy;
	private Policy requestedPolicy;

	public Policy getActivePolicy () {
		return activePolicy;
	}

	public void setActivePolicy (Policy activePolicy) {
		this.activePolicy = activePolicy;
	}

	public Policy getRequestedPolicy () {
		return requestedPolicy;
	}

	/**
	 * Despite the parameter name policy, this sets only requestedPolicy and leaves activePolicy
	 * unchanged.
	 */
	public void setRequestedPolicy (Policy policy) {
		this.requestedPolicy = policy;
	}

}
