package com.draradex.locationengine.lib.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class ModelSingleSensorDataTest {

    @Test
    public void samplesEqualWithinTheToleranceAreOneInAHashSet() {
        ModelSingleSensorData a = new ModelSingleSensorData(0, 1013.25);
        ModelSingleSensorData b = new ModelSingleSensorData(66, 1013.25005);
        assertEquals(a, b);
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }
}
