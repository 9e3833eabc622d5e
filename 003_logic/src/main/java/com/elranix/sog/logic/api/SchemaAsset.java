/*
 * Schema asset that adds a LogicFeature array to SchemaAssetBase's fields. JAXB writes each array
 * element as a separate features element and omits them all when the array is null.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SchemaAsset")
public class SchemaAsset extends SchemaAssetBase {
	@XmlElement(name = "features")
	private LogicFeature[] features;

	public LogicFeature[] getFeatures () {
		return features;
	}

	public void setFeatures (LogicFeature[] features) {
		this.features = features;
	}
}
