package com.telvizo.snp.copynumber.peakfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.Gaussian;

import java.util.Arrays;

import org.junit.Test;

/**
 * The peak finder reports the significant maxima of a curve, ordered by x, with their half-height
 * widths in samples, and no more than asked for.
 */
public class PeakFinderTest {

	/** Three bumps (mean, sigma, weight) and a ripple too small to count. */
	private static float[][] curve() {
		double[][] bumps = {{-0.6, 0.1, 0.3}, {0.0, 0.08, 0.6}, {0.5, 0.05, 0.1}, {1.2, 0.02, 0.0005}};
		float[] x = new float[200];
		float[] y = new float[200];
		for (int i = 0; i < x.length; i++) {
			x[i] = -1.5f + 0.02f * i;
			for (double[] b : bumps) {
				y[i] += (float) (b[2] * Gaussian.normpdf(x[i], b[0], b[1]));
			}
		}
		return new float[][] {x, y};
	}

	@Test
	public void findsTheSignificantPeaksWithTheirHalfWidths() throws Exception {
		float[][] c = curve();
		CombinedPeaks peaks = new PeakFinder(c[0], c[1], false, 0.05f, 16).Find(200);
		assertEquals(Arrays.asList(45, 75, 100), peaks.getIndices());
		assertEquals(Arrays.asList(c[0][45], c[0][75], c[0][100]), peaks.getBase());
		assertEquals(c[1][75], peaks.getHeights().get(1), 0f);
		// the full width at half height is 2.35 sigma: 11.8, 9.4 and 5.9 samples of 0.02
		assertEquals(11f, peaks.getWidth().get(0), 1f);
		assertEquals(9f, peaks.getWidth().get(1), 1f);
		assertEquals(5f, peaks.getWidth().get(2), 1f);
		assertEquals(0, peaks.getCN().size());
	}

	@Test
	public void keepsTheMostProminentWhenSmoothingDoesNotMergeEnough() throws Exception {
		float[][] c = curve();
		PeakFinder finder = new PeakFinder(c[0], c[1], true, 0.05f, 2);
		CombinedPeaks peaks = finder.Find(3);
		assertEquals(2, peaks.numPeaks());
		assertEquals(-0.6f, peaks.getBase().get(0), 0.03f);
		assertEquals(0.0f, peaks.getBase().get(1), 0.03f);
		// the heights are read off the smoothed curve the finder searched
		assertEquals(finder.getY()[peaks.getIndices().get(1)], peaks.getHeights().get(1), 0f);
	}

	/** CN 3, 1, 3 at bases 0.5, -0.5, 0.5: the first and last peak share their CN and their base. */
	private static Peaks peaksWithTies() {
		Peaks peaks = new Peaks(Arrays.asList(30, 10, 31), Arrays.asList(0.2f, 0.5f, 0.3f), Arrays.asList(0.5f, -0.5f, 0.5f),
				Arrays.asList(3f, 4f, 5f));
		peaks.setCN(new float[] {3, 1, 3});
		return peaks;
	}

	@Test
	public void sortingByCNOrBaseKeepsEachPeaksOwnGaussianWhenValuesTie() {
		GaussParams[] fits = {new GaussParams(0.5f, 0.1f, 0.2f), new GaussParams(-0.5f, 0.1f, 0.5f), new GaussParams(0.5f, 0.2f, 0.3f)};
		GaussParams[] expected = {fits[1], fits[0], fits[2]};
		assertArrayEquals(expected, peaksWithTies().sortPeaksByCN(fits));
		assertArrayEquals(expected, peaksWithTies().sortPeaksByBase(fits));
	}
}
