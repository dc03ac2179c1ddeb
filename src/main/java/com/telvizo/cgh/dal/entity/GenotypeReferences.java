/*
 * Holds genotype references keyed by name, not id, because arrays name their reference by name in
 * their attributes. A later reference with the same name replaces the earlier one, and both
 * methods lock the instance.
 */
package com.telvizo.cgh.dal.entity;

import java.util.LinkedHashMap;

/**
 * The running program's collection of the genotype references, by name.
 */
public class GenotypeReferences {
	private final LinkedHashMap<String, GenotypeReference> items = new LinkedHashMap<String, GenotypeReference>();

	/** Adds an item; one of the same key is replaced. */
	public synchronized void add(GenotypeReference item) {
		items.put(item.getName(), item);
	}

	/** The item; null when there is none. */
	public synchronized GenotypeReference getGenotypeReference(String referenceName) {
		return referenceName == null ? null : items.get(referenceName);
	}
}
