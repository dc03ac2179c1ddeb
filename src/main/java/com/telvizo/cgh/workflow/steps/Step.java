/*
 * A workflow step has two processStep entry points. Every step implements the untyped one. The one
 * on arrays with their results throws by default, so only steps built for arrays accept it.
 */
package com.telvizo.cgh.workflow.steps;

import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.dna.result.AbstractResults;

/**
 * One step of a workflow. The workflow calls the typed processStep overload that the step offers
 * with what the step needs.
 */
public interface Step {

	Object processStep(Object input) throws CGHException;

	/** Runs the step on the arrays and their results; steps that work on arrays override it. */
	default AbstractResults processStep(MicroArrayInfo[] arrays, AbstractResults results) throws CGHException {
		// Failing with the class name makes a step that is called with arrays and results, but
		// does not work on them, show up at once.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not work on arrays and results");
	}
}
