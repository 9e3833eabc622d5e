/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.mobile.api;

public class RoutePoint {
    private Integer pointId;
    private String pointDescription;
    private Double latitude;
    private Double longitude;

    public Integer getPointId() { return pointId; }
    public void setPointId(Integer pointId) { this.pointId = pointId; }
    public String getPointDescription() { return pointDescription; }
    public void setPointDescription(String pointDescription) { this.pointDescription = pointDescription; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
}
