package com.telvizo.cgh.dal.entity;

import java.util.LinkedHashMap;

/**
 * The running program's collection of the microarrays.
 */
public class MicroArrays {
	private final LinkedHashMap<String, MicroArray> items = new LinkedHashMap<String, MicroArray>();

	/** Adds an item; one of the same key is replaced. */
	public synchronized void add(MicroArray item) {
		items.put(item.getId(), item);
	}

	/** The item; null when there is none. */
	public synchronized MicroArray getMicroArrayByID(String arrayId) {
		return arrayId == null ? null : items.get(arrayId);
	}
}
