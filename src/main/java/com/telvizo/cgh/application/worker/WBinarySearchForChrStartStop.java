package com.telvizo.cgh.application.worker;

import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.exception.CGHException;

import java.util.ArrayList;

/**
 * Finds, by binary search on the probe starts of a chromosome of a design, the probes that lie
 * between two base-pair positions.
 */
public class WBinarySearchForChrStartStop {

	public WBinarySearchForChrStartStop() {
	}

	/**
	 * The indexes, in the chromosome's probe order (replicates combined with replicateOn), of the
	 * first probe starting at or after startPos and of the last probe starting at or before
	 * stopPos.
	 *
	 * @return {begInd, endInd}
	 * @throws CGHException when no probe of the chromosome starts between the two positions
	 */
	public int[] getIndexes(Design design, String chrName, int startPos, int stopPos, boolean replicateOn) throws Exception {
		ArrayList starts = design.getDesignData(Design.START, chrName, replicateOn);
		int begInd = firstAtOrAfter(starts, startPos);
		int endInd = firstAtOrAfter(starts, stopPos + 1) - 1;
		if (begInd > endInd) {
			throw new CGHException("No probe of " + chrName + " starts between " + startPos + " and " + stopPos);
		}
		return new int[] { begInd, endInd };
	}

	/** The index of the first start at or after pos; the number of starts when there is none. */
	private static int firstAtOrAfter(ArrayList starts, int pos) {
		int lo = 0;
		int hi = starts.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (((Integer) starts.get(mid)).intValue() < pos) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}
}
