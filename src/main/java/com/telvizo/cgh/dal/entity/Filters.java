/*
 * Holds filters in a map keyed by each filter's id, kept in insertion order; both methods lock the
 * instance.
 */
package com.telvizo.cgh.dal.entity;

import java.util.LinkedHashMap;

/**
 * The running program's collection of the filters.
 */
public class Filters {
	private final LinkedHashMap<String, Filter> items = new LinkedHashMap<String, Filter>();

	/** Adds an item; one of the same key is replaced. */
	public synchronized void add(Filter item) {
		items.put(item.getId(), item);
	}

	/** The item; null when there is none. */
	public synchronized Filter getFilterById(String id) {
		// A null id returns null without a map lookup.
		return id == null ? null : items.get(id);
	}
}
