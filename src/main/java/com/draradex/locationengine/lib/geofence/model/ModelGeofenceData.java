package com.draradex.locationengine.lib.geofence.model;

import java.io.Serializable;

/**
 * A circular geofence of one owner (the client's package). Id and owner form its key; breach,
 * ingress and egress are the monitor's state from the last pass.
 */
public class ModelGeofenceData implements Serializable {
    private static final long serialVersionUID = -5390518296720185237L;
    private String id;
    private double latitude;
    private double longitude;
    private int radius;
    private double accuracy;
    private long timestamp;
    private long duration;
    private String owner;
    private ModelGeofenceBreachData breach;
    private boolean ingress;
    private boolean egress;

    public ModelGeofenceData() {

    }

    public ModelGeofenceData(String id, double latitude, double longitude, int radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    /**
     * Built from the current id and owner, so it follows setters called after construction.
     */
    public ModelGeofenceKey getKey() {
        return new ModelGeofenceKey(id, owner);
    }

    /**
     * Copies this geofence's position, radius, accuracy, timestamp and duration into target (the
     * stored one) and tells whether any of them changed. Id, owner and monitor state are left as
     * they are.
     */
    public boolean modify(ModelGeofenceData target) {
        boolean modified = target.latitude != latitude || target.longitude != longitude
                || target.radius != radius || target.accuracy != accuracy
                || target.timestamp != timestamp || target.duration != duration;
        target.latitude = latitude;
        target.longitude = longitude;
        target.radius = radius;
        target.accuracy = accuracy;
        target.timestamp = timestamp;
        target.duration = duration;
        return modified;
    }

    /**
     * Leaves out breach: the breach prints its geofence, so printing it here would recurse.
     */
    @Override
    public String toString() {
        return "ModelGeofenceData{" +
                "id='" + id + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", accuracy=" + accuracy +
                ", timestamp=" + timestamp +
                ", duration=" + duration +
                ", owner='" + owner + '\'' +
                ", ingress=" + ingress +
                ", egress=" + egress +
                '}';
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public ModelGeofenceBreachData getBreach() {
        return breach;
    }

    public void setBreach(ModelGeofenceBreachData breach) {
        this.breach = breach;
    }

    public boolean isIngress() {
        return ingress;
    }

    public void setIngress(boolean ingress) {
        this.ingress = ingress;
    }

    public boolean isEgress() {
        return egress;
    }

    public void setEgress(boolean egress) {
        this.egress = egress;
    }
}
