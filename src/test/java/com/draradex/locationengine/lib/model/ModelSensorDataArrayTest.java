package com.draradex.locationengine.lib.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModelSensorDataArrayTest {

    @Test
    public void rangesArePerAxisOverTheFilledSamplesOnly() {
        // Z readings from 9.5 to 10.3 span 0.8 m/s^2, above the 0.7 significant-motion limit.
        ModelSensorDataArray a = new ModelSensorDataArray(3);
        a.add(new ModelSensorData(0, 0.1, -0.2, 9.5));
        a.add(new ModelSensorData(66, 0.3, -0.2, 10.3));
        a.add(new ModelSensorData(132, 0.2, 0.4, 9.9));
        // Past capacity: dropped, so its spike widens no range.
        a.add(new ModelSensorData(198, 5.0, 5.0, 20.0));

        assertEquals(3, a.size());
        assertEquals(0.2, a.computeXRange(), 1e-9);
        assertEquals(0.6, a.computeYRange(), 1e-9);
        assertEquals(0.8, a.computeZRange(), 1e-9);
    }
}
