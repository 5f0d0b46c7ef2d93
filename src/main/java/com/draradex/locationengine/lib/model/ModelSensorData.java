package com.draradex.locationengine.lib.model;

import java.io.Serializable;

/**
 * 3-axis sample holding a timestamp and one value per axis.
 */
public class ModelSensorData implements Serializable {

    private static final long serialVersionUID = 5262978431937470118L;

    private final long timestamp;
    private final double x;
    private final double y;
    private final double z;

    public ModelSensorData(final long timestamp, final double x, final double y, final double z) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ModelSensorData)) {
            return false;
        }

        final ModelSensorData that = (ModelSensorData) o;

        // Equality compares each axis within 1E-4 and ignores timestamp, as ModelSingleSensorData
        // does.
        if (Math.abs(that.x - this.x) > 1E-4 || Math.abs(that.y - this.y) > 1E-4 || Math.abs(that.z - this.z) > 1E-4) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Equal samples may differ on each axis by up to 1E-4, so no hash of the axes agrees with
        // equals; every sample hashes alike.
        return 0;
    }

    @Override
    public String toString() {
        return "ModelSensorData{" +
                "timestamp=" + this.timestamp +
                ", x=" + this.x +
                ", y=" + this.y +
                ", z=" + this.z +
                '}';
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

}
