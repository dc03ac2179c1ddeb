/*
 * Gives erf through a fitted approximation of erfc, and its inverse by Newton refinement of a
 * closed-form start; the inverse calls the forward function, so its accuracy is bounded by that
 * fit.
 */
package com.telvizo.snp.copynumber.peakfinder;

/**
 * The error function erf and its inverse.
 */
public class ErrorFunction {

	/**
	 * erf(x), from the complementary function's Chebyshev fit (fractional error below 1.2e-7).
	 */
	public static double errorFunction(double x) {
		double z = Math.abs(x);
		double t = 1.0 / (1.0 + 0.5 * z);
		double erfc = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196
				+ t * (0.09678418 + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398
				+ t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))));
		// The fit is made for z >= 0; erf is odd, so for negative x the sign flips: erf(x) = -(1 -
		// erfc(|x|)).
		return x >= 0 ? 1.0 - erfc : erfc - 1.0;
	}

	/**
	 * erf^-1(p) for p in (-1, 1): a closed-form start refined by Newton steps on erf, so
	 * errorFunctionInverse(0.5) = 0.4769363. +-1 give +-infinity, outside the range NaN.
	 */
	public static double errorFunctionInverse(double p) {
		if (Double.isNaN(p) || p < -1 || p > 1) {
			return Double.NaN;
		}
		if (p == 1 || p == -1) {
			return p * Double.POSITIVE_INFINITY;
		}
		// start value from the logarithmic approximation, a = 0.147
		double a = 0.147;
		double ln = Math.log(1 - p * p);
		double b = 2 / (Math.PI * a) + ln / 2;
		double x = Math.signum(p) * Math.sqrt(Math.sqrt(b * b - ln / a) - b);
		for (int i = 0; i < 3; i++) {
			double err = errorFunction(x) - p;
			// A Newton step with erf'(x) = 2/sqrt(pi) * exp(-x*x); the three steps are a fixed
			// count, with no convergence test.
			x -= err / (2 / Math.sqrt(Math.PI) * Math.exp(-x * x));
		}
		return x;
	}
}
