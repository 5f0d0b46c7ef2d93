/*
 * Holds a latitude and longitude pair as a mutable bean; a new instance sits at 0, 0 until the
 * setters run.
 */
package com.draradex.maputils;

/**
 * A WGS84 position in degrees
 */
public class LatLng {
    private double latitude;
    private double longitude;

    public LatLng() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
