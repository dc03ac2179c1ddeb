/*
 * Keeps an aberration record's audit log as a list of text entries, and counts the probes of an
 * interval: either all of them or only those with a log ratio.
 */
package com.telvizo.cgh.dal.entity;

import com.telvizo.cgh.liteMultiSampleTriage.model.MSTInterval;

import java.util.ArrayList;
import java.util.List;

/**
 * A record of an aberration analysis, with its audit log.
 */
public class AberrationRecord extends Record {
	private static final long serialVersionUID = 1L;

	private final List<String> auditLog = new ArrayList<String>();

	public AberrationRecord(String recordId, IMicroArray microArray, RecordNormalization recordNormalization) {
		super(recordId, microArray, recordNormalization);
	}

	/**
	 * Appends an entry to the record's audit log; entries are kept in call order whatever the flag
	 * the caller passes with them.
	 */
	public void addLog(String entry, boolean flag) {
		auditLog.add(entry);
	}

	/**
	 * Returns the live list, not a copy, so entries added later show in it.
	 */
	public List<String> getAuditLog() {
		return auditLog;
	}

	/** The number of probes of the interval; with nonNaNOnly only those that have a log ratio. */
	public int getNumberOfProbes(MSTInterval interval, boolean nonNaNOnly) {
		// The index range is inclusive: begIndex 10 and endIndex 14 give 5 probes.
		return nonNaNOnly ? interval.noOfNonNanProbes : interval.endIndex - interval.begIndex + 1;
	}
}
