/*
 * Plain bean holding a nullable Integer schemaId and a name, read and written only through getters
 * and setters.
 */
package com.elranix.sog.logic.api;

public class Schema {
    private Integer schemaId;
    private String name;

    public Integer getSchemaId() { return schemaId; }
    public void setSchemaId(Integer schemaId) { this.schemaId = schemaId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
