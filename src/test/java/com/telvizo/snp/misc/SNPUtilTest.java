package com.telvizo.snp.misc;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The SNP copy-number steps turn each SNP's class probabilities into its copy number with
 * SNPUtil.findExpectationValue_poly.
 */
public class SNPUtilTest {

	@Test
	public void expectationValueIsTheProbabilityWeightedClassAndPeakIsTheLikeliestClass() {
		// classes 0..2 copies, then two extra columns
		float[][] probabilities = { { 0.1f, 0.2f, 0.7f, 0f, 0f }, { 0f, 1f, 0f, 0f, 0f }, { 0.5f, 0.5f, 0f, 0f, 0f } };

		float[][] result = SNPUtil.findExpectationValue_poly(null, probabilities, 3);

		assertArrayEquals(new float[] { 1.6f, 1f, 0.5f }, result[0], 1e-6f);
		assertArrayEquals(new float[] { 2f, 1f, 1f }, result[1], 0f);
		assertArrayEquals(new float[] { 1.6f }, result[2], 1e-6f);
	}
}
