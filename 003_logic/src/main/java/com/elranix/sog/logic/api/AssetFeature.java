/*
 * Mutable holder pairing one SchemaAsset with one LogicFeature. Both fields start null and are set
 * only through the setters, with no checks.
 */
package com.elranix.sog.logic.api;

public class AssetFeature {

    private SchemaAsset asset;
    private LogicFeature feature;

    public AssetFeature() {
    }

    public LogicFeature getFeature() {
        return feature;
    }

    public void setFeature(LogicFeature feature) {
        this.feature = feature;
    }

    public SchemaAsset getAsset() {
        return asset;
    }

    public void setAsset(SchemaAsset asset) {
        this.asset = asset;
    }
}
