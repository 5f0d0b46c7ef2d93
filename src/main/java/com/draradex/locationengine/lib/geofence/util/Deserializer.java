/*
 * Turns a string into ModelGeofenceKey pairs by splitting it on ']' and cutting each chunk at its
 * first '|'. A null input returns null, and chunks without '|' are skipped.
 */
package com.draradex.locationengine.lib.geofence.util;

import com.draradex.locationengine.lib.geofence.model.ModelGeofenceKey;

import java.util.ArrayList;
import java.util.List;

public class Deserializer {

    public static List<ModelGeofenceKey> deserializeGeofenceKeys(final String input) {
        final String[] split = input != null ? input.split("]") : null;
        final int n = split != null ? split.length : 0;
        List<ModelGeofenceKey> result = null;

        if (n > 0) {
            result = new ArrayList<>(n);

            for (int i = 0; i < n; i++) {
                String s = split[i];

                final int j = s.indexOf("|");

                if (j != -1) {
                    // Cuts fixed widths around the pipe, and a leading comma shifts the start by
                    // one: chunk ["id"|"val" has j=5, so the id is substring(2,4)=id and the value
                    // is substring(7,10)=val.
                    final String id = s.substring(!s.startsWith(",") ? 2 : 3, j - 1);
                    final String value = s.substring(j + 2, s.length() - 1);

                    final ModelGeofenceKey model = new ModelGeofenceKey(id, value);

                    result.add(model);
                }
            }
        }

        return result;
    }

    private Deserializer() {
        // empty
    }

}
