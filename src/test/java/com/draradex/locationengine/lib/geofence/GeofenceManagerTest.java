/*
 * Checks GeofenceManager's listener callbacks against a key made of geofence id and owner. Adding
 * an existing key is ignored, and an update with unchanged values is silent. A changed update is
 * copied into the stored object. A remove works only for the same owner and is heard once.
 */
package com.draradex.locationengine.lib.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.draradex.locationengine.lib.geofence.model.ModelGeofenceData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofenceManagerTest {

    private static ModelGeofenceData geofence(String id, double latitude, double longitude, int radius) {
        ModelGeofenceData geofence = new ModelGeofenceData(id, latitude, longitude, radius);
        // Each geofence gets the same owner, so only the id tells them apart until the owner is
        // changed below.
        geofence.setOwner("com.example.app");
        return geofence;
    }

    @Test
    public void addUpdateAndRemoveByKeyTellTheListeners() {
        final List<String> heard = new ArrayList<>();
        GeofenceManager manager = new GeofenceManager();
        manager.addGeofenceManagerStatusListener(new GeofenceManager.OnGeofenceManagerStatusListener() {
            public void onGeofenceAdded(ModelGeofenceData g) {
                heard.add("added " + g.getId() + " " + g.getRadius());
            }

            public void onGeofenceRemoved(ModelGeofenceData g) {
                heard.add("removed " + g.getId());
            }

            public void onGeofenceUpdated(ModelGeofenceData g) {
                heard.add("updated " + g.getId() + " " + g.getRadius());
            }
        });

        ModelGeofenceData stored = geofence("g1", 47.0, 8.0, 100);
        manager.addGeofence(stored);
        // Same key again: the stored geofence stays and nothing is heard.
        manager.addGeofence(geofence("g1", 47.5, 8.5, 300));
        // getNumGeofences counts per owner, so 1 shows the second add was dropped.
        assertEquals(1, manager.getNumGeofences("com.example.app"));

        // Same values: modify reports no change, so no update is heard.
        manager.updateGeofence(geofence("g1", 47.0, 8.0, 100));
        // New values reach the stored geofence through modify.
        manager.updateGeofence(geofence("g1", 47.1, 8.2, 250));
        // A different owner is a different key: nothing is removed.
        ModelGeofenceData other = geofence("g1", 47.0, 8.0, 100);
        other.setOwner("com.other");
        manager.removeGeofence(other);
        assertSame(stored, manager.getGeofence(stored.getKey()));
        // A delta of 0 demands the exact values passed to updateGeofence.
        assertEquals(47.1, stored.getLatitude(), 0.0);
        assertEquals(8.2, stored.getLongitude(), 0.0);
        assertEquals(250, stored.getRadius());

        // Zero coordinates and radius show that removal matches by key alone; the repeated remove
        // finds nothing and adds no second "removed g1".
        manager.removeGeofence(geofence("g1", 0, 0, 0));
        manager.removeGeofence(geofence("g1", 0, 0, 0));
        assertNull(manager.getGeofence(stored.getKey()));

        // Exactly three events: the ignored add, the unchanged update and the other owner's remove
        // produced none.
        assertEquals(Arrays.asList("added g1 100", "updated g1 250", "removed g1"), heard);
    }
}
