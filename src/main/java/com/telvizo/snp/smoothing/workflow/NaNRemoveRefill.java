/*
 * Lets arrays with missing values pass through code that needs NaN-free input. obtainNaNPositions
 * finds the NaN indexes of one array, and the removeNaNPositions overloads take that same list out
 * of it and out of every parallel array, so their elements stay aligned. After processing,
 * refillNaNAtPositions puts NaN (or 0 for ints) back so the result regains the original length.
 * The list must hold ascending, distinct, in-range indexes, as obtainNaNPositions produces,
 * because every overload walks it with one pointer alongside the array index.
 */
package com.telvizo.snp.smoothing.workflow;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Takes the NaN positions out of a probe array, and the same positions out of its parallel arrays,
 * so that they can be processed, and puts NaNs back at those positions afterwards. Positions are
 * ascending indexes into the original array.
 */
public class NaNRemoveRefill {
	private static Logger objLogger = Logger.getLogger(NaNRemoveRefill.class.getName());

	public NaNRemoveRefill() {
	}

	/** The ascending positions of the NaN values. */
	public ArrayList<Integer> obtainNaNPositions(float[] values) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < values.length; i++) {
			if (Float.isNaN(values[i])) {
				positions.add(i);
			}
		}
		return positions;
	}

	/**
	 * The values without the given positions. For error data (isErrorData), a NaN among the kept
	 * errors would make its value unusable as a weight, so it is replaced by the median of the kept
	 * errors.
	 *
	 * @param dataType the name of the data, for the log ("LRE" for log-ratio errors)
	 */
	public float[] removeNaNPositions(float[] values, ArrayList<Integer> positions, boolean isErrorData,
			String dataType) {
		float[] kept = new float[values.length - positions.size()];
		int k = 0;
		int p = 0;
		for (int i = 0; i < values.length; i++) {
			// positions.get(p) is unboxed for the comparison with the int i, so values are
			// compared, not Integer references.
			if (p < positions.size() && positions.get(p) == i) {
				p++;
			} else {
				kept[k++] = values[i];
			}
		}
		if (isErrorData) {
			float[] finite = onlyRemoveNaNs(kept);
			// Nothing is replaced when no kept error is NaN, or when all of them are, since then
			// there is no median to use.
			if (finite.length < kept.length && finite.length > 0) {
				Arrays.sort(finite);
				int n = finite.length;
				// Example: kept errors 0.1, NaN, 0.3, 0.2 sort their finite values to 0.1, 0.2,
				// 0.3, so the NaN becomes 0.2.
				float median = n % 2 == 1 ? finite[n / 2] : 0.5f * (finite[n / 2 - 1] + finite[n / 2]);
				objLogger.debug((kept.length - n) + " NaN errors of " + dataType + " set to the median " + median);
				for (int i = 0; i < kept.length; i++) {
					if (Float.isNaN(kept[i])) {
						kept[i] = median;
					}
				}
			}
		}
		return kept;
	}

	/** The values without the given positions. */
	public int[] removeNaNPositions(int[] values, ArrayList<Integer> positions) {
		int[] kept = new int[values.length - positions.size()];
		int k = 0;
		int p = 0;
		for (int i = 0; i < values.length; i++) {
			if (p < positions.size() && positions.get(p) == i) {
				p++;
			} else {
				kept[k++] = values[i];
			}
		}
		return kept;
	}

	/** The elements without the given positions. */
	public <T> ArrayList<T> removeNaNPositions(ArrayList<T> values, ArrayList<Integer> positions) {
		// Elements are added by reference, so the kept list shares its elements with values.
		ArrayList<T> kept = new ArrayList<T>();
		int p = 0;
		for (int i = 0; i < values.size(); i++) {
			if (p < positions.size() && positions.get(p) == i) {
				p++;
			} else {
				kept.add(values.get(i));
			}
		}
		return kept;
	}

	/**
	 * The values with NaN put back at the given positions: values.length + positions.size() long.
	 *
	 * @param dataType the name of the data, for the log
	 */
	public float[] refillNaNAtPositions(float[] values, ArrayList<Integer> positions, String dataType) {
		float[] all = new float[values.length + positions.size()];
		int k = 0;
		int p = 0;
		for (int i = 0; i < all.length; i++) {
			// Example: values {a, b} with positions [1] give {a, NaN, b}.
			if (p < positions.size() && positions.get(p) == i) {
				all[i] = Float.NaN;
				p++;
			} else {
				all[i] = values[k++];
			}
		}
		// A null dataType only skips the log line.
		if (dataType != null) {
			objLogger.debug(positions.size() + " NaN refilled in " + dataType);
		}
		return all;
	}

	/**
	 * The values with 0 put in at the given positions (an int has no NaN):
	 * values.length + positions.size() long.
	 */
	public int[] refillNaNAtPositions(int[] values, ArrayList<Integer> positions) {
		int[] all = new int[values.length + positions.size()];
		int k = 0;
		int p = 0;
		for (int i = 0; i < all.length; i++) {
			if (p < positions.size() && positions.get(p) == i) {
				// Skipped slots keep the 0 that a new int array starts with.
				p++;
			} else {
				all[i] = values[k++];
			}
		}
		return all;
	}

	/** The values that are not NaN, in order. */
	public static float[] onlyRemoveNaNs(float[] values) {
		// Sized for the case of no NaN at all, then trimmed to the n values copied.
		float[] r = new float[values.length];
		int n = 0;
		for (float v : values) {
			if (!Float.isNaN(v)) {
				r[n++] = v;
			}
		}
		return Arrays.copyOf(r, n);
	}

	/** The number of NaN values. */
	public static int nanProbeSize(float[] values) {
		int n = 0;
		for (float v : values) {
			if (Float.isNaN(v)) {
				n++;
			}
		}
		return n;
	}
}
