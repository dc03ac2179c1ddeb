/*
 * Extends Interval with one link field; StepGramAnalyzer fills every field after the no-argument
 * constructor and uses a null parent to pick top-level calls.
 */
package com.telvizo.labs.cgh.analysis;

import com.telvizo.labs.cgh.Interval;

/**
 * An aberration called on one chromosome. Aberrations may be nested: an aberration found inside a
 * larger one points to it through {@link #parent}; a top-level aberration has no parent.
 */
public class AberrantInterval extends Interval {
	private static final long serialVersionUID = 1L;

	/** The aberration this one lies within; null for a top-level aberration. */
	public AberrantInterval parent;

	public AberrantInterval() {
	}
}
