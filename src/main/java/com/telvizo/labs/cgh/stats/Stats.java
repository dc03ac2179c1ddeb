/*
 * Two independent array helpers: concatenate flattens rows in two passes (size, then copy), and
 * calcAlphaByMedian estimates noise from the differences of values lag apart.
 */
package com.telvizo.labs.cgh.stats;

import java.util.Arrays;

/**
 * Statistics on log-ratio arrays.
 */
public class Stats {

	/** The rows joined in order; null rows are skipped. */
	public static float[] concatenate(float[][] rows) {
		int n = 0;
		// Null rows add nothing here and are skipped again in the copy pass, so the sizes agree.
		for (float[] row : rows) {
			if (row != null) {
				n += row.length;
			}
		}
		float[] r = new float[n];
		int at = 0;
		for (float[] row : rows) {
			if (row != null) {
				System.arraycopy(row, 0, r, at, row.length);
				at += row.length;
			}
		}
		return r;
	}

	/**
	 * The noise level (standard deviation) of the data, insensitive to level shifts: the median
	 * absolute difference between values lag apart, divided by 0.6745 * sqrt(2). NaNs are skipped.
	 *
	 * @param data the data in probe order
	 * @param lag the distance of the compared values
	 */
	public static float calcAlphaByMedian(float[] data, int lag) {
		// A lag at or beyond the length leaves no pairs and gives NaN; a pair containing a NaN has
		// a NaN difference and is dropped.
		float[] d = new float[Math.max(0, data.length - lag)];
		int n = 0;
		for (int i = 0; i + lag < data.length; i++) {
			float v = Math.abs(data[i + lag] - data[i]);
			if (!Float.isNaN(v)) {
				d[n++] = v;
			}
		}
		if (n == 0) {
			return Float.NaN;
		}
		d = Arrays.copyOf(d, n);
		Arrays.sort(d);
		// Example: data 1, 2, 4 with lag 1 give differences 1 and 2, a median of 1.5, and noise
		// 1.5 / 0.954 ≈ 1.57.
		float median = n % 2 == 1 ? d[n / 2] : 0.5f * (d[n / 2 - 1] + d[n / 2]);
		return (float) (median / (0.6745 * Math.sqrt(2.0)));
	}
}
