/*
 * Links an asset to an operation with an OPEN or CLOSED rule, and also carries a deleted flag and
 * a name for the rule's asset. JAXB binds it through field access. The operation appears both as
 * operationId and as a nested Operation object, and each is set on its own.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="AssetRule")
public class AssetRule {
    @XmlElement(name = "assetRuleId")
    private Integer assetRuleId;
    @XmlElement(name = "assetId")
    private Integer assetId;
    /**
     * operationId and the nested operation field are independent, so setting one does not update
     * the other.
     */
    @XmlElement(name = "operationId")
    private Integer operationId;
    @XmlElement(name = "rule")
    private eRuleType rule;
    /**
     * This is a boxed Boolean, so it can be null as well as true or false.
     */
    @XmlElement(name = "deleted")
    private Boolean deleted;
    @XmlElement(name = "ruleAssetName")
    private String ruleAssetName;

    /**
     * This field is package-private but still bound under "operation", because field access covers
     * every non-static, non-transient field.
     */
    @XmlElement(name = "operation")
    Operation operation;

    /**
     * The rule is written and read by constant name, for example OPEN. fromValue throws
     * IllegalArgumentException for any other text, including "open" in lower case.
     */
    @XmlType(name = "eRuleType")
    @XmlEnum
    public enum eRuleType {
        CLOSED,
        OPEN;
        public String value() { return name(); }
        public static eRuleType fromValue(String v) { return valueOf(v); }
    }

    /**
     * JAXB needs this no-argument constructor when unmarshalling.
     */
    public AssetRule() {
    }

    public Integer getAssetRuleId() {
        return assetRuleId;
    }

    public void setAssetRuleId(Integer assetRuleId) {
        this.assetRuleId = assetRuleId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public Integer getOperationId() {
        return operationId;
    }

    public void setOperationId(Integer operationId) {
        this.operationId = operationId;
    }

    public eRuleType getRule() {
        return rule;
    }

    public void setRule(eRuleType rule) {
        this.rule = rule;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getRuleAssetName() {
        return ruleAssetName;
    }

    public void setRuleAssetName(String ruleAssetName) {
        this.ruleAssetName = ruleAssetName;
    }
}
