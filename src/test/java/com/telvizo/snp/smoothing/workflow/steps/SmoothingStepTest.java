package com.telvizo.snp.smoothing.workflow.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.workflow.steps.WorkflowTestData;
import com.telvizo.dna.result.Statistics;
import com.telvizo.snp.smoothing.workflow.SmoothingParams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmoothingStepTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void smoothingSpreadsASpikeOverTheStepsWidthAndKeepsTheNaNs() throws Exception {
		// flat log ratios with one spike on chr1 and three NaN probes
		IMicroArray array = WorkflowTestData.importSample(folder, "SMTEST", (chr, i) -> chr != 0 ? 0f
				: i == 20 ? 1f : i == 60 || i == 61 || i == 100 ? Float.NaN : 0f).getMicroArray();

		new SmoothingStep().processStep(new MicroArrayInfo[] { new MicroArrayInfo(array) });

		float dlrSpread = array.getStats(WorkSpace.getInstance().getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue();
		float[] smoothed = array.getSmoothedLogRatio("chr1", dlrSpread, new RecordNormalization(true));
		assertEquals(WorkflowTestData.PROBES, smoothed.length);
		int half = SmoothingParams.SMOOTH_WIDTH / 2;
		for (int i = 0; i < smoothed.length; i++) {
			if (i == 60 || i == 61 || i == 100) {
				assertTrue("probe " + i, Float.isNaN(smoothed[i]));
			} else if (Math.abs(i - 20) <= half) {
				assertTrue("probe " + i, smoothed[i] > 0 && smoothed[i] < 1);
			} else {
				assertEquals("probe " + i, 0f, smoothed[i], 0f);
			}
		}
	}

	@Test
	public void nanProbesOnThePArmDoNotShiftTheCentromereSplit() throws Exception {
		// chr1 probe i at (i + 1) Mb: p arm (probes 0-120) 0 with three NaNs, centromere and q arm 1
		IMicroArray array = WorkflowTestData.importSample(folder, "SMCEN", (chr, i) -> chr != 0 ? 0f
				: i >= 10 && i <= 12 ? Float.NaN : i <= 120 ? 0f : 1f).getMicroArray();

		new SmoothingStep().processStep(new MicroArrayInfo[] { new MicroArrayInfo(array) });

		float dlrSpread = array.getStats(WorkSpace.getInstance().getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue();
		float[] smoothed = array.getSmoothedLogRatio("chr1", dlrSpread, new RecordNormalization(true));
		for (int i = 100; i <= 120; i++) {
			assertEquals("probe " + i, 0f, smoothed[i], 0f);
		}
	}
}
