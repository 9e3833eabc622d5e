/*
 * Schema asset for creation requests: it uses the same XML type name, SchemaAsset, as the read
 * form but types its features as BaseEntity instead of LogicFeature.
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
public class SchemaAssetCreate extends SchemaAssetBase {
	/**
	 * The array reference is stored and returned as is, without copying.
	 */
	@XmlElement(name = "features")
	private BaseEntity[] features;

	public BaseEntity[] getFeatures () {
		return features;
	}

	public void setFeatures (BaseEntity[] features) {
		this.features = features;
	}
}
