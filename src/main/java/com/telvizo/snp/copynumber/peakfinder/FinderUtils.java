/*
 * Collects the array and list primitives that the peak finder and the mixture fits are built from.
 * They cover threshold searches driven by a CompareCondition, optionally with a second test joined
 * by AND or OR, gathers by index list, element-wise arithmetic and NaN-aware reductions. They also
 * give robust spread and noise estimates, density estimates and binomial tail probabilities. Every
 * search goes through test and join, so a new comparison needs only a new enum constant and a case
 * there. The statistics build on each other: noise uses diff and calcIQR, calcIQR uses Percentile
 * on a sorted copy, and both density estimators sort a NaN-free copy before binning.
 */
package com.telvizo.snp.copynumber.peakfinder;

import com.telvizo.labs.cgh.stats.HyperGeometric;

import com.telvizo.snp.copynumber.GaussParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Vector and search helpers of the peak finder and the fits, in the manner of a numeric toolbox:
 * every operation returns a new array or a new mutable list and leaves its input unchanged. Index
 * lists are 0-based and ascending. Comparisons are made in double, so int positions above 2^24
 * compare exactly.
 */
public class FinderUtils {

	/** How a value is compared with a threshold: value &lt;cond&gt; threshold. */
	public enum CompareCondition {
		Equal, NotEqual, Greater, GreaterEqualTo, Lesser, LesserEqualTo
	}

	/** How the results of two comparisons are joined. */
	public enum JoinCondition {
		AND, OR
	}

	private static boolean test(double value, double threshold, CompareCondition cond) {
		switch (cond) {
		case Equal:
			return value == threshold;
		case NotEqual:
			return value != threshold;
		case Greater:
			return value > threshold;
		case GreaterEqualTo:
			return value >= threshold;
		case Lesser:
			return value < threshold;
		case LesserEqualTo:
			return value <= threshold;
		default:
			// The switch has a case for every constant, so this branch is reached only if a
			// constant is added without a case here.
			throw new IllegalArgumentException("unknown condition " + cond);
		}
	}

	private static boolean join(boolean a, boolean b, JoinCondition join) {
		// Anything other than AND is treated as OR; both tests have already been evaluated by the
		// caller before they are joined.
		return join == JoinCondition.AND ? a && b : a || b;
	}

	// ---------------------------------------------------------------- searches

	/** Positions i with values[i] cond threshold. */
	public static List<Integer> findIndices(float[] values, float threshold, CompareCondition cond) {
		List<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < values.length; i++) {
			// With a NaN value every condition except NotEqual is false, so NaN positions are only
			// found through NotEqual.
			if (test(values[i], threshold, cond)) {
				r.add(i);
			}
		}
		return r;
	}

	/** Positions i with values.get(i) cond threshold; null elements never match. */
	public static List<Integer> findIndices(List<? extends Number> values, double threshold, CompareCondition cond) {
		List<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < values.size(); i++) {
			Number v = values.get(i);
			if (v != null && test(v.doubleValue(), threshold, cond)) {
				r.add(i);
			}
		}
		return r;
	}

	/**
	 * Positions i with values.get(i) cond threshold; with includeNaN, NaN elements are taken as
	 * well.
	 */
	public static List<Integer> findIndices(List<? extends Number> values, float threshold, CompareCondition cond,
			boolean includeNaN) {
		List<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < values.size(); i++) {
			// Elements must not be null here, as doubleValue is called on each one directly,
			// unlike the two-argument list overload.
			double v = values.get(i).doubleValue();
			// includeNaN matters because test is false for NaN under every condition except
			// NotEqual; for example [1, NaN, 3] with Greater 2 gives [2] without it and [1, 2]
			// with it.
			if (test(v, threshold, cond) || (includeNaN && Double.isNaN(v))) {
				r.add(i);
			}
		}
		return r;
	}

	/** Positions i with (values[i] c1 v1) join (values[i] c2 v2). */
	public static List<Integer> findIndices(float[] values, float v1, CompareCondition c1, float v2,
			CompareCondition c2, JoinCondition join) {
		List<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < values.length; i++) {
			if (join(test(values[i], v1, c1), test(values[i], v2, c2), join)) {
				r.add(i);
			}
		}
		return r;
	}

	/** Positions i with (values.get(i) c1 v1) join (values.get(i) c2 v2). */
	public static List<Integer> findIndices(List<? extends Number> values, double v1, CompareCondition c1,
			double v2, CompareCondition c2, JoinCondition join) {
		List<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < values.size(); i++) {
			double v = values.get(i).doubleValue();
			if (join(test(v, v1, c1), test(v, v2, c2), join)) {
				r.add(i);
			}
		}
		return r;
	}

	/** Positions i with (a[i] ca va) join (b[i] cb vb), over the common length. */
	public static List<Integer> findIndices(float[] a, float[] b, float va, CompareCondition ca, float vb,
			CompareCondition cb, JoinCondition join) {
		List<Integer> r = new ArrayList<Integer>();
		// Positions past the shorter array are never tested, so arrays of lengths 5 and 3 give at
		// most positions 0 to 2.
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			if (join(test(a[i], va, ca), test(b[i], vb, cb), join)) {
				r.add(i);
			}
		}
		return r;
	}

	/** Those of the candidate positions i, in their order, with values[i] cond threshold. */
	public static List<Integer> findIndices(float[] values, float threshold, List<Integer> candidates,
			CompareCondition cond) {
		List<Integer> r = new ArrayList<Integer>();
		for (Integer i : candidates) {
			// Candidates are used as given, so duplicates give duplicate results and an
			// out-of-range candidate throws ArrayIndexOutOfBoundsException.
			if (test(values[i], threshold, cond)) {
				r.add(i);
			}
		}
		return r;
	}

	/**
	 * At most n of the positions i with values.get(i) cond target, those nearest the target: the
	 * first n when looking upwards (Greater, GreaterEqualTo), the last n when looking downwards
	 * (Lesser, LesserEqualTo), else the first n. Ascending.
	 */
	public static List<Integer> findNIndices(List<Integer> values, int target, CompareCondition cond, int n) {
		// This resolves to the double list overload, so the int target and the Integer values are
		// compared exactly.
		List<Integer> all = findIndices(values, target, cond);
		if (all.size() <= n) {
			return all;
		}
		boolean downwards = cond == CompareCondition.Lesser || cond == CompareCondition.LesserEqualTo;
		// With the values ascending, as the class expects, the tail holds the matches just below
		// the target; for example values [1, 4, 6, 9], target 7, Lesser and n 2 give positions [1,
		// 2]. The sublist is copied into a new list so the caller can change it freely.
		return new ArrayList<Integer>(downwards ? all.subList(all.size() - n, all.size()) : all.subList(0, n));
	}

	/** The first position i with values[i] cond threshold, -1 if none. */
	public static int findIndexFirst(float[] values, float threshold, CompareCondition cond) {
		for (int i = 0; i < values.length; i++) {
			if (test(values[i], threshold, cond)) {
				return i;
			}
		}
		return -1;
	}

	/** The first position i with values.get(i) cond threshold, -1 if none. */
	public static int findIndexFirst(List<Float> values, float threshold, CompareCondition cond) {
		for (int i = 0; i < values.size(); i++) {
			if (test(values.get(i), threshold, cond)) {
				return i;
			}
		}
		return -1;
	}

	/** The values meeting values[i] cond threshold, in order (the values, not the positions). */
	public static List<Float> find(float[] values, float threshold, CompareCondition cond) {
		List<Float> r = new ArrayList<Float>();
		for (float v : values) {
			if (test(v, threshold, cond)) {
				r.add(v);
			}
		}
		return r;
	}

	/** The values meeting (v c1 v1) join (v c2 v2), in order. */
	public static List<Float> find(float[] values, float v1, CompareCondition c1, float v2, CompareCondition c2,
			JoinCondition join) {
		List<Float> r = new ArrayList<Float>();
		for (float v : values) {
			if (join(test(v, v1, c1), test(v, v2, c2), join)) {
				r.add(v);
			}
		}
		return r;
	}

	/** true where values.get(i) cond threshold. */
	public static List<Boolean> findLogical(List<? extends Number> values, double threshold, CompareCondition cond) {
		List<Boolean> r = new ArrayList<Boolean>();
		for (Number v : values) {
			r.add(test(v.doubleValue(), threshold, cond));
		}
		return r;
	}

	/**
	 * Marks the 0/1 states that are the opposite of the flag: with flag false the 1 states (a
	 * heterozygous call) give 1, with flag true the 0 states (homozygous) give 1; anything else 0.
	 */
	public static List<Integer> logicalEqual(List<Float> states, boolean flag) {
		float marked = flag ? 0f : 1f;
		List<Integer> r = new ArrayList<Integer>();
		for (Float s : states) {
			// The null check comes before the comparison, so a null state gives 0 instead of
			// failing on unboxing.
			r.add(s != null && s == marked ? 1 : 0);
		}
		return r;
	}

	/** Element-wise sum of two flag lists, each true counting 1. */
	public static List<Integer> add(List<Boolean> a, List<Boolean> b) {
		List<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < a.size(); i++) {
			// The loop runs over the length of a, so b must be at least as long.
			r.add((a.get(i) ? 1 : 0) + (b.get(i) ? 1 : 0));
		}
		return r;
	}

	/** Running sum: r[i] = v[0] + ... + v[i]. */
	public static List<Integer> cumsumInt(List<Integer> values) {
		List<Integer> r = new ArrayList<Integer>();
		int s = 0;
		for (Integer v : values) {
			// The sums use Java int arithmetic and wrap around on overflow.
			s += v;
			r.add(s);
		}
		return r;
	}

	/** Running sum: r[i] = v[0] + ... + v[i]. */
	public static List<Integer> cumsumInt(int[] values) {
		List<Integer> r = new ArrayList<Integer>();
		int s = 0;
		for (int v : values) {
			s += v;
			r.add(s);
		}
		return r;
	}

	// ---------------------------------------------------------------- gathering

	/** [values[idx0], values[idx1], ...]. */
	public static ArrayList<Float> getValueAtIndices(float[] values, List<Integer> indices) {
		ArrayList<Float> r = new ArrayList<Float>();
		for (Integer i : indices) {
			r.add(values[i]);
		}
		return r;
	}

	/** [values[idx0], values[idx1], ...]. */
	public static <T> ArrayList<T> getValueAtIndices(T[] values, List<Integer> indices) {
		ArrayList<T> r = new ArrayList<T>();
		for (Integer i : indices) {
			r.add(values[i]);
		}
		return r;
	}

	/** [values.get(idx0), values.get(idx1), ...]. */
	public static <T> ArrayList<T> getValueAtIndices(List<T> values, List<Integer> indices) {
		ArrayList<T> r = new ArrayList<T>();
		for (Integer i : indices) {
			r.add(values.get(i));
		}
		return r;
	}

	/** [values.get(idx0), values.get(idx1), ...]. */
	public static List<Integer> getIntValueAtIndices(List<Integer> values, List<Integer> indices) {
		return getValueAtIndices(values, indices);
	}

	/** [values[idx0], values[idx1], ...] as an array. */
	public static float[] getfloatArrayAtIndices(float[] values, List<Integer> indices) {
		float[] r = new float[indices.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = values[indices.get(i)];
		}
		return r;
	}

	/** The distinct elements, in the order of their first occurrence. */
	public static <T> List<T> unique(List<T> values) {
		// LinkedHashSet drops later duplicates by equals, so [3, 1, 3, 2] gives [3, 1, 2].
		return new ArrayList<T>(new LinkedHashSet<T>(values));
	}

	/** The positions that put the values in ascending order (ties keep their order). */
	public static List<Integer> sortIndices(final List<Float> values) {
		List<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < values.size(); i++) {
			r.add(i);
		}
		Collections.sort(r, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				// Float.compare puts -0.0 before 0.0 and NaN after every number, so NaNs sort
				// last; Collections.sort is stable, which keeps ties in their position order.
				return Float.compare(values.get(a), values.get(b));
			}
		});
		return r;
	}

	/** A new GaussParams for each element. */
	public static GaussParams[] makeCopy(GaussParams[] params) {
		GaussParams[] r = new GaussParams[params.length];
		for (int i = 0; i < r.length; i++) {
			// Only the three parameters are carried into new objects, so later changes to the
			// result leave the given objects unchanged.
			r[i] = new GaussParams(params[i].getMean(), params[i].getSigma(), params[i].getCoeff());
		}
		return r;
	}

	public static float[] floatArrayListToArray(List<Float> values) {
		float[] r = new float[values.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = values.get(i);
		}
		return r;
	}

	public static String[] arrayListToStringArray(ArrayList<String> values) {
		return values.toArray(new String[0]);
	}

	// ---------------------------------------------------------------- element-wise

	/** Each element times s, in a new array. */
	public static float[] scalarMultiply(float[] v, float s) {
		float[] r = new float[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = v[i] * s;
		}
		return r;
	}

	public static List<Float> scalarMultiply(List<Float> v, float s) {
		List<Float> r = new ArrayList<Float>();
		for (Float x : v) {
			r.add(x * s);
		}
		return r;
	}

	public static float[] scalarDivide(float[] v, float s) {
		float[] r = new float[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = v[i] / s;
		}
		return r;
	}

	public static List<Float> scalarDivide(List<Float> v, float s) {
		List<Float> r = new ArrayList<Float>();
		for (Float x : v) {
			r.add(x / s);
		}
		return r;
	}

	public static float[] scalarSubtract(float[] v, float s) {
		float[] r = new float[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = v[i] - s;
		}
		return r;
	}

	public static List<Float> scalarSubtract(List<Float> v, float s) {
		List<Float> r = new ArrayList<Float>();
		for (Float x : v) {
			r.add(x - s);
		}
		return r;
	}

	/** Each index plus add, rounded to an int. */
	public static List<Integer> scalarAddInt(List<Integer> v, float add) {
		List<Integer> r = new ArrayList<Integer>();
		for (Integer x : v) {
			// Math.round on a float rounds half up, so 2 + 0.5 gives 3 and -3 + 0.5 gives -2.
			r.add(Math.round(x + add));
		}
		return r;
	}

	/** base^e for each exponent. */
	public static float[] pow(float base, float[] exponents) {
		float[] r = new float[exponents.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (float) Math.pow(base, exponents[i]);
		}
		return r;
	}

	public static List<Float> pow(float base, List<Float> exponents) {
		List<Float> r = new ArrayList<Float>();
		for (Float e : exponents) {
			r.add((float) Math.pow(base, e));
		}
		return r;
	}

	public static float[] arrayMultiply(float[] a, float[] b) {
		float[] r = new float[a.length];
		for (int i = 0; i < r.length; i++) {
			// The result takes the length of a, so b must be at least as long.
			r[i] = a[i] * b[i];
		}
		return r;
	}

	/** |a[i] - b[i]|. */
	public static List<Float> subtractAbs(float[] a, float[] b) {
		List<Float> r = new ArrayList<Float>();
		for (int i = 0; i < a.length; i++) {
			r.add(Math.abs(a[i] - b[i]));
		}
		return r;
	}

	public static List<Float> abs(List<Float> v) {
		List<Float> r = new ArrayList<Float>();
		for (Float x : v) {
			r.add(Math.abs(x));
		}
		return r;
	}

	/** Each value rounded to the nearest integer; with keepNaN a NaN stays NaN, else it becomes 0. */
	public static float[] round(float[] v, boolean keepNaN) {
		float[] r = new float[v.length];
		for (int i = 0; i < r.length; i++) {
			// Math.round(NaN) is 0, which is why keepNaN is needed to keep missing values marked;
			// 2.5 rounds to 3 and -2.5 to -2.
			r[i] = keepNaN && Float.isNaN(v[i]) ? Float.NaN : Math.round(v[i]);
		}
		return r;
	}

	/** v[i + lag] - v[i], n - lag values. */
	public static float[] diff(float[] v, int lag) {
		// Lag 1 on [1, 4, 9] gives [3, 5]; a lag at or beyond the length gives an empty array
		// instead of a negative size.
		float[] r = new float[Math.max(0, v.length - lag)];
		for (int i = 0; i < r.length; i++) {
			r[i] = v[i + lag] - v[i];
		}
		return r;
	}

	public static float log2(double x) {
		// log2(8) gives 3 up to rounding; zero gives negative infinity and a negative x gives NaN.
		return (float) (Math.log(x) / Math.log(2.0));
	}

	// ---------------------------------------------------------------- reductions

	public static float sum(float[] v) {
		// The sum is accumulated in double to limit rounding over long arrays, and narrowed to
		// float once at the end.
		double s = 0;
		for (float x : v) {
			s += x;
		}
		return (float) s;
	}

	public static float sum(List<Float> v) {
		double s = 0;
		for (Float x : v) {
			s += x;
		}
		return (float) s;
	}

	/** The largest value, NaN skipped; NaN when there is none. */
	public static float max(float[] v) {
		float m = Float.NaN;
		for (float x : v) {
			// m starts as NaN, so the first non-NaN value always replaces it; an empty or all-NaN
			// array returns NaN.
			if (!Float.isNaN(x) && (Float.isNaN(m) || x > m)) {
				m = x;
			}
		}
		return m;
	}

	/** The largest value, NaN skipped; an empty list throws IllegalArgumentException. */
	public static float max_Float(List<Float> v) {
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException("no values");
		}
		float m = Float.NaN;
		for (Float x : v) {
			if (!Float.isNaN(x) && (Float.isNaN(m) || x > m)) {
				m = x;
			}
		}
		return m;
	}

	/** As max_Float, boxed. */
	public static Float Max(List<Float> v) {
		return max_Float(v);
	}

	/** The smallest value; a NaN in the values gives NaN. */
	public static float min(float[] v) {
		return min(v, false);
	}

	/** The smallest value; with ignoreNaN the NaN values are skipped, else a NaN gives NaN. */
	public static float min(float[] v, boolean ignoreNaN) {
		float m = Float.POSITIVE_INFINITY;
		for (float x : v) {
			if (Float.isNaN(x)) {
				if (!ignoreNaN) {
					// The first NaN ends the scan at once; an empty array, or one with only NaNs
					// when they are ignored, returns positive infinity.
					return Float.NaN;
				}
			} else if (x < m) {
				m = x;
			}
		}
		return m;
	}

	/** The smallest value; an empty list throws IllegalArgumentException. */
	public static float min_Float(List<Float> v) {
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException("no values");
		}
		float m = Float.POSITIVE_INFINITY;
		for (Float x : v) {
			// Math.min returns NaN when either argument is NaN, so a NaN element makes the result
			// NaN, as it does in min(v).
			m = Math.min(m, x);
		}
		return m;
	}

	/** The position of the first largest value, -1 for an empty list. */
	public static int indexOfMax(List<Float> v) {
		int best = -1;
		for (int i = 0; i < v.size(); i++) {
			// The strict > keeps the first of equal maxima, so [2, 5, 5] gives 1.
			if (best < 0 || v.get(i) > v.get(best)) {
				best = i;
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- statistics

	/** The median; the input is not changed. */
	public static float calcMedian(float[] v) {
		float[] s = v.clone();
		// Sorting the clone keeps the caller's order; [3, 1, 4, 2] sorts to [1, 2, 3, 4] and gives
		// 0.5 * (2 + 3) = 2.5.
		Arrays.sort(s);
		int n = s.length;
		if (n == 0) {
			return Float.NaN;
		}
		return n % 2 == 1 ? s[n / 2] : 0.5f * (s[n / 2 - 1] + s[n / 2]);
	}

	/**
	 * The spread between the (100 - lowerPercent)-th and the lowerPercent-th percentile; 25 gives the
	 * interquartile range.
	 */
	public static float calcIQR(float[] v, float lowerPercent) {
		float[] s = v.clone();
		Arrays.sort(s);
		// Percentile.ofSorted is handed sorted data, hence the sort of the copy above.
		return Percentile.ofSorted(s, 100.0 - lowerPercent) - Percentile.ofSorted(s, lowerPercent);
	}

	/**
	 * The noise level of a curve: the standard deviation of its point-to-point noise, estimated
	 * robustly from the interquartile range of the first differences. A difference of two noisy
	 * points has sigma*sqrt(2), and a normal IQR is 2*sqrt(2)*erfinv(0.5)*sigma, so the divisor is
	 * 4*erfinv(0.5).
	 */
	public static float noise(float[] y) {
		// 4 * erfinv(0.5) is about 1.9077, so first differences with an IQR of 1.9077 give a noise
		// of 1.
		return (float) (calcIQR(diff(y, 1), 25.0f) / (4.0 * ErrorFunction.errorFunctionInverse(0.5)));
	}

	/**
	 * Smooths with the binomial window 1 4 6 4 1 (a narrow Gaussian); at the ends the weights that
	 * fall outside are left out. Same length as y.
	 */
	public static float[] smoothData(float[] y) {
		float[] w = {1f, 4f, 6f, 4f, 1f};
		int h = w.length / 2;
		float[] r = new float[y.length];
		for (int i = 0; i < y.length; i++) {
			float s = 0, ws = 0;
			for (int k = -h; k <= h; k++) {
				int j = i + k;
				if (j >= 0 && j < y.length) {
					// At the first point only the weights 6, 4 and 1 fall inside, so r[0] = (6*y0
					// + 4*y1 + y2) / 11, which keeps a constant curve constant at the ends.
					s += w[k + h] * y[j];
					ws += w[k + h];
				}
			}
			r[i] = s / ws;
		}
		return r;
	}

	/**
	 * A kernel density estimate of the values on a mesh of 2^meshPower points spanning the values'
	 * range widened by a tenth on each side. The values are binned linearly onto the mesh and
	 * convolved with a Gaussian kernel whose bandwidth follows Silverman's rule,
	 * 0.9 * min(sd, IQR/1.349) * N^(-1/5), but is at least one mesh step. NaNs are skipped.
	 *
	 * @return [x, y]: the mesh and the density on it (unit area)
	 */
	public static List<float[]> getXYforPdf(float[] values, int meshPower) {
		float[] v = nanFree(values);
		Arrays.sort(v);
		int n = v.length;
		// A meshPower of 10, for example, gives 1024 mesh points.
		int m = 1 << meshPower;
		double range = n > 0 ? v[n - 1] - v[0] : 0;
		// With no values or with all values equal, a range of 1 still gives a usable mesh around
		// them.
		if (!(range > 0)) {
			range = 1.0;
		}
		double lo = (n > 0 ? v[0] : 0) - range / 10;
		// The mesh spans 1.2 ranges in m - 1 steps from lo; for example a range of 6 on 1024
		// points gives dx = 7.2 / 1023, about 0.00704.
		double dx = 1.2 * range / (m - 1);
		double mean = 0;
		for (float x : v) {
			mean += x;
		}
		mean /= Math.max(1, n);
		double var = 0;
		for (float x : v) {
			var += (x - mean) * (x - mean);
		}
		double sd = Math.sqrt(var / Math.max(1, n - 1));
		// 1.349 is the interquartile range of a standard normal, so IQR / 1.349 is a robust
		// estimate of sd, and the rule takes the smaller of the two.
		double spread = Math.min(sd, calcIQR(v, 25.0f) / 1.349);
		if (!(spread > 0)) {
			// An IQR of 0, as from many tied values, falls back to sd; if sd is 0 too, the
			// bandwidth becomes dx below.
			spread = sd;
		}
		double h = Math.max(dx, 0.9 * spread * Math.pow(Math.max(1, n), -0.2));

		double[] counts = new double[m];
		for (float x : v) {
			double pos = (x - lo) / dx;
			// Linear binning: a value 30% of the way from mesh point i to i + 1 puts 0.7 on i and
			// 0.3 on i + 1. The clamp to m - 2 keeps i + 1 in range; the data lie inside the mesh,
			// which reaches a tenth of the range beyond each end.
			int i = Math.min(m - 2, (int) Math.floor(pos));
			double frac = pos - i;
			counts[i] += 1 - frac;
			counts[i + 1] += frac;
		}
		// The kernel is cut at four bandwidths, where its weight exp(-8) is below 0.0004.
		int reach = (int) Math.ceil(4 * h / dx);
		double[] kernel = new double[2 * reach + 1];
		for (int k = -reach; k <= reach; k++) {
			double z = k * dx / h;
			kernel[k + reach] = Math.exp(-0.5 * z * z);
		}
		float[] x = new float[m];
		float[] y = new float[m];
		double area = 0;
		for (int i = 0; i < m; i++) {
			x[i] = (float) (lo + i * dx);
			double s = 0;
			// The loop bounds clip the kernel at the mesh ends, so no index falls outside counts.
			for (int k = Math.max(-reach, -i); k <= Math.min(reach, m - 1 - i); k++) {
				s += counts[i + k] * kernel[k + reach];
			}
			y[i] = (float) s;
			area += s * dx;
		}
		// Dividing by the Riemann sum gives unit area on the mesh, which also stands in for the
		// kernel's normalising constant.
		if (area > 0) {
			for (int i = 0; i < m; i++) {
				y[i] /= (float) area;
			}
		}
		List<float[]> r = new ArrayList<float[]>();
		r.add(x);
		r.add(y);
		return r;
	}

	/**
	 * The density of the values as rows {x, y}: a histogram with the Freedman-Diaconis bin width
	 * 2*IQR/n^(1/3) (a hundredth of the range if the IQR is 0), one empty bin on each side.
	 */
	public static float[][] getDistribution(float[] values) {
		float[] v = nanFree(values);
		Arrays.sort(v);
		int n = v.length;
		float range = n > 0 ? v[n - 1] - v[0] : 0;
		// The Freedman-Diaconis width: for example an IQR of 1.5 over 27 values gives 2 * 1.5 / 3
		// = 1.
		double width = 2.0 * calcIQR(v, 25.0f) / Math.cbrt(n);
		if (!(width > 0)) {
			width = range > 0 ? range / 100.0 : 1.0;
		}
		double start = n > 0 ? v[0] - width : 0;
		// Bins start one width below the minimum; for example a range of 1 and a width of 0.25
		// give 7 bins, with the minimum in bin 1, the maximum in bin 5 and bins 0 and 6 empty.
		int bins = (int) Math.floor(range / width) + 3;
		float[][] xy = histogram(v, start, width, bins);
		float[][] rows = new float[bins][];
		for (int i = 0; i < bins; i++) {
			rows[i] = new float[] {xy[0][i], xy[1][i]};
		}
		return rows;
	}

	private static float[] nanFree(float[] values) {
		float[] v = new float[values.length];
		int n = 0;
		for (float x : values) {
			if (!Float.isNaN(x)) {
				v[n++] = x;
			}
		}
		// The result is a trimmed new array, so callers can sort it without touching their input.
		return Arrays.copyOf(v, n);
	}

	/** Bin centres and density of the values over bins [start + i*width, start + (i+1)*width). */
	private static float[][] histogram(float[] values, double start, double width, int bins) {
		float[] x = new float[bins];
		float[] y = new float[bins];
		int n = 0;
		for (float v : values) {
			if (Float.isNaN(v)) {
				continue;
			}
			int b = (int) Math.floor((v - start) / width);
			// Values outside the bins are counted in the nearest end bin instead of being dropped.
			y[Math.max(0, Math.min(bins - 1, b))]++;
			n++;
		}
		for (int i = 0; i < bins; i++) {
			x[i] = (float) (start + (i + 0.5) * width);
			if (n > 0) {
				// Dividing by n * width turns the counts into a density whose bars have total area
				// 1.
				y[i] /= (float) (n * width);
			}
		}
		return new float[][] {x, y};
	}

	/** P[X &lt;= k] for X ~ Binomial(n, p), summed in log space. */
	public static double binomial(int k, int n, float p) {
		if (k < 0) {
			return 0.0;
		}
		// k >= n covers the whole support, hence probability 1.
		if (k >= n) {
			return 1.0;
		}
		return Math.min(1.0, Math.pow(10.0, binomialLowerBound(k, n, p)));
	}

	/** log10 P[X &lt;= k] for X ~ Binomial(n, p) (0 or below), kept accurate where the tail underflows. */
	public static double binomialLowerBound(int k, int n, float p) {
		if (k < 0) {
			return Double.NEGATIVE_INFINITY;
		}
		if (k >= n) {
			return 0.0;
		}
		double[] terms = new double[k + 1];
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i <= k; i++) {
			terms[i] = HyperGeometric.logChoose(n, i) + logTerm(i, p) + logTerm(n - i, 1 - p);
			max = Math.max(max, terms[i]);
		}
		// Every term is negative infinity, for example with p = 1 and k < n, where each term has
		// (n - i) * ln 0; the tail probability is then 0.
		if (max == Double.NEGATIVE_INFINITY) {
			return max;
		}
		double s = 0;
		for (double t : terms) {
			// Log-sum-exp: shifting by the largest term makes that term exp(0) = 1, so the sum
			// cannot underflow to 0 even when each term would on its own.
			s += Math.exp(t - max);
		}
		// Dividing by ln 10 converts to log10; the cap at 0 absorbs rounding that would otherwise
		// give a probability just above 1.
		return Math.min(0.0, (max + Math.log(s)) / Math.log(10.0));
	}

	/** count * ln(p), 0 for count 0 (also when p is 0). */
	private static double logTerm(int count, double p) {
		// The count == 0 test avoids 0 * ln 0, which is 0 times negative infinity and so NaN; for
		// example p = 0 with count 0 gives 0.
		return count == 0 ? 0.0 : count * Math.log(p);
	}
}
