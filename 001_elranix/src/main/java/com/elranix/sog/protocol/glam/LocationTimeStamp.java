/*
 * Pairs a timestamp with a longitude and latitude, either given directly or parsed from "POINT(lon
 * lat)" text.
 */
package com.elranix.sog.protocol.glam;

public class LocationTimeStamp {

    private int Time;
    private double Lat;
    private double Lon;

    public LocationTimeStamp(int ts, String point_str) {
        // Longitude comes first in the text: "POINT(10.5 20.25)" gives Lon 10.5 and Lat 20.25. The
        // two numbers must be split by exactly one whitespace character. Null or other text gives
        // -1 for both.
        if (point_str != null && point_str.matches("POINT\\s*\\(.+\\)")) {
            String pos = point_str.substring(point_str.indexOf('(') + 1, point_str.indexOf(')'));
            System.out.println(pos);
            Lon = Double.parseDouble(pos.split("\\s")[0]);
            Lat = Double.parseDouble(pos.split("\\s")[1]);
            Time = ts;
        } else {
            Lat = -1;
            Lon = -1;
            Time = ts;
        }
    }

    public LocationTimeStamp(int time, double lon, double lat) {
        Time = time;
        Lon = lon;
        Lat = lat;
    }

    public int getTimeStamp() {
        return Time;
    }

    public double getLat() {
        return Lat;
    }

    public double getLon() {
        return Lon;
    }

    public void setLocation(double lon, double lat) {
        Lon = lon;
        Lat = lat;
    }

    public void setTime(int time) {
        Time = time;
    }
}
