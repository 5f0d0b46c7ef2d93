package com.draradex.locationengine.lib.model;

import com.draradex.locationengine.lib.util.HelperMethods;

import java.io.Serializable;

/**
 * Fixed-capacity buffer of 3-axis samples. Every feature reads only the first arraySize entries,
 * not the whole capacity.
 */
public class ModelSensorDataArray implements Serializable {

    private static final long serialVersionUID = -6900407492655224864L;
    private int arraySize = 0;
    private final ModelSensorData[] array;

    /**
     * Initialize an array of Samples
     *
     * @param size int : the max length of the sample array
     */
    public ModelSensorDataArray(final int size) {
        // Capacity is fixed here and never grows; a negative size throws
        // NegativeArraySizeException.
        this.array = new ModelSensorData[size];
    }

    /**
      * Insert new Sample into Sample array; ignored when the array is full
      *
      * @param sample Sample the new sample to be added
      */
    public synchronized void add(final ModelSensorData sample) {
        // Samples past capacity are dropped silently. Only add is synchronized; the feature
        // methods read without locking.
        if (this.arraySize < this.array.length) {
            this.array[this.arraySize++] = sample;
        }
    }

    /**
     * Computer the cross-correlation feature
     *
     * @return double : the cross-correlation feature
     */
    public double computeCrossCorr() {
        //prepare data
        final double[][] temp = new double[3][this.arraySize];

        //read in values
        for (int i = 1; i < this.arraySize; i++) {
            // Offsets are taken from the first sample, so column 0 stays zero and adds nothing to
            // the inner products.
            temp[0][i] = this.array[i].getX() - this.array[0].getX();
            temp[1][i] = this.array[i].getY() - this.array[0].getY();
            temp[2][i] = this.array[i].getZ() - this.array[0].getZ();
        }

        //feature computation
        double md = 0;

        //(x,y), (x,z), (y,z)
        md = md + Math.abs(HelperMethods.vectorInnerProduct(temp[0], temp[1]))/3;
        // Each of the three axis pairs adds a third of its absolute inner product, so md is their
        // average.
        md = md + Math.abs(HelperMethods.vectorInnerProduct(temp[0], temp[2]))/3;
        md = md + Math.abs(HelperMethods.vectorInnerProduct(temp[1], temp[2]))/3;

        // The 1e-10 floor keeps the log finite. md of 0 gives 0, and md of 1 or more gives about
        // 23.03.
        return -Math.log(Math.max(1 - md, 1e-10));
    }

    /**
     * Compute the frequency feature
     *
     * @return int[] : the frequency feature
     */
    public int[] computeFrequency() {
        //frequency calculation
        final int[] frequency = new int[3];
        // At least one sample is required, because array[0] is read directly below.
        final double[] mean = this.computeMean();

        // Sign of the first sample against the axis mean: 1 above, -1 below, 0 equal.
        int[] lastTag = {
                (this.array[0].getX() > mean[0]) ? 1 : ((this.array[0].getX() < mean[0]) ?
                        -1 : 0),
                (this.array[0].getY() > mean[1]) ? 1 : ((this.array[0].getY() < mean[1]) ?
                        -1 : 0),
                (this.array[0].getZ() > mean[2]) ? 1 : ((this.array[0].getZ() < mean[2]) ? -1 :
                        0)
        };

        for (int i = 1; i < this.arraySize; i++) {
            final int[] tag = {
                    (this.array[i].getX() > mean[0]) ? 1 : ((this.array[i].getX() < mean[0]) ? -1 : 0),
                    (this.array[i].getY() > mean[1]) ? 1 : ((this.array[i].getY() < mean[1]) ? -1 : 0),
                    (this.array[i].getZ() > mean[2]) ? 1 : ((this.array[i].getZ() < mean[2]) ? -1 : 0)
            };

            // Counts sign changes. Samples exactly at the mean are skipped and keep the previous
            // sign, so x signs +,-,0,+ give 2.
            if (tag[0] != 0 && tag[0] != lastTag[0]) {
                ++frequency[0];
                lastTag[0] = tag[0];
            }

            if (tag[1] != 0 && tag[1] != lastTag[1]) {
                ++frequency[1];
                lastTag[1] = tag[1];
            }

            if (tag[2] != 0 && tag[2] != lastTag[2]) {
                ++frequency[2];
                lastTag[2] = tag[2];
            }
        }

        return frequency;
    }

    /**
     * Compute the 3-D mean
     *
     * @return double[] : the 3-axis mean of the 3-axis samples
     */
    public double[] computeMean() {
        final double[] result = new double[3];

        //Compute sum
        for (int i = 0; i < this.arraySize; i++) {
            result[0] += this.array[i].getX();
            result[1] += this.array[i].getY();
            result[2] += this.array[i].getZ();
        }
        // An empty array divides 0 by 0 and yields NaN on every axis.
        result[0] /= this.arraySize;
        result[1] /= this.arraySize;
        result[2] /= this.arraySize;

        return result;
    }

    /**
     * Compute the square root of the sum of the squares of x,y, and z values
     *
     * @return double[] : the 3-norm of the 3-axis sample
     */
    public double[] computeNorm() {
        final double[] norm = new double[this.arraySize];

        for (int i = 0; i < this.arraySize; i++) {
            final double x = this.array[i].getX();
            final double y = this.array[i].getY();
            final double z = this.array[i].getZ();

            norm[i] = Math.sqrt(x * x + y * y + z * z);
        }

        return norm;
    }

    /**
     * Compute the maximum 3-norm
     *
     * @return double : the maximum of the 3-norm
     */
    public double computeNormMax() {
        return HelperMethods.max(this.computeNorm());
    }

    /**
     * Compute the mean 3-norm
     *
     * @return double : the mean of the 3-norm
     */
    public double computeNormMean() {
        return HelperMethods.computeMean(this.computeNorm());
    }

    /**
     * Compute the minimum 3-norm
     *
     * @return double : the minimum of the 3-norm
     */
    public double computeNormMin() {
        return HelperMethods.min(this.computeNorm());
    }

    /**
     * Compute the standard deviation of the 3-norm
     *
     * @return double : the standard deviation of the 3-norm
     */
    public double computeNormStDev() {
        // Fewer than two samples return 0 instead of a deviation.
        return (this.arraySize < 2) ? 0 : HelperMethods.computeStDev(this.computeNorm());
    }

    /**
     * Compute the index-weighted mean vector of the samples
     *
     * @return double : the 3-norm of the index-weighted mean vector
     */
    public double computeNormVel() {
        //Compute weighted sum
        final double[] sum = new double[3];

        for (int i = 0; i < this.arraySize; i++) {
            // Sample i is weighted by i + 1, so later samples count more. Two samples with x = 1
            // give (1 + 2) / 2 = 1.5.
            sum[0] += (i + 1) * this.array[i].getX();
            sum[1] += (i + 1) * this.array[i].getY();
            sum[2] += (i + 1) * this.array[i].getZ();
        }

        // Divides by the sample count, not by the sum of the weights, n(n+1)/2.
        sum[0] /= this.arraySize;
        sum[1] /= this.arraySize;
        sum[2] /= this.arraySize;

        final double accelerationX = sum[0];
        final double accelerationY = sum[1];
        final double accelerationZ = sum[2];

        return Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY + accelerationZ * accelerationZ);
    }

    /**
     * Compute the ratio of the mean 3-D vector to the mean norm
     *
     * @return double : the norm ratio
     */
    public double computeRm() {
        final double[] mean = this.computeMean();

        final double meanX = mean[0];
        final double meanY = mean[1];
        final double meanZ = mean[2];

        // Norm of the mean vector. It never exceeds the mean of the norms, so the ratio below
        // stays within 0 to 1.
        final double meanNorm = Math.sqrt(meanX * meanX + meanY * meanY + meanZ * meanZ);
        double meanSqrt = 0;

        for (int i = 0; i < this.arraySize; i++) {
            final double x = this.array[i].getX();
            final double y = this.array[i].getY();
            final double z = this.array[i].getZ();

            meanSqrt += Math.sqrt(x * x + y * y + z * z);
        }

        meanSqrt /= this.arraySize;

        // The 1e-10 in the divisor covers all-zero samples, and the floor keeps the log finite.
        // Identical samples give a ratio of 1, so about 23.03.
        return -Math.log(Math.max((1 - meanNorm / (meanSqrt + 1e-10)), 1e-10));
    }

    /**
     * Compute the autocorrelation of 3-D samples
     *
     * @return double : the autocorrelation feature
     */
    public double computeTempCorr() {
        // Needs three samples, because pairs start at index 2 and the sum divides by arraySize -
        // 2.
        if (this.arraySize < 3) {
            return 0;
        }

        //prepare data
        final double[][] temp = new double[this.arraySize][3];

        //read in values
        for (int i = 1; i < this.arraySize; i++) {
            temp[i][0] = this.array[i].getX() - this.array[0].getX();
            temp[i][1] = this.array[i].getY() - this.array[0].getY();
            temp[i][2] = this.array[i].getZ() - this.array[0].getZ();
        }

        //temporal correlation
        double temporal = 0;

        // Pairs each offset with the one before it. Index 1 is not paired with the all-zero row 0.
        for (int i = 2; i < this.arraySize; i++) {
            temporal += Math.abs(
                    HelperMethods.vectorInnerProduct(temp[i], temp[i - 1])
            ) / (this.arraySize - 2);
        }

        return -Math.log(Math.max(1 - temporal, 1e-10));
    }

    /**
     * Compute x axis's maximum to minimum magnitude
     *
     * @return double : difference between the smallest and largest values
     */
    public double computeXRange() {
        final double[] x = new double[this.arraySize];

        for (int i = 0; i < this.arraySize; i++) {
            x[i] = this.array[i].getX();
        }

        // Passes the filled count explicitly, since the copy is already sized to it.
        return HelperMethods.computeRange(x, this.arraySize);
    }

    /**
     * Compute y axis's maximum to minimum magnitude
     *
     * @return double : difference between the smallest and largest values
     */
    public double computeYRange() {
        final double[] y = new double[this.arraySize];

        for (int i = 0; i < this.arraySize; i++) {
            y[i] = this.array[i].getY();
        }

        return HelperMethods.computeRange(y, this.arraySize);
    }

    /**
     * Compute z axis's maximum to minimum magnitude
     *
     * @return double : difference between the smallest and largest values
     */
    public double computeZRange() {
        final double[] z = new double[this.arraySize];

        for (int i = 0; i < this.arraySize; i++) {
            z[i] = this.array[i].getZ();
        }

        return HelperMethods.computeRange(z, this.arraySize);
    }

    /**
     * Compute x axis's variance
     *
     * @return double : variance of the x axis
     */
    public double computeXVar() {
        final double[] samplesX = new double[this.arraySize];

        for (int i = 0; i < this.arraySize; i++) {
            samplesX[i] = this.array[i].getX();
        }

        return HelperMethods.computeVar(samplesX);
    }

    /**
     * Compute y axis's variance
     *
     * @return double : variance of the y axis
     */
    public double computeYVar() {
        final double[] samplesY = new double[this.arraySize];

        for (int i = 0; i < this.arraySize; i++) {
            samplesY[i] = this.array[i].getY();
        }

        return HelperMethods.computeVar(samplesY);
    }

    /**
     * Compute z axis's variance
     *
     * @return double : variance of the z axis
     */
    public double computeZVar() {
        final double[] samplesZ = new double[this.arraySize];

        for (int i = 0; i < this.arraySize; i++) {
            samplesZ[i] = this.array[i].getZ();
        }

        return HelperMethods.computeVar(samplesZ);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ModelSensorDataArray)) {
            return false;
        }

        final ModelSensorDataArray that = (ModelSensorDataArray) o;

        // Only filled samples are compared; capacity plays no part.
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
     * Get the Sample at position 'index' in the
     * 3-D sample array
     *
     * @param index int the index of the Sample in the 3-axis Sample array
     * @return Sample, or null if the index is out of range
     */
    public ModelSensorData get(final int index) {
        // Bounds are checked against the filled count, so unfilled slots also return null.
        return (index > -1) && (index < this.arraySize) ? this.array[index] : null;
    }

    @Override
    public int hashCode() {
        int code = 0;
        final int size = this.size();

        for (int i = 0; i < size; i++) {
            // Summing the element hashes ignores order, so reordered arrays hash the same.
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
     * Returns a new sample whose timestamp is shifted back by timestampOffset, or null when the
     * index is outside the filled range.
     */
    public ModelSensorData toSampleWithTimestampWithOffset(final int index, final long timestampOffset) {
        ModelSensorData result = null;

        final ModelSensorData sampleWithTimestamp = this.get(index);

        if (sampleWithTimestamp != null) {
            final long timestamp = sampleWithTimestamp.getTimestamp() - timestampOffset;
            final double x = sampleWithTimestamp.getX();
            final double y = sampleWithTimestamp.getY();
            final double z = sampleWithTimestamp.getZ();

            result = new ModelSensorData(timestamp, x, y, z);
        }

        return result;
    }

}
