/*
 * Builds three records, each with per-SNP copy numbers on chr1 and a single genotype at every SNP.
 * It runs ConsensusFinder with a rule chosen by a message text and a threshold of 0.9, and checks
 * the consensus list, which shows NN where no call is taken. Each test's expectations follow its
 * rule through the six SNPs.
 */
package com.telvizo.snp.genotype;

import static org.junit.Assert.assertEquals;

import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.ui.CGHMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConsensusFinderTest {

	/**
	 * Marks R1's fourth SNP as having no copy number.
	 */
	private static final float NaN = Float.NaN;

	/**
	 * Three records of one sample (the first is the reference), six SNPs on chr1. With threshold
	 * 0.9 a call is confident within 0.1 of a whole number. Each record calls the same genotype at
	 * every SNP (AB, AA, BB), so the consensus shows whose genotype was taken.
	 */
	private static List<String> consensus(int levelMessage) throws Exception {
		List<Record> records = new ArrayList<Record>();
		records.add(record("R0", new float[] { 2.0f, 2.3f, 2.0f, 2.0f, 2.0f, 1.0f }, "AB"));
		records.add(record("R1", new float[] { 2.05f, 2.0f, 2.3f, NaN, 2.4f, 2.0f }, "AA"));
		records.add(record("R2", new float[] { 1.95f, 2.0f, 1.0f, 2.0f, 1.6f, 2.0f }, "BB"));
		return new ConsensusFinder("S", records, CGHMessages.getMessage(levelMessage), 0.9f).getConsensusGenotype("chr1");
	}

	private static Record record(String id, float[] copyNumbers, String genotype) {
		Record record = new Record(id, null, null);
		record.set_CN_ForChromosomes("chr1", copyNumbers);
		record.set_ASCN_Genotypes("chr1", Collections.nCopies(copyNumbers.length, genotype));
		return record;
	}

	@Test
	public void allConfidentAndAgreeTakesTheReferenceWhereEveryCallIsConfidentAndAgrees() throws Exception {
		// Only at SNP 1 are all three within 0.1 of 2 (2.0, 2.05, 1.95); at SNP 2, R0's 2.3 isn't
		// confident.
		assertEquals(Arrays.asList("AB", "NN", "NN", "NN", "NN", "NN"), consensus(83222));
	}

	@Test
	public void allAgreeTakesTheReferenceWhereEveryCallRoundsAlike() throws Exception {
		// SNP 2 (2.3, 2.0, 2.0) and SNP 5 (2.0, 2.4, 1.6) all round to 2. SNPs 3 and 6 have a 1.0
		// among 2s, and SNP 4 lacks R1's call.
		assertEquals(Arrays.asList("AB", "AB", "NN", "NN", "AB", "NN"), consensus(83223));
	}

	@Test
	public void confidentAgreeTakesTheFirstConfidentOtherRecordWhereTheConfidentOthersAgree() throws Exception {
		// SNP 3 takes R2, the only confident other (1.0 against R1's 2.3), and SNP 4 takes R2
		// because R1 has no call. At SNP 5 the others, 2.4 and 1.6, are not confident. At SNP 6,
		// R1 and R2 agree at 2.0 although R0 says 1.0.
		assertEquals(Arrays.asList("AA", "AA", "BB", "BB", "NN", "AA"), consensus(83221));
	}

	@Test
	public void presentAgreeTakesTheReferenceWhereTheOtherRecordsAllCallAndAgree() throws Exception {
		// SNP 6 takes the reference although it differs from the others. SNP 3 fails because R1
		// and R2 round differently, and SNP 4 because R1 has no call.
		assertEquals(Arrays.asList("AB", "AB", "NN", "NN", "AB", "AB"), consensus(83224));
	}
}
