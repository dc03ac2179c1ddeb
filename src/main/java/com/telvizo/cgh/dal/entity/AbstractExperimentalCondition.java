/*
 * Base of the experimental conditions: it holds the intra-array replicate flag and a null-safe
 * comparison of filter conditions that subclasses use in equals.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;

/**
 * The settings an experiment's arrays are analysed under.
 */
public abstract class AbstractExperimentalCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	/** True when replicate probes of an array are combined (intra-array replicates). */
	protected boolean intraArrayFlag;

	public boolean isIntraArrayFlag() {
		return intraArrayFlag;
	}

	public void setIntraArrayFlag(boolean intraArrayFlag) {
		this.intraArrayFlag = intraArrayFlag;
	}

	/** True when both are null, or both hold the same conditions. */
	public static boolean sameConditions(Conditions a, Conditions b) {
		// A non-null a against a null b falls to a.equals(null), which Conditions answers with
		// false.
		return a == null ? b == null : a.equals(b);
	}
}
