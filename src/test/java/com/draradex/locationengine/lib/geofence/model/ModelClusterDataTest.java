/*
 * Checks that ModelClusterData keeps its max, min and average over the distances between
 * consecutively added points. The expected values come from the same MapUtils great-circle
 * function, so only the cluster's bookkeeping is under test.
 */
package com.draradex.locationengine.lib.geofence.model;

import static org.junit.Assert.assertEquals;

import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.maputils.MapUtils;

import org.junit.Test;

public class ModelClusterDataTest {

    /**
     * Builds a location holding only a position, which is enough for the cluster distances in this
     * test.
     */
    private static ModelLocationData at(double latitude, double longitude) {
        ModelLocationData point = new ModelLocationData();
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        return point;
    }

    @Test
    public void eachPointIsMeasuredAgainstThePreviousOne() {
        ModelClusterData cluster = new ModelClusterData();
        double first = MapUtils.greatCircleDistanceInMetersUsingWGS84(47.0, 8.0, 47.001, 8.0);
        // The second step covers 0.003 degrees, about three times the first, so it becomes the new
        // maximum while the first step stays the minimum.
        double second = MapUtils.greatCircleDistanceInMetersUsingWGS84(47.001, 8.0, 47.004, 8.0);

        cluster.add(at(47.0, 8.0));
        cluster.add(at(47.001, 8.0));
        // The step from the first to the second point already counts.
        assertEquals(first, cluster.getMaxDistance(), 1e-6);
        assertEquals(first, cluster.getMinDistance(), 1e-6);

        cluster.add(at(47.004, 8.0));
        // Measured from the last point, not from the first one.
        assertEquals(second, cluster.getMaxDistance(), 1e-6);
        assertEquals(first, cluster.getMinDistance(), 1e-6);
        // Three points make two steps.
        assertEquals((first + second) / 2, cluster.getAverageDistance(), 1e-6);
    }
}
