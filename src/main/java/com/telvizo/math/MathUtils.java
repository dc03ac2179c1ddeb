/*
 * Holds getMax, which scans once and lets the first non-NaN value seed the maximum, so an empty or
 * all-NaN array returns NaN.
 */
package com.telvizo.math;

/**
 * Numeric helpers on arrays.
 */
public class MathUtils {

	/** The largest value, NaN skipped; NaN when there is none. */
	public static float getMax(float[] values) {
		float max = Float.NaN;
		for (float v : values) {
			if (!Float.isNaN(v) && (Float.isNaN(max) || v > max)) {
				max = v;
			}
		}
		return max;
	}
}
