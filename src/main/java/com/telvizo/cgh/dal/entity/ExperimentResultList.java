/*
 * Maps each application context to its selected result id, and each result id to the experimental
 * condition it was computed under; addResult updates both maps under one lock.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The analysis results of an experiment: for each application context the selected result, and
 * for each result the experimental condition it was computed under.
 */
public class ExperimentResultList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, String> selectedResultByContext = new HashMap<String, String>();
	private final HashMap<String, AbstractExperimentalCondition> conditionByResult = new HashMap<String, AbstractExperimentalCondition>();

	/** Keeps a result computed under a condition and selects it in the context. */
	public synchronized void addResult(String contextName, String resultId, AbstractExperimentalCondition condition) {
		// A new result in a context replaces the old selection, but the old result's condition
		// stays in conditionByResult.
		selectedResultByContext.put(contextName, resultId);
		// Reusing a result id overwrites the condition recorded for it.
		conditionByResult.put(resultId, condition);
	}

	/** The id of the result selected in the context; null when there is none. */
	public synchronized String getSelectedResultInContext(String contextName) {
		return selectedResultByContext.get(contextName);
	}

	/** The condition the result was computed under; null when the result is not known. */
	public synchronized AbstractExperimentalCondition getExperimentalCondition(String resultId) {
		return conditionByResult.get(resultId);
	}
}
