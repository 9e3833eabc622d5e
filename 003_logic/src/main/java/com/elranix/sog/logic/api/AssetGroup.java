/*
 * Adds the full LogicFeature objects to the shared group fields of AssetGroupBase. JAXB binds it
 * through field access.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="AssetGroup")
public class AssetGroup extends AssetGroupBase {

    /**
     * Each array entry is written as its own features element, and a null array writes no features
     * element at all.
     */
    @XmlElement(name = "features")
    private LogicFeature[] features;

    public LogicFeature[] getFeatures() {
        return features;
    }

    public void setFeatures(LogicFeature[] features) {
        this.features = features;
    }

}
