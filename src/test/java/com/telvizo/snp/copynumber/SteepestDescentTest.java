/*
 * Checks that SteepestDescent, given a start a little off the target, converges to the one
 * Gaussian that generated the data.
 */
package com.telvizo.snp.copynumber;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SteepestDescentTest {

	@Test
	public void fitsAKnownGaussian() throws Exception {
		// Grid of 81 points from −1 to 1 in steps of 0.025, sampling 0.8 times a normal density
		// with mean 0.2 and sigma 0.15.
		float[] xs = new float[81];
		float[] ys = new float[xs.length];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = -1f + i * 0.025f;
			ys[i] = (float) (0.8 * Gaussian.normpdf(xs[i], 0.2, 0.15));
		}
		SteepestDescent sd = new SteepestDescent(10000, new float[] { 0.01f, 0.005f, 0.01f });
		GaussParams[] fit = sd.descent(xs, ys, new GaussParams[] { new GaussParams(0.17f, 0.18f, 0.9f) });

		assertEquals(1, fit.length);
		assertEquals(0.2f, fit[0].getMean(), 0.01f);
		assertEquals(0.15f, fit[0].getSigma(), 0.01f);
		// The coefficient is allowed a wider tolerance (0.04) than the mean and sigma (0.01).
		assertEquals(0.8f, fit[0].getCoeff(), 0.04f);
	}
}
