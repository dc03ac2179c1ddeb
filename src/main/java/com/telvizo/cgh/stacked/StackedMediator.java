/*
 * Gives the rest of the program read access to the records view without exposing the panel itself.
 * Each call delegates to the view's synchronized, package-private getters.
 */
package com.telvizo.cgh.stacked;

import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.Record;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the records view offers the rest of the program: the record selected in it and the designs
 * of the records it lists.
 */
public class StackedMediator {
	private final StackedTriageView view;

	StackedMediator(StackedTriageView view) {
		this.view = view;
	}

	/** The record of the selected row; null when no row is selected. */
	public Record getSelectedRecord() {
		return view.getSelectedRecord();
	}

	/** The listed records, in the order shown. */
	public List<Record> getRecords() {
		return view.getRecords();
	}

	/** The designs of the listed records, each once; null when no record is listed. */
	public Design[] getDesigns() {
		// Keyed by design id, so a design shared by many records appears once, at the place of its
		// first record. For record designs A, B, A the result is [A, B].
		Map<String, Design> designs = new LinkedHashMap<String, Design>();
		for (Record record : view.getRecords()) {
			Design design = record.getMicroArray().getDesign();
			designs.put(design.getId(), design);
		}
		// Returns null rather than an empty array when nothing is listed, so callers must check
		// for it.
		return designs.isEmpty() ? null : designs.values().toArray(new Design[0]);
	}
}
