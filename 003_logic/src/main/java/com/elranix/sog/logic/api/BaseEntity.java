/*
 * Carries one nullable Integer id with its getter and setter.
 */
package com.elranix.sog.logic.api;

public class BaseEntity {
    private Integer id;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
}
