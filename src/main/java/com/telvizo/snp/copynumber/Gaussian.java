/*
 * Stateless normal-distribution helpers; cdf uses the identity Phi(z) = (1 + erf(z / sqrt 2)) / 2
 * with ErrorFunction's error function.
 */
package com.telvizo.snp.copynumber;

import com.telvizo.snp.copynumber.peakfinder.ErrorFunction;

/**
 * The normal distribution.
 */
public class Gaussian {

	/** The density of N(mu, sigma) at x. */
	public static double normpdf(double x, double mu, double sigma) {
		double z = (x - mu) / sigma;
		return Math.exp(-0.5 * z * z) / (sigma * Math.sqrt(2 * Math.PI));
	}

	/** The distribution function of N(mean, sigma) at x: P(X <= x). */
	public static double cdf(double x, double mean, double sigma) {
		return 0.5 * (1.0 + ErrorFunction.errorFunction((x - mean) / (sigma * Math.sqrt(2.0))));
	}
}
