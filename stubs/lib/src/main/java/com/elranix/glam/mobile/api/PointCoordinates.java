/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.mobile.api;

public class PointCoordinates {
    private Double latitude;
    private Double longitude;

    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
}
