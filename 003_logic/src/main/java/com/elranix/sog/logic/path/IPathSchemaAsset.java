/*
 * Path constants for asset resources; DELETE_RESTORE adds an assetId placeholder.
 */
package com.elranix.sog.logic.path;

public interface IPathSchemaAsset {

    public static final String ROOT = "/asset";

    public static final String CRUD = "/";
    public static final String DELETE_RESTORE = "/{assetId}";

    
}
