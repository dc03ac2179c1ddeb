package com.telvizo.snp.loh.workflow.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import com.telvizo.snp.DiploidSnpSample;

/**
 * The LOH step finds the copy-neutral LOH region planted on chr1 of a diploid sample, with its
 * bounds, and nothing in the heterozygous regions around it.
 */
public class LOHStepTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void findsThePlantedCopyNeutralLOHRegionAndNotTheHeterozygousOnesBesideIt() throws Exception {
		DiploidSnpSample sample = new DiploidSnpSample(folder.newFolder(), new PloidyCNAssignerCancer());
		WorkSpace.getInstance().set(CytoWorkspaceKeys.CALL_LOH_ACROSS_PQ_ARM, Boolean.FALSE);
		Double threshold = SNPUtil.LOH_DEFAULT_VALUE;

		new LOHStep().processStep(sample.arrays, sample.results, threshold, threshold, threshold);

		List<Interval> chr1 = sample.snpResult.get_LOH_Interval("chr1");
		assertEquals(1, chr1.size());
		int begPos = DiploidSnpSample.position("chr1", DiploidSnpSample.LOH_FIRST);
		int endPos = DiploidSnpSample.position("chr1", DiploidSnpSample.LOH_LAST);
		assertEquals(begPos, chr1.get(0).begPos);
		assertEquals(endPos, chr1.get(0).endPos);
		assertNull(sample.snpResult.get_LOH_Interval("chr2"));
		// 99 of the 370 called SNPs are heterozygous (chr1 60 of 253, chr2 39 of 117)
		assertEquals(99 / 370f, sample.record.getQCMetrics().getHetrozygosity(), 1e-6f);
		assertEquals(CytoUtil.calculateFractionCnLOHinGenome(endPos - begPos + 1, "Hg19"), sample.record.getQCMetrics().getLohPercentage(),
				1e-9f);
	}

	@Test
	public void aSnpWithZeroTotalCopyNumberDoesNotStopTheLOHCall() throws Exception {
		DiploidSnpSample sample = new DiploidSnpSample(folder.newFolder(), new PloidyCNAssignerCancer());
		WorkSpace.getInstance().set(CytoWorkspaceKeys.CALL_LOH_ACROSS_PQ_ARM, Boolean.FALSE);
		sample.snpResult.get_CN_ForChromosomes("chr1", false)[5] = 0f; // a homozygous deletion on the p arm
		Double threshold = SNPUtil.LOH_DEFAULT_VALUE;

		new LOHStep().processStep(sample.arrays, sample.results, threshold, threshold, threshold);

		List<Interval> chr1 = sample.snpResult.get_LOH_Interval("chr1");
		assertEquals(1, chr1.size());
		assertEquals(DiploidSnpSample.position("chr1", DiploidSnpSample.LOH_FIRST), chr1.get(0).begPos);
		assertEquals(DiploidSnpSample.position("chr1", DiploidSnpSample.LOH_LAST), chr1.get(0).endPos);
	}
}
