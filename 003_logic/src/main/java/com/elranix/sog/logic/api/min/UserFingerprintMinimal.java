/*
 * Extends the minimal user record with an array of fingerprints for XML binding, and builds the
 * identity part of that record from a keyholder.
 */
package com.elranix.sog.logic.api.min;

import com.elranix.glam.api.Keyholder;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.sog.logic.api.Fingerprint;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="UserFingerprintMinimal")
public class UserFingerprintMinimal extends UserMinimal {
	private Fingerprint[] fingerprints;

	/**
	 * @return the fingerprints
	 */
	public Fingerprint[] getFingerprints() {
		return fingerprints;
	}

	/**
	 * @param fingerprints the fingerprints to set
	 */
	public void setFingerprints(Fingerprint[] fingerprints) {
		this.fingerprints = fingerprints;
	}
	
	/**
	 * Copies only the user id and the first and last names. The fingerprints field stays null
	 * until setFingerprints is called, so code that reads getFingerprints after this factory must
	 * handle null.
	 */
	public static UserFingerprintMinimal fromKeyholder(Keyholder kh) {
		UserFingerprintMinimal u = new UserFingerprintMinimal();
		u.setUserId(kh.getUserId());
		u.setFirstName(kh.getFirstName());
		u.setLastName(kh.getLastName());
		return u;
	}
}
