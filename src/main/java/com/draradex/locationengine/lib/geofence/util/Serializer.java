package com.draradex.locationengine.lib.geofence.util;

import com.draradex.locationengine.lib.geofence.model.ModelGeofenceKey;

import java.util.List;

public class Serializer {

    /**
     * The inverse of Deserializer.deserializeGeofenceKeys: each key as ["id"|"owner"], joined by a
     * single comma with no outer brackets, so a/b and c/d give ["a"|"b"],["c"|"d"]. An empty list
     * gives "".
     */
    public static String serializeGeofenceKeys(final List<ModelGeofenceKey> keys) {
        final StringBuilder result = new StringBuilder();

        for (int i = 0, n = keys.size(); i < n; i++) {
            final ModelGeofenceKey key = keys.get(i);

            if (i > 0) {
                result.append(',');
            }

            result.append("[\"").append(key.getGeofenceId()).append("\"|\"").append(key.getOwner()).append("\"]");
        }

        return result.toString();
    }

    private Serializer() {
        // empty
    }

}
