package com.draradex.locationengine.lib.model;

import java.io.Serializable;

/**
 * Single-axis counterpart of ModelSensorDataArray, with the same fixed capacity and filled-count
 * rules.
 */
public class ModelSingleSensorDataArray implements Serializable {

    private static final long serialVersionUID = -884620754535797263L;
    private int arraySize = 0;

    private final ModelSingleSensorData[] array;

    /**
     * Initialize an array of Samples
     *
     * @param size int : the max length of the sample array
     */
    public ModelSingleSensorDataArray(final int size) {
        this.array = new ModelSingleSensorData[size];
    }

    /**
      * Insert new Sample into Sample array; ignored when the array is full
      *
      * @param sample Sample the new sample to be added
      */
    public synchronized void add(final ModelSingleSensorData sample) {
        // Samples past capacity are dropped silently.
        if (this.arraySize < this.array.length) {
            this.array[this.arraySize++] = sample;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ModelSingleSensorDataArray)) {
            return false;
        }

        final ModelSingleSensorDataArray that = (ModelSingleSensorDataArray) o;

        // Only the filled counts and filled samples are compared, not capacity.
        if (this.size() != that.size()) {
            return false;
        }

        final int size = this.size();

        for (int i = 0; i < size; i++) {
            if (!this.get(i).equals(that.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get the Sample at position 'index' in the sample array
     *
     * @param index int the index of the Sample in the Sample array
     * @return Sample, or null if the index is out of range
     */
    public ModelSingleSensorData get(final int index) {
        // Returns null for any index outside the filled range.
        return (index > -1) && (index < this.arraySize) ? this.array[index] : null;
    }

    @Override
    public int hashCode() {
        int code = 0;
        final int size = this.size();

        for (int i = 0; i < size; i++) {
            // Summed element hashes are order-independent.
            code += this.get(i).hashCode();
        }

        return code;
    }

    /**
     * @return int : the size of the Sample array
     */
    public int size() {
        return this.arraySize;
    }

    /**
     * Returns a new sample with the timestamp reduced by timestampOffset, or null when the index
     * is out of range.
     */
    public ModelSingleSensorData toSampleWithTimestampWithOffset(final int index, final long timestampOffset) {
        ModelSingleSensorData result = null;

        final ModelSingleSensorData sampleWithTimestamp = this.get(index);

        if (sampleWithTimestamp != null) {
            final long timestamp = sampleWithTimestamp.getTimestamp() - timestampOffset;
            final double x = sampleWithTimestamp.getX();

            result = new ModelSingleSensorData(timestamp, x);
        }

        return result;
    }

}
