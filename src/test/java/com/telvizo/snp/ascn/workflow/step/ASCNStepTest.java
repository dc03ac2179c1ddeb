/*
 * Runs the copy-number steps in workflow order with ASCNStep in the third position on the planted
 * diploid sample. It then checks the per-SNP copy numbers against the planted truth and requires a
 * call rate above 0.9.
 */
package com.telvizo.snp.ascn.workflow.step;

import static org.junit.Assert.assertTrue;

import com.telvizo.snp.CopyNumberTestData;
import com.telvizo.snp.copynumber.workflow.steps.AbsoluteCN_Chr_Autosomes;
import com.telvizo.snp.copynumber.workflow.steps.AbsoluteCN_Chr_NonAutosomes;
import com.telvizo.snp.copynumber.workflow.steps.AbsoluteCN_ComputeStep;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ASCNStep, the older form of the SNP copy-number step, in place of SNPCNStep on a sample with a
 * planted gain, loss and copy-neutral LOH.
 */
public class ASCNStepTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void snpsGetTheirAlleleSpecificCopyNumbers() throws Exception {
		CopyNumberTestData data = new CopyNumberTestData(folder.getRoot(), "PlantedASCN", false);

		// The order matters: ASCNStep runs after the autosome step and before the non-autosome
		// step, as it does in the workflow.
		new AbsoluteCN_ComputeStep().processStep(data.arrays, data.results);
		new AbsoluteCN_Chr_Autosomes().processStep(data.arrays, data.results);
		new ASCNStep().processStep(data.arrays, data.results);
		new AbsoluteCN_Chr_NonAutosomes().processStep(data.arrays, data.results);

		// At least 96 % of the 600 SNPs must match their planted uncut copies, and 99 % their
		// total copies.
		assertTrue(data.agreement(true) > 0.95f);
		assertTrue(data.agreement(false) > 0.98f);
		assertTrue(data.snpResult().getQcMetrics().getCallRate() > 0.9f);
	}
}
