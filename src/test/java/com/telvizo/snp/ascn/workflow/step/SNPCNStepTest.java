/*
 * Drives the copy-number steps over CopyNumberTestData samples and checks three things. The first
 * is that planted regions and SNPs get their copy numbers and that the record exposes the SNP
 * result's values, assigner and QC metrics. The second is that the autosome step alone fills
 * per-probe copy numbers. The third is that a triploid sample makes SNPCNStep write a re-run
 * request into the WorkSpace.
 */
package com.telvizo.snp.ascn.workflow.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.snp.CopyNumberTestData;
import com.telvizo.snp.ascn.SNPCNAssigner;
import com.telvizo.snp.copynumber.reassign.PeakChangedInfo;
import com.telvizo.snp.copynumber.workflow.steps.AbsoluteCN_Chr_Autosomes;
import com.telvizo.snp.copynumber.workflow.steps.AbsoluteCN_Chr_NonAutosomes;
import com.telvizo.snp.copynumber.workflow.steps.AbsoluteCN_ComputeStep;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The copy-number steps in the workflow's order (absolute CN compute, autosomes, SNP CN,
 * non-autosomes) on a sample with a planted gain, loss and copy-neutral LOH, and the triploid
 * branch of SNPCNStep.
 */
public class SNPCNStepTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void intervalsAndSNPsGetTheirCopyNumbersAndTheRecordHandsThemOut() throws Exception {
		CopyNumberTestData data = new CopyNumberTestData(folder.getRoot(), "Planted", false);

		new AbsoluteCN_ComputeStep().processStep(data.arrays, data.results);
		new AbsoluteCN_Chr_Autosomes().processStep(data.arrays, data.results);
		new SNPCNStep().processStep(data.arrays, data.results);
		new AbsoluteCN_Chr_NonAutosomes().processStep(data.arrays, data.results);

		SNPResult snp = data.snpResult();
		for (int[] planted : CopyNumberTestData.PLANTED) {
			String chr = CopyNumberTestData.CHROMOSOMES[planted[0]];
			// The midpoint of each planted region must round to its planted copies (3, 1, and 2
			// for the LOH at 80 Mb), and a point 1 Mb before its start to the diploid 2.
			assertEquals(chr + " planted region", planted[3], Math.round(CopyNumberTestData.intervalAt(snp, chr, (planted[1] + planted[2]) / 2).cn));
			assertEquals(chr + " outside", 2, Math.round(CopyNumberTestData.intervalAt(snp, chr, planted[1] - 1000000).cn));
		}
		assertTrue(data.agreement(false) > 0.98f);
		assertTrue(data.agreement(true) > 0.95f);

		// The record must hand out the same chr3 values as the SNP result it belongs to.
		assertEquals(snp.get_CN_ForChromosomes("chr3", true), data.record.get_CN_ForChromosomes("chr3"));
		assertNotNull(((PloidyCNAssignerCancer) data.record.getCNAssigner()).getSnpPlotMap().get(SNPCNAssigner.GOODNESS_OF_FIT_PLOIDY));
		RecordQCMetrics qc = data.record.getQCMetrics();
		assertTrue(qc.getCallrate() > 0.9f);
		// The sample has no admixture, so the clone fraction must be about 1.
		assertEquals(1f, qc.getCloneFraction(), 0.1f);
		assertTrue(qc.getHetrozygosity() > 0.2f && qc.getSeperability() > 3);
	}

	@Test
	public void probesOfLaterChromosomesGetTheirIntervalsCopyNumber() throws Exception {
		CopyNumberTestData data = new CopyNumberTestData(folder.getRoot(), "Probes", false);

		new AbsoluteCN_ComputeStep().processStep(data.arrays, data.results);
		new AbsoluteCN_Chr_Autosomes().processStep(data.arrays, data.results);

		// copy-number probe 120 of chr2 (about 98 Mb) lies in the planted loss (50-150 Mb)
		assertEquals(1, Math.round(data.snpResult().get_AbsCN_Autosomes("chr2")[120]));
	}

	@Test
	public void triploidSampleAsksForARerunFromDiploidCentralization() throws Exception {
		CopyNumberTestData data = new CopyNumberTestData(folder.getRoot(), "Triploid", true);
		WorkSpace ws = WorkSpace.getInstance();
		// The property is set for this run only and cleared in finally, so it cannot change how
		// other tests treat triploid samples.
		System.setProperty("FAIL_TRIPLOIDY_SAMPLES_IN_DX", "false");
		try {
			new AbsoluteCN_ComputeStep().processStep(data.arrays, data.results);
			new AbsoluteCN_Chr_Autosomes().processStep(data.arrays, data.results);
			new SNPCNStep().processStep(data.arrays, data.results);
		} finally {
			System.clearProperty("FAIL_TRIPLOIDY_SAMPLES_IN_DX");
		}

		// CopyNumberTestData removed these keys first, so their values here were written by this
		// run's steps.
		assertEquals(Boolean.TRUE, ws.get(CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW));
		assertEquals("DiploidCentralization", ws.get(CytoWorkspaceKeys.MANUAL_REASSIGN_CALL_STEP));
		List<PeakChangedInfo> changed = (List<PeakChangedInfo>) ws.get(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO);
		// One changed-peak entry, for this sample's SNP result only.
		assertEquals(1, changed.size());
		assertTrue(changed.get(0).isChange());
		assertEquals(data.snpResult().getResultId(), changed.get(0).getSnpResultId());
		PloidyCNAssignerCancer rerunModel = (PloidyCNAssignerCancer) data.snpResult().getCNAssigner();
		assertTrue(rerunModel.isVirtualDiploid());
		// The re-run model treats the sample as a virtual diploid whose first peak is copy number
		// 3.
		assertEquals(3f, rerunModel.getPeakCNs()[0], 0f);
	}
}
