/*
 * Holds a named filter's fixed settings: its id, its conditions and whether the probes that meet
 * them are kept. The class defines no equality of its own, so two Filters are equal only when they
 * are the same object.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;

/**
 * A named probe filter: its conditions, and whether the probes that meet them are kept
 * (including) or left out.
 */
public class Filter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final Conditions conditions;
	private final boolean includingFilter;

	public Filter(String id, Conditions conditions, boolean includingFilter) {
		this.id = id;
		this.conditions = conditions;
		this.includingFilter = includingFilter;
	}

	public String getId() {
		return id;
	}

	/** The conditions; null when the filter has none. */
	public Conditions getConditions() {
		return conditions;
	}

	public boolean isIncludingFilter() {
		return includingFilter;
	}
}
