/*
 * Takes the median of a float array. NaNs are either skipped or make the result NaN; the rest are
 * copied, sorted, and the middle value or the mean of the two middle values is returned.
 */
package com.telvizo.cgh.util;

import java.util.Arrays;

/**
 * Numeric helpers on arrays.
 */
public class MathUtil {

	/** The median of the values that are not NaN; NaN when there are none. */
	public static float calcMedianfloatArray(float[] values) {
		return calcMedianfloatArray(values, true);
	}

	/**
	 * The median.
	 *
	 * @param ignoreNaN whether NaNs are left out; if not, a NaN gives NaN
	 * @return the median, NaN for no values
	 */
	public static float calcMedianfloatArray(float[] values, boolean ignoreNaN) {
		// Works on a copy, so the caller's array is not reordered; values itself must not be null.
		float[] v = new float[values.length];
		int n = 0;
		for (float x : values) {
			if (Float.isNaN(x)) {
				if (!ignoreNaN) {
					return Float.NaN;
				}
			} else {
				v[n++] = x;
			}
		}
		if (n == 0) {
			return Float.NaN;
		}
		v = Arrays.copyOf(v, n);
		Arrays.sort(v);
		// E.g. {3, NaN, 1, 2} with NaN skipped sorts to {1, 2, 3}, median 2. {4, 1, 3, 2} gives (2
		// + 3) / 2 = 2.5.
		return n % 2 == 1 ? v[n / 2] : 0.5f * (v[n / 2 - 1] + v[n / 2]);
	}
}
