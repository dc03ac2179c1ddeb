package com.telvizo.snp.genotype.workflow.step;

import static org.junit.Assert.assertEquals;

import com.telvizo.snp.DiploidSnpSample;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The older genotype step calls the same genotypes as the workflow's. */
public class GenotypeCallStepTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void genotypesAreTheReferenceAllelesWithNNWhereTheCopyNumberIsNotCalled() throws Exception {
		DiploidSnpSample sample = new DiploidSnpSample(folder.newFolder(), new PloidyCNAssignerCancer());

		new GenotypeCallStep().processStep(sample.arrays, sample.results, SNPUtil.ASCN_DEFAULT_VALUE);

		List<String> expected = new ArrayList<String>();
		for (int j = 0; j < DiploidSnpSample.numSnps("chr1"); j++) {
			expected.add(DiploidSnpSample.genotype("chr1", j));
		}
		assertEquals(expected, sample.snpResult.get_ASCN_Genotypes("chr1"));
	}
}
