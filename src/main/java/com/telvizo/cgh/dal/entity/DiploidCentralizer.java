/*
 * Holds one centralization result: the experimental condition it was done under and its log ratio
 * correction, both fixed at construction. DiploidCentralizers finds it by condition equality.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;

/**
 * The diploid centralization of an array under one experimental condition: the log ratio shift
 * that was applied.
 */
public class DiploidCentralizer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ExperimentalConditionCGH condition;
	private final float correction;

	public DiploidCentralizer(ExperimentalConditionCGH condition, float correction) {
		this.condition = condition;
		this.correction = correction;
	}

	public ExperimentalConditionCGH getCondition() {
		return condition;
	}

	public float getCorrection() {
		return correction;
	}
}
