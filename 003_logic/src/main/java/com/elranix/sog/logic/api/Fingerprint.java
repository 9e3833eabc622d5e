package com.elranix.sog.logic.api;

/**
 * One enrolled fingerprint: the time it was enrolled and its template as Base64 text.
 */
public class Fingerprint {
	private Integer enrolledOn;
	private String data;

	public Integer getEnrolledOn () {
		return enrolledOn;
	}

	public void setEnrolledOn (Integer enrolledOn) {
		this.enrolledOn = enrolledOn;
	}

	public String getData () {
		return data;
	}

	public void setData (String data) {
		this.data = data;
	}
}
