/*
 * Holds an array's statistics as doubles, copied in at construction and read by name afterwards.
 */
package com.telvizo.dna.result;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Statistics of an array's data, by name.
 */
public class Statistics implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The derivative log ratio spread: the noise of the log ratios from probe to probe. */
	public static final String DLR_STD_DEV = "DerivativeLR_Spread";

	private final Map<String, Double> stats = new HashMap<String, Double>();

	public Statistics(Map<String, Double> stats) {
		// The map is copied, so later changes to the caller's map do not show here; a null map
		// throws NullPointerException.
		this.stats.putAll(stats);
	}

	/** The statistic; null when it is not known. */
	public Double getStat(String name) {
		// Both an unknown name and a name stored with a null value give null.
		return stats.get(name);
	}
}
