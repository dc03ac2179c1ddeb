package com.telvizo.math.entities;

/**
 * The parameters of one component of a fitted distribution mixture.
 */
public interface DistributionParams {

	/** The weight of the component in the mixture. */
	float getCoeff();

	/** The spread of the component. */
	float getSigma();
}
