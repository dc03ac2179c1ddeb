/*
 * Builds a three-Gaussian density on a fixed grid and checks that FitDistribution and GaussFit
 * recover each component's mean, sigma and weight. A last test checks that FitDistribution also
 * fits a small second peak.
 */
package com.telvizo.snp.copynumber;

import static org.junit.Assert.assertEquals;

import com.telvizo.math.entities.DistributionParams;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.misc.FitType;
import com.telvizo.snp.misc.FunctionType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The mixture fits recover the components of a planted three-Gaussian density.
 */
public class MixtureFitTest {

	/** mean, sigma, weight */
	private static final double[][] MIX = {{-0.6, 0.1, 0.25}, {0.0, 0.08, 0.55}, {0.5, 0.09, 0.2}};

	/**
	 * Grid of 150 points from −1.5 to 1.48 in steps of 0.02, wide enough to hold all three
	 * components.
	 */
	private final float[] x = new float[150];
	private final float[] y = new float[150];

	public MixtureFitTest() {
		for (int i = 0; i < x.length; i++) {
			x[i] = -1.5f + 0.02f * i;
			for (double[] c : MIX) {
				// Weights sum to 1 and normpdf has unit area, so y is a density with area about 1
				// and each component's coefficient equals its weight.
				y[i] += (float) (c[2] * Gaussian.normpdf(x[i], c[0], c[1]));
			}
		}
	}

	private static void assertComponents(GaussParams[] fit, double sigmaTolerance) {
		// Components must come back in the order of MIX, that is by increasing mean.
		assertEquals(MIX.length, fit.length);
		for (int k = 0; k < MIX.length; k++) {
			assertEquals("mean " + k, MIX[k][0], fit[k].getMean(), 0.01);
			assertEquals("sigma " + k, MIX[k][1], fit[k].getSigma(), sigmaTolerance);
			assertEquals("weight " + k, MIX[k][2], fit[k].getCoeff(), 0.01);
		}
	}

	@Test
	public void fitDistributionFindsThePeaksAndFitsThem() throws Exception {
		DistributionParams[] fit = new FitDistribution(10000).fit(x, y, null, FitType.CGH, FunctionType.Gaussian,
				true, 3, false, true);
		GaussParams[] gaussians = new GaussParams[fit.length];
		for (int k = 0; k < fit.length; k++) {
			gaussians[k] = (GaussParams) fit[k];
		}
		// the fit runs on the smoothed density, which widens each sigma a little
		assertComponents(gaussians, 0.005);
	}

	@Test
	public void gaussFitFromCentersNearThePeaks() throws Exception {
		List<Float> centers = new ArrayList<Float>();
		for (double[] c : MIX) {
			// Each start is the first grid point at or above mean + 0.03: −0.56, 0.04 and 0.54,
			// about 0.04 right of the true means.
			centers.add(x[FinderUtils.findIndexFirst(x, (float) c[0] + 0.03f, FinderUtils.CompareCondition.GreaterEqualTo)]);
		}
		GaussParams[] fit = new GaussFit(100000).fit(x, y, 3, centers, FitType.CGH, true);
		assertComponents(fit, 0.002);
	}

	@Test
	public void fitDistributionRefitsTheFlaggedLastPair() throws Exception {
		float[] y2 = new float[x.length];
		for (int i = 0; i < x.length; i++) {
			// A minor peak holding 6 % of the area sits 5 sigmas from the main one.
			y2[i] = (float) (0.94 * Gaussian.normpdf(x[i], 0, 0.05) + 0.06 * Gaussian.normpdf(x[i], 0.25, 0.05));
		}
		DistributionParams[] fit = new FitDistribution(10000).fit(x, y2, null, FitType.CGH, FunctionType.Gaussian,
				true, 2, false, true);
		assertEquals(0.05, fit[1].getSigma(), 0.005);
	}
}
