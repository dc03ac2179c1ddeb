/*
 * Checks GaussianFunction with params (1, 0.5, 4): the value is the peak-scaled bell curve, and
 * the cumulative value is the normal CDF, unscaled by the 4.
 */
package com.telvizo.snp.copynumber;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GaussianFunctionTest {

	@Test
	public void valueAndCumulativeValueOfTheScaledGaussian() {
		GaussianFunction g = new GaussianFunction();
		g.setParams(1f, 0.5f, 4f);
		assertEquals(4f, g.getValue(1f), 1e-6f);
		// At x = 0 the value is 4·exp(−(0 − 1)²/(2·0.5²)) = 4·e⁻².
		assertEquals(4f * Math.exp(-2), g.getValue(0f), 1e-5f);
		assertEquals(0.5, g.getCummValue(1), 1e-6);
		// 1.96 sigma above the mean leaves 2.5 % in the upper tail.
		assertEquals(0.975, g.getCummValue(1 + 1.96 * 0.5), 1e-3);
		assertEquals(0.025, g.getCummValue(1 - 1.96 * 0.5), 1e-3);
	}
}
