/*
 * Holds one immutable, serializable reading x with its timestamp. Equality compares only x, within
 * a tolerance of 1E-4, so samples taken at different times can be equal.
 */
package com.draradex.locationengine.lib.model;

import java.io.Serializable;

public class ModelSingleSensorData implements Serializable {

    private static final long serialVersionUID = -7591630207038025525L;

    private final long timestamp;
    private final double x;

    public ModelSingleSensorData(final long timestamp, final double x) {
        this.timestamp = timestamp;
        this.x = x;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ModelSingleSensorData)) {
            return false;
        }

        final ModelSingleSensorData that = (ModelSingleSensorData) o;

        // The timestamp is ignored here. For example, x values 1.00000 and 1.00005 differ by 5E-5
        // and so count as equal. The tolerance is not transitive: 0 equals 0.00008, and 0.00008
        // equals 0.00016, but 0 does not equal 0.00016.
        if (Math.abs(that.x - this.x) > 1E-4) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Equal samples may differ in x by up to 1E-4, so no hash of x agrees with equals; every
        // sample hashes alike.
        return 0;
    }

    @Override
    public String toString() {
        return "ModelSingleSensorData{" +
                "timestamp=" + this.timestamp +
                ", x=" + this.x +
                '}';
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public double getX() {
        return this.x;
    }

}
