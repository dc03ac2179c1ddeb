/*
 * Computes a percentile of a list of floats. calculatePercentile copies and sorts the values, then
 * ofSorted finds the fractional rank and interpolates between the two neighbouring values,
 * clamping at either end.
 */
package com.telvizo.snp.copynumber.peakfinder;

import java.util.List;

/**
 * Percentiles of a sample, interpolated linearly between the sorted values: the i-th smallest of n
 * values (counting from 1) sits at percent 100 * (i - 0.5) / n; below the first and above the last of
 * these the extreme values are taken.
 */
public class Percentile {

	public Percentile() {
	}

	/**
	 * @param values the sample, in any order; it is not changed
	 * @param percent the percent, 0 to 100
	 * @return the percentile, NaN for an empty sample
	 */
	public float calculatePercentile(List<Float> values, double percent) {
		// Each element is unboxed here, so a null entry throws NullPointerException.
		float[] sorted = new float[values.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = values.get(i);
		}
		java.util.Arrays.sort(sorted);
		return ofSorted(sorted, percent);
	}

	/** The percentile of an ascending array. */
	static float ofSorted(float[] sorted, double percent) {
		int n = sorted.length;
		if (n == 0) {
			return Float.NaN;
		}
		// Example: four values and percent 50 give pos 1.5, so lo is 1, frac is 0.5, and the
		// result lies midway between sorted[1] and sorted[2]. Percent 10 gives pos -0.1 and
		// returns sorted[0].
		double pos = n * percent / 100.0 - 0.5;
		if (pos <= 0) {
			return sorted[0];
		}
		if (pos >= n - 1) {
			return sorted[n - 1];
		}
		int lo = (int) Math.floor(pos);
		double frac = pos - lo;
		return (float) (sorted[lo] + frac * (sorted[lo + 1] - sorted[lo]));
	}
}
