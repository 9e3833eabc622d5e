/*
 * Carries just a site's point id and description as a small JAXB data object, with plain field
 * accessors.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteMinimal")
public class SiteMinimal
{
	@XmlElement( name = "pointId" )
	private String pointId;
	@XmlElement( name = "pointDescription" )
	private String pointDescription;

	public String getPointId() {
		return this.pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public String getPointDescription() {
		return this.pointDescription;
	}

	public void setPointDescription(String pointDescription) {
		this.pointDescription = pointDescription;
	}
}
