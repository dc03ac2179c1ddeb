/*
 * Keeps every entity value in memory in nested maps: entity type, then entity id, then property,
 * then a list of entries that each pair a value with the attributes it was stored under. setValue
 * swaps out any entry whose attributes are exactly equal and appends the new one, so each list
 * runs from oldest to newest write. getValue walks that list backwards and returns the newest
 * entry whose attributes include every wanted pair. getValues flattens one property across all ids
 * of a type. All access goes through the one shared instance, and its public methods are
 * synchronized on it, so that lock guards the whole store.
 */
package com.telvizo.cgh.dal.persistence;

import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The running program's entities, kept in memory: values by entity type (e.g. "Record",
 * "MicroArray", "AberrationResult", "WorkflowStatus"), entity id, property and attributes.
 */
public class PersistenceManager extends AbstractPersistenceType {
	/**
	 * The only instance, built when the class loads; getReference always returns it.
	 */
	private static final PersistenceManager reference = new PersistenceManager();

	/** One kept value with the attributes it was kept with. */
	private static class Entry {
		final Map attributes;
		final Object value;

		Entry(Map attributes, Object value) {
			// The caller's map is copied, so later changes to it cannot alter a stored entry's
			// key; null becomes an empty map.
			this.attributes = attributes == null ? new HashMap() : new HashMap(attributes);
			this.value = value;
		}

		/**
		 * An entry matches when each wanted key is present with an equal value. Extra attributes
		 * on the entry do not matter: {a=1, b=2} matches {a=1} but not {a=1, c=3}. containsKey
		 * keeps an absent key apart from a key stored with null.
		 */
		boolean matches(Map wanted) {
			if (wanted == null) {
				return true;
			}
			for (Object key : wanted.keySet()) {
				if (!attributes.containsKey(key) || !Objects.equals(attributes.get(key), wanted.get(key))) {
					return false;
				}
			}
			return true;
		}
	}

	/** entity type -> entity id -> property -> entries, in the order kept */
	private final Map<String, Map<String, Map<String, List<Entry>>>> store = new HashMap<String, Map<String, Map<String, List<Entry>>>>();

	public static PersistenceManager getReference() {
		return reference;
	}

	@Override
	public synchronized Object getValue(String entityType, String entityId, String property, Map attributes)
			throws CGHException, IncompleteImportException {
		List<Entry> entries = entries(entityType, entityId, property, false);
		if (entries != null) {
			// Searching from the end makes the newest matching write win. After writes under {v=1}
			// and then {v=2}, a lookup with null attributes returns the {v=2} value.
			for (int i = entries.size() - 1; i >= 0; i--) {
				if (entries.get(i).matches(attributes)) {
					return entries.get(i).value;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized void setValue(String entityType, String entityId, String property, Object value, Map attributes)
			throws CGHException {
		List<Entry> entries = entries(entityType, entityId, property, true);
		Entry entry = new Entry(attributes, value);
		// Only an entry with an identical attribute map is replaced, and the new entry goes last
		// so it becomes the newest. Writes under different attributes are all kept side by side.
		entries.removeIf(e -> e.attributes.equals(entry.attributes));
		entries.add(entry);
	}

	@Override
	public synchronized List<Object> getValues(String entityType, String property) throws CGHException, IncompleteImportException {
		List<Object> values = new ArrayList<Object>();
		// An unknown type gives an empty list. Ids come in the order they were first stored
		// (LinkedHashMap), and each id's entries come in list order, so one id can add several
		// values.
		Map<String, Map<String, List<Entry>>> byId = store.get(entityType);
		if (byId != null) {
			for (Map<String, List<Entry>> byProperty : byId.values()) {
				List<Entry> entries = byProperty.get(property);
				if (entries != null) {
					for (Entry e : entries) {
						values.add(e.value);
					}
				}
			}
		}
		return values;
	}

	/**
	 * With create false this returns null at the first missing level and adds nothing, so reads
	 * never grow the store.
	 */
	private List<Entry> entries(String entityType, String entityId, String property, boolean create) {
		Map<String, Map<String, List<Entry>>> byId = store.get(entityType);
		if (byId == null) {
			if (!create) {
				return null;
			}
			byId = new LinkedHashMap<String, Map<String, List<Entry>>>();
			store.put(entityType, byId);
		}
		Map<String, List<Entry>> byProperty = byId.get(entityId);
		if (byProperty == null) {
			if (!create) {
				return null;
			}
			byProperty = new HashMap<String, List<Entry>>();
			byId.put(entityId, byProperty);
		}
		List<Entry> entries = byProperty.get(property);
		if (entries == null && create) {
			entries = new ArrayList<Entry>();
			byProperty.put(property, entries);
		}
		return entries;
	}
}
