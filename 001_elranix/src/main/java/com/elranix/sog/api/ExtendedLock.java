/*
 * Extends DLock with four nullable Integer attributes, familyId, variantId, firmwareVersion and
 * cryptType, each exposed through a plain getter and setter.
 */
package com.elranix.sog.api;

import com.elranix.glam.api.daemon.DLock;

public class ExtendedLock extends DLock
{
	/**
	 * These are Integer rather than int, so each stays null until its setter is called.
	 */
	private Integer familyId;
	private Integer variantId;
	private Integer firmwareVersion;
	private Integer cryptType;

	public Integer getFamilyId()
	{
		return familyId;
	}

	public void setFamilyId(Integer family)
	{
		this.familyId = family;
	}

	public Integer getVariantId()
	{
		return variantId;
	}

	public void setVariantId(Integer variant)
	{
		this.variantId = variant;
	}

	public Integer getFirmwareVersion()
	{
		return firmwareVersion;
	}

	public void setFirmwareVersion(Integer firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}

	public Integer getCryptType()
	{
		return cryptType;
	}

	public void setCryptType(Integer cryptType)
	{
		this.cryptType = cryptType;
	}



}
