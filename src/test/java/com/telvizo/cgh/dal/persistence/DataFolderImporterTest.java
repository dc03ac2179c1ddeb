/*
 * Builds a small exported data folder and checks what the importer makes of it: the design in
 * probe-per-row and replicate-merged layouts, the sample's log ratios and errors in both layouts,
 * and the genotype reference's doubly-cut split of the SNP probes. writeDataFolder is shared with
 * DesignPropertiesDatabaseTest, and each caller passes its own design id, from which the sample
 * and reference names are built.
 */
package com.telvizo.cgh.dal.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFolderImporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A data folder with one CGH + SNP design (rows out of order, one probe printed twice), one
	 * sample and one genotype reference in the format the program exports.
	 */
	static File writeDataFolder(TemporaryFolder folder, String designId) throws Exception {
		File dir = folder.newFolder();
		// Rows are out of position order and C2 appears twice, so both sorting and replicate
		// merging are exercised.
		write(dir, "design.txt", "#type=design", "#id=" + designId, "#name=Test design", "#GenomeBuild=Hg19",
				"#annotate_to_snpversion=v150",
				"ProbeName\tProbeType\tGeneName\tChromosome\tStart\tStop\tIsPseudoautosomal\tGCPercent_2kb",
				"C5\tCGH\t\tchrX\t1000\t1059\t1\t50.0",
				"C3\tCGH\t\tchr10\t500\t559\t0\t45.0",
				"C2\tCGH\t\tchr1\t300\t359\t0\t42.0",
				"C1\tCGH\t\tchr1\t100\t159\t0\t40.0",
				"C2\tCGH\t\tchr1\t300\t359\t0\t42.0",
				"S1\tSNP\trs1\tchr1\t150\t209\t0\t41.0",
				"S2\tSNP\trs2\tchr1\t250\t309\t0\t43.0",
				"C4\tCGH\t\tchr2\t700\t759\t0\t38.0");
		// The two C2 rows carry log ratios 0.2 and 0.4 with errors 0.3 and 0.4, and the merged
		// checks below depend on these numbers.
		write(dir, "sample.txt", "#type=sample", "#name=S-" + designId, "#design=" + designId, "#GenotypeReference=Ref-" + designId,
				"#Sex=Female", "ProbeName\tLogRatio\tLogRatioError\trProcessedSignal\tgProcessedSignal",
				"C1\t0.1\t0.1\t100\t90", "C2\t0.2\t0.3\t110\t90", "C2\t0.4\t0.4\t120\t90", "C3\t-0.5\t0.1\t80\t90",
				"C4\t0.0\t0.1\t90\t90", "C5\t-1.0\t0.1\t50\t100", "S1\t0.7\t0.2\t160\t100", "S2\t-0.9\t0.2\t60\t110");
		// S2 is marked doubly cut and S1 is not; their uncut alleles are G and T.
		write(dir, "reference.txt", "#REFERENCE SAMPLES", "REFERENCE_ID\tGENDER\tCOVERED_SNPS\tDBSNP_VERSION",
				"Ref-" + designId + "\tMale\t2\tv150", "#", "#REFERENCE GENOTYPES",
				"PROBE_ID\tSPECIES\tSNP_ID\tCUT_ALLELE\tUNCUT_ALLELE\tRef-" + designId + "|GENOTYPE\tRef-" + designId + "|IS_DOUBLY_CUT",
				"S2\tHomo sapiens\trs2\tA\tG\tAA\t1", "S1\tHomo sapiens\trs1\tC\tT\tTC\t0", "#");
		return dir;
	}

	private static void write(File dir, String name, String... lines) throws Exception {
		Files.write(new File(dir, name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void importGivesDesignAndArrayDataInChromosomeAndReplicateLayouts() throws Exception {
		List<Record> records = DataFolderImporter.importFolder(writeDataFolder(folder, "D1"));

		assertEquals(1, records.size());
		assertTrue(((List<?>) WorkSpace.getInstance().get(CytoWorkspaceKeys.CURRENT_RECORD_LIST)).contains(records.get(0)));
		DesignWrapper design = (DesignWrapper) WorkSpace.getInstance().getDesigns().getDesignById("D1");
		// chr10 follows chr2, so chromosomes are ordered by number, not as text.
		assertArrayEquals(new String[] { "chr1", "chr2", "chr10", "chrX" }, design.getChrNames());
		// With false, replicates stay as separate rows (C2 twice); with true they merge into one.
		assertEquals(Arrays.asList(100, 300, 300), design.getDesignData("Start", "chr1", false));
		assertEquals(Arrays.asList(100, 300), design.getDesignData("Start", "chr1", true));
		assertEquals(Arrays.asList(1), design.getDesignData("IsPseudoautosomal", "chrX", true));
		// In the merged layout chr1 has two probes and chr2 one, so chr10 starts at index 3.
		assertEquals(3, design.getReplicatedStartIndexForChr("chr10"));
		assertEquals(Arrays.asList(40.0f, 42.0f, 38.0f), design.getGCPercentValue("2000", new String[] { "chr1", "chr2" }, true));
		// The design has only a 2kb GC column.
		assertFalse(design.isWindowSizeForGCAvailable("500bp"));

		IMicroArrayWrapper array = (IMicroArrayWrapper) records.get(0).getMicroArray();
		assertArrayEquals(new float[] { 0.1f, 0.2f, 0.4f }, array.getLogRatios("chr1", new RecordNormalization(false)), 1e-6f);
		// The merged C2 value is the mean of 0.2 and 0.4.
		assertArrayEquals(new float[] { 0.1f, 0.3f }, array.getLogRatios("chr1", new RecordNormalization(true)), 1e-6f);
		// The merged C2 error is sqrt(0.3² + 0.4²) / 2 = 0.5 / 2 = 0.25.
		assertArrayEquals(new float[] { 0.1f, 0.25f }, array.getLogRatioErrorForChr("chr1", true), 1e-6f);
		// S1 at 150 comes before S2 at 250.
		assertArrayEquals(new float[] { 0.7f, -0.9f }, array.getSnpArray().getLogRatios("chr1", true, true, new RecordNormalization(true)),
				1e-6f);
	}

	@Test
	public void exportedReferenceSelectsTheSnpsItCutsOnce() throws Exception {
		List<Record> records = DataFolderImporter.importFolder(writeDataFolder(folder, "D2"));
		IMicroArrayWrapper array = (IMicroArrayWrapper) records.get(0).getMicroArray();
		DesignWrapper design = (DesignWrapper) array.getDesign();
		GenotypeReference reference = array.getGenotypeReference();

		assertTrue(reference.isGenderMale());
		assertEquals(Arrays.asList("rs1", "rs2"), reference.getData("SNP_ID"));
		// The genotypes come back in the order of the ids asked for.
		assertEquals(Arrays.asList("AA", "TC"), reference.getData("GENOTYPE", new java.util.ArrayList<String>(Arrays.asList("rs2", "rs1"))));
		assertEquals(Arrays.asList("rs1", "rs2"), design.getSnpDesign().getDesignData("GeneName", "chr1", true));
		// Option 1 keeps S1, which is not doubly cut, and option 2 keeps the doubly cut S2.
		assertEquals(Arrays.asList("150"), design.getDataWithDoublyCutOptions("Start", "chr1", reference, 1, true));
		assertEquals(Arrays.asList("rs2"), design.getDataWithDoublyCutOptions("GeneName", "chr1", reference, 2, true));
		// Index 1 is S2, the doubly cut SNP, among chr1's SNPs.
		assertEquals(Arrays.asList(1), design.getDoublyCutIndexForDesign(reference, "chr1", true));
		// 160 is S1's rProcessedSignal.
		assertEquals(Arrays.asList(160f), array.getDataWithDoublyCutOptions("rProcessedSignal", "chr1", reference, 1, new RecordNormalization(true)));
		// S1's genotype TC holds one uncut T, and S2's AA holds none of its uncut G.
		assertArrayEquals(new int[] { 1, 0 }, (int[]) reference.getDataChrWise("NunCut", "chr1", design, false, true).get(0));
	}
}
