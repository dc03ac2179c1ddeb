/*
 * Stores diploid centralizations in a list and finds them by equality of their experimental
 * conditions, keeping at most one per equal condition.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The diploid centralizations of an array, one per experimental condition.
 */
public class DiploidCentralizers implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<DiploidCentralizer> centralizers = new ArrayList<DiploidCentralizer>();

	/** Keeps a centralization; one kept for an equal condition is replaced. */
	public synchronized void add(DiploidCentralizer centralizer) {
		// Removing the old entry first keeps one entry per condition; the replacement goes to the
		// end of the list.
		centralizers.removeIf(c -> c.getCondition().equals(centralizer.getCondition()));
		centralizers.add(centralizer);
	}

	/** The centralization done under an equal condition; null when there is none. */
	public synchronized DiploidCentralizer getDiploidCentralizer(ExperimentalConditionCGH condition) {
		for (DiploidCentralizer c : centralizers) {
			// Equality covers every setting, so a condition that differs only in a filter finds
			// nothing.
			if (c.getCondition().equals(condition)) {
				return c;
			}
		}
		return null;
	}
}
