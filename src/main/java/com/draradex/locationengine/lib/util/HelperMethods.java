/*
 * Static numeric helpers over double arrays: summary statistics (mean, sample variance, range,
 * extremes), element-wise transforms and dot-product reductions. Several methods build on others:
 * the mean uses sumArray, the standard deviation uses computeVar, normalization uses sumArray, and
 * the inner product combines vectorProduct with computeNorm. Most transforms return a new array
 * and leave their input unchanged, but vectorNormalize overwrites its argument.
 */
package com.draradex.locationengine.lib.util;

public class HelperMethods {

    /**
     * Arrays count as equal when their lengths match and every pair of elements differs by at most
     * 0.001. For example, 1.0 and 1.0005 match, while 1.0 and 1.002 do not.
     */
    public static boolean arrayEquals(double[] values1, double[] values2) {
        if (values1.length != values2.length) {
            return false;
        } else if ((values1.equals(null) && (!values2.equals(null)))) {
            return false;
        } else if ((!values1.equals(null)) && (values2.equals(null))) {
            return false;
        } else {
            for (int i = 0; i < values1.length; i++) {
                if (Math.abs(values1[i] - values2[i]) > 0.001) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An empty array gives 0/0, which is NaN.
     */
    public static double computeMean(double[] values) {
        return sumArray(values) / values.length;
    }

    public static double computeNorm(double[] values) {
        double norm2 = 0;
        for (int i = 0; i < values.length; i++) {
            norm2 += values[i] * values[i];
        }
        return Math.sqrt(norm2);
    }

    /**
     * Only the first n elements are scanned, so n must not exceed values.length. When n is 0 or 1
     * the range is 0.
     */
    public static double computeRange(double[] values, int n) {
        if (n > 1) {
            double valueHigh = values[0];
            double valueLow = values[0];
            for (int i = 1; i < n; i++) {
                valueLow = Math.min(valueLow, values[i]);
                valueHigh = Math.max(valueHigh, values[i]);
            }
            return valueHigh - valueLow;
        } else {
            return 0;
        }
    }

    public static double computeStDev(double[] values) {
        return Math.sqrt(computeVar(values));
    }

    /**
     * Computes the sample variance from one pass of sums and divides by the length minus one. For
     * [1, 2, 3] the sums are 6 and 14, giving (14 - 36/3) / 2 = 1. Arrays with fewer than two
     * elements return 0.
     */
    public static double computeVar(double[] values) {
        double variance = 0;
        if (values.length > 1) {
            double valueSum = 0;
            double valueSqSum = 0;
            for (int i = 0; i < values.length; i++) {
                valueSum += values[i];
                valueSqSum += values[i] * values[i];
            }
            variance = (valueSqSum - valueSum * valueSum / values.length) / (values.length - 1);
        }
        return variance;
    }

    /**
     * The search starts from -Double.MAX_VALUE, so an empty array returns that value.
     */
    public static double max(double[] values) {
    	double maxValue = -Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > maxValue) {
                maxValue = values[i];
            }
        }
        return maxValue;
    }

    /**
     * The strict comparison keeps the first index when values tie. An empty array returns 0.
     */
    public static int maxArg(double[] values) {
    	double maxValue = -Double.MAX_VALUE;
    	int maxArg = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > maxValue) {
                maxArg = i;
                maxValue = values[i];
            }
        }
        return maxArg;
    }

    /**
     * An empty array returns Double.MAX_VALUE.
     */
    public static double min(double[] values) {
    	double minValue = Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < minValue) {
                minValue = values[i];
            }
        }
        return minValue;
    }

    public static double sumArray(double[] values) {
    	double sumValue = 0;
        for (int i = 0; i < values.length; i++) {
            sumValue = sumValue + values[i];
        }
        return sumValue;
    }

    public static double[] vectorAdd(double[] values, double increment) {
    	double[] sumVector = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            sumVector[i] = values[i] + increment;
        }
        return sumVector;
    }

    /**
     * Mismatched lengths throw a RuntimeException rather than truncating to the shorter array.
     */
    public static double[] vectorAdd(double[] values1, double[] values2) {
    	double[] sumVector;
        if (values1.length != values2.length) {
            throw new RuntimeException("vectorAdd: error - vectors have incompatible dimensions");
        } else {
            sumVector = new double[values1.length];
            for (int i = 0; i < values1.length; i++) {
                sumVector[i] = values1[i] + values2[i];
            }
        }
        return sumVector;
    }

    public static double[] vectorDivide(double[] values, double divideValue) {
        // The tiny offset keeps a zero divisor from producing infinities or NaN. For divisors of
        // ordinary size it has no visible effect.
        double nearZeroValue = 1e-30;
        double[] ratio = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            ratio[i] = values[i] / (nearZeroValue + divideValue);
        }
        return ratio;
    }

    public static double[] vectorExp(double[] values) {
    	double[] expVector = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            expVector[i] = Math.exp(values[i]);
        }
        return expVector;
    }

    /**
     * Returns the cosine of the angle between the vectors: the dot product divided by both norms.
     * Each norm is padded by 1e-10, so a zero vector yields 0 instead of NaN. Example: [1, 0] and
     * [1, 1] give 1 / (1 × 1.414) ≈ 0.707.
     */
    public static double vectorInnerProduct(double[] values1, double[] values2) {
        double nearZeroNorm = 1e-10;
        return vectorProduct(values1, values2) / (computeNorm(values1) + nearZeroNorm) / (computeNorm(values2) + nearZeroNorm);
    }

    /**
     * Math.log gives -Infinity for zero elements and NaN for negative ones.
     */
    public static double[] vectorLog(double[] values) {
    	double[] logArray = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            logArray[i] = Math.log(values[i]);
        }
        return logArray;
    }

    /**
     * Scales the elements in place so they sum to about 1, and returns the same array. For
     * example, [1, 3] becomes [0.25, 0.75]. The 1e-20 offset avoids dividing by an exactly zero
     * sum.
     */
    public static double[] vectorNormalize(double[] values) {
        double sumValues = sumArray(values);
        double nearZeroValue = 1e-20;
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i] / (nearZeroValue + sumValues);
        }
        return values;
    }

    /**
     * Throws a RuntimeException when the lengths differ.
     */
    public static double vectorProduct(double[] values1, double[] values2) {
        double product = 0;
        if (values1.length != values2.length) {
            throw new RuntimeException("vectorProduct: error - vectors have incompatible dimensions");
        } else {
            for (int i = 0; i < values1.length; i++) {
                product += values1[i] * values2[i];
            }
        }
        return product;
    }
}
