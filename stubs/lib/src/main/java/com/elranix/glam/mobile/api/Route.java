/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.mobile.api;

public class Route {
    private Integer routeId;
    private String description;
    private java.util.List<RoutePoint> points;

    public Integer getRouteId() { return routeId; }
    public void setRouteId(Integer routeId) { this.routeId = routeId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public java.util.List<RoutePoint> getPoints() { return points; }
    public void setPoints(java.util.List<RoutePoint> points) { this.points = points; }
}
