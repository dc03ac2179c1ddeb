/*
 * Writes a design, reference and header-only sample file for a two-chromosome diploid sample,
 * imports them, and attaches a hand-built SNPResult to a new aberration result. That result is
 * stored in the singleton WorkSpace. The static helpers numSnps, position, snpId, cut, uncut,
 * inLOH, uncutCopies and genotype derive every probe from its chromosome and index j alone. Tests
 * can therefore recompute the expected genotype or copies of any SNP without reading the files.
 * The sample file has no data rows, so every copy number comes from the arrays set here, not from
 * log ratios.
 */
package com.telvizo.snp;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.persistence.DataFolderImporter;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.misc.SNPQCmetrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A diploid CGH + SNP sample on Hg19 imported from a data folder, with the per-SNP copy numbers
 * the SNP copy-number step would leave on its SNP result. chr1 has SNPs on both arms, chr2 on its
 * q arm, one copy-number probe 200 kb after each SNP. Every third SNP is heterozygous (one uncut,
 * one cut allele), the others homozygous uncut or cut in turn; chr1 SNPs 130-209 (q arm) are a
 * copy-neutral LOH region with no heterozygous SNP, its neighbours on both sides heterozygous.
 * Every 40th SNP (from the 17th) has no allele-specific call (NaN). The total copy number is 2.
 */
public class DiploidSnpSample {
	public static final String[] CHRS = { "chr1", "chr2" };
	public static final int LOH_FIRST = 130;
	public static final int LOH_LAST = 209;

	/**
	 * A per-JVM counter giving each instance its own design id (GL1, GL2, …), so imports in one
	 * test run do not share a design.
	 */
	private static int folders;

	public final Record record;
	public final MicroArrayInfo[] arrays;
	public final AberrationResults results = new AberrationResults();
	public final SNPResult snpResult;

	/** Imports the sample and stores its SNP result (with the assigner given) as the workflow's results. */
	public DiploidSnpSample(File dir, IAssigner assigner) throws Exception {
		String design = "GL" + (++folders);
		List<String> designRows = new ArrayList<String>();
		List<String> referenceRows = new ArrayList<String>();
		Hashtable<String, ArrayList<String>> snpIds = new Hashtable<String, ArrayList<String>>();
		for (String chr : CHRS) {
			snpIds.put(chr, new ArrayList<String>());
			for (int j = 0; j < numSnps(chr); j++) {
				String id = snpId(chr, j);
				snpIds.get(chr).add(id);
				// Each SNP gets an S-prefixed SNP probe and a C-prefixed CGH probe 200 kb further
				// on; for rs1_0 these are Srs1_0 at 1000000 and Crs1_0 at 1200000.
				designRows.add("S" + id + "\tSNP\t" + id + "\t" + chr + "\t" + position(chr, j) + "\t" + (position(chr, j) + 59) + "\t0");
				designRows.add("C" + id + "\tCGH\t\t" + chr + "\t" + (position(chr, j) + 200000) + "\t" + (position(chr, j) + 200059) + "\t0");
				// The reference is heterozygous at every SNP: uncut then cut allele, such as "TC".
				referenceRows.add("S" + id + "\tHomo sapiens\t" + id + "\t" + cut(j) + "\t" + uncut(j) + "\t" + uncut(j) + cut(j) + "\t0");
			}
		}
		// Headers are inserted at index 0 in reverse, so the file reads #type, #id, #GenomeBuild,
		// then the column header above the probe rows.
		designRows.add(0, "ProbeName\tProbeType\tGeneName\tChromosome\tStart\tStop\tIsPseudoautosomal");
		designRows.add(0, "#GenomeBuild=Hg19");
		designRows.add(0, "#id=" + design);
		designRows.add(0, "#type=design");
		Files.write(new File(dir, "design.txt").toPath(), designRows, StandardCharsets.UTF_8);
		referenceRows.add(0, "PROBE_ID\tSPECIES\tSNP_ID\tCUT_ALLELE\tUNCUT_ALLELE\tRef" + design + "|GENOTYPE\tRef" + design + "|IS_DOUBLY_CUT");
		referenceRows.add(0, "#REFERENCE GENOTYPES");
		referenceRows.add(0, "#");
		// Covered SNPs is 260 + 120 = 380.
		referenceRows.add(0, "Ref" + design + "\tFemale\t" + (numSnps("chr1") + numSnps("chr2")) + "\tv141");
		referenceRows.add(0, "REFERENCE_ID\tGENDER\tCOVERED_SNPS\tDBSNP_VERSION");
		referenceRows.add(0, "#REFERENCE SAMPLES");
		referenceRows.add("#");
		Files.write(new File(dir, "reference.txt").toPath(), referenceRows, StandardCharsets.UTF_8);
		// Only metadata and the column header are written, joined with no trailing newline.
		Files.write(new File(dir, "sample.txt").toPath(), String.join("\n", "#type=sample", "#name=Diploid" + design, "#design=" + design,
				"#GenotypeReference=Ref" + design, "#Sex=Female", "#Polarity=1",
				"ProbeName\tLogRatio\tLogRatioError\trProcessedSignal\tgProcessedSignal").getBytes(StandardCharsets.UTF_8));
		record = DataFolderImporter.importFolder(dir).get(0);
		arrays = new MicroArrayInfo[] { new MicroArrayInfo(record.getMicroArray()) };

		ADTypeAberrationResult aberration = new ADTypeAberrationResult();
		aberration.setMicroArray(record.getMicroArray());
		// The SNP result id is built from the aberration result's id.
		snpResult = new SNPResult("SNP#" + aberration.getResultId());
		snpResult.setSNPIdsPerChrMap(snpIds);
		for (String chr : CHRS) {
			float[] total = new float[numSnps(chr)];
			float[] ascn = new float[numSnps(chr)];
			// For j = 4 (uncut copies 2, j % 3 = 1) the call is 2 − 0.05 = 1.95; for j = 5 (0
			// copies, j % 3 = 2) it is 0 + 0.07 = 0.07; for j = 17 it is NaN.
			for (int j = 0; j < total.length; j++) {
				total[j] = 2f;
				int uncutCopies = uncutCopies(chr, j);
				// calls lie a little off their integer, below it (above 0 for no uncut copy)
				ascn[j] = uncutCopies < 0 ? Float.NaN : uncutCopies + (uncutCopies == 0 ? 1 : -1) * (0.03f + 0.02f * (j % 3));
			}
			snpResult.set_AbsCN_Autosomes(total, chr);
			snpResult.set_ASCN_CN_Autosomomes(ascn, chr);
		}
		snpResult.setCNAssigner(assigner);
		SNPQCmetrics metrics = new SNPQCmetrics();
		metrics.setfit(0.05f);
		metrics.setfitError(0.05f);
		snpResult.setQcMetrics(metrics);
		aberration.setSnpResult(snpResult);
		results.addResult(aberration);
		// Replaces whatever results the singleton held, so the steps under test read this sample.
		WorkSpace.getInstance().set(CytoWorkspaceKeys.ABERRATION_RESULTS, results);
	}

	public static int numSnps(String chr) {
		// chr1 has 260 SNPs (90 on the p arm, 170 on the q arm) and chr2 has 120.
		return chr.equals("chr1") ? 260 : 120;
	}

	/** chr1: 90 SNPs on the p arm (up to 116.7 Mb), 170 on the q arm (from 125 Mb); chr2: q arm from 96 Mb. */
	public static int position(String chr, int j) {
		if (chr.equals("chr2")) {
			return 96000000 + j * 1200000;
		}
		// The last p-arm SNP (j = 89) sits at 116.7 Mb and j = 90 jumps to 125 Mb; q-arm spacing
		// is 700 kb, so the LOH block 130–209 spans 153 Mb to 208.3 Mb.
		return j < 90 ? 1000000 + j * 1300000 : 125000000 + (j - 90) * 700000;
	}

	public static String snpId(String chr, int j) {
		// The id drops the "chr" prefix: chr2 index 5 gives "rs2_5".
		return "rs" + chr.substring(3) + "_" + j;
	}

	public static String cut(int j) {
		// Alleles alternate in pairs: j % 4 of 0 or 1 gives cut C and uncut T, 2 or 3 gives cut A
		// and uncut G.
		return j % 4 < 2 ? "C" : "A";
	}

	public static String uncut(int j) {
		return j % 4 < 2 ? "T" : "G";
	}

	public static boolean inLOH(String chr, int j) {
		return chr.equals("chr1") && j >= LOH_FIRST && j <= LOH_LAST;
	}

	/** The uncut allele copies of the sample at the SNP; -1 when the SNP has no call. */
	public static int uncutCopies(String chr, int j) {
		// The no-call rule is checked first, so it wins over LOH and heterozygosity: j = 17, 57,
		// 97, ….
		if (j % 40 == 17) {
			return -1;
		}
		// Outside LOH every j divisible by 3 is heterozygous; the LOH bounds 130 and 210 are not
		// part of it, and 129 and 210 are divisible by 3, so both neighbours are heterozygous.
		if (!inLOH(chr, j) && j % 3 == 0) {
			return 1;
		}
		// Parity picks the homozygote, so j = 4 is uncut-homozygous (2) and j = 5 cut-homozygous
		// (0); inside LOH even j = 132 is also 2.
		return j % 2 == 0 ? 2 : 0;
	}

	/** The sample's genotype, uncut alleles first; "NN" when the SNP has no call. */
	public static String genotype(String chr, int j) {
		// j = 6 is heterozygous with uncut G and cut A, giving "GA".
		switch (uncutCopies(chr, j)) {
		case 2:
			return uncut(j) + uncut(j);
		case 1:
			return uncut(j) + cut(j);
		case 0:
			return cut(j) + cut(j);
		default:
			return "NN";
		}
	}
}
