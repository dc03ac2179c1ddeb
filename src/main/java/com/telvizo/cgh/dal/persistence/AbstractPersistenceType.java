package com.telvizo.cgh.dal.persistence;

import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.WorkflowJob;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.liteMultiSampleTriage.model.MSTInterval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Where the program's entities are kept: values by entity type, entity id, property and
 * attributes, and the queries the program asks of them. The running program keeps them in memory
 * ({@link PersistenceManager}).
 */
public abstract class AbstractPersistenceType {

	/** The property a record's intervals (a List of MSTInterval) are kept under. */
	public static final String INTERVALS = "MSTIntervals";

	public static AbstractPersistenceType getInstance() {
		return PersistenceManager.getReference();
	}

	/**
	 * The value kept for the entity's property whose attributes include all the given ones (any,
	 * when attributes is null); the last one kept when several match; null when none.
	 */
	public abstract Object getValue(String entityType, String entityId, String property, Map attributes)
			throws CGHException, IncompleteImportException;

	/** Keeps a value for the entity's property; one kept with the same attributes is replaced. */
	public abstract void setValue(String entityType, String entityId, String property, Object value, Map attributes)
			throws CGHException;

	/** Every value kept for the property of any entity of the type. */
	public abstract List<Object> getValues(String entityType, String property) throws CGHException, IncompleteImportException;

	/** The record's intervals that hold at least minProbes probes; empty when none are kept. */
	public List<MSTInterval> getIntervalsAboveNumberOfProbes(String recordId, int minProbes)
			throws CGHException, IncompleteImportException {
		List<MSTInterval> result = new ArrayList<MSTInterval>();
		List<MSTInterval> intervals = (List<MSTInterval>) getValue(Record.ENTITY, recordId, INTERVALS, null);
		if (intervals != null) {
			for (MSTInterval interval : intervals) {
				if (interval.endIndex - interval.begIndex + 1 >= minProbes) {
					result.add(interval);
				}
			}
		}
		return result;
	}

	/**
	 * A name for a rerun of a workflow job that no kept job has: the parent's name, then the
	 * execution name for a first rerun (a rerun of a rerun keeps its parent's stem), then the first
	 * free number. "Run1" with "ManualFit" gives "Run1_ManualFit_1", then "Run1_ManualFit_2". Null
	 * when there is no parent name.
	 */
	public String getNewReRunJobName(boolean isNewWorkflowJob, String parentJobName, String execName)
			throws CGHException, IncompleteImportException {
		if (parentJobName == null) {
			return null;
		}
		String stem = isNewWorkflowJob ? parentJobName + "_" + execName : parentJobName.replaceFirst("_\\d+$", "");
		Set<String> names = new HashSet<String>();
		for (Object job : getValues(WorkflowJob.ENTITY, "")) {
			if (job instanceof WorkflowJob) {
				names.add(((WorkflowJob) job).getName());
			}
		}
		int n = 1;
		while (names.contains(stem + "_" + n)) {
			n++;
		}
		return stem + "_" + n;
	}
}
