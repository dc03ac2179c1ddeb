/*
 * Plants a gain on chr1 and a loss on chr2 in noisy log ratios and runs aberration calling on the
 * one array. Each chromosome must then yield exactly that interval, with its probe indexes,
 * positions and mean.
 */
package com.telvizo.cgh.workflow.steps;

import static org.junit.Assert.assertEquals;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.labs.cgh.analysis.AberrantInterval;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AberrationStepTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aberrationCallingFindsAPlantedGainAndLossWithTheirBounds() throws Exception {
		// The fixed seed keeps the noise, standard deviation 0.05, the same on every run.
		final Random noise = new Random(3);
		IMicroArray array = WorkflowTestData.importSample(folder, "ABTEST",
				(chr, i) -> (chr == 0 && i >= 40 && i <= 69 ? 0.6f : 0f) + (chr == 1 && i >= 80 && i <= 109 ? -0.8f : 0f)
						+ 0.05f * (float) noise.nextGaussian()).getMicroArray();
		AberrationResults results = new AberrationResults();

		new AberrationStep().processStep(new MicroArrayInfo[] { new MicroArrayInfo(array) }, results);

		AberrationResult result = (AberrationResult) results.getResultById(array.getId());
		assertInterval(result.getAberrantIntervals("chr1"), 40, 69, 0.6f);
		assertInterval(result.getAberrantIntervals("chr2"), 80, 109, -0.8f);
	}

	private static void assertInterval(AberrantInterval[] intervals, int begInd, int endInd, float mean) {
		assertEquals(1, intervals.length);
		assertEquals(begInd, intervals[0].begInd);
		assertEquals(endInd, intervals[0].endInd);
		// For index 40 the begin is start(40) = 41,000,000.
		assertEquals(WorkflowTestData.start(begInd), intervals[0].begPos);
		// The end is the last probe's Stop: for index 69 it is 70,000,000 + 59.
		assertEquals(WorkflowTestData.start(endInd) + 59, intervals[0].endPos);
		assertEquals(mean, intervals[0].mean, 0.05f);
	}
}
