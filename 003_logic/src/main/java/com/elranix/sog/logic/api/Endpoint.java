/*
 * Describes one endpoint asset by id, serial, make, model, type and alternative name, along with
 * the full SchemaAsset, and JAXB binds it through field access. The two query methods scan the
 * MULTI_ACCESS features of that asset. One compares a feature's user count with an expected
 * number, and the other looks for a given user id among a feature's users. Both return false when
 * the asset is null or its feature array is null or empty.
 */
package com.elranix.sog.logic.api;

import com.elranix.sog.logic.api.min.UserFingerprintMinimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="Endpoint")
public class Endpoint implements IEndpointSerial {

    @XmlElement(name = "assetId")
    private Integer assetId;

    @XmlElement(name = "assetSerial")
    private String assetSerial;

    @XmlElement(name = "assetMake")
    private String assetMake;

    @XmlElement(name = "assetModel")
    private String assetModel;

    @XmlElement(name = "assetType")
    SchemaAssetBase.eAssetType assetType;

    @XmlElement(name = "assetAltName")
    private String assetAltName;

    @XmlElement(name = "asset")
    SchemaAsset asset;

    @Override
    public String getAssetSerial() {
        return assetSerial;
    }

    @Override
    public void setAssetSerial(String assetSerial) {
        this.assetSerial = assetSerial;
    }

    public String getAssetMake() {
        return assetMake;
    }

    public void setAssetMake(String assetMake) {
        this.assetMake = assetMake;
    }

    public String getAssetModel() {
        return assetModel;
    }

    public void setAssetModel(String assetModel) {
        this.assetModel = assetModel;
    }

    public SchemaAssetBase.eAssetType getAssetType() {
        return assetType;
    }

    public void setAssetType(SchemaAssetBase.eAssetType assetType) {
        this.assetType = assetType;
    }

    public SchemaAsset getAsset() {
        return asset;
    }

    public void setAsset(SchemaAsset asset) {
        this.asset = asset;
    }

    public String getAssetAltName() {
        return assetAltName;
    }

    public void setAssetAltName(String assetAltName) {
        this.assetAltName = assetAltName;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    // True if any multi-access feature lists exactly validationCount users.
    public boolean containsMultiAccessFeatures(int validationCount) {
        // This guard returns false before the loop would dereference a missing asset or feature
        // array. An empty array also returns false.
        if ((getAsset() == null) || ((getAsset().getFeatures() == null) || (getAsset().getFeatures().length == 0)))
            return false;

        boolean success = false;
        for(LogicFeature lf : getAsset().getFeatures()) {
            if (lf.getType() == LogicFeature.eLogicFeatureType.MULTI_ACCESS) {
                // The cast assumes that every feature typed MULTI_ACCESS is a
                // LogicFeatureMultiAccess; any other class with that type throws
                // ClassCastException.
                LogicFeatureMultiAccess lfma = (LogicFeatureMultiAccess)lf;
                // Each multi-access feature overwrites success, and the break keeps the first
                // match. For example, with validationCount 2, features with 3 and then 2 users
                // give true at the second one. A null user array counts as no match.
                success = (lfma.getUsers() != null) && (lfma.getUsers().length == validationCount);
                if (success)
                    break;
            }
        }

        return success;
    }

    /**
     * Returns true as soon as usrId appears among the users of any multi-access feature. It
     * returns false when the asset or its features are missing or empty, or when no user matches.
     */
    public boolean invalidKeyholderAsValidator(String usrId) {
        if ((getAsset() == null) || ((getAsset().getFeatures() == null) || (getAsset().getFeatures().length == 0)))
            return false;

        boolean invalid = false;
        for(LogicFeature lf : getAsset().getFeatures()) {
            if (lf.getType() == LogicFeature.eLogicFeatureType.MULTI_ACCESS) {
                LogicFeatureMultiAccess lfma = (LogicFeatureMultiAccess)lf;
                if (lfma.getUsers() != null) {
                    for(UserFingerprintMinimal u : lfma.getUsers()) {
                        // equals is called on the stored id, so every listed user must have a
                        // non-null id. A null usrId simply matches nothing.
                        if (u.getUserId().equals(usrId)) {
                            invalid = true;
                            break;
                        }
                    }
                }

                // The inner break only leaves the user loop, so this check is what ends the
                // feature scan once a match is found.
                if (invalid)
                    break;
            }
        }

        return invalid;
    }
}
