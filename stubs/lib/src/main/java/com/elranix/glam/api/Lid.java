/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class Lid {
    private double latitiude;

    public double getLatitiude() { return latitiude; }
    public void setLatitiude(double latitiude) { this.latitiude = latitiude; }
    private double longitude;

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
}
