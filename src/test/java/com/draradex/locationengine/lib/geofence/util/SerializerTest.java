/*
 * Round-trips geofence keys through Serializer and Deserializer and pins the exact text: each key
 * is two quoted fields joined by a bar inside brackets, and keys are joined by commas.
 */
package com.draradex.locationengine.lib.geofence.util;

import static org.junit.Assert.assertEquals;

import com.draradex.locationengine.lib.geofence.model.ModelGeofenceKey;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SerializerTest {

    @Test
    public void ingressKeysSurviveTheStoreRoundTrip() {
        // The space in one id and the repeated package name must not disturb reading the text back
        // into the same three keys.
        List<ModelGeofenceKey> several = Arrays.asList(new ModelGeofenceKey("g1", "com.example.app"),
                new ModelGeofenceKey("home 2", "com.other"), new ModelGeofenceKey("g3", "com.example.app"));
        String text = Serializer.serializeGeofenceKeys(several);
        assertEquals("[\"g1\"|\"com.example.app\"],[\"home 2\"|\"com.other\"],[\"g3\"|\"com.example.app\"]", text);
        assertEquals(several, Deserializer.deserializeGeofenceKeys(text));

        // A single key has no separating comma and must still read back as exactly one key.
        List<ModelGeofenceKey> one = Collections.singletonList(new ModelGeofenceKey("g1", "com.example.app"));
        assertEquals(one, Deserializer.deserializeGeofenceKeys(Serializer.serializeGeofenceKeys(one)));

        // The store's Properties refuses null, so no keys must give "" and read back as no keys.
        String none = Serializer.serializeGeofenceKeys(new ArrayList<ModelGeofenceKey>());
        assertEquals("", none);
        assertEquals(Collections.emptyList(), Deserializer.deserializeGeofenceKeys(none));
    }
}
