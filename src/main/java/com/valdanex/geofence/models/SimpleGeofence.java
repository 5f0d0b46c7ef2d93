/*
 * Immutable holder for one geofence: an id and name, a centre given as latitude and longitude
 * strings, an integer radius, and three link strings. The constructor sets each field once, and
 * the getters only read them back.
 */
package com.valdanex.geofence.models;

/**
 * A geofence as the web app gives it: where it is, and the links to call on crossing it.
 */
public class SimpleGeofence {

    private final String id;
    private final String name;
    /**
     * Coordinates are kept as the text that was passed in. Nothing here parses or range-checks
     * them, so callers that need numbers must convert them.
     */
    private final String latitude;
    private final String longitude;
    private final int radius;
    private final String hrefAcknowledge;
    private final String hrefEnter;
    private final String hrefExit;

    /**
     * No argument is checked, so a null is stored as given and the matching getter returns null.
     */
    public SimpleGeofence(String id, String name, String latitude, String longitude, int radius,
                          String hrefAcknowledge, String hrefEnter, String hrefExit) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.hrefAcknowledge = hrefAcknowledge;
        this.hrefEnter = hrefEnter;
        this.hrefExit = hrefExit;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public String getHrefAcknowledge() {
        return hrefAcknowledge;
    }

    public String getHrefEnter() {
        return hrefEnter;
    }

    public String getHrefExit() {
        return hrefExit;
    }
}
