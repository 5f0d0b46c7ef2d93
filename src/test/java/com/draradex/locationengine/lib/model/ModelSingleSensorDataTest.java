/*
 * Checks that sensor samples whose values differ by less than the equality tolerance are equal and
 * hash alike, so a HashSet keeps one of them, whatever their timestamps.
 */
package com.draradex.locationengine.lib.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class ModelSingleSensorDataTest {

    @Test
    public void samplesEqualWithinTheToleranceAreOneInAHashSet() {
        ModelSingleSensorData a = new ModelSingleSensorData(0, 1013.25);
        // The values are 0.00005 apart and the timestamps 66 apart, yet the two samples are still
        // equal.
        ModelSingleSensorData b = new ModelSingleSensorData(66, 1013.25005);
        assertEquals(a, b);
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
        ModelSensorData c = new ModelSensorData(0, 0.1, -0.2, 9.81);
        ModelSensorData d = new ModelSensorData(66, 0.10005, -0.2, 9.81);
        assertEquals(c, d);
        assertEquals(1, new HashSet<>(Arrays.asList(c, d)).size());
    }
}
