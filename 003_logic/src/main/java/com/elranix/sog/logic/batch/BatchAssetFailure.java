/*
 * Records why one endpoint in a batch could not be handled by pairing the endpoint with a fault
 * code, and marshals both as XML elements. Each static factory creates a new instance with one
 * fixed fault and the endpoint it is given. UNKNOWN has no factory, so it appears only through
 * setFault or unmarshalling.
 */
package com.elranix.sog.logic.batch;

import com.elranix.sog.logic.api.Endpoint;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="BatchAssetFailure")
public class BatchAssetFailure {
	/**
	 * value() and fromValue() map each constant to and from its exact name. fromValue is
	 * case-sensitive because it uses Enum.valueOf: "asset_not_found" throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	@XmlType(name="eFailureType")
	@XmlEnum
	public static enum eFailureType {
		UNKNOWN,
		ASSET_NOT_FOUND,
		NO_LOCK_SET,
		SITE_NOT_FOUND,
		SCHEMA_NOT_FOUND,
		ASSET_SERIAL_REQUIRED;
		public String value() {
	        return name();
	    }
	    public static eFailureType fromValue(String v) {
	        return valueOf(v);
	    }
	};
		
	/**
	 * Both fields are null after the no-arg constructor, and the factories store whatever endpoint
	 * they receive, including null.
	 */
	@XmlElement(name="endpoint")
	private Endpoint endpoint;
	
	@XmlElement(name="fault")
	private eFailureType fault;
	
	/**
	 * @return the endpoint
	 */
	public Endpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * @param endpoint the endpoint to set
	 */
	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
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
	
	/**
	 * For example, assetNotFound(ep) returns an object whose getFault() is ASSET_NOT_FOUND and
	 * whose getEndpoint() is the same ep reference. The four factories below follow this pattern,
	 * each with its own constant.
	 */
	public static BatchAssetFailure assetNotFound(Endpoint endpoint) {
		BatchAssetFailure fail = new BatchAssetFailure();
		fail.setFault(eFailureType.ASSET_NOT_FOUND);
		fail.setEndpoint(endpoint);
		return fail;
	}
	
	public static BatchAssetFailure noLockSet(Endpoint endpoint) {
		BatchAssetFailure fail = new BatchAssetFailure();
		fail.setFault(eFailureType.NO_LOCK_SET);
		fail.setEndpoint(endpoint);
		return fail;
	}
	
	public static BatchAssetFailure siteNotFound(Endpoint endpoint) {
		BatchAssetFailure fail = new BatchAssetFailure();
		fail.setFault(eFailureType.SITE_NOT_FOUND);
		fail.setEndpoint(endpoint);
		return fail;
	}
	
	public static BatchAssetFailure schemaNotFound(Endpoint endpoint) {
		BatchAssetFailure fail = new BatchAssetFailure();
		fail.setFault(eFailureType.SCHEMA_NOT_FOUND);
		fail.setEndpoint(endpoint);
		return fail;
	}
	
	public static BatchAssetFailure assetSerialRequired(Endpoint endpoint) {
		BatchAssetFailure fail = new BatchAssetFailure();
		fail.setFault(eFailureType.ASSET_SERIAL_REQUIRED);
		fail.setEndpoint(endpoint);
		return fail;
	}
}
