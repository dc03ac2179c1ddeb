/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.telvizo.labs.cgh.analysis;

/**
 * Thrown when an analysis of array data cannot run, e.g. because it was given no data.
 */
public class AnalysisException extends Exception {
	private static final long serialVersionUID = 1L;

	public AnalysisException(String message) {
		super(message);
	}
}
