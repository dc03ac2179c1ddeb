/*
 * An aberration result made for an aberration-detection analyzer: each instance takes the id "AD"
 * plus a fresh random UUID, setAnalyzer keeps the analyzer and passes the condition to the base
 * class, and flush empties the base class's intervals.
 */
package com.telvizo.cgh.algorithm;

import com.telvizo.cgh.dal.entity.AbstractExperimentalCondition;

import java.util.UUID;

/**
 * The aberration result of an array whose aberrations are called by an aberration detection
 * (AD) analyzer. Each new result gets a new id.
 */
public class ADTypeAberrationResult extends AberrationResult {
	private static final long serialVersionUID = 1L;

	/** The analyzer that calls the aberrations; null when none is attached. */
	private transient Object analyzer;

	public ADTypeAberrationResult() {
		super("AD" + UUID.randomUUID().toString());
	}

	/**
	 * Attaches the analyzer that calls the aberrations (null detaches it) and the condition they
	 * are called under.
	 */
	public void setAnalyzer(Object analyzer, AbstractExperimentalCondition experimentalCondition) {
		// The field is transient, so it is not serialized and a copy read back has no analyzer
		// until this is called again.
		this.analyzer = analyzer;
		setExperimentalCondition(experimentalCondition);
	}

	/** Drops the aberrations called, so that they are called again. */
	public void flush() {
		clearAberrantIntervals();
	}
}
