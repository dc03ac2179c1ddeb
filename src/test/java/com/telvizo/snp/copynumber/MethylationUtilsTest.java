/*
 * Checks three MethylationUtils helpers against hand-computed values: the error function,
 * histograms, and sorting with a permutation plus the index of the maximum.
 */
package com.telvizo.snp.copynumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MethylationUtilsTest {

	@Test
	public void errorFunction() {
		// The expected values are those of the error function erf, which is odd: erf(1) ≈ 0.8427.
		assertEquals(0, MethylationUtils.erfcc(0), 1e-7);
		assertEquals(0.8427, MethylationUtils.erfcc(1), 1e-4);
		assertEquals(-0.8427, MethylationUtils.erfcc(-1), 1e-4);
	}

	@Test
	public void histogramBinsAroundZeroAndAccumulates() {
		// With bin width 0.1, 0.15 and 0.12 land under 0.1 and −0.05 under −0.1; the NaN is not
		// counted, so 3 of the 4 values are binned.
		float[][] bars = MethylationUtils.getDistFunction(Arrays.asList(0.15f, -0.05f, 0.12f, Float.NaN), 0.1f, false);
		assertEquals(2, bars.length);
		assertArrayEquals(new float[] { -0.1f, 1f }, bars[0], 1e-6f);
		assertArrayEquals(new float[] { 0.1f, 2f }, bars[1], 1e-6f);

		float[][] cumulative = MethylationUtils.getDistFunction(Arrays.asList(0.15f, -0.05f, 0.12f), 0.1f, true);
		// Cumulative counts add up: 1 in the first bar plus 2 in the second gives 3.
		assertEquals(3f, cumulative[1][1], 0f);
	}

	@Test
	public void sortsWithPermutationAndFindsTheMaximum() {
		float[] data = { 3f, 1f, 2f };
		// The permutation lists original indices in sorted order: value 1 was at index 1, 2 at
		// index 2 and 3 at index 0; the array itself is sorted in place.
		assertArrayEquals(new int[] { 1, 2, 0 }, MethylationUtils.sortAndGetPermutation(data));
		assertArrayEquals(new float[] { 1f, 2f, 3f }, data, 0f);
		// On a tie the first maximum, index 1, is returned.
		assertEquals(1, MethylationUtils.getMaxIndex(new float[] { 1f, 5f, 5f, 2f }));
	}
}
