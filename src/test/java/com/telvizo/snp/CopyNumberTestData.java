/*
 * Builds a small imported sample and seeds the shared WorkSpace so that the copy-number steps can
 * run in a test without the steps that normally come before them. The constructor draws every
 * probe from a fixed-seed random source. It writes the rows to design.txt, reference.txt and
 * sample.txt in a folder named by the caller, imports that folder, and only then calls
 * prepareWorkSpace, which needs the imported array's log ratios and statistics. Tests then run the
 * steps on arrays and results, and read the outcome back through snpResult, agreement and
 * intervalAt. WorkSpace is a singleton, so each new instance overwrites the keys an earlier
 * instance or test left there.
 */
package com.telvizo.snp;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.persistence.DataFolderImporter;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.dna.result.Statistics;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.labs.cgh.analysis.AberrantInterval;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Test data of the copy-number steps, imported through a data folder: a CGH + SNP design on
 * chr1-3 and chrX, a female genotype reference and one female sample, either diploid with a gain
 * (CN 3, chr1 60-140 Mb), a loss (CN 1, chr2 50-150 Mb) and a copy-neutral LOH (chr3 40-120 Mb),
 * or a flat triploid. The signal of a probe is (copies + 0.15) times a log-normal noise, copies
 * being the uncut copies for a SNP probe. Then the WorkSpace holds what the steps before the
 * copy-number steps leave: the smoothed log ratios (a running median) and the aberration result
 * of the array with the planted gain and loss as its aberrant intervals (key 502), and the
 * settings the steps read.
 */
public class CopyNumberTestData {
	/**
	 * Chromosome order matters: the index into this array is the chromosome number used in PLANTED
	 * rows and in both loops.
	 */
	public static final String[] CHROMOSOMES = { "chr1", "chr2", "chr3", "chrX" };
	/**
	 * Chromosome lengths in bp, in the order of CHROMOSOMES; probes are spread over each length
	 * less 1 Mb at either end.
	 */
	private static final int[] LENGTH = { 249250621, 243199373, 198022430, 155270560 };
	/** chromosome index, start, stop, copies, LOH */
	public static final int[][] PLANTED = { { 0, 60000000, 140000000, 3, 0 }, { 1, 50000000, 150000000, 1, 0 },
			{ 2, 40000000, 120000000, 2, 1 } };
	/**
	 * Added to both channels so that neither is ever zero: a SNP probe with no uncut copy in both
	 * sample and reference gives red ≈ green ≈ 150 and a log ratio near 0, instead of 0/0.
	 */
	private static final double BACKGROUND = 0.15;
	/**
	 * Standard deviation of the natural log of each channel, about 5 %; with two independent
	 * channels the log2 ratio carries roughly 0.05·√2/ln 2 ≈ 0.10 of noise.
	 */
	private static final double NOISE = 0.05;

	public final IMicroArray array;
	public final Record record;
	public final MicroArrayInfo[] arrays;
	/**
	 * The same object is stored under ABERRATION_RESULTS, so results the steps add to the
	 * workspace's copy are seen here by snpResult.
	 */
	public final AberrationResults results = new AberrationResults();
	/** SNP id -> {total copies, uncut copies} of the sample */
	public final Map<String, int[]> truth = new HashMap<String, int[]>();

	/**
	 * @param triploid a flat triploid sample, else a diploid one with the planted regions
	 */
	public CopyNumberTestData(File dir, String name, boolean triploid) throws Exception {
		// Fixed seeds make the files identical on every run, so the tests' agreement thresholds do
		// not vary.
		Random rnd = new Random(triploid ? 3 : 11);
		String designId = "D_" + name;
		List<String> design = new ArrayList<String>(Arrays.asList("#type=design", "#id=" + designId, "#name=" + designId,
				"#GenomeBuild=Hg19", "ProbeName\tProbeType\tGeneName\tChromosome\tStart\tStop\tIsPseudoautosomal\tGCPercent_2kb"));
		List<String> reference = new ArrayList<String>(Arrays.asList("#REFERENCE SAMPLES", "REFERENCE_ID\tGENDER\tCOVERED_SNPS\tDBSNP_VERSION",
				"Ref_" + name + "\tFemale\t0\tv141", "#", "#REFERENCE GENOTYPES",
				"PROBE_ID\tSPECIES\tSNP_ID\tCUT_ALLELE\tUNCUT_ALLELE\tRef_" + name + "|GENOTYPE\tRef_" + name + "|IS_DOUBLY_CUT"));
		List<String> sample = new ArrayList<String>(Arrays.asList("#type=sample", "#name=" + name, "#design=" + designId,
				"#GenotypeReference=Ref_" + name, "#Sex=Female", "#Polarity=1",
				"ProbeName\tLogRatio\tLogRatioError\trProcessedSignal\tgProcessedSignal"));
		// Numbered across all chromosomes, so probe names and the rs ids made from them are unique
		// in the whole design.
		int probe = 0;
		for (int c = 0; c < CHROMOSOMES.length; c++) {
			for (int i = 0; i < 450; i++) {
				// Every third probe is a SNP: 150 SNP and 300 CGH probes per chromosome, 600 SNPs
				// in all, which is the size truth reaches.
				boolean snp = i % 3 == 2;
				// Probe i falls in the 0.2–0.8 part of slot i, so starts increase with i and never
				// collide. On chr1 a slot is (249250621 − 2000000)/450 ≈ 549447 bp, so probe 0
				// starts between about 1109889 and 1439558.
				int start = (int) ((i + 0.2 + 0.6 * rnd.nextDouble()) * (LENGTH[c] - 2000000.0) / 450) + 1000000;
				String probeName = "P" + (++probe);
				int[] region = region(c, start);
				// A triploid sample ignores PLANTED, so even the LOH region records 3 total
				// copies.
				int copies = triploid ? 3 : region == null ? 2 : region[3];
				double sampleAmount;
				double referenceAmount;
				String gene = "";
				if (snp) {
					gene = "rs" + probe;
					double p = 0.3 + 0.4 * rnd.nextDouble();
					// Each of the two reference alleles is uncut with the probe's own probability
					// p, drawn from 0.3 to 0.7.
					int refUncut = (rnd.nextDouble() < p ? 1 : 0) + (rnd.nextDouble() < p ? 1 : 0);
					// The genotype string has uncut T's first and always two letters: refUncut 0
					// gives "CC" (flagged doubly cut), 1 gives "TC" and 2 gives "TT".
					reference.add(probeName + "\tHomo sapiens\t" + gene + "\tC\tT\t" + "TT".substring(0, refUncut) + "CC".substring(refUncut)
							+ "\t" + (refUncut == 0 ? 1 : 0));
					// a1 and a2 are the sample's two parental alleles (1 = uncut); the planted
					// regions then derive the uncut count from them.
					int a1 = rnd.nextDouble() < p ? 1 : 0;
					int a2 = rnd.nextDouble() < p ? 1 : 0;
					int uncut = a1 + a2;
					if (triploid) {
						uncut += rnd.nextDouble() < p ? 1 : 0;
					} else if (copies == 3) {
						// A gain duplicates one of the two alleles, so a heterozygous SNP ends
						// with 1 or 2 uncut copies out of 3.
						uncut += rnd.nextBoolean() ? a1 : a2;
					} else if (copies == 1) {
						uncut = a1;
					} else if (region != null && region[4] == 1) {
						// Copy-neutral LOH keeps two copies of allele a1, so the SNP shows 0 or 2
						// uncut copies and never 1.
						uncut = 2 * a1;
					}
					truth.put(gene, new int[] { copies, uncut });
					// Dividing by ploidy/2 scales a triploid sample to the diploid amount per
					// copy: a flat triploid CGH probe gives 3·2/3 = 2 against the reference's 2, a
					// log ratio near 0.
					sampleAmount = uncut * 2.0 / (triploid ? 3 : 2);
					referenceAmount = refUncut;
				} else {
					sampleAmount = copies * 2.0 / (triploid ? 3 : 2);
					referenceAmount = 2;
				}
				design.add(probeName + "\t" + (snp ? "SNP" : "CGH") + "\t" + gene + "\t" + CHROMOSOMES[c] + "\t" + start + "\t" + (start + 59)
						+ "\t0\t" + (40 + 10 * Math.sin(i / 5.0)));
				// For a CGH probe in the gain, red ≈ 1000·3.15 and green ≈ 1000·2.15, so log2 ≈
				// 0.55; in the loss, 1.15/2.15 gives about −0.90.
				double red = 1000 * (sampleAmount + BACKGROUND) * Math.exp(NOISE * rnd.nextGaussian());
				double green = 1000 * (referenceAmount + BACKGROUND) * Math.exp(NOISE * rnd.nextGaussian());
				sample.add(probeName + "\t" + (Math.log(red / green) / Math.log(2)) + "\t0.1\t" + red + "\t" + green);
			}
		}
		// The reference file ends with a lone "#" line, as the reference section separator does.
		reference.add("#");
		File folder = new File(dir, name);
		folder.mkdirs();
		Files.write(new File(folder, "design.txt").toPath(), design, StandardCharsets.UTF_8);
		Files.write(new File(folder, "reference.txt").toPath(), reference, StandardCharsets.UTF_8);
		Files.write(new File(folder, "sample.txt").toPath(), sample, StandardCharsets.UTF_8);
		// importFolder returns the imported records; the folder holds one sample, so the first
		// record is used.
		record = DataFolderImporter.importFolder(folder).get(0);
		array = record.getMicroArray();
		arrays = new MicroArrayInfo[] { new MicroArrayInfo(array) };
		// Must come after the import, because it reads the imported array's design, log ratios and
		// statistics.
		prepareWorkSpace(triploid);
	}

	/** The SNP result the steps left on the array's aberration result. */
	public SNPResult snpResult() {
		// The aberration result was added with the array's id, so this lookup finds the one
		// prepareWorkSpace built.
		return ((AberrationResult) results.getResultById(array.getId())).getSnpResult();
	}

	/**
	 * The share of all SNPs whose stored copy number (allele-specific: uncut copies; else total),
	 * rounded, is the planted one; SNPs taken by the ids the SNP result lists per chromosome.
	 */
	public float agreement(boolean alleleSpecific) {
		SNPResult snp = snpResult();
		int agree = 0;
		for (String chr : CHROMOSOMES) {
			// The ids and the values from get_CN_ForChromosomes are matched by position i, so both
			// lists must be in the same order.
			List<String> ids = snp.getSNPIdsPerChrMap().get(chr);
			float[] cn = snp.get_CN_ForChromosomes(chr, alleleSpecific);
			for (int i = 0; i < ids.size(); i++) {
				// A stored 2.6 rounds to 3 and matches a gain SNP's total of 3; allele-specific
				// mode compares against uncut copies instead.
				if (Math.round(cn[i]) == truth.get(ids.get(i))[alleleSpecific ? 1 : 0]) {
					agree++;
				}
			}
		}
		// Divides by all 600 planted SNPs, so a SNP missing from the result counts as a
		// disagreement: 590 matches give about 0.983.
		return (float) agree / truth.size();
	}

	/** The copy-number interval the SNP result holds at the position. */
	public static Interval intervalAt(SNPResult snp, String chr, int pos) {
		for (Interval interval : snp.get_AbsCN_IntervalWithCN(chr)) {
			// Both ends are inclusive; when intervals touch, the first listed one wins.
			if (interval.begPos <= pos && pos <= interval.endPos) {
				return interval;
			}
		}
		// Fails the calling test with the position, rather than returning null.
		throw new AssertionError("no interval at " + chr + ":" + pos);
	}

	private static int[] region(int chr, int start) {
		for (int[] r : PLANTED) {
			// Bounds are inclusive; the LOH row also matches, which is how its copies (2) and LOH
			// flag reach the caller.
			if (r[0] == chr && r[1] <= start && start <= r[2]) {
				return r;
			}
		}
		return null;
	}

	/** What the steps before the copy-number steps leave, and the settings the steps read. */
	private void prepareWorkSpace(boolean triploid) throws Exception {
		WorkSpace ws = WorkSpace.getInstance();
		// The normalization selects which log ratios, design data and replicate handling are read
		// below.
		RecordNormalization rn = CytoUtil.getRecordNormalizationForMicroArray();
		// One spread value, taken from the array statistics of the current experimental condition,
		// is stored with every chromosome's smoothed ratios.
		float dlrs = array.getStats(ws.getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue();
		ADTypeAberrationResult result = new ADTypeAberrationResult();
		result.setMicroArray(array);
		Design design = array.getDesign();
		for (int c = 0; c < CHROMOSOMES.length; c++) {
			String chr = CHROMOSOMES[c];
			float[] lr = array.getLogRatios(chr, rn);
			float[] smooth = new float[lr.length];
			for (int i = 0; i < lr.length; i++) {
				// A running median of 7 probes (i−3 to i+3), shortened at the ends: probe 0 takes
				// the median of lr[0..3].
				smooth[i] = FinderUtils.calcMedian(Arrays.copyOfRange(lr, Math.max(0, i - 3), Math.min(lr.length, i + 4)));
			}
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(MicroArrayBase.ATTR_CHROMOSOME, chr);
			attributes.put(MicroArrayBase.ATTR_DLR_SPREAD, Float.toString(dlrs));
			PersistenceManager.getReference().setValue(MicroArrayBase.ENTITY, array.getId(), MicroArrayBase.SMOOTHED_LOG_RATIO, smooth,
					attributes);
			List<AberrantInterval> aberrations = new ArrayList<AberrantInterval>();
			ArrayList starts = design.getDesignData("Start", chr, rn.isReplicateOn());
			for (int[] r : PLANTED) {
				// Only the gain and loss rows become aberrant intervals; the LOH row has copies 2
				// and is skipped, and a triploid sample gets none.
				if (triploid || r[0] != c || r[3] == 2) {
					continue;
				}
				AberrantInterval a = new AberrantInterval();
				a.chr = CGHUtil.getChrAsInt(chr) - 1;
				a.begPos = r[1];
				a.endPos = r[2];
				a.begInd = -1;
				// begInd keeps the first and endInd the last design index whose start lies inside
				// the planted bounds; these index lr, so the start list and lr must share one
				// probe order.
				for (int i = 0; i < starts.size(); i++) {
					int start = (Integer) starts.get(i);
					if (r[1] <= start && start <= r[2]) {
						a.begInd = a.begInd < 0 ? i : a.begInd;
						a.endInd = i;
					}
				}
				// The level of the interval is the median of the unsmoothed log ratios from begInd
				// to endInd inclusive.
				a.mean = FinderUtils.calcMedian(Arrays.copyOfRange(lr, a.begInd, a.endInd + 1));
				a.isAberrant = true;
				aberrations.add(a);
			}
			result.setAberrantIntervals(chr, aberrations.toArray(new AberrantInterval[0]));
		}
		results.addResult(result);
		// Replaces any results an earlier test stored, so the steps only see this array.
		ws.set(CytoWorkspaceKeys.ABERRATION_RESULTS, results);
		ws.set(30588, 0.0);
		ws.set(30590, false);
		ws.set(31749, true);
		ws.set(21185, CGHUtil.APPLICATION_CONTEXT_CYTOGENOMICS);
		// Clears keys that a previous run, such as the triploid re-run request, may have set in
		// the singleton, so a test only observes values written by its own steps.
		for (int key : new int[] { 31712, CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW, CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO, CytoWorkspaceKeys.MANUAL_REASSIGN_CALL_STEP, 31794, 31795 }) {
			ws.remove(key);
		}
	}
}
