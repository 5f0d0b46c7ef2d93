/*
 * Identifies a geofence by its id together with its owner, for use as an equality and hash key.
 */
package com.draradex.locationengine.lib.geofence.model;

import java.io.Serializable;

public class ModelGeofenceKey implements Serializable {
    private static final long serialVersionUID = 4944236504832500927L;
    private final String geofenceId;
    private final String owner;

    public ModelGeofenceKey(String geofenceId, String owner) {
        this.geofenceId = geofenceId;
        this.owner = owner;
    }

    /**
     * Equality and hashing both use the toString text, so they stay consistent: keys with the same
     * id and owner match, and a null field prints as null instead of throwing.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof ModelGeofenceKey) {
            ModelGeofenceKey key = (ModelGeofenceKey) o;
            equals = toString().equals(key.toString());
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "ModelGeofenceKey{" +
                "geofenceId='" + geofenceId + '\'' +
                ", owner='" + owner + '\'' +
                '}';
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public String getOwner() {
        return owner;
    }
}
