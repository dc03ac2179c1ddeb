/*
 * Imports synthetic samples whose log ratios, generated per chromosome and probe index, follow the
 * probes' GC percent. It registers them in an experiment, each with an aberration result in the
 * WorkSpace, and runs GCCorrectionStep.processStep with "2kb". The first test checks that the
 * correlation with GC goes from above 0.7 to near zero, both in the array's log ratios and in the
 * aberration result's data log ratios. The second checks that the DLR standard deviation of a
 * GC-trended sample drops to that of a sample with the same noise and no trend.
 */
package com.telvizo.snp.gcCorrection.workflow.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Experiment;
import com.telvizo.cgh.dal.entity.ExperimentalConditionCGH;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.workflow.steps.WorkflowTestData;
import com.telvizo.dna.result.Statistics;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GCCorrectionStepTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void gcCorrectionTakesTheGCWaveOutOfTheLogRatiosTheStepsRead() throws Exception {
		// A fixed seed, so the noise, and with it the correlations, repeat from run to run.
		final Random noise = new Random(7);
		// log ratios rise with the GC percent; chr1 also holds a gain
		IMicroArray array = WorkflowTestData.importSample(folder, "GCTEST", (chr, i) -> 0.01f * (WorkflowTestData.gcPercent(i) - 45)
				+ (chr == 0 && i >= 40 && i < 70 ? 0.6f : 0f) + 0.05f * (float) noise.nextGaussian()).getMicroArray();
		Experiment experiment = experimentWithResults(array);
		// The GC percent depends only on the probe index, so one array serves every chromosome.
		float[] gc = new float[WorkflowTestData.PROBES];
		for (int i = 0; i < gc.length; i++) {
			gc[i] = WorkflowTestData.gcPercent(i);
		}
		// chr2 carries no gain, so the GC trend is its only signal besides noise.
		assertTrue(correlation(array.getLogRatios("chr2", new RecordNormalization(true)), gc) > 0.7);

		new GCCorrectionStep().processStep(experiment, "2kb");

		// The tolerance of 0.2 leaves room for the noise.
		assertEquals(0, correlation(array.getLogRatios("chr2", new RecordNormalization(true)), gc), 0.2);
		AberrationResult result = (AberrationResult) CytoUtil.getCurrentAberrationResultByMicroArray(array.getId());
		assertEquals(0, correlation(result.getDataLogRatio(1, 0), gc), 0.2);
	}

	@Test
	public void theSpreadTheStepsReadIsThatOfTheGCCorrectedLogRatios() throws Exception {
		// The same seed in both, so once its trend is gone the trended sample has the same noise
		// sequence as the plain one; this trend is twice as steep as the first test's.
		final Random trendNoise = new Random(11);
		final Random plainNoise = new Random(11);
		IMicroArray trended = WorkflowTestData.importSample(folder, "GCTREND", (chr, i) -> 0.02f * (WorkflowTestData.gcPercent(i) - 45)
				+ 0.05f * (float) trendNoise.nextGaussian()).getMicroArray();
		IMicroArray plain = WorkflowTestData.importSample(folder, "GCPLAIN", (chr, i) -> 0.05f * (float) plainNoise.nextGaussian()).getMicroArray();
		Experiment experiment = experimentWithResults(trended, plain);
		double plainSpread = plain.getStats(experiment.getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV);
		// Before correction, the trend more than doubles the spread.
		assertTrue(trended.getStats(experiment.getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV) > 2 * plainSpread);

		new GCCorrectionStep().processStep(experiment, "2kb");

		// After correction, the spread must come within 10% of the plain sample's.
		assertEquals(plainSpread, trended.getStats(experiment.getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV), 0.1 * plainSpread);
	}

	/** The arrays in an experiment under the default condition, each with its aberration result in the WorkSpace. */
	private static Experiment experimentWithResults(IMicroArray... arrays) {
		// The WorkSpace is a shared singleton, so these numbered settings and the aberration
		// results stay set after the test ends.
		WorkSpace ws = WorkSpace.getInstance();
		ws.set(402, true);
		ws.set(20002, false);
		ws.set(20137, 10);
		ws.set(20078, 6.0);
		ws.set(30584, true);
		ws.set(30585, "2kb");
		AberrationResults results = new AberrationResults();
		Experiment experiment = new Experiment(new ExperimentalConditionCGH());
		for (IMicroArray array : arrays) {
			AberrationResult result = new ADTypeAberrationResult();
			result.setMicroArray(array);
			results.addResult(result);
			experiment.addArray(array);
		}
		ws.set(CytoWorkspaceKeys.ABERRATION_RESULTS, results);
		return experiment;
	}

	/**
	 * Pearson correlation over the first x.length values; a constant series gives 0 / 0, that is
	 * NaN.
	 */
	private static double correlation(float[] x, float[] y) {
		double mx = 0, my = 0;
		for (int i = 0; i < x.length; i++) {
			mx += x[i] / x.length;
			my += y[i] / y.length;
		}
		double sxy = 0, sxx = 0, syy = 0;
		for (int i = 0; i < x.length; i++) {
			sxy += (x[i] - mx) * (y[i] - my);
			sxx += (x[i] - mx) * (x[i] - mx);
			syy += (y[i] - my) * (y[i] - my);
		}
		return sxy / Math.sqrt(sxx * syy);
	}
}
