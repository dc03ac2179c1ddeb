package com.telvizo.snp.copynumber;

/**
 * The normal distribution.
 */
public class Gaussian {

	/** The density of N(mu, sigma) at x. */
	public static double normpdf(double x, double mu, double sigma) {
		double z = (x - mu) / sigma;
		return Math.exp(-0.5 * z * z) / (sigma * Math.sqrt(2 * Math.PI));
	}
}
