/*
 * Path constants for site resources: a CRUD root, an item path templated by pointId, and assign
 * and deassign paths.
 */
package com.elranix.sog.logic.path;

public interface IPathSite {

    public static final String ROOT = "/site";

    public static final String CRUD = "/";
    public static final String DELETE_RESTORE = "/{pointId}";
    public static final String ASSIGN = "/assign";
    public static final String DEASSIGN = "/deassign";
    
}
