/*
 * Path constants for site transactions, with lookups by user id and by key serial number.
 */
package com.elranix.sog.logic.path;

public interface IPathSiteTransaction {

    public static final String ROOT = "/sitetransaction";

    public static final String CRUD = "/";

    public static final String BY_USER_ID = "/user";
    /**
     * Same prefix as BY_USER_ID plus a userId placeholder.
     */
    public static final String S_BY_USER_ID = "/user/{userId}";
    
    public static final String BY_KEY_SERIAL = "/key";
    public static final String S_BY_KEY_SERIAL = "/key/{keySerialNo}";
    
}
