/*
 * Keeps the aberration results keyed by array id in a LinkedHashMap, so iteration follows
 * insertion order; access is synchronized on the collection, and getResult is the same lookup as
 * getResultById.
 */
package com.telvizo.cgh.algorithm;

import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.dna.result.AbstractResults;

import java.util.LinkedHashMap;

/**
 * The aberration results of the arrays, by array id, in the order they were added. The workflow's
 * results are kept in the WorkSpace under CytoWorkspaceKeys.ABERRATION_RESULTS.
 */
public class AberrationResults extends AbstractResults {
	private static final long serialVersionUID = 1L;

	/**
	 * How the copy-number steps take an array's noise and assign copy numbers: with "0" and "3"
	 * the derivative log ratio spread comes from the array's statistics, otherwise from the
	 * aberration result; with "0" and "4" copy numbers are assigned probe by probe, otherwise region
	 * by region (the aberrant intervals). Set by the setting STATS_TYPE.
	 */
	public static String statsType = CGHUtil.getProperty("STATS_TYPE", "3");

	private final LinkedHashMap<String, AberrationResult> results = new LinkedHashMap<String, AberrationResult>();

	@Override
	public synchronized Object getResultById(String arrayId) {
		return results.get(arrayId);
	}

	/** The result of the array; null when it has none. */
	public Object getResult(String arrayId) {
		return getResultById(arrayId);
	}

	@Override
	public synchronized void addResult(AberrationResult result) {
		// A result whose array id matches an earlier one replaces it but keeps the earlier
		// position in the order, since putting an existing LinkedHashMap key again leaves its
		// order unchanged.
		results.put(result.getArrayID(), result);
	}
}
