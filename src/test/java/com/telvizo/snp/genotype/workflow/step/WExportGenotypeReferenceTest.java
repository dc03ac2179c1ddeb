package com.telvizo.snp.genotype.workflow.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.persistence.DataFolderImporter;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WExportGenotypeReferenceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Imports a CGH + SNP design (rs10, rs20, rs30 on chr1, rs40 on chrX), its genotype reference
	 * and two samples, &lt;id&gt;-A (male) and &lt;id&gt;-B (female), and gives each record the SNP
	 * result the SNP workflow leaves: uncut-allele copy numbers, genotypes and the CN assigner.
	 */
	public static List<Record> importProcessedRecords(File dir, String id) throws Exception {
		write(dir, "design.txt", "#type=design", "#id=" + id, "#name=" + id, "#GenomeBuild=Hg19", "#annotate_to_snpversion=v150",
				"#" + CGHMessages.getMessage(31596) + "=4", "#" + CGHMessages.getMessage(31597) + "=0",
				"ProbeName\tProbeType\tGeneName\tChromosome\tStart\tStop\tIsPseudoautosomal\tGCPercent_2kb",
				"C1\tCGH\t\tchr1\t50\t109\t0\t40", "P1\tSNP\trs10\tchr1\t100\t159\t0\t40", "P2\tSNP\trs20\tchr1\t200\t259\t0\t40",
				"P3\tSNP\trs30\tchr1\t300\t359\t0\t40", "P4\tSNP\trs40\tchrX\t500\t559\t0\t40");
		write(dir, "reference.txt", "#REFERENCE SAMPLES", "REFERENCE_ID\tGENDER\tCOVERED_SNPS\tDBSNP_VERSION", "Ref-" + id + "\tFemale\t4\tv150",
				"#", "#REFERENCE GENOTYPES", "PROBE_ID\tSPECIES\tSNP_ID\tCUT_ALLELE\tUNCUT_ALLELE\tRef-" + id + "|GENOTYPE\tRef-" + id
						+ "|IS_DOUBLY_CUT", "P1\tHomo sapiens\trs10\tC\tT\tTC\t0", "P2\tHomo sapiens\trs20\tA\tG\tGA\t0",
				"P3\tHomo sapiens\trs30\tG\tA\tAA\t0", "P4\tHomo sapiens\trs40\tC\tT\tTC\t0", "#");
		for (String sample : new String[] { "A", "B" }) {
			write(dir, "sample" + sample + ".txt", "#type=sample", "#name=" + id + "-" + sample, "#design=" + id, "#GenotypeReference=Ref-" + id,
					"#Polarity=1", "#Red Sample=" + id + "-" + sample, "#Green Sample=Ref-" + id,
					"ProbeName\tLogRatio\tLogRatioError\trProcessedSignal\tgProcessedSignal", "C1\t0.1\t0.1\t100\t90");
		}
		List<Record> records = DataFolderImporter.importFolder(dir);
		Object current = WorkSpace.getInstance().get(CytoWorkspaceKeys.ABERRATION_RESULTS);
		AberrationResults results = current instanceof AberrationResults ? (AberrationResults) current : new AberrationResults();
		// A: 1.5 copies of rs30 is not a confident call
		results.addResult(processed(records.get(0), true, new float[] { 1, 0, 1.5f }, Arrays.asList("TC", "AA", "AG"), "T"));
		results.addResult(processed(records.get(1), false, new float[] { 2, 1, 0 }, Arrays.asList("TT", "GA", "GG"), "TC"));
		WorkSpace.getInstance().set(CytoWorkspaceKeys.ABERRATION_RESULTS, results);
		return records;
	}

	private static ADTypeAberrationResult processed(Record record, boolean male, float[] chr1Uncut, List<String> chr1Genotypes,
			String chrXGenotype) {
		SNPResult snpResult = new SNPResult("SNP#" + record.getArrayID());
		snpResult.set_ASCN_CN_Autosomomes(chr1Uncut, "chr1");
		snpResult.set_ASCN_Genotypes(chr1Genotypes, "chr1");
		snpResult.set_ASCN_CN_Sex_Chromosomes(new float[] { 1 }, "chrX");
		snpResult.set_ASCN_Genotypes(Arrays.asList(chrXGenotype), "chrX");
		PloidyCNAssignerCancer assigner = new PloidyCNAssignerCancer();
		assigner.setMaleSample(male);
		snpResult.setCNAssigner(assigner);
		ADTypeAberrationResult result = new ADTypeAberrationResult();
		result.setArrayID(record.getArrayID());
		result.setSnpResult(snpResult);
		return result;
	}

	private static void write(File dir, String name, String... lines) throws Exception {
		Files.write(new File(dir, name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void exportWritesEachSampleConsensusGenotypeAndImportsBack() throws Exception {
		List<Record> records = importProcessedRecords(folder.newFolder(), "EXP");
		File out = new File(folder.getRoot(), "out");
		WorkSpace ws = WorkSpace.getInstance();
		LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> selection = new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>();
		selection.put("EXP", new LinkedHashMap<String, ArrayList<String>>());
		selection.get("EXP").put("EXP-A", new ArrayList<String>(Arrays.asList(records.get(0).getArrayID())));
		selection.get("EXP").put("EXP-B", new ArrayList<String>(Arrays.asList(records.get(1).getArrayID())));
		ws.set(31714, selection);
		ws.set(31713, out.getPath());
		ws.set(31716, "0.9");
		ws.set(31717, CGHMessages.getMessage(83222));

		assertTrue(new WExportGenotypeReference().doJob());

		File[] files = out.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("GenotypeReference_\\d{2}[A-Za-z]{3}\\d{4}_\\d{6}[AP]M_EXP\\.txt"));
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals(Arrays.asList("#REFERENCE SAMPLES", "REFERENCE_ID\tGENDER\tCOVERED_SNPS\tDBSNP_VERSION"), lines.subList(0, 2));
		assertEquals(new HashSet<String>(Arrays.asList("EXP-A\tMale\t4\tv150", "EXP-B\tFemale\t4\tv150")), new HashSet<String>(lines.subList(2, 4)));
		assertEquals(Arrays.asList("#", "#REFERENCE GENOTYPES",
				"PROBE_ID\tSPECIES\tSNP_ID\tCUT_ALLELE\tUNCUT_ALLELE\tEXP-A|GENOTYPE\tEXP-A|IS_DOUBLY_CUT\tEXP-B|GENOTYPE\tEXP-B|IS_DOUBLY_CUT",
				"P1\tHomo sapiens\trs10\tC\tT\tTC\t0\tTT\t0", "P2\tHomo sapiens\trs20\tA\tG\tAA\t1\tGA\t0",
				"P3\tHomo sapiens\trs30\tG\tA\tNN\t1\tGG\t1", "P4\tHomo sapiens\trs40\tC\tT\tT\t0\tTC\t0", "#"), lines.subList(4, lines.size()));

		DataFolderImporter.importFolder(out);
		GenotypeReference a = ws.getGenotypeReferences().getGenotypeReference("EXP-A");
		GenotypeReference b = ws.getGenotypeReferences().getGenotypeReference("EXP-B");
		assertTrue(a.isGenderMale());
		assertFalse(b.isGenderMale());
		assertEquals(Arrays.asList("TC", "AA", "NN", "T"), a.getData("GENOTYPE"));
		assertEquals(Arrays.asList("0", "0", "1", "0"), b.getData("IS_DOUBLY_CUT"));
	}
}
