/*
 * Holds the program-wide state as one eagerly made instance: loosely typed values under int keys,
 * the imported entity collections and the selected experiment. Callers cast what get returns to
 * the type the key stands for. The getters derived from the experiment take the same lock as the
 * map, so a setSelectedExperiment cannot land in the middle of one of them.
 */
package com.telvizo.cgh.application.framework;

import com.telvizo.cgh.dal.entity.AbstractExperimentalCondition;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.Designs;
import com.telvizo.cgh.dal.entity.Experiment;
import com.telvizo.cgh.dal.entity.Filters;
import com.telvizo.cgh.dal.entity.GenotypeReferences;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.MicroArrays;
import com.telvizo.cgh.dal.entity.Workflows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The running program's shared store: values kept under int keys (see CytoWorkspaceKeys).
 */
public class WorkSpace {
	private static final WorkSpace instance = new WorkSpace();

	/**
	 * Guarded by the instance lock in get, set and remove; a null stored with set reads back the
	 * same as a key that was never set.
	 */
	private final HashMap<Integer, Object> values = new HashMap<>();
	/**
	 * These collections are made once and never replaced, so their getters need no lock and always
	 * return the same objects.
	 */
	private final MicroArrays microArrays = new MicroArrays();
	private final Designs designs = new Designs();
	private final GenotypeReferences genotypeReferences = new GenotypeReferences();
	private final Filters filters = new Filters();
	private final Workflows workflows = new Workflows();
	private Experiment selectedExperiment;

	public static WorkSpace getInstance() {
		return instance;
	}

	/**
	 * Synchronized with set and remove, so a read never sees the map halfway through a write from
	 * another thread.
	 */
	public synchronized Object get(int key) {
		return values.get(key);
	}

	public synchronized void set(int key, Object value) {
		values.put(key, value);
	}

	public synchronized void remove(int key) {
		values.remove(key);
	}

	/** The imported arrays. */
	public MicroArrays getMicroArrays() {
		return microArrays;
	}

	/** The imported designs. */
	public Designs getDesigns() {
		return designs;
	}

	/** The imported genotype references. */
	public GenotypeReferences getGenotypeReferences() {
		return genotypeReferences;
	}

	public Filters getFilters() {
		return filters;
	}

	public Workflows getWorkflows() {
		return workflows;
	}

	/** The experiment the program works on; null before an import. */
	public synchronized Experiment getSelectedExperiment() {
		return selectedExperiment;
	}

	public synchronized void setSelectedExperiment(Experiment experiment) {
		this.selectedExperiment = experiment;
	}

	/** The selected experiment's arrays that are selected for analysis; empty when there is none. */
	public synchronized MicroArrayInfo[] getSelectedArrays() {
		// Built anew on each call, in the experiment's array order.
		List<MicroArrayInfo> selected = new ArrayList<MicroArrayInfo>();
		if (selectedExperiment != null) {
			for (MicroArrayInfo info : selectedExperiment.getArrays()) {
				if (info.isSelected()) {
					selected.add(info);
				}
			}
		}
		return selected.toArray(new MicroArrayInfo[0]);
	}

	/** The experimental condition the arrays are analysed under: the selected experiment's; null when there is none. */
	public synchronized AbstractExperimentalCondition getExperimentalCondition() {
		return selectedExperiment == null ? null : selectedExperiment.getExperimentalCondition();
	}

	/** The genome build of the selected experiment's (first) design, e.g. "Hg19"; null when there is none. */
	public synchronized String getBuidName() {
		Design[] experimentDesigns = selectedExperiment == null ? null : selectedExperiment.getDesigns();
		// Only the first design's build is read, whatever the other designs hold.
		return experimentDesigns == null ? null : experimentDesigns[0].getGenomeBuild();
	}
}
