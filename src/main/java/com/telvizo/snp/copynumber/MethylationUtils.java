package com.telvizo.snp.copynumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MethylationUtils {
    /**
     * error function, computed from an approximation of the complementary error function
     *
     * @param x
     * @return erf(x);
     */
    public static double erfcc(double x) {
        // Polynomial approximation of erfc(|x|) in t = 1/(1+|x|/2); the return turns it into erf
        // with the sign of x. At x=0 the exponent is about 3e-8, so ans is about 1 and the result
        // is 0.
        double z = Math.abs(x);
        double t = 1.0 / (1.0 + 0.5 * z);
        double ans = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 +
                t * (0.37409196 + t * (0.09678418 + t * (-0.18628806 + t * (0.27886807 +
                        t * (-1.13520398 + t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))));
        return (x >= 0.0) ? 1.0 - ans : ans - 1.0;
    }


    /**
     * Get values for bar chart of distribution. The bins are automatically adjusted symmetrically
     * around zero. (This looks better for displays.)
     *
     * @param values list of data point for which distribution function should be calculated
     * @param deltaBin width of bins in the histogram
     * @param cummulative whether the histogram values are accumulated
     * @return array of (x location, histogram value) pairs.
     */
    public static float[][] getDistFunction(List<Float> values, float deltaBin, boolean cummulative) {
        // Shifting by 0.001-deltaBin/2 before rounding makes bin k hold values in
        // [k·deltaBin-0.001, (k+1)·deltaBin-0.001), labelled k·deltaBin. With deltaBin 0.1, 0.15
        // goes to x=0.1 and -0.05 to x=-0.1.
        float delta = 0.001f - deltaBin / 2f;


        Map<Integer, Integer> histogram = new HashMap<>();
        for (float value1 : values) {
            double value = value1;
            // NaN values are skipped and not counted in any bin.
            if (Double.isNaN(value1)) {
                continue;
            }
            int rFirst = (int) Math.round((value + delta) / deltaBin);
            Integer rValue = histogram.get(rFirst);
            if (rValue == null) {
                rValue = 0;
            }
            histogram.put(rFirst, rValue + 1);
        }
        return getDistFromBars(histogram, deltaBin, cummulative);
    }


    private static float[][] getDistFromBars(Map<Integer, Integer> histogram, float deltaBin, boolean cummulative) {
        Integer[] keys = histogram.keySet().toArray(new Integer[histogram.size()]);

        // Keys are sorted so x ascends and the running sum accumulates left to right; empty bins
        // get no row.
        Arrays.sort(keys);

        float[][] distrFunction = new float[keys.length][2];
        float cumulativeValue = 0;

        for (int i = 0; i < keys.length; i++) {

            int xIdx = keys[i];

            float value = histogram.get(xIdx);
            if (cummulative) {
                cumulativeValue += value;
                value = cumulativeValue;
            }

            distrFunction[i][0] = xIdx * deltaBin;
            distrFunction[i][1] = value;
        }

        return distrFunction;
    }

    /**
     * @param deltaCost
     * @param T
     * @return true if new state should be accepted
     */
    public static boolean metropolisFunction(float deltaCost, float T) {
        // Improvements are always accepted; otherwise acceptance has probability
        // exp(-deltaCost/T), about 0.37 for deltaCost=T. A zero deltaCost is accepted whenever
        // T>0.
        if (deltaCost < 0) {
            return true;
        }
        return (Math.random() < (Math.exp(-deltaCost / T)));

    }

    /**
     * Sort the values and return the new index from assending order. The
     * values are sorted in place, and it is ok to pass in a reference as the
     * return value may be ignored.
     *
     * @param data values to sort
     * @return index mapping from ascending order to input order
     * (position in input array where element end up)
     */
    public static int[] sortAndGetPermutation(float[] data) {
        int size = data.length;
        IFloat[] floatArr = new IFloat[size];
        for (int i = 0; i < size; i++) {
            floatArr[i] = new IFloat(data[i], i);
        }

        // Sorting objects is stable, so equal values keep their input order; Float ordering places
        // -0.0 before 0.0 and NaN last.
        Arrays.sort(floatArr);

        int[] permutation = new int[data.length];
        for (int i = 0; i < size; i++) {
            int index = floatArr[i].getIndex();
            data[i] = floatArr[i].getFloat();
            // permutation[i] is the input position of the i-th smallest value: {3,1,2} becomes
            // {1,2,3} with permutation {1,2,0}.
            permutation[i] = index;
        }
        return permutation;
    }

    /**
     * get maximum index of values in array
     *
     * @param values
     * @return position in array where maximum occurs
     */
    public static int getMaxIndex(float[] values) {

        int pos = 0;
        // An empty array throws here. Ties keep the first maximum, and a NaN at position 0 makes 0
        // the result.
        float max = values[pos];
        for (int i = 0; i < values.length; i++) {
            float v = values[i];
            if (v > max) {
                max = v;
                pos = i;
            }
        }
        return pos;
    }


    private static class IFloat implements Comparable {

        IFloat(float d, int idx) {
            this.value = d;
            this.index = idx;
        }

        public float getFloat() {
            return this.value;
        }

        public int getIndex() {
            return this.index;
        }

        @Override
        public int compareTo(Object other) {
            if (other instanceof IFloat) {
                IFloat rOther = (IFloat) other;

                return Float.valueOf(this.value).compareTo(rOther.value);
            } else {
                throw new IllegalArgumentException("object is not RFloat " + other);
            }
        }

        float value;

        int index;

        @Override
        public int hashCode() {
            return Objects.hash(this.value, this.index);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            IFloat other = (IFloat) obj;
            if (Float.floatToIntBits(this.value) != Float.floatToIntBits(other.value))
                return false;
            if (this.index != other.index)
                return false;
            return true;
        }


    }
}
