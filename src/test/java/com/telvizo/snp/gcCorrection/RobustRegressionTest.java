/*
 * Fits a line with RobustRegression through points on y = 0.8 + 0.6x, a fifth of them lifted far
 * up, for types 3 and 2. It checks that the intercept, the slope and the scale estimate stay those
 * of the unlifted points.
 */
package com.telvizo.snp.gcCorrection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The robust regression keeps to the line of the bulk of the points.
 */
public class RobustRegressionTest {

	@Test
	public void holdsItsLineThroughOutliers() throws Exception {
		int n = 50;
		float[] x = new float[n];
		float[] y = new float[n];
		for (int i = 0; i < n; i++) {
			// x runs from 0 to 9.8 in steps of 0.2; i % 5 == 3 lifts indices 3, 8, ..., 48, ten of
			// the fifty points.
			x[i] = i / 5f;
			// y = 0.8 + 0.6 x with a small alternating scatter; every fifth point is thrown far up
			y[i] = 0.8f + 0.6f * x[i] + (i % 2 == 0 ? 0.05f : -0.05f) + (i % 5 == 3 ? 6f : 0f);
		}
		for (int type : new int[] {3, 2}) {
			RobustRegression rr = new RobustRegression();
			// 1.345 and 4.685 are the usual tuning constants of Huber and bisquare weights; type 2
			// gets the first and type 3 the second.
			float[] fitted = rr.doRegression(x, y, 0.1f, type, type == 2 ? 1.345f : 4.685f, 1);
			assertEquals(n, fitted.length);
			assertEquals("intercept, type " + type, 0.8f, rr.getParameters()[0], 0.1f);
			assertEquals("slope, type " + type, 0.6f, rr.getParameters()[1], 0.02f);
			// the scale is that of the scatter, not of the outliers
			assertTrue("scale, type " + type, rr.getErrorEstimates()[2] < 0.2f);
		}
	}
}
