/*
 * Maps a base-pair window on one chromosome to a range of probe indexes with two lower-bound
 * searches on the design's start positions, which must be ascending Integers.
 */
package com.telvizo.cgh.application.worker;

import com.telvizo.cgh.dal.entity.Design;

import java.util.ArrayList;

/**
 * Finds, by binary search on a chromosome's ascending probe start positions, the probes that lie
 * in a base-pair window.
 */
public class WBinarySearchForChrStartStop {

	public WBinarySearchForChrStartStop() {
	}

	/**
	 * The probe indexes bounding a window on a chromosome of the design.
	 * 
	 * @return {index of the first probe starting at or after startPos, index of the last probe
	 *         starting at or before stopPos}; when no probe lies in the window the first can exceed
	 *         the second
	 * @throws Exception
	 *             when the design has no probes on the chromosome
	 */
	public int[] getIndexes(Design design, String chrName, int startPos, int stopPos, boolean isReplicateOn) throws Exception {
		ArrayList starts = design.getDesignData(Design.START, chrName, isReplicateOn);
		if (starts.isEmpty()) {
			throw new Exception("Design " + design.getId() + " has no probes on " + chrName);
		}
		// For starts [100, 200, 300] the window 150..300 gives {1, 2}, and the window 210..290
		// gives {2, 1}, an empty range; stopPos + 1L is long, so a stop at Integer.MAX_VALUE does
		// not wrap.
		return new int[] { firstAtOrAfter(starts, startPos), firstAtOrAfter(starts, stopPos + 1L) - 1 };
	}

	/** The index of the first start at or after the position; the size when there is none. */
	private static int firstAtOrAfter(ArrayList starts, long position) {
		int low = 0;
		int high = starts.size();
		while (low < high) {
			// The unsigned shift keeps the midpoint right even if low + high passes
			// Integer.MAX_VALUE.
			int mid = (low + high) >>> 1;
			if (((Integer) starts.get(mid)).intValue() < position) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}
}
