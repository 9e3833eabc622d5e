/*
 * Holds the fields shared by group payloads, which AssetGroup and AssetGroupCreate extend with
 * their own features arrays. JAXB binds it through field access, so each field maps to the element
 * named in its annotation and the getters and setters take no part in binding. Every field is a
 * boxed type, an enum or an object, so any of them can be null, and JAXB then leaves that element
 * out of the XML.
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
@XmlType(name="AssetGroupBase")
public class AssetGroupBase {

    /**
     * Both ids are boxed Integers, so null stands for a value that was not supplied, and nothing
     * here checks that schemaId matches anything.
     */
    @XmlElement(name = "groupId") private Integer groupId;
    @XmlElement(name = "schemaId") private Integer schemaId;

    @XmlElement(name = "name") private String name;
    @XmlElement(name = "abbreviation") private String abbreviation;

    @XmlElement(name = "enterName") private String enterName;
    @XmlElement(name = "exitName") private String exitName;

    /**
     * These nested asset objects are stored apart from the plain enterName and exitName strings,
     * and nothing in this class keeps the two in step.
     */
    @XmlElement(name = "enterAsset") private SchemaAsset enterAsset;
    @XmlElement(name = "exitAsset") private SchemaAsset exitAsset;

    /**
     * The group type uses the nested enum below. The entry type comes from ICommonEnums and is
     * shared with AssetLogic.
     */
    @XmlElement(name = "groupType") private eGroupType groupType;
    @XmlElement(name = "entryType") private ICommonEnums.eEntryType entryType;
    /**
     * This is a boxed Boolean, so it has three states: true, false, or null when not set.
     */
    @XmlElement(name = "clearingDevice") private Boolean clearingDevice;

    /**
     * JAXB writes each constant by its own name, for example SAFE_DOOR, because no XmlEnumValue
     * renames it.
     */
    @XmlType(name="eGroupType")
    @XmlEnum
    public enum eGroupType {
        SAFE_DOOR,
        PRE_LOCK;

        /**
         * Returns the constant name, which is the same text JAXB writes.
         */
        public String value() { return name(); }

        /**
         * Inverse of value(). Enum.valueOf is case-sensitive, so "safe_door" throws
         * IllegalArgumentException, and null throws NullPointerException.
         */
        public static eGroupType fromValue(String v) { return valueOf(v); }
    }

    /**
     * JAXB needs this public no-argument constructor to create instances before it fills the
     * fields.
     */
    public AssetGroupBase() { }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Integer schemaId) {
        this.schemaId = schemaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getEnterName() {
        return enterName;
    }

    public void setEnterName(String enterName) {
        this.enterName = enterName;
    }

    public String getExitName() {
        return exitName;
    }

    public void setExitName(String exitName) {
        this.exitName = exitName;
    }

    public SchemaAsset getEnterAsset() {
        return enterAsset;
    }

    public void setEnterAsset(SchemaAsset enterAsset) {
        this.enterAsset = enterAsset;
    }

    public SchemaAsset getExitAsset() {
        return exitAsset;
    }

    public void setExitAsset(SchemaAsset exitAsset) {
        this.exitAsset = exitAsset;
    }

    public eGroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(eGroupType groupType) {
        this.groupType = groupType;
    }

    public ICommonEnums.eEntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(ICommonEnums.eEntryType entryType) {
        this.entryType = entryType;
    }

    public Boolean getClearingDevice() {
        return clearingDevice;
    }

    public void setClearingDevice(Boolean clearingDevice) {
        this.clearingDevice = clearingDevice;
    }
}
