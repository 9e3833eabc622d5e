/*
 * Describes one asset for the logic layer. It extends TimeDelay with identifiers, a description,
 * an exit-lock flag, an entry type, a minimum time, key strings, a feature version, a lock
 * operation and a multi-access feature. JAXB binds every non-static, non-transient field through
 * field access, so each field is written under its annotated name or its own field name. Apart
 * from the default entry type, the class is plain state with no logic.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="AssetLogic")
public class AssetLogic extends TimeDelay {

    @XmlElementWrapper(name="states")
    @XmlElement(name="stateItem")
    LockOperation operations;

    @XmlElement(name = "assetId")
    private Integer assetId;

    @XmlElement(name = "apId")
    private String apId;

    /**
     * rfId is a boxed Long and assetId a boxed Integer, so either can be null and is then left out
     * of the XML.
     */
    @XmlElement(name = "rfId")
    private Long rfId;

    /**
     * serialNo is a primitive int, so it defaults to 0 and is always written, unlike the boxed
     * fields, which can be null and omitted.
     */
    @XmlElement(name = "serialNo")
    private int serialNo;

    @XmlElement(name = "description")
    private String description;

    /**
     * This boxed flag can be true, false or null. Its accessors are named getIsExitLock and
     * setIsExitLock to match the field.
     */
    @XmlElement(name = "isExitLock")
    private Boolean isExitLock;

    /**
     * New objects start with MULTIPLE. When unmarshalled XML has no entryType element, that
     * default stays; setEntryType(null) clears it.
     */
    @XmlElement(name = "entryType")
    private ICommonEnums.eEntryType entryType = ICommonEnums.eEntryType.MULTIPLE;

    @XmlElement(name = "minTime")
    private Integer minTime;

    /**
     * privateKey and pendingKey are independent strings, and nothing in this class copies or swaps
     * one into the other.
     */
    @XmlElement(name = "privateKey")
    private String privateKey;

    @XmlElement(name = "featureVersion")
    private Integer featureVersion;

    @XmlElement(name = "pendingKey")
    private String pendingKey;

    /**
     * This field has no XmlElement annotation, but field access still binds it under the name
     * featureMultiAccess.
     */
    private LogicFeatureMultiAccess featureMultiAccess;

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    public LockOperation getOperations() {
        return operations;
    }

    public void setOperations(LockOperation operations) {
        this.operations = operations;
    }

    public Long getRfId() {
        return rfId;
    }

    public void setRfId(Long rfId) {
        this.rfId = rfId;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getIsExitLock() {
        return isExitLock;
    }

    public void setIsExitLock(Boolean isExitLock) {
        this.isExitLock = isExitLock;
    }

    public ICommonEnums.eEntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(ICommonEnums.eEntryType entryType) {
        this.entryType = entryType;
    }

    public Integer getMinTime() {
        return minTime;
    }

    public void setMinTime(Integer minTime) {
        this.minTime = minTime;
    }

    public LogicFeatureMultiAccess getFeatureMultiAccess() {
        return featureMultiAccess;
    }

    public void setFeatureMultiAccess(LogicFeatureMultiAccess featureMultiAccess) {
        this.featureMultiAccess = featureMultiAccess;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public Integer getFeatureVersion() {
        return featureVersion;
    }

    public void setFeatureVersion(Integer featureVersion) {
        this.featureVersion = featureVersion;
    }

    public String getPendingKey() {
        return pendingKey;
    }

    public void setPendingKey(String pendingKey) {
        this.pendingKey = pendingKey;
    }
}
