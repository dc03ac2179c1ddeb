/*
 * Holds one set of detected peaks as parallel lists (peak position values, heights, bases read on
 * a log2 scale, widths and copy numbers), all read by list position, plus a cached slope and
 * intercept that relate copy number to 2^base. The constructors check list lengths, the by-index
 * setters search the position values, and the four sort methods rebuild every list together so
 * positions stay aligned. The two static methods take a Peaks and a PloidyCNAssignerCancer, assign
 * copy numbers relative to the tallest peak, derive a slope, refine it with RobustRegression, and
 * return a new Peaks sorted by copy number, or null when no positive slope is found.
 */
package com.telvizo.snp.copynumber.peakfinder;

import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.gcCorrection.RobustRegression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every list that is set must have one entry per element of indices, because the sort methods and
 * the static methods read all of them at the same positions.
 */
public class Peaks implements Serializable {
	private static final long serialVersionUID = -2617129762381670287L;
	/**
	 * Peak position values; the static methods use them to index the assigner's xPeaks array, and
	 * setWidthForIndex and setHeightForIndex look entries up by these values rather than by list
	 * position.
	 */
	private List<Integer> indices = null;
	private List<Float> heights = null;
	/**
	 * Read as log2 values: getBestSlope and getIntercept raise 2 to them.
	 */
	private List<Float> base = null;
	private List<Float> widths = null;
	/**
	 * -1 marks an unset slope: getBestSlope recomputes whenever the field is NaN or not positive,
	 * and keeps the result here.
	 */
	private float slope = -1;
	private float intercept = 0f;
	/**
	 * An empty list means no copy numbers are assigned; getIntercept and setCN rely on that.
	 */
	private List<Float> CN = new ArrayList<Float>();

	/**
	 * Keeps references to the given lists; widths and CN start empty with capacity only, so
	 * setWidthForIndex cannot replace an entry until setWidths supplies a filled list.
	 */
	public Peaks(List<Integer> indices, List<Float> heights) {
		if (indices.size() != heights.size()) {
			throw new IllegalArgumentException(
					" indices and heights of Peaks dont match");
		}
		this.indices = indices;
		this.heights = heights;
		this.widths = new ArrayList<Float>(indices.size());
		this.CN = new ArrayList<Float>(indices.size());

	}

	/**
	 * base is stored without a length check; widths start empty as in the two-list constructor.
	 */
	public Peaks(List<Integer> indices, List<Float> heights, List<Float> base) {
		if (indices.size() != heights.size()) {
			throw new IllegalArgumentException(
					" indices and heights of Peaks dont match");
		}
		this.indices = indices;
		this.heights = heights;
		this.base = base;
		this.widths = new ArrayList<Float>(indices.size());
		this.CN = new ArrayList<Float>(indices.size());

	}

	public Peaks(List<Integer> indices, List<Float> heights, List<Float> base,
			List<Float> widths) {
		if (indices.size() != heights.size()) {
			throw new IllegalArgumentException(
					" indices and heights of Peaks dont match");
		}

		// widths must have one entry per peak as well; base is not checked.
		if (indices.size() != widths.size()) {
			throw new IllegalArgumentException(
					" indices and heights of Peaks dont match");
		}

		this.indices = indices;
		this.heights = heights;
		this.base = base;
		this.widths = widths;
		this.CN = new ArrayList<Float>(indices.size());

	}

	/**
	 * Returns the cached slope when it is positive. Otherwise, with two or more copy numbers it
	 * uses the first two peaks: |2^(base1+1) − 2^(base0+1)| / |CN1 − CN0|; for example bases 0 and
	 * 1 with copy numbers 2 and 4 give |4 − 2| / 2 = 1. That case needs at least two entries in
	 * base.
	 */
	public float getBestSlope() {

		if (Float.isNaN(slope) || slope <= 0) {

			if (CN != null && CN.size() > 1) {
				float diffBase = (float) Math.abs(Math.pow(2, base.get(1) + 1f)
						- Math.pow(2, base.get(0) + 1f));
				float diffCN = Math.abs(CN.get(1) - CN.get(0));

				if (diffCN != 0) {

					slope = diffBase / diffCN;

				} else {
					// Equal copy numbers would divide by zero, so the fixed value 2·(1 − 2^−0.91),
					// about 0.94, is used; a single copy number gets the same value.
					slope = 2 * (1 - (float) Math.pow(2, -0.91));
				}

			} else if (CN != null && !CN.isEmpty()) {
				slope = 2 * (1 - (float) Math.pow(2, -0.91));
			} else {
				// Without copy numbers nothing can be derived, so the non-positive or NaN value is
				// returned and left in the field.
				return slope;
			}
		}
		return slope;
	}

	/**
	 * Recomputes and overwrites the field on every call, so a value from setIntercept lasts only
	 * until the next call. It reads the slope field directly, so call getBestSlope first if the
	 * slope may still be unset.
	 */
	public float getIntercept() {

		if (CN.isEmpty()) { // CN is not set
			intercept = 0f;
		} else {
			// The intercept is 2^base of the first peak whose copy number equals 2.
			List<Integer> list = FinderUtils.findIndices(CN, 2.0f,
					FinderUtils.CompareCondition.Equal);
			if (list == null || list.isEmpty()) {
				// With no copy-number-2 peak it extrapolates from the first peak: 2^base0 −
				// slope·(CN0/2 − 1); e.g. base0 = 1, CN0 = 4, slope = 1 gives 2 − 1·1 = 1.
				intercept = (float) Math.pow(2, base.get(0))
						- slope
						* (CN.get(0) / 2f - 1);
				return intercept;
			}
			intercept = (float) Math.pow(2, base.get(list.get(0)));
		}

		return intercept;
	}

	public void setBestSlope(float slope) {
		this.slope = slope;
	}

	public void setIntercept(float value) {
		this.intercept = value;
	}

	public List<Integer> getIndices() {
		return indices;
	}

	public List<Float> getHeights() {
		return heights;
	}

	/**
	 * index is a list position, unlike setHeightForIndex which takes a peak position value; a
	 * negative index passes both checks and fails in List.get with IndexOutOfBoundsException.
	 */
	public float getHeightForIndex(int index) throws Exception {
		if (heights == null || heights.isEmpty()) {
			throw new Exception("peak heights not assigned");
		}
		if (index >= heights.size()) {
			throw new Exception("invalid index for heights");
		}
		return heights.get(index);
	}

	public void setHeights(List<Float> heights) {
		this.heights = heights;
	}

	public void setWidths(List<Float> widths) {
		this.widths = widths;
	}

	/**
	 * Linear search for the first list position whose peak position value equals index; the
	 * Integer is unboxed, so values rather than references are compared. Returns false and changes
	 * nothing when no peak has that value.
	 */
	public boolean setWidthForIndex(int index, float width) {
		int i = 0;
		while (i < this.indices.size() && this.indices.get(i) != index) {
			i++;
		}
		boolean valid = false;
		if (i <= this.indices.size() - 1) {
			valid = true;
			this.widths.set(i, width);
		}
		return valid;
	}

	/**
	 * Same lookup as setWidthForIndex, replacing the height at the first matching position.
	 */
	public boolean setHeightForIndex(int index, float height) {
		int i = 0;
		while (i < this.indices.size() && this.indices.get(i) != index) {
			i++;
		}
		boolean valid = false;
		if (i <= this.indices.size() - 1) {
			valid = true;
			this.heights.set(i, height);
		}
		return valid;
	}

	public int numPeaks() {
		return this.indices.size();
	}

	public List<Float> getBase() {
		return this.base;
	}

	public float getBaseForIndex(int index) throws Exception {
		if (base == null || base.isEmpty()) {
			throw new Exception("peak base not assigned");
		}
		if (index >= base.size()) {
			throw new Exception("invalid index for base");
		}
		return base.get(index);
	}

	public void setBase(List<Float> base) {
		this.base = base;
	}

	public List<Float> getWidth() {
		return this.widths;
	}

	/**
	 * Only the four lists are cleared; CN, slope and intercept keep their values, and afterwards
	 * numPeaks and the sort methods throw NullPointerException because indices is null.
	 */
	public void reset() {
		this.indices = null;
		this.heights = null;
		this.base = null;
		this.widths = null;
	}

	public List<Float> getCN() {
		return this.CN;
	}

	public float getCNForIndex(int index) throws Exception {
		if (CN == null || CN.isEmpty()) {
			throw new Exception("peak CN not assigned");
		}
		if (index >= CN.size()) {
			throw new Exception("invalid index for CN");
		}
		return CN.get(index);
	}

	/**
	 * Accepts null, an empty list or one entry per peak and stores the given list itself; any
	 * other length prints a message and leaves CN empty, which the other methods treat as
	 * unassigned.
	 */
	public void setCN(List<Float> values) {
		if (values == null || values.isEmpty()
				|| values.size() == this.indices.size()) {
			this.CN = values;
		} else {
			System.out.println("wrong length of CN");
			CN = new ArrayList<Float>();
		}
	}

	/**
	 * Copies the array into a new list when its length matches the peak count; otherwise prints a
	 * message and keeps the previous copy numbers.
	 */
	public void setCN(float[] values) {
		if (values.length == this.indices.size()) {
			this.CN = new ArrayList<Float>();
			for (int i = 0; i < values.length; i++) {
				this.CN.add(values[i]);
			}

		} else {
			System.out.println("wrong length of CN");
		}
	}

	/**
	 * Returns a list position in heights, not a peak position value.
	 */
	public int getIndexOfHighest() {// return index of highest peak
		return FinderUtils.indexOfMax(getHeights());
	}

	/**
	 * Sorts a copy of the copy numbers ascending, then for each value takes the list positions
	 * whose copy number matches and appends the first, followed by the others sharing that value.
	 * A repeated value finds its first peak already added and is skipped, so each group is added
	 * once; for CN [3, 2, 3] the new order is positions 1, 0, 2. base and widths must be at least
	 * as long as CN.
	 */
	public void sortPeaksByCN() {
		List<Float> CNsorted = new ArrayList<Float>();
		List<Integer> indicesNew = new ArrayList<Integer>();
		List<Float> heightsNew = new ArrayList<Float>();
		List<Float> baseNew = new ArrayList<Float>();
		List<Float> widthsNew = new ArrayList<Float>();
		List<Float> CNNew = new ArrayList<Float>();
		List<Integer> list;
		for (int i = 0; i < CN.size(); i++) {
			CNsorted.add(CN.get(i));
		}
		Collections.sort(CNsorted);

		for (int i = 0; i < CNsorted.size(); i++) {
			list = FinderUtils.findIndices(CN, CNsorted.get(i),
					FinderUtils.CompareCondition.Equal);
			int index = list.get(0);
			// The duplicate check compares peak position values, so a peak whose position value is
			// already present is not added again.
			if (!indicesNew.contains(indices.get(index))) {
				indicesNew.add(indices.get(index));
				heightsNew.add(heights.get(index));
				baseNew.add(base.get(index));
				widthsNew.add(widths.get(index));
				CNNew.add(CN.get(index));
				// append the other peaks sharing this value
				for (int j = 1; j < list.size(); j++) {
					int index2 = list.get(j);
					if (index2 != index) {
						indicesNew.add(indices.get(index2));
						heightsNew.add(heights.get(index2));
						baseNew.add(base.get(index2));
						widthsNew.add(widths.get(index2));
						CNNew.add(CN.get(index2));
					}

				}

			}

		}
		// All five fields are replaced by new lists, so lists obtained earlier from the getters
		// keep the old order.
		CN = CNNew;
		indices = indicesNew;
		heights = heightsNew;
		base = baseNew;
		widths = widthsNew;

	}

	/**
	 * Same grouping as sortPeaksByCN but keyed on ascending base; copy numbers are carried only
	 * when CN is non-empty, so unassigned copy numbers stay empty and this sort can run before
	 * setCN.
	 */
	public void sortPeaksBybase() {
		List<Float> CNNew = new ArrayList<Float>();
		List<Integer> indicesNew = new ArrayList<Integer>();
		List<Float> heightsNew = new ArrayList<Float>();
		List<Float> baseSorted = new ArrayList<Float>();
		List<Float> widthsNew = new ArrayList<Float>();
		List<Float> baseNew = new ArrayList<Float>();
		List<Integer> list;

		for (int i = 0; i < base.size(); i++) {
			baseSorted.add(base.get(i));
		}
		Collections.sort(baseSorted);

		for (int i = 0; i < baseSorted.size(); i++) {
			list = FinderUtils.findIndices(base, baseSorted.get(i),
					FinderUtils.CompareCondition.Equal);
			int index = list.get(0);
			if (!indicesNew.contains(indices.get(index))) {
				indicesNew.add(indices.get(index));
				heightsNew.add(heights.get(index));
				if (!CN.isEmpty()) {
					CNNew.add(CN.get(index));
				}
				widthsNew.add(widths.get(index));
				baseNew.add(base.get(index));

				// append the other peaks sharing this value
				for (int j = 1; j < list.size(); j++) {
					int index2 = list.get(j);
					if (index2 != index) {
						indicesNew.add(indices.get(index2));
						heightsNew.add(heights.get(index2));
						if (!CN.isEmpty()) {
							CNNew.add(CN.get(index2));
						}
						widthsNew.add(widths.get(index2));
						baseNew.add(base.get(index2));
					}
				}
			}
		}
		CN = CNNew;
		indices = indicesNew;
		heights = heightsNew;
		base = baseNew;
		widths = widthsNew;
	}

	/**
	 * Same reordering as sortPeaksByCN, with params[i] treated as belonging to the peak at list
	 * position i; returns a new array in the new order and only reads params. params needs an
	 * entry for every position.
	 */
	public GaussParams[] sortPeaksByCN(GaussParams[] params) {
		List<Float> CNsorted = new ArrayList<Float>();
		List<Integer> indicesNew = new ArrayList<Integer>();
		List<Float> heightsNew = new ArrayList<Float>();
		List<Float> baseNew = new ArrayList<Float>();
		List<Float> widthsNew = new ArrayList<Float>();
		List<Float> CNNew = new ArrayList<Float>();
		List<GaussParams> paramsNew = new ArrayList<GaussParams>();
		List<Integer> list;
		for (int i = 0; i < CN.size(); i++) {
			CNsorted.add(CN.get(i));
		}
		Collections.sort(CNsorted);

		for (int i = 0; i < CNsorted.size(); i++) {
			list = FinderUtils.findIndices(CN, CNsorted.get(i),
					FinderUtils.CompareCondition.Equal);
			int index = list.get(0);
			if (!indicesNew.contains(indices.get(index))) {
				indicesNew.add(indices.get(index));
				heightsNew.add(heights.get(index));
				baseNew.add(base.get(index));
				widthsNew.add(widths.get(index));
				paramsNew.add(params[index]);
				CNNew.add(CN.get(index));
				// append the other peaks sharing this value
				for (int j = 1; j < list.size(); j++) {
					int index2 = list.get(j);
					if (index2 != index) {
						indicesNew.add(indices.get(index2));
						heightsNew.add(heights.get(index2));
						baseNew.add(base.get(index2));
						widthsNew.add(widths.get(index2));
						paramsNew.add(params[index2]);
						CNNew.add(CN.get(index2));
					}

				}

			}

		}
		CN = CNNew;
		indices = indicesNew;
		heights = heightsNew;
		base = baseNew;
		widths = widthsNew;

		return paramsNew.toArray(new GaussParams[0]);

	}

	/**
	 * Reorders by ascending base like sortPeaksBybase and returns params in the new order; here CN
	 * must hold one entry per peak because it is read for every peak.
	 */
	public GaussParams[] sortPeaksByBase(GaussParams[] params) {
		List<Float> CNNew = new ArrayList<Float>();
		List<Integer> indicesNew = new ArrayList<Integer>();
		List<Float> heightsNew = new ArrayList<Float>();
		List<Float> baseSorted = new ArrayList<Float>();
		List<Float> widthsNew = new ArrayList<Float>();
		List<Float> baseNew = new ArrayList<Float>();
		List<GaussParams> paramsNew = new ArrayList<GaussParams>();
		List<Integer> list;

		for (int i = 0; i < base.size(); i++) {
			baseSorted.add(base.get(i));
		}
		Collections.sort(baseSorted);

		for (int i = 0; i < baseSorted.size(); i++) {
			list = FinderUtils.findIndices(base, baseSorted.get(i),
					FinderUtils.CompareCondition.Equal);
			int index = list.get(0);
			if (!indicesNew.contains(indices.get(index))) {
				indicesNew.add(indices.get(index));
				heightsNew.add(heights.get(index));
				CNNew.add(CN.get(index));
				widthsNew.add(widths.get(index));
				// Only the first peak of each base value checks the params length; with fewer
				// params than peaks the returned array has fewer entries than the peak lists.
				if (index < params.length) {
					paramsNew.add(params[index]);
				}
				baseNew.add(base.get(index));

				// append the other peaks sharing this value
				for (int j = 1; j < list.size(); j++) {
					int index2 = list.get(j);
					if (index2 != index) {
						indicesNew.add(indices.get(index2));
						heightsNew.add(heights.get(index2));
						CNNew.add(CN.get(index2));
						widthsNew.add(widths.get(index2));
						paramsNew.add(params[index2]);
						baseNew.add(base.get(index2));
					}
				}
			}
		}
		CN = CNNew;
		indices = indicesNew;
		heights = heightsNew;
		base = baseNew;
		widths = widthsNew;

		return paramsNew.toArray(new GaussParams[0]);
	}

	/**
	 * Returns a new Peaks built from selected peaks of P and sorted by copy number, or null when
	 * no positive slope can be derived. P's lists are read by position, xPeaks is indexed by P's
	 * peak position values, and the array from getPeakCNs is written in place, so its length must
	 * not exceed P's peak count.
	 */
	public static Peaks recalculatePeaksCancer(Peaks P,
			PloidyCNAssignerCancer CNassigner) throws Exception {

		int indexOfHighest = FinderUtils.indexOfMax(P.getHeights());
		// The bounds are log2 of (2 ∓ CLONE_LIMIT)/2, negative and positive respectively for 0 <
		// CLONE_LIMIT < 2, and are compared with each peak's xPeaks offset from the tallest peak.
		// ps below admits a candidate only if it is taller than 2% of the tallest peak.
		float lowerBound = FinderUtils
				.log2((2f - IAssigner.CLONE_LIMIT) / 2f);
		float upperBound = FinderUtils
				.log2((2f + IAssigner.CLONE_LIMIT) / 2f);
		// smallest fraction
		float ps = 0.02f;
		List<Integer> Pindices = P.getIndices();
		// best_i is the tallest peak's position value, used to index xPeaks; best_ii is the first
		// position findIndices reports for that value, used to index heights.
		int best_i = Pindices.get(indexOfHighest);
		int best_ii = FinderUtils.findIndices(Pindices,
				Pindices.get(indexOfHighest),
				FinderUtils.CompareCondition.Equal).get(0);
		float[] CN = CNassigner.getPeakCNs();
		float[] xPeaks = CNassigner.getxPeaks();
		float best_CN = 2.0f;
		// The tallest peak is anchored at copy number 2 and every offset below is measured from
		// it.
		CN[indexOfHighest] = best_CN;
		boolean homcand = false;
		int index_homcand = 0;
		float slope = 0.0f;
		List<Float> heights = P.getHeights();
		List<Float> heights_cand = new ArrayList<Float>();
		List<Integer> indices = new ArrayList<Integer>();
		List<Integer> indices_cand = new ArrayList<Integer>();

		// Only peaks before the tallest are classified: an offset below −1 gives 0, below
		// lowerBound gives 1, otherwise 2; e.g. an offset of −1.3 gives 0. Later positions keep
		// the assigner's values for now.
		for (int i = 0; i < indexOfHighest; i++) {
			if (xPeaks[Pindices.get(i)] - xPeaks[best_i] < -1f) {
				CN[i] = 0.0f; // homozygous deletion
			} else if (xPeaks[Pindices.get(i)] - xPeaks[best_i] < lowerBound) {
				CN[i] = 1.0f;
			} else {
				CN[i] = 2.0f;
			}
		}
		// first peak with copy number 1
		for (int i = 0; i < CN.length; i++) {
			// The search covers the whole array, so a copy number of 1 supplied by the assigner
			// after the tallest peak can also be chosen.
			if (CN[i] == 1.0f) {
				homcand = true;
				index_homcand = i;
				break;
			}
		}
		// collect deletion and gain candidates
		for (int i = 0; i < CN.length; i++) {
			// heights_cand gathers heights of copy-number-1 peaks; indices gathers position values
			// of peaks whose offset exceeds upperBound and that pass the 2% height test.
			if (CN[i] == 1.0f) {
				heights_cand.add(heights.get(i));
			}
			int index = Pindices.get(i);
			int index1 = FinderUtils.findIndices(Pindices, index,
					FinderUtils.CompareCondition.Equal).get(0);
			if (xPeaks[index] - xPeaks[best_i] > upperBound
					&& heights.get(index1) > ps
							* heights.get(best_ii)) {
				indices.add(index);
			}
		}
		float h_max = 0.0f;
		if (homcand) {
			h_max = FinderUtils.max_Float(heights_cand);
		}

		int index_pp = 0;
		// If the tallest copy-number-1 peak passes the 2% test, the slope comes from the first
		// copy-number-1 peak: 2·(1 − 2^d) with d its offset; d = −0.5 gives 2·(1 − 0.707) ≈ 0.59.
		if (homcand && h_max > ps * heights.get(best_ii)) {
			slope = (float) (2.0 * (1.0 - Math
					.pow(2.0, xPeaks[Pindices.get(index_homcand)]
							- xPeaks[best_i])));

		} else if (indices.size() != 0) {
			// Otherwise the first gain candidate is used: with a = d − 1 its copy number becomes
			// ceil(2·(1 + 2^a)) and slope = 2·(1 − 2^d)/(2 − CN). For d = 0.5, CN = ceil(2·1.707)
			// = 4 and slope = 2·(1 − 1.414)/(2 − 4) ≈ 0.41.
			index_pp = indices.get(0);
			double a = xPeaks[index_pp] - xPeaks[best_i] - 1.0f;
			int index = FinderUtils.findIndices(Pindices, index_pp,
					FinderUtils.CompareCondition.Equal).get(0);
			CN[index] = (float) Math.ceil(2.0 * (1.0 + Math.pow(2.0, a)));
			slope = (float) (2.0 * (1.0 - Math.pow(2.0, xPeaks[index_pp]
					- xPeaks[best_i])) / (2.0f - CN[index]));
		}

		// Without a positive slope, or with a single peak, nothing further is computed and null is
		// returned.
		if (slope > 0.0f && CN.length > 1) {
			// Peaks after the tallest get round(2·(1 + 2^(d − 1)/slope)); with d = 0.5 and slope
			// 0.41 that is round(2·(1 + 1.72)) = 5.
			for (int i = indexOfHighest + 1; i < CN.length; i++) {
				CN[i] = Math.round(2.0 * (1.0 + Math
						.pow(2.0, xPeaks[Pindices.get(i)] - xPeaks[best_i]
								- 1.0f) / slope));
			}
			// CNm is the copy number at list position 0, read before perturbation, and bounds tt
			// below. CNperturb is indexed by list position like CN.
			float CNm = CN[0];
			float[] CNperturb = CNassigner
					.oldperturb(CN, slope, best_i, best_ii);
			// search for jumps
			float hmax_peaks = FinderUtils.max_Float(heights);
			// U is the second position returned for peaks taller than half the maximum height, or
			// the first when only one is; list2 then takes the peaks up to U that are taller than
			// 20% of the maximum.
			List<Integer> list = FinderUtils.findIndices(heights, 0.5f
					* hmax_peaks, FinderUtils.CompareCondition.Greater);
			int U = list.get(0);
			if (list.size() > 1) {
				U = list.get(1);
			}
			List<Integer> list2 = FinderUtils.findIndices(heights.subList(0,
					U + 1), 0.2f * hmax_peaks,
					FinderUtils.CompareCondition.Greater);
			List<Float> valueList = FinderUtils.unique(FinderUtils
					.getValueAtIndices(CNperturb, list2));

			// a is the second distinct perturbed copy number among those peaks, or the first when
			// they share one value.
			float a = valueList.get(0);
			if (valueList.size() > 1) {
				a = valueList.get(1);
			}

			int tt = 0;
			// The int casts truncate toward zero. For a negative a the larger of max(CNperturb[U],
			// a) and 2 + CNm is used, otherwise the smaller of min(CNperturb[U], a) and 2 + CNm;
			// e.g. a = 3, CNperturb[U] = 4, CNm = 1 gives min(3, 3) = 3.
			if (a < 0.0f) {
				tt = Math.max(
						(int) Math.max(CNperturb[U], a),
						2 + (int) CNm);
			} else {
				tt = Math.min(
						(int) Math.min(CNperturb[U], a),
						(int) (2f + CNm));
			}
			// Both lists hold the perturbed copy numbers that are at least tt; list3's entries are
			// overwritten below with regression results, while fit is read later at the positions
			// where those results are below 1.
			List<Float> list3 = FinderUtils.find(CNperturb, tt,
					FinderUtils.CompareCondition.GreaterEqualTo);
			List<Float> fit = FinderUtils.find(CNperturb, tt,
					FinderUtils.CompareCondition.GreaterEqualTo);
			// we have to do Robust Regression
			for (int i = 0; i < list3.size(); i++) {
				// i indexes the full CNperturb and Pindices arrays, not the i-th selected value.
				// Copy numbers are shifted so peak i sits at 2 and mapped to CN/2 − 1 (peak i
				// becomes 0); offsets from peak i become ratios 2^(x − xxi) (peak i becomes 1).
				// For CNperturb [2, 3, 4] and i = 1: [1, 2, 3] → [0.5, 1, 1.5] → [−0.5, 0, 0.5].
				float xyi = CNperturb[i];
				float xxi = xPeaks[Pindices.get(i)];
				float[] yi = FinderUtils.scalarSubtract(FinderUtils
						.scalarDivide(FinderUtils.scalarSubtract(CNperturb, xyi
								- 2f), 2f), 1f);
				float[] xi = FinderUtils.pow(
						2f,
						FinderUtils.scalarSubtract(FinderUtils
								.floatArrayListToArray(FinderUtils
										.getValueAtIndices(xPeaks,
												P.getIndices())), xxi));
				RobustRegression RR = new RobustRegression();
				RR.doRegression(xi, yi, 0.1f, 3, 4.685f, 1);
				list3.set(i, RR.getParameters()[1]);
			}

			// ter becomes the smallest selected copy number whose regression result is below 1,
			// capped at tt; if nothing qualifies or any lookup throws, it stays tt.
			int ter = tt;
			// get the positions of substeps into hist1
			try {
				List<Integer> indices2 = FinderUtils
						.findIndices(list3, 1f,
								FinderUtils.CompareCondition.Lesser);
				if (indices2 != null && !indices2.isEmpty()) {
					List<Float> hist1 = FinderUtils.getValueAtIndices(fit,
							indices2);
					if (hist1 != null) {
						ter = Math.min(
								(int) FinderUtils.min_Float(hist1),
								tt);
					}
				}
			} catch (Exception e) {
				ter = tt;
			}
			// check if possible subsets can be metered together
			List<Integer> indices2 = FinderUtils.findIndices(CNperturb, ter,
					FinderUtils.CompareCondition.GreaterEqualTo, tt,
					FinderUtils.CompareCondition.LesserEqualTo,
					FinderUtils.JoinCondition.AND);

			// indices2 holds positions whose perturbed copy number lies in [ter, tt]; best_iii is
			// the tallest of them, found through its place within that subset.
			List<Float> list4 = FinderUtils.getValueAtIndices(heights,
					indices2);
			int best_iii = indices2.get(FinderUtils.findIndexFirst(list4,
					FinderUtils.max_Float(list4),
					FinderUtils.CompareCondition.Equal));
			// CN3 shifts every perturbed copy number by one constant so the peak at best_iii has
			// exactly 2; e.g. CNperturb[best_iii] = 3 subtracts 1 from every peak.
			float[] CN3 = FinderUtils.scalarSubtract(CNperturb,
					(CNperturb[best_iii] - 2));
			float pp_x = xPeaks[Pindices.get(best_iii)];
			// Same CN/2 − 1 versus 2^offset mapping as above, centred on best_iii; both regression
			// parameters feed the residual below.
			float[] h_pp = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(
					CN3, 2), 1f);
			float[] xx_pp = FinderUtils
					.pow(2f,
							FinderUtils
									.scalarSubtract(
											FinderUtils
													.floatArrayListToArray(FinderUtils
															.getValueAtIndices(
																	xPeaks,
																	P.getIndices())),
											pp_x));
			RobustRegression RR = new RobustRegression();
			RR.doRegression(xx_pp, h_pp, 0.1f, 3, 4.685f, 1);
			float[] parameters = RR.getParameters();
			int ii = 0;
			indices2 = FinderUtils.findIndices(CN3, FinderUtils.min(CN3),
					FinderUtils.CompareCondition.GreaterEqualTo,
					FinderUtils.max(CN3),
					FinderUtils.CompareCondition.LesserEqualTo,
					FinderUtils.JoinCondition.AND);

			// The residual uses integer division, so ((i / 2) − 1)² is 1 for i = 0 and 1, 0 for i
			// = 2 and 3, and 1 for i = 4 and 5. Heights of the selected peaks are divided by it,
			// and positions within indices2 whose ratio differs from the maximum are collected;
			// repeats across iterations do not matter to removeAll.
			for (int i = 0; i < indices2.size(); i++) {
				float xx1 = xPeaks[Pindices.get(i)]
						- xPeaks[Pindices.get(best_iii)]; // calculate distance
															// from best peak
				float res = xx1 - parameters[0] - parameters[1] * ((i / 2) - 1)
						* ((i / 2) - 1);
				List<Float> h_candi_p = FinderUtils.scalarDivide(FinderUtils
						.getValueAtIndices(heights, indices2), res);
				List<Integer> list5 = FinderUtils.findIndices(h_candi_p,
						FinderUtils.max_Float(h_candi_p),
						FinderUtils.CompareCondition.NotEqual);
				indices_cand.addAll(list5);
			}
			// sort out subsets that can be metered together
			Set<Integer> Tindices = new HashSet<Integer>(Pindices);
			// The positions in indices_cand are applied to Pindices and the peaks at them are
			// dropped. HashSet iteration order is unspecified, so the kept peaks are in arbitrary
			// order until sortPeaksByCN runs at the end.
			Tindices.removeAll(FinderUtils.getValueAtIndices(Pindices, indices_cand));
			// use new indices
			List<Integer> indicesTemp = new ArrayList<Integer>();
			List<Integer> ii2list = new ArrayList<Integer>();
			// Each kept position value maps back to its first list position, which selects the
			// heights, bases, widths and CN3 values of the new Peaks.
			for (Integer index : Tindices) {
				List<Integer> iiTemp = FinderUtils.findIndices(Pindices, index,
						FinderUtils.CompareCondition.Equal);
				if (iiTemp != null && !iiTemp.isEmpty()) {
					indicesTemp.add(Pindices.get(iiTemp.get(0)));
					ii2list.add(iiTemp.get(0));
				}
			}

			List<Float> heightsR = FinderUtils.getValueAtIndices(P.getHeights(),
					ii2list);
			List<Float> baseR = FinderUtils.getValueAtIndices(P.getBase(),
					ii2list);
			List<Float> widthsR = FinderUtils.getValueAtIndices(P.getWidth(),
					ii2list);
			List<Float> CNR = FinderUtils.getValueAtIndices(CN3, ii2list);
			Peaks PR = new Peaks(indicesTemp, heightsR, baseR, widthsR);
			// Peak Info result for cancer case
			float[] CNrArray = new float[CNR.size()];
			for (int i = 0; i < CNR.size(); i++) {
				CNrArray[i] = CNR.get(i);
			}
			// Storing the slope makes getBestSlope return it instead of recomputing; sortPeaksByCN
			// then puts the new peaks in copy-number order, pairing the Gaussians with them by
			// position.
			PR.setBestSlope(slope);
			GaussParams[] params = CNassigner.getGaussians();
			PR.setCN(CNrArray);
			params = PR.sortPeaksByCN(params);
			return PR;
		} else {
			return null;
		}

	}

	/**
	 * Runs the same steps as recalculatePeaksCancer on P and the assigner's arrays, writing into
	 * the assigner's copy-number array the same way, and returns a new Peaks sorted by copy
	 * number, or null when no positive slope results.
	 */
	public static Peaks recalculatePeaks(Peaks P,
			PloidyCNAssignerCancer CNassigner) throws Exception {

		int indexOfHighest = FinderUtils.indexOfMax(P.getHeights());
		float lowerBound = FinderUtils
				.log2((2f - IAssigner.CLONE_LIMIT) / 2f);
		float upperBound = FinderUtils
				.log2((2f + IAssigner.CLONE_LIMIT) / 2f);
		// smallest fraction
		float ps = 0.02f;
		List<Integer> Pindices = P.getIndices();
		int best_i = Pindices.get(indexOfHighest);
		int best_ii = FinderUtils.findIndices(Pindices,
				Pindices.get(indexOfHighest),
				FinderUtils.CompareCondition.Equal).get(0);
		float[] CN = CNassigner.getPeakCNs();
		float[] xPeaks = CNassigner.getxPeaks();
		float best_CN = 2.0f;
		CN[indexOfHighest] = best_CN;
		boolean homcand = false;
		int index_homcand = 0;
		float slope = 0.0f;
		List<Float> heights = P.getHeights();
		List<Float> heights_cand = new ArrayList<Float>();
		List<Integer> indices = new ArrayList<Integer>();
		List<Integer> indices_cand = new ArrayList<Integer>();

		// Peaks before the tallest get 0, 1 or 2 from their offset against −1 and lowerBound; e.g.
		// an offset of −0.2 gives 2 whenever lowerBound is below −0.2.
		for (int i = 0; i < indexOfHighest; i++) {
			if (xPeaks[Pindices.get(i)] - xPeaks[best_i] < -1f) {
				CN[i] = 0.0f; // homozygous deletion
			} else if (xPeaks[Pindices.get(i)] - xPeaks[best_i] < lowerBound) {
				CN[i] = 1.0f;
			} else {
				CN[i] = 2.0f;
			}
		}
		// first peak with copy number 1
		for (int i = 0; i < CN.length; i++) {
			// Scans every position, including those after the tallest peak that still hold the
			// assigner's values.
			if (CN[i] == 1.0f) {
				homcand = true;
				index_homcand = i;
				break;
			}
		}
		// collect deletion and gain candidates
		for (int i = 0; i < CN.length; i++) {
			if (CN[i] == 1.0f) {
				heights_cand.add(heights.get(i));
			}
			int index = Pindices.get(i);
			int index1 = FinderUtils.findIndices(Pindices, index,
					FinderUtils.CompareCondition.Equal).get(0);
			if (xPeaks[index] - xPeaks[best_i] > upperBound
					&& heights.get(index1) > ps
							* heights.get(best_ii)) {
				indices.add(index);
			}
		}
		float h_max = 0.0f;
		if (homcand) {
			h_max = FinderUtils.max_Float(heights_cand);
		}

		int index_pp = 0;
		// The deletion-based slope wins over the gain-based one whenever the tallest copy-number-1
		// height passes the 2% test.
		if (homcand && h_max > ps * heights.get(best_ii)) {
			slope = (float) (2.0 * (1.0 - Math
					.pow(2.0, xPeaks[Pindices.get(index_homcand)]
							- xPeaks[best_i])));

		} else if (!indices.isEmpty()) {
			index_pp = indices.get(0);
			double a = xPeaks[index_pp] - xPeaks[best_i] - 1.0f;
			int index = FinderUtils.findIndices(Pindices, index_pp,
					FinderUtils.CompareCondition.Equal).get(0);
			CN[index] = (float) Math.ceil(2.0 * (1.0 + Math.pow(2.0, a)));
			slope = (float) (2.0 * (1.0 - Math.pow(2.0, xPeaks[index_pp]
					- xPeaks[best_i])) / (2.0f - CN[index]));
		}

		// A single-peak input, or no positive slope, returns null.
		if (slope > 0.0f && CN.length > 1) {
			for (int i = indexOfHighest + 1; i < CN.length; i++) {
				CN[i] = Math.round(2.0 * (1.0 + Math
						.pow(2.0, xPeaks[Pindices.get(i)] - xPeaks[best_i]
								- 1.0f) / slope));
			}
			float CNm = CN[0];
			float[] CNperturb = CNassigner
					.oldperturb(CN, slope, best_i, best_ii);
			// search for jumps
			float hmax_peaks = FinderUtils.max_Float(heights);
			List<Integer> list = FinderUtils.findIndices(heights, 0.5f
					* hmax_peaks, FinderUtils.CompareCondition.Greater);
			// U and the 20% threshold below select the peaks whose distinct perturbed copy numbers
			// choose a.
			int U = list.get(0);
			if (list.size() > 1) {
				U = list.get(1);
			}
			List<Integer> list2 = FinderUtils.findIndices(heights.subList(0,
					U + 1), 0.2f * hmax_peaks,
					FinderUtils.CompareCondition.Greater);
			List<Float> valueList = FinderUtils.unique(FinderUtils
					.getValueAtIndices(CNperturb, list2));

			float a = valueList.get(0);
			if (valueList.size() > 1) {
				a = valueList.get(1);
			}

			// tt is the upper end of the copy-number window examined below; ter, derived from it,
			// is the lower end and never exceeds it.
			int tt = 0;
			if (a < 0.0f) {
				tt = Math.max(
						(int) Math.max(CNperturb[U], a),
						2 + (int) CNm);
			} else {
				tt = Math.min(
						(int) Math.min(CNperturb[U], a),
						(int) (2f + CNm));
			}
			List<Float> list3 = FinderUtils.find(CNperturb, tt,
					FinderUtils.CompareCondition.GreaterEqualTo);
			List<Float> fit = FinderUtils.find(CNperturb, tt,
					FinderUtils.CompareCondition.GreaterEqualTo);
			// we have to do Robust Regression
			for (int i = 0; i < list3.size(); i++) {
				// As in the cancer variant, each regression is centred on the peak at list
				// position i of the full arrays.
				float xyi = CNperturb[i];
				float xxi = xPeaks[Pindices.get(i)];
				float[] yi = FinderUtils.scalarSubtract(FinderUtils
						.scalarDivide(FinderUtils.scalarSubtract(CNperturb, xyi
								- 2f), 2f), 1f);
				float[] xi = FinderUtils.pow(
						2f,
						FinderUtils.scalarSubtract(FinderUtils
								.floatArrayListToArray(FinderUtils
										.getValueAtIndices(xPeaks,
												P.getIndices())), xxi));
				RobustRegression RR = new RobustRegression();
				RR.doRegression(xi, yi, 0.1f, 3, 4.685f, 1);
				list3.set(i, RR.getParameters()[1]);
			}

			// An empty result sets ter to tt explicitly, the value it already holds.
			int ter = tt;
			// get the positions of substeps into hist1
			try {
				List<Integer> indices2 = FinderUtils
						.findIndices(list3, 1f,
								FinderUtils.CompareCondition.Lesser);
				if (indices2 != null && indices2.size() > 0) {
					List<Float> hist1 = FinderUtils.getValueAtIndices(fit,
							indices2);
					if (hist1 != null) {
						ter = Math.min(
								(int) FinderUtils.min_Float(hist1),
								tt);
					}
				} else {
					ter = tt;
				}
			} catch (Exception e) {
				ter = tt;
			}
			// check if possible subsets can be metered together
			List<Integer> indices2 = FinderUtils.findIndices(CNperturb, ter,
					FinderUtils.CompareCondition.GreaterEqualTo, tt,
					FinderUtils.CompareCondition.LesserEqualTo,
					FinderUtils.JoinCondition.AND);

			List<Float> list4 = FinderUtils.getValueAtIndices(heights,
					indices2);
			
			int best_iii = indices2.get(FinderUtils.findIndexFirst(list4,
					FinderUtils.max_Float(list4),
					FinderUtils.CompareCondition.Equal));
			// CN3 puts the tallest peak of the [ter, tt] window at copy number 2.
			float[] CN3 = FinderUtils.scalarSubtract(CNperturb,
					(CNperturb[best_iii] - 2));
			float pp_x = xPeaks[Pindices.get(best_iii)];
			float[] h_pp = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(
					CN3, 2), 1f);
			float[] xx_pp = FinderUtils
					.pow(2f,
							FinderUtils
									.scalarSubtract(
											FinderUtils
													.floatArrayListToArray(FinderUtils
															.getValueAtIndices(
																	xPeaks,
																	P.getIndices())),
											pp_x));
			RobustRegression RR = new RobustRegression();

			RR.doRegression(xx_pp, h_pp, 0.1f, 3, 4.685f, 1);
			float[] parameters = RR.getParameters();
			int ii = 0;

			// Positions whose shifted copy number lies between the minimum and maximum of CN3.
			indices2 = FinderUtils.findIndices(CN3, FinderUtils.min(CN3),
					FinderUtils.CompareCondition.GreaterEqualTo,
					FinderUtils.max(CN3),
					FinderUtils.CompareCondition.LesserEqualTo,
					FinderUtils.JoinCondition.AND);

			// xx1 reads Pindices at i directly while heights are taken at the positions listed in
			// indices2.
			for (int i = 0; i < indices2.size(); i++) {
				float xx1 = xPeaks[Pindices.get(i)]
						- xPeaks[Pindices.get(best_iii)]; // calculate distance
															// from best peak
				float res = xx1 - parameters[0] - parameters[1] * ((i / 2) - 1)
						* ((i / 2) - 1);
				List<Float> h_candi_p = FinderUtils.scalarDivide(FinderUtils
						.getValueAtIndices(heights, indices2), res);
				List<Integer> list5 = FinderUtils.findIndices(h_candi_p,
						FinderUtils.max_Float(h_candi_p),
						FinderUtils.CompareCondition.NotEqual);
				indices_cand.addAll(list5);
			}

			// sort out subsets that can be metered together
			Set<Integer> Tindices = new HashSet<Integer>(Pindices);
			// Kept peaks come out of a HashSet in unspecified order; the final sortPeaksByCN fixes
			// the order.
			Tindices.removeAll(FinderUtils.getValueAtIndices(Pindices, indices_cand));
			// use new indices
			List<Integer> indicesTemp = new ArrayList<Integer>();
			List<Integer> ii2list = new ArrayList<Integer>();
			for (Integer index : Tindices) {
				List<Integer> iiTemp = FinderUtils.findIndices(Pindices, index,
						FinderUtils.CompareCondition.Equal);
				if (iiTemp != null && iiTemp.size() != 0) {
					indicesTemp.add(Pindices.get(iiTemp.get(0)));
					ii2list.add(iiTemp.get(0));
				}
			}
			List<Float> heightsR = FinderUtils.getValueAtIndices(P.getHeights(),
					ii2list);
			List<Float> baseR = FinderUtils.getValueAtIndices(P.getBase(),
					ii2list);
			List<Float> widthsR = FinderUtils.getValueAtIndices(P.getWidth(),
					ii2list);
			List<Float> CNR = FinderUtils.getValueAtIndices(CN3, ii2list);
			Peaks PR = new Peaks(indicesTemp, heightsR, baseR, widthsR);
			float[] CNrArray = new float[CNR.size()];
			for (int i = 0; i < CNR.size(); i++) {
				CNrArray[i] = CNR.get(i);
			}

			// The returned Peaks carries the derived slope, and its copy numbers are the shifted
			// CN3 values.
			PR.setBestSlope(slope);
			GaussParams[] params = CNassigner.getGaussians();
			PR.setCN(CNrArray);
			params = PR.sortPeaksByCN(params);
			return PR;
		} else {
			return null;
		}

	}

}
