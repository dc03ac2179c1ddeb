/*
 * Pins down the FinderUtils and ErrorFunction behaviour the fits rely on: searches that return
 * indices, values or the first match, exact integer comparison, and unique keeping first-seen
 * order. It also checks robust spread and noise estimates on seeded normal samples, and the grid,
 * area and mode of the estimated density.
 */
package com.telvizo.snp.copynumber.peakfinder;

import static org.junit.Assert.assertEquals;

import com.telvizo.snp.copynumber.peakfinder.FinderUtils.CompareCondition;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils.JoinCondition;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * The search, list and statistics rules that the fits rely on.
 */
public class FinderUtilsTest {

	@Test
	public void searchesReturnPositionsOrValuesInOrder() {
		// The NaN fails every comparison, so it is never returned.
		float[] v = {3f, 1f, 4f, 1f, 5f, Float.NaN};
		assertEquals(Arrays.asList(1, 3), FinderUtils.findIndices(v, 1f, CompareCondition.Equal));
		// Values ≥ 3 are 3, 4 and 5 at indices 0, 2 and 4.
		assertEquals(Arrays.asList(0, 2, 4), FinderUtils.findIndices(v, 3f, CompareCondition.GreaterEqualTo));
		assertEquals(Arrays.asList(0, 2), FinderUtils.findIndices(v, 1f, CompareCondition.Greater, 5f,
				CompareCondition.Lesser, JoinCondition.AND));
		// Values below 2 or above 4 are 1, 1 and 5 at indices 1, 3 and 4.
		assertEquals(Arrays.asList(1, 3, 4), FinderUtils.findIndices(v, 2f, CompareCondition.Lesser, 4f,
				CompareCondition.Greater, JoinCondition.OR));
		assertEquals(Arrays.asList(4f, 5f), FinderUtils.find(v, 4f, CompareCondition.GreaterEqualTo));
		assertEquals(2, FinderUtils.findIndexFirst(v, 3f, CompareCondition.Greater));
		// −1 signals that no element matches.
		assertEquals(-1, FinderUtils.findIndexFirst(v, 9f, CompareCondition.Greater));
		// a bp position above 2^24 still compares exactly
		List<Integer> positions = Arrays.asList(16777216, 16777217, 16777218);
		// A float holds only 24 bits of mantissa, so 16777217 would round to 16777216 and index 0
		// would wrongly match.
		assertEquals(Arrays.asList(1, 2), FinderUtils.findIndices(positions, 16777217, CompareCondition.GreaterEqualTo));
		assertEquals(5f, FinderUtils.max(v), 0f);
		// unique keeps the order of first occurrence
		assertEquals(Arrays.asList(3, 1, 2), FinderUtils.unique(Arrays.asList(3, 1, 3, 2, 1)));
	}

	@Test
	public void spreadAndNoiseAreRobustSigmas() {
		Random r = new Random(11);
		float[] level = new float[20000];
		for (int i = 0; i < level.length; i++) {
			// a step in the level does not enter the noise of the point-to-point differences
			level[i] = (i < 10000 ? 0f : 1f) + 0.1f * (float) r.nextGaussian();
		}
		// Differences of neighbours carry √2 times the point noise, yet the expected value is the
		// per-point 0.1; the one step among 19999 differences must not raise it.
		assertEquals(0.1f, FinderUtils.noise(level), 0.005f);
		float[] normal = new float[20000];
		for (int i = 0; i < normal.length; i++) {
			normal[i] = 0.3f * (float) r.nextGaussian();
		}
		// the interquartile range of a normal sample is 1.349 sigma
		assertEquals(1.349f * 0.3f, FinderUtils.calcIQR(normal, 25f), 0.02f);
		// erf(0.4769363) = 0.5; times √2 this is 0.6745, the normal's upper quartile, whence 1.349
		// = 2 × 0.6745 above.
		assertEquals(0.4769363, ErrorFunction.errorFunctionInverse(0.5), 1e-6);
	}

	@Test
	public void pdfHasTwoToTheNPointsAndUnitArea() {
		Random r = new Random(5);
		float[] v = new float[5000];
		for (int i = 0; i < v.length; i++) {
			v[i] = 0.2f + 0.1f * (float) r.nextGaussian();
		}
		List<float[]> xy = FinderUtils.getXYforPdf(v, 9);
		float[] x = xy.get(0);
		float[] y = xy.get(1);
		// The second argument is an exponent: 9 gives 2⁹ = 512 grid points.
		assertEquals(512, x.length);
		float dx = FinderUtils.calcMedian(FinderUtils.diff(x, 1));
		// The sum of y times the grid step approximates the integral of the density, which must be
		// 1.
		assertEquals(1f, FinderUtils.sum(y) * dx, 1e-3f);
		// Every density value exceeds −1, so the filter keeps all of y and indexOfMax finds the
		// peak, which should lie near the sample mean 0.2.
		float mode = x[FinderUtils.indexOfMax(FinderUtils.getValueAtIndices(y, FinderUtils.findIndices(y, -1f,
				CompareCondition.Greater)))];
		assertEquals(0.2f, mode, 0.03f);
	}
}
