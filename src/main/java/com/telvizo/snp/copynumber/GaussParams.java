/*
 * Holds one mixture component as three mutable floats with getters and setters and no checks on
 * their values; the fixed serialVersionUID keeps the serialized form's class version constant.
 */
package com.telvizo.snp.copynumber;

import com.telvizo.math.entities.DistributionParams;

import java.io.Serializable;

/**
 * One Gaussian of a fitted mixture: its mean, its sigma and its coefficient (weight).
 */
public class GaussParams implements DistributionParams, Serializable {
	private static final long serialVersionUID = 1L;

	private float mean;
	private float sigma;
	private float coeff;

	public GaussParams(float mean, float sigma, float coeff) {
		this.mean = mean;
		this.sigma = sigma;
		this.coeff = coeff;
	}

	public float getMean() {
		return mean;
	}

	public void setMean(float mean) {
		this.mean = mean;
	}

	public float getSigma() {
		return sigma;
	}

	public void setSigma(float sigma) {
		this.sigma = sigma;
	}

	public float getCoeff() {
		return coeff;
	}

	public void setCoeff(float coeff) {
		this.coeff = coeff;
	}
}
