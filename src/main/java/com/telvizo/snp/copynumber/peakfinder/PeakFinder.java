/*
 * Locates the significant maxima of a sampled curve and packages them as CombinedPeaks. The
 * constructor stores a copy, or a smoothed copy, of y. Find then alternates smoothing with a
 * search for local maxima filtered by prominence until few enough remain, trims any surplus by
 * prominence, and measures each peak's half-height width between its neighbouring peaks. Find
 * overwrites the stored y with each smoothing pass, and mostProminent and halfHeightWidth read
 * that field, so both see the curve of the final search. A second call to Find starts from the
 * already smoothed curve.
 */
package com.telvizo.snp.copynumber.peakfinder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Finds the peaks of a sampled curve y(x), such as a histogram of log ratios.
 *
 * A peak is a local maximum (a plateau counts once, at its middle) whose prominence, its height
 * above the higher of the two valleys that separate it from taller ground, exceeds the noise level.
 * While more peaks than allowed are found, the curve is smoothed once more and searched again; if
 * the iterations run out, the most prominent peaks are kept.
 *
 * For each peak the result holds its position in x (ascending), its height y, its base (the x value
 * at the peak) and its width: the full width at half height counted in samples, which for a
 * Gaussian is about 2.35 sigma in samples.
 */
public class PeakFinder {
	private static Logger objLogger = Logger.getLogger(PeakFinder.class.getName());

	private float[] x;
	private float[] y;
	private float noise;
	private int maxPeaks;

	/**
	 * @param x the sample positions, ascending
	 * @param y the curve, as long as x
	 * @param smooth whether y is smoothed (FinderUtils.smoothData) before the search
	 * @param noise the prominence a peak must exceed
	 * @param maxPeaks the most peaks to report
	 */
	public PeakFinder(float[] x, float[] y, boolean smooth, float noise, int maxPeaks) {
		if (x.length != y.length) {
			throw new IllegalArgumentException("x and y of the peak finder differ in length");
		}
		this.x = x;
		// Either way y is a new array, so the smoothing in Find never touches the caller's data; x
		// is kept as given.
		this.y = smooth ? FinderUtils.smoothData(y) : y.clone();
		this.noise = noise;
		this.maxPeaks = maxPeaks;
	}

	/**
	 * The curve searched by the last Find: y after the smoothing that was applied.
	 */
	public float[] getY() {
		return y;
	}

	/**
	 * @param iterations the most extra smoothing passes to bring the peaks down to maxPeaks
	 * @return the peaks, ordered by x; possibly none
	 */
	public CombinedPeaks Find(int iterations) throws Exception {
		List<Integer> found = significantPeaks(y);
		int pass = 0;
		// Each pass smooths the result of the previous one, widening the effective window, so
		// nearby peaks merge and small bumps sink under the noise level.
		while (found.size() > maxPeaks && pass < iterations) {
			y = FinderUtils.smoothData(y);
			found = significantPeaks(y);
			pass++;
		}
		if (found.size() > maxPeaks) {
			// Reached only once the smoothing passes have run out.
			found = mostProminent(found, maxPeaks);
		}
		objLogger.debug(found.size() + " peaks after " + pass + " smoothing passes");

		List<Integer> indices = new ArrayList<Integer>();
		List<Float> heights = new ArrayList<Float>();
		List<Float> base = new ArrayList<Float>();
		List<Float> widths = new ArrayList<Float>();
		for (int k = 0; k < found.size(); k++) {
			int i = found.get(k);
			indices.add(i);
			heights.add(y[i]);
			base.add(x[i]);
			// The neighbouring peaks bound the width search so that one peak's half-height run
			// cannot extend into the next; the outer peaks are bounded by the ends of the curve.
			int left = k > 0 ? found.get(k - 1) : 0;
			int right = k < found.size() - 1 ? found.get(k + 1) : y.length - 1;
			widths.add((float) halfHeightWidth(i, left, right));
		}
		return new CombinedPeaks(new Peaks(indices, heights, base, widths));
	}

	/** The local maxima of v whose prominence exceeds the noise, ascending. */
	private List<Integer> significantPeaks(float[] v) {
		List<Integer> r = new ArrayList<Integer>();
		for (int i : localMaxima(v)) {
			if (prominence(v, i) > noise) {
				r.add(i);
			}
		}
		return r;
	}

	/** Local maxima, a flat top counted once at its middle; the ends count when higher than their neighbour. */
	private static List<Integer> localMaxima(float[] v) {
		List<Integer> r = new ArrayList<Integer>();
		int n = v.length;
		int i = 0;
		while (i < n) {
			int j = i;
			while (j + 1 < n && v[j + 1] == v[i]) {
				j++;
			}
			boolean leftLower = i == 0 || v[i - 1] < v[i];
			boolean rightLower = j == n - 1 || v[j + 1] < v[i];
			// A one-point curve or a single flat run has no maximum; the plateau [1, 3, 3, 3, 1]
			// reports index 2, and an even run rounds down, so [1, 3, 3, 1] gives 1.
			if (leftLower && rightLower && n > 1 && !(i == 0 && j == n - 1)) {
				r.add((i + j) / 2);
			}
			i = j + 1;
		}
		return r;
	}

	/**
	 * Height of the peak above its key valley: on each side the lowest point before the curve rises
	 * above the peak (or the end), and the higher of the two valleys counts.
	 */
	private static float prominence(float[] v, int peak) {
		float leftMin = v[peak];
		// The walk continues over points equal to the peak and stops only at strictly higher
		// ground. For [0, 5, 2, 4, 1] the peak at 3 stops at the 5 on the left (valley 2) and
		// reaches the end on the right (valley 1), giving 4 - 2 = 2.
		for (int j = peak - 1; j >= 0 && v[j] <= v[peak]; j--) {
			leftMin = Math.min(leftMin, v[j]);
		}
		float rightMin = v[peak];
		for (int j = peak + 1; j < v.length && v[j] <= v[peak]; j++) {
			rightMin = Math.min(rightMin, v[j]);
		}
		return v[peak] - Math.max(leftMin, rightMin);
	}

	/** The given peaks reduced to the n most prominent, kept in ascending order. */
	private List<Integer> mostProminent(List<Integer> peaks, int n) {
		List<Float> negProminence = new ArrayList<Float>();
		for (int i : peaks) {
			negProminence.add(-prominence(y, i));
		}
		List<Integer> order = FinderUtils.sortIndices(negProminence);
		List<Integer> r = new ArrayList<Integer>();
		for (int k = 0; k < peaks.size(); k++) {
			// order.indexOf(k) is the rank of peak k by prominence, so a peak is kept when its
			// rank is below n; equal prominences favour the leftmost, as sortIndices is stable.
			if (order.indexOf(k) < n) {
				r.add(peaks.get(k));
			}
		}
		return r;
	}

	/**
	 * Samples from the half-height crossing left of the peak to the one right of it, looking no
	 * further than the neighbouring peaks.
	 */
	private int halfHeightWidth(int peak, int leftLimit, int rightLimit) {
		float half = 0.5f * y[peak];
		int lo = peak;
		while (lo > leftLimit && y[lo - 1] >= half) {
			lo--;
		}
		int hi = peak;
		while (hi < rightLimit && y[hi + 1] >= half) {
			hi++;
		}
		// The run includes the peak and all adjacent samples at or above half height; for [2, 5,
		// 10, 6, 4] with the peak at 2 the half is 5, the run covers 1 to 3 and the width is 3.
		return hi - lo + 1;
	}
}
