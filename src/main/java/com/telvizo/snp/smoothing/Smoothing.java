/*
 * Smooth walks the probes one by one: for each window it takes the median to reject outliers and
 * the farthest probe's distance to scale the kernel, then sums kernel-and-error weights into a
 * weighted mean. The propagated errors are kept in a field that GetErrorsAfterSmooth returns, so
 * they must be read after each Smooth and before the next call replaces them.
 */
package com.telvizo.snp.smoothing;

import java.util.Arrays;

/**
 * Smooths the log ratios of one stretch of probes (a chromosome or an arm), probe by probe, with a
 * weighted mean over a window of neighbouring probes.
 *
 * The window holds the width probes around the probe (width/2 on each side, fewer at the ends).
 * Each probe of the window is weighed by the kernel at its genomic distance from the centre, relative
 * to the farthest probe of the window, and by the inverse square of its log-ratio error, when errors
 * are given. Probes farther than outlierReject * dlrStdDev from the window's median are left out as
 * outliers. The error of a smoothed value is sqrt(sum w^2 e^2) / sum w.
 */
public class Smoothing {

	private int width;
	private SmoothingFunction function;
	private float dlrStdDev;
	private float outlierReject;

	private float[] errorsAfterSmooth = null;

	/**
	 * @param width the probes in the window
	 * @param function the kernel
	 * @param dlrStdDev the noise level of the array (derivative log-ratio spread)
	 * @param outlierReject how many dlrStdDev from the local median make an outlier
	 */
	public Smoothing(int width, SmoothingFunction function, float dlrStdDev, float outlierReject) {
		this.width = width;
		this.function = function;
		this.dlrStdDev = dlrStdDev;
		this.outlierReject = outlierReject;
	}

	/**
	 * @param y the log ratios, NaN-free
	 * @param x the probe start positions, ascending, as long as y
	 * @param yErrors the log-ratio errors, as long as y; null to weigh by the kernel alone
	 * @return the smoothed log ratios, as long as y
	 */
	public float[] Smooth(float[] y, int[] x, float[] yErrors) {
		int n = y.length;
		boolean weighErrors = yErrors != null && yErrors.length == n;
		float[] smoothed = new float[n];
		errorsAfterSmooth = weighErrors ? new float[n] : null;
		// Widths 4 and 5 both give half 2, so an even width still makes a window of width + 1
		// probes; a width below 2 leaves each probe alone in its window.
		int half = Math.max(0, width / 2);
		// Without both a positive spread and a positive factor, no finite difference exceeds the
		// limit and nothing is rejected.
		double limit = dlrStdDev > 0 && outlierReject > 0 ? outlierReject * dlrStdDev : Double.POSITIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			int lo = Math.max(0, i - half);
			int hi = Math.min(n - 1, i + half);
			float median = median(y, lo, hi);
			double reach = 0;
			for (int j = lo; j <= hi; j++) {
				reach = Math.max(reach, Math.abs((double) x[j] - x[i]));
			}
			double sumW = 0, sumWY = 0, sumW2E2 = 0;
			for (int j = lo; j <= hi; j++) {
				if (Math.abs(y[j] - median) > limit) {
					continue;
				}
				// Dividing by reach + 1 keeps u below 1, so the Triangular kernel never gives the
				// farthest probe zero weight; e.g. starts 100, 200, 300 with half 1 give the outer
				// probes u = 100/101 ≈ 0.99.
				double w = function.weight(Math.abs((double) x[j] - x[i]) / (reach + 1.0));
				if (weighErrors) {
					double e = yErrors[j];
					// Zero and negative errors are skipped, and the negated test also catches NaN.
					if (!(e > 0)) {
						continue;
					}
					w /= e * e;
					// Example: two probes of kernel 1 and error 0.1 get w = 100 each, so sumW =
					// 200, sumW2E2 = 200 and the error is sqrt(200)/200 ≈ 0.071.
					sumW2E2 += w * w * e * e;
				}
				sumW += w;
				sumWY += w * y[j];
			}
			if (sumW > 0) {
				smoothed[i] = (float) (sumWY / sumW);
				if (weighErrors) {
					errorsAfterSmooth[i] = (float) (Math.sqrt(sumW2E2) / sumW);
				}
			} else {
				// nothing usable around the probe: it keeps its own value and error
				smoothed[i] = y[i];
				if (weighErrors) {
					errorsAfterSmooth[i] = yErrors[i];
				}
			}
		}
		return smoothed;
	}

	/** The errors of the values of the last Smooth, null if it had no errors. */
	public float[] GetErrorsAfterSmooth() {
		return errorsAfterSmooth;
	}

	/** Forgets the errors of the last Smooth. */
	public void clearErrorsCache() {
		errorsAfterSmooth = null;
	}

	private static float median(float[] v, int lo, int hi) {
		// A sorted copy leaves y in probe order; 0.1, 0.3, 0.5, 0.9 give (0.3 + 0.5) / 2 = 0.4.
		float[] w = Arrays.copyOfRange(v, lo, hi + 1);
		Arrays.sort(w);
		int n = w.length;
		return n % 2 == 1 ? w[n / 2] : 0.5f * (w[n / 2 - 1] + w[n / 2]);
	}
}
