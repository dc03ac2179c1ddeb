package com.telvizo.snp.genotype.workflow.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.DiploidSnpSample;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workflow's genotype step calls each SNP of a diploid sample from its copy numbers, and
 * scores the sample's ploidy.
 */
public class PloidyGenotypeCallStepTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static PloidyCNAssignerCancer diploidAssigner;

	/** The copy-number model of a diploid sample: log ratios around 0. */
	@BeforeClass
	public static void computeAssignerOnDiploidLogRatios() throws Exception {
		Random random = new Random(5);
		float[] logRatios = new float[5000];
		for (int i = 0; i < logRatios.length; i++) {
			logRatios[i] = (float) (0.1 * random.nextGaussian());
		}
		diploidAssigner = new PloidyCNAssignerCancer(IAssigner.REF_CORRECT, IAssigner.MAX_ITERATIONS, IAssigner.MIN_ANEUPLOID_FRAC);
		diploidAssigner.compute(logRatios, IAssigner.MAX_NUM_PEAKS, IAssigner.MAX_PEAKFINDER_ITERATIONS, IAssigner.CLONE_LIMIT);
	}

	private DiploidSnpSample runStep() throws Exception {
		DiploidSnpSample sample = new DiploidSnpSample(folder.newFolder(), diploidAssigner);
		new PloidyGenotypeCallStep().processStep(sample.arrays, sample.results, SNPUtil.ASCN_DEFAULT_VALUE);
		return sample;
	}

	@Test
	public void genotypesAreTheReferenceAllelesWithNNWhereTheCopyNumberIsNotCalled() throws Exception {
		DiploidSnpSample sample = runStep();

		for (String chr : DiploidSnpSample.CHRS) {
			List<String> expected = new ArrayList<String>();
			for (int j = 0; j < DiploidSnpSample.numSnps(chr); j++) {
				expected.add(DiploidSnpSample.genotype(chr, j));
			}
			assertEquals(chr, expected, sample.record.get_ASCN_Genotypes(chr));
		}
	}

	@Test
	public void ploidyScoresOfADiploidSampleFavourTheDiploidClass() throws Exception {
		DiploidSnpSample sample = runStep();

		// The record's QC metrics hand out the scores, as the ploidy score tab reads them.
		Map<String, Double[]> scores = sample.record.getQCMetrics().getPloidyScoresMap();
		// SNPs with total copy number 2 count for "HYPER", the heterozygous ones are moved to
		// "HYPO" and "M_HYPO": per chromosome 193/260, 60/260, 60/260 and 78/120, 39/120, 39/120
		assertEquals((193 / 260.0 + 78 / 120.0) / (313 / 260.0 + 156 / 120.0), scores.get("HYPER")[3], 1e-4);
		for (String ploidy : new String[] { "UND", "HAP", "HYPO", "M_HYPO" }) {
			assertTrue(ploidy, scores.get("HYPER")[0] > scores.get(ploidy)[0]);
		}
	}

	@Test
	public void aHyperploidAdjustedModelScalesEveryChromosomeAlike() throws Exception {
		diploidAssigner.setIshyperploidCloneAdjusted(true);
		try {
			DiploidSnpSample sample = runStep();
			// SNP 0 of either chromosome: one uncut T, cut C, total 2
			assertEquals(sample.record.get_ASCN_Genotypes("chr2").get(0), sample.record.get_ASCN_Genotypes("chr1").get(0));
		} finally {
			diploidAssigner.setIshyperploidCloneAdjusted(false);
		}
	}
}
