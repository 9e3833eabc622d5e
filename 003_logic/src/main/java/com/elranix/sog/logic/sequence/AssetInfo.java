/*
 * JAXB-bound description of one asset entry: an id, the schema asset, its group, an incognito
 * flag, nested AssetInfo entries and a sequence number.
 */
package com.elranix.sog.logic.sequence;

import com.elranix.sog.logic.api.AssetGroup;
import com.elranix.sog.logic.api.SchemaAsset;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access binds the private fields directly, so the getters and setters play no part in the
 * XML mapping. XmlRootElement lets an instance be marshalled on its own.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetInfo")
public class AssetInfo {

    private Integer id;
    private SchemaAsset asset;
    private AssetGroup group;
    private Boolean incognito;
    /**
     * Recursive, since each nested AssetInfo may carry its own incognitoAssets list, so these
     * trees can nest to any depth.
     */
    private List<AssetInfo> incognitoAssets;
    private Integer sequence;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public SchemaAsset getAsset() {
        return asset;
    }

    public void setAsset(SchemaAsset asset) {
        this.asset = asset;
    }

    public AssetGroup getGroup() {
        return group;
    }

    public void setGroup(AssetGroup group) {
        this.group = group;
    }

    public Boolean getIncognito() {
        return incognito;
    }

    public void setIncognito(Boolean incognito) {
        this.incognito = incognito;
    }

    public List<AssetInfo> getIncognitoAssets() {
        return incognitoAssets;
    }

    public void setIncognitoAssets(List<AssetInfo> incognitoAssets) {
        this.incognitoAssets = incognitoAssets;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

}
