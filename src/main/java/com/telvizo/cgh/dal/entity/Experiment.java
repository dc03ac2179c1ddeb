/*
 * Gathers an experiment's arrays, the designs they use (keyed by design id), its fixed
 * experimental condition and its result list. addArray records the array's design along with it,
 * and getArraysForDesign picks arrays by their design identifier. All access to the arrays and
 * designs is synchronized.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An experiment: the arrays analysed together, their designs, the condition they are analysed
 * under and the results.
 */
public class Experiment implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Design> designs = new LinkedHashMap<String, Design>();
	private final List<MicroArrayInfo> arrays = new ArrayList<MicroArrayInfo>();
	private final ExperimentalConditionCGH experimentalCondition;
	private final ExperimentResultList experimentResultList = new ExperimentResultList();

	public Experiment(ExperimentalConditionCGH experimentalCondition) {
		this.experimentalCondition = experimentalCondition;
	}

	/** Adds an array and its design; an array of the same id is replaced. */
	public synchronized void addArray(IMicroArray array) {
		Design design = array.getDesign();
		// A design already held under the same id is replaced by this object. Designs of arrays
		// that have been replaced stay in the map.
		designs.put(design.getId(), design);
		// The old entry is dropped and the new one appended, so a replaced array moves to the end.
		arrays.removeIf(info -> info.getArray().getId().equals(array.getId()));
		arrays.add(new MicroArrayInfo(array));
	}

	/** The designs of the experiment's arrays; null when it has none. */
	public synchronized Design[] getDesigns() {
		// Returns null rather than an empty array, unlike getArrays.
		return designs.isEmpty() ? null : designs.values().toArray(new Design[0]);
	}

	public synchronized MicroArrayInfo[] getArrays() {
		return arrays.toArray(new MicroArrayInfo[0]);
	}

	public synchronized MicroArrayInfo[] getArraysForDesign(String designId) {
		List<MicroArrayInfo> list = new ArrayList<MicroArrayInfo>();
		for (MicroArrayInfo info : arrays) {
			// Compares the array's design identifier, not the design object held in designs.
			if (info.getArray().getDesignIdentifier().equals(designId)) {
				list.add(info);
			}
		}
		return list.toArray(new MicroArrayInfo[0]);
	}

	public ExperimentalConditionCGH getExperimentalCondition() {
		return experimentalCondition;
	}

	public ExperimentResultList getExperimentResultList() {
		return experimentResultList;
	}
}
