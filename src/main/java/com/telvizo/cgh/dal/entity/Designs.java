/*
 * Keeps the program's designs by id in insertion order; the methods are synchronized so adds and
 * lookups from different threads do not interleave.
 */
package com.telvizo.cgh.dal.entity;

import java.util.LinkedHashMap;

/**
 * The running program's collection of the designs.
 */
public class Designs {
	private final LinkedHashMap<String, Design> items = new LinkedHashMap<String, Design>();

	/** Adds an item; one of the same key is replaced. */
	public synchronized void add(Design item) {
		items.put(item.getId(), item);
	}

	/** The item; null when there is none. */
	public synchronized Design getDesignById(String id) {
		return id == null ? null : items.get(id);
	}
}
