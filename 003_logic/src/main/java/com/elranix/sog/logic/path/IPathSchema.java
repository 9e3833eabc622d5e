/*
 * Path constants for schema resources; ROOT is the base segment.
 */
package com.elranix.sog.logic.path;

public interface IPathSchema {

    public static final String ROOT = "/schema";

    public static final String CRUD = "/";
    public static final String DELETE_RESTORE = "/{schemaId}";

}
