/*
 * Groups the enums shared by several payloads. JAXB binds each one under its XmlType name and
 * writes each constant by its name. Every enum has the same two helpers: value() returns the name,
 * and fromValue parses it with a case-sensitive valueOf that throws IllegalArgumentException for
 * unknown text.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

public interface ICommonEnums {

    @XmlType(name="eSiteType")
    @XmlEnum
    public enum eSiteType {
        BRANCH,
        OFFSITE;
        public String value() { return name(); }
        public static eSiteType fromValue(String v) { return valueOf(v); }
    }

    @XmlType(name="eSiteorAssetMode")
    @XmlEnum
    public enum eSiteorAssetMode {
        OPERATIONAL,
        MAINTENANCE;
        public String value() { return name(); }
        public static eSiteorAssetMode fromValue(String v) { return valueOf(v); }
    }

    @XmlType(name="eEntryType")
    @XmlEnum
    public enum eEntryType {
        MULTIPLE,
        SINGLE;
        public String value() { return name(); }
        public static eEntryType fromValue(String v) { return valueOf(v); }
    }

    /**
     * This enum adds INHERIT to the MULTIPLE and SINGLE of eEntryType. It is a separate type, so
     * converting between the two has to go by name.
     */
    @XmlType(name="eApEntryType")
    @XmlEnum
    public enum eApEntryType {
        INHERIT,
        MULTIPLE,
        SINGLE;
        public String value() { return name(); }
        public static eApEntryType fromValue(String v) { return valueOf(v); }
    }

    /**
     * This is a three-way choice, unlike the Boolean clearingDevice field of AssetGroupBase.
     */
    @XmlType(name="eClearingDevice")
    @XmlEnum
    public enum eClearingDevice {
        INHERIT,
        YES,
        NO;
        public String value() { return name(); }
        public static eClearingDevice fromValue(String v) { return valueOf(v); }
    }

    @XmlType(name="eMultiAccessType")
    @XmlEnum
    public enum eMultiAccessType {
        UNKNOWN,
        PER_TRANSACTION,
        USE_ASSET_DEFINED;
        public String value() { return name(); }
        public static eMultiAccessType fromValue(String v) { return valueOf(v); }
    }
}
