/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class TrendMinimal {
    public enum eTelemetryType { BATT_HIGH_READING, BATT_LOW_READING }
    private eTelemetryType type;
    private Integer createdOn;
    private float value;

    public eTelemetryType getType() { return type; }
    public void setType(eTelemetryType type) { this.type = type; }
    public Integer getCreatedOn() { return createdOn; }
    public void setCreatedOn(Integer createdOn) { this.createdOn = createdOn; }
    public float getValue() { return value; }
    public void setValue(float value) { this.value = value; }
}
