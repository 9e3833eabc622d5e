/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class BatteryTrend extends TrendMinimal {
    private String accessObjectId;

    public String getAccessObjectId() { return accessObjectId; }
    public void setAccessObjectId(String accessObjectId) { this.accessObjectId = accessObjectId; }
}
