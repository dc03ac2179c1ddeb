/*
 * Generates tab-separated design and sample files for the workflow tests from a caller's log-ratio
 * function, then imports them. Each test thus controls the copy-number signal, while positions, GC
 * content and errors stay fixed.
 */
package com.telvizo.cgh.workflow.steps;

import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.persistence.DataFolderImporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.TemporaryFolder;

/**
 * Writes and imports a data folder for the workflow tests: a CGH + SNP design on chr1 and chr2
 * (Hg19) with PROBES copy-number probes per chromosome, probe i at (i + 1) Mb, whose 2kb GC
 * percent varies from probe to probe ({@link #gcPercent}), and one SNP probe per chromosome; and
 * one sample whose log ratios the caller gives (error 0.1, SNP probes 0).
 */
public class WorkflowTestData {
	public static final int PROBES = 150;

	/** The log ratio of copy-number probe i of chromosome chr (0 for chr1, 1 for chr2). */
	public interface LogRatios {
		float logRatio(int chr, int i);
	}

	public static float gcPercent(int i) {
		// sin(2i) keeps the values between 33 and 57 and makes neighbouring probes differ, e.g. 45
		// for i = 0 and about 55.9 for i = 1.
		return (float) (45 + 12 * Math.sin(i * 2.0));
	}

	public static int start(int i) {
		// Probe 0 starts at 1,000,000, and each probe spans 60 bases, from Start to Start + 59.
		return (i + 1) * 1000000;
	}

	/** Imports the design (id) and its sample (named id + "_sample") and gives the sample's record. */
	public static Record importSample(TemporaryFolder folder, String id, LogRatios logRatios) throws Exception {
		File dir = folder.newFolder();
		List<String> design = new ArrayList<String>();
		List<String> sample = new ArrayList<String>();
		// Header lines are joined with \n inside one list element, which String.join later writes
		// out as separate lines.
		design.add("#type=design\n#id=" + id + "\n#GenomeBuild=Hg19");
		design.add("ProbeName\tProbeType\tGeneName\tChromosome\tStart\tStop\tIsPseudoautosomal\tGCPercent_2kb");
		sample.add("#type=sample\n#name=" + id + "_sample\n#design=" + id + "\n#Sex=Female");
		sample.add("ProbeName\tLogRatio\tLogRatioError\trProcessedSignal\tgProcessedSignal");
		for (int chr = 0; chr < 2; chr++) {
			for (int i = 0; i < PROBES; i++) {
				String probe = "P" + chr + "_" + i;
				design.add(probe + "\tCGH\t\tchr" + (chr + 1) + "\t" + start(i) + "\t" + (start(i) + 59) + "\t0\t" + gcPercent(i));
				// Both processed signals are 100 for every probe.
				sample.add(probe + "\t" + logRatios.logRatio(chr, i) + "\t0.1\t100\t100");
			}
			// The SNP at 500,000 lies before every copy-number probe of its chromosome.
			design.add("S" + chr + "\tSNP\trs" + chr + "\tchr" + (chr + 1) + "\t500000\t500059\t0\t45");
			sample.add("S" + chr + "\t0\t0.1\t100\t100");
		}
		Files.write(new File(dir, "design.txt").toPath(), String.join("\n", design).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "sample.txt").toPath(), String.join("\n", sample).getBytes(StandardCharsets.UTF_8));
		// The folder holds a single sample, so the first record is its record.
		return DataFolderImporter.importFolder(dir).get(0);
	}
}
