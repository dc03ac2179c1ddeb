/*
 * Holds one result per array, shared along the workflow. A step looks up a result by array id,
 * adds a new one when it is missing, and passes the same object on to the next step.
 */
package com.telvizo.dna.result;

import com.telvizo.cgh.algorithm.AberrationResult;

import java.io.Serializable;

/**
 * The results of an analysis run, one per array, found by the array's id. The workflow steps take
 * it, add to it and hand it on.
 */
public abstract class AbstractResults implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The result of the array; null when it has none. */
	public abstract Object getResultById(String arrayId);

	/** Adds the result of its array; one the array had before is replaced. */
	public abstract void addResult(AberrationResult result);
}
