/*
 * Request shape for creating a group. It takes the shared AssetGroupBase fields and adds an
 * assetId, plus features given as BaseEntity entries instead of the LogicFeature objects that
 * AssetGroup carries.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="AssetGroupCreate")
public class AssetGroupCreate extends AssetGroupBase {

    /**
     * Each BaseEntity is written as its own features element, and a null array is omitted.
     */
    @XmlElement(name = "features")
    private BaseEntity[] features;

    @XmlElement(name = "assetId") private Integer assetId;

    public BaseEntity[] getFeatures() {
        return features;
    }

    public void setFeatures(BaseEntity[] features) {
        this.features = features;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }
}
