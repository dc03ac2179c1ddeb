/*
 * Plants a four-component mixture of log ratios with known copy numbers, runs the cancer
 * copy-number assigner on it, and checks the peaks it finds, the CN given to each peak, and the
 * CNs it assigns to regions and to single values. Each test builds its own assigner through
 * computeOnMixture, so no assigner is shared between tests.
 */
package com.telvizo.snp.ploidy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.misc.SNPUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * The copy-number assigner finds the peaks of a planted mixture of log ratios, puts CN 2 on the
 * tallest, the right CNs on the others, and assigns regions their CN.
 */
public class PloidyCNAssignerCancerTest {
	/** CN, mean log ratio, weight; sigma 0.08 each */
	private static final double[][] MIX = { { 1, -0.91, 0.2 }, { 2, 0, 0.55 }, { 3, 0.553, 0.2 }, { 4, 0.953, 0.05 } };

	private static PloidyCNAssignerCancer computeOnMixture() throws Exception {
		Random random = new Random(7);
		float[] values = new float[20000];
		int k = 0;
		for (double[] c : MIX) {
			// Each component gets round(weight × 20000) draws from a seeded Random, so runs
			// repeat: 4000, 11000, 4000 and 1000 values, which fill all 20000 slots.
			for (int i = 0; i < Math.round(c[2] * values.length); i++) {
				values[k++] = (float) (c[1] + 0.08 * random.nextGaussian());
			}
		}
		// All settings come from IAssigner's constants, and the tests read results only after
		// compute has run.
		PloidyCNAssignerCancer assigner = new PloidyCNAssignerCancer(IAssigner.REF_CORRECT, IAssigner.MAX_ITERATIONS,
				IAssigner.MIN_ANEUPLOID_FRAC);
		assigner.compute(values, IAssigner.MAX_NUM_PEAKS, IAssigner.MAX_PEAKFINDER_ITERATIONS, IAssigner.CLONE_LIMIT);
		return assigner;
	}

	@Test
	public void computePutsCN2OnTheTallestPeakAndTheRightCNsOnTheOthers() throws Exception {
		PloidyCNAssignerCancer assigner = computeOnMixture();
		CombinedPeaks peaks = assigner.getPeaks();
		float[] cns = assigner.getPeakCNs();

		assertEquals(MIX.length, peaks.numPeaks());
		// The tallest peak should be the 0.55-weight component at 0, which holds CN 2.
		assertEquals(2f, cns[peaks.getIndexOfHighest()], 0f);
		// Each planted component is matched to the peak whose base lies nearest its mean, so the
		// check does not depend on peak order.
		for (double[] c : MIX) {
			int nearest = 0;
			for (int p = 1; p < peaks.numPeaks(); p++) {
				if (Math.abs(peaks.getBase().get(p) - c[1]) < Math.abs(peaks.getBase().get(nearest) - c[1])) {
					nearest = p;
				}
			}
			assertEquals("peak at " + c[1], c[1], peaks.getBase().get(nearest), 0.05);
			assertEquals("CN of the peak at " + c[1], (float) c[0], cns[nearest], 0f);
		}
	}

	@Test
	public void assignCNforRegionsGivesEachRegionTheCNOfItsLevel() throws Exception {
		PloidyCNAssignerCancer assigner = computeOnMixture();
		// The value set here equals the planted sigma of 0.08.
		assigner.setDLR(0.08f);
		List<Interval> regions = new ArrayList<Interval>();
		for (int i = MIX.length - 1; i >= 0; i--) {
			Interval region = new Interval(0, 500 * i, 500 * i + 499, (float) MIX[i][1]);
			region.recentermean = (float) MIX[i][1];
			regions.add(region);
		}

		List<Interval> assigned = assigner.assignCNforRegions(regions, 2);

		assertEquals(MIX.length, assigned.size());
		for (Interval region : assigned) {
			// begInd / 500 recovers the MIX row whatever order the regions come back in. For
			// example, begInd 1000 gives row 2, so CN 3 is expected.
			double expected = MIX[region.begInd / 500][0];
			assertTrue("region at " + region.recentermean + " got CN " + region.cn, Math.abs(region.cn - expected) < 0.05);
		}
	}

	@Test
	public void assignCNforAutosomesGivesEachLevelItsCNOnEveryCall() throws Exception {
		PloidyCNAssignerCancer assigner = computeOnMixture();
		Random random = new Random(11);
		float[] values = new float[50 * MIX.length];
		for (int i = 0; i < values.length; i++) {
			// Each level gets 50 consecutive values: indices 0–49 sit near -0.91, 50–99 near 0,
			// and so on.
			values[i] = (float) (MIX[i / 50][1] + 0.08 * random.nextGaussian());
		}

		float[][] first = assigner.assignCNforAutosomes(values);
		float[] cn = SNPUtil.findExpectationValue(first, assigner.getPeakCNs());
		for (int level = 0; level < MIX.length; level++) {
			float mean = 0;
			for (int i = 50 * level; i < 50 * level + 50; i++) {
				mean += cn[i] / 50;
			}
			assertEquals("CN of the level at " + MIX[level][1], MIX[level][0], mean, 0.05);
		}
		// A second call on the same values must give identical rows, so the first call must not
		// leave state that changes later results.
		float[][] second = assigner.assignCNforAutosomes(values);
		for (int i = 0; i < values.length; i++) {
			assertArrayEquals(first[i], second[i], 0f);
		}
	}
}
