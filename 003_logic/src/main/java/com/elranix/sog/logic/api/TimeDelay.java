package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds these fields directly, so the getters and setters are not used during marshalling.
 * Every field is boxed, so an element missing from the XML leaves it null rather than 0 or false.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="TimeDelay")
public class TimeDelay {
	@XmlElement(name="timeDelay")
    private Integer timeDelay;
	@XmlElement(name="timeDelayGrace")
    private Integer timeDelayGrace;
	@XmlElement(name="duressDelay")
    private Integer duressDelay;
	/**
	 * May be null when the element is absent, so check it before unboxing in a condition.
	 */
	@XmlElement(name="duressEnabled")
    private Boolean duressEnabled;
	
	/**
	 * @return the timeDelay
	 */
	public Integer getTimeDelay() {
		return timeDelay;
	}
	/**
	 * @param timeDelay the timeDelay to set
	 */
	public void setTimeDelay(Integer timeDelay) {
		this.timeDelay = timeDelay;
	}
	/**
	 * @return the timeDelayGrace
	 */
	public Integer getTimeDelayGrace() {
		return timeDelayGrace;
	}
	/**
	 * @param timeDelayGrace the timeDelayGrace to set
	 */
	public void setTimeDelayGrace(Integer timeDelayGrace) {
		this.timeDelayGrace = timeDelayGrace;
	}
	/**
	 * @return the duressDelay
	 */
	public Integer getDuressDelay() {
		return duressDelay;
	}
	/**
	 * @param duressDelay the duressDelay to set
	 */
	public void setDuressDelay(Integer duressDelay) {
		this.duressDelay = duressDelay;
	}
	/**
	 * @return the duressEnabled
	 */
	public Boolean getDuressEnabled() {
		return duressEnabled;
	}
	/**
	 * @param duressEnabled the duressEnabled to set
	 */
	public void setDuressEnabled(Boolean duressEnabled) {
		this.duressEnabled = duressEnabled;
	}
}
