/*
 * Runs the whole workflow on generated copy-number data and checks the order of the steps, taken
 * from the "Step ..." messages JobMonitor logs. It also checks the results each step leaves on the
 * record: planted copy numbers, SNP genotypes, a copy-neutral LOH and ploidy scores. The second
 * test runs a triploid-planted sample and expects the workflow to repeat from smoothing after the
 * first fit. Steps are captured by an appender added before each test and removed after it.
 */
package com.telvizo.cgh.application.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.WorkflowJob;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.CopyNumberTestData;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Workflow jobs on the planted samples of {@link CopyNumberTestData}: every step runs, in order,
 * and leaves its results on the record; a sample fitted as triploid is run again from diploid
 * centralization.
 */
public class WRunWorkflowTest {
	/**
	 * The order in which one pass must log its steps.
	 */
	private static final List<String> STEPS = Arrays.asList("Step GCCorrection", "Step Smoothing", "Step AberrationAlgo",
			"Step AbsoluteCN_ComputeStep", "Step AbsoluteCN_Chr_Autosomes", "Step SNPCNStep", "Step AbsoluteCN_Chr_NonAutosomes",
			"Step PloidyGenotypeCallStep", "Step LOHStep");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The "Step ..." progress messages the job sends. */
	private final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Appends from whichever thread logs, which in the first test is the job's own thread while
	 * this one polls, hence the synchronized list.
	 */
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			// Only messages starting with "Step " are kept, so other JobMonitor output does not
			// change the compared list.
			if (event.getRenderedMessage().startsWith("Step ")) {
				steps.add(event.getRenderedMessage());
			}
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@Before
	public void listenToSteps() {
		Logger.getLogger(JobMonitor.class.getName()).addAppender(appender);
	}

	@After
	public void stopListening() {
		// Removing the appender keeps one test's steps out of the next test's list, as the logger
		// outlives each test instance.
		Logger.getLogger(JobMonitor.class.getName()).removeAppender(appender);
	}

	@Test
	public void jobRunsAllStepsInOrderAndLeavesTheirResultsOnTheRecord() throws Exception {
		CopyNumberTestData data = new CopyNumberTestData(folder.getRoot(), "Job", false);
		Record record = data.record;

		JobMonitor.Job line = Worker.runJob("JobTest", new WRunWorkflow("JobTest", Collections.singletonList(record), null));
		// Polls every 100 ms for at most 1200 rounds, about two minutes, before checking the
		// status.
		for (int i = 0; i < 1200 && line.getStatus() == JobMonitor.Status.RUNNING; i++) {
			Thread.sleep(100);
		}

		assertEquals(JobMonitor.Status.FINISHED, line.getStatus());
		assertEquals(STEPS, steps);
		WorkflowJob job = (WorkflowJob) PersistenceManager.getReference().getValue(WorkflowJob.ENTITY, record.getWorkflowJobId(), "", null);
		assertEquals("JobTest", job.getName());
		assertEquals("Finished", job.getProperties().get(WRunWorkflow.STATUS));
		SNPResult snp = record.getAberrationResult().getSnpResult();
		for (int[] planted : CopyNumberTestData.PLANTED) {
			String chr = CopyNumberTestData.CHROMOSOMES[planted[0]];
			// Each planted row gives a chromosome index, a begin, an end and a copy number; the
			// interval at the midpoint of begin and end must round to that copy number.
			assertEquals(chr, planted[3], Math.round(CopyNumberTestData.intervalAt(snp, chr, (planted[1] + planted[2]) / 2).cn));
		}
		assertTrue(data.agreement(false) > 0.95f);
		List<String> chr3 = snp.getSNPIdsPerChrMap().get("chr3");
		List genotypes = record.get_ASCN_Genotypes("chr3");
		int agree = 0;
		for (int i = 0; i < chr3.size(); i++) {
			String genotype = (String) genotypes.get(i);
			// uncut allele T first: the number of T is the planted uncut copies
			if (genotype.length() - genotype.replace("T", "").length() == data.truth.get(chr3.get(i))[1]) {
				agree++;
			}
		}
		assertTrue(agree > 0.9 * chr3.size());
		List<Interval> loh = snp.get_LOH_Interval("chr3");
		// the copy-neutral LOH, split at the centromere (90.5 Mb): its longer, p-arm part
		assertEquals(1, loh.size());
		assertEquals(40000000, loh.get(0).begPos, 1000000);
		assertEquals(88000000, loh.get(0).endPos, 1000000);
		// the share of SNPs of each ploidy class: the diploid one ("HYPER") is the largest
		Map<String, Double[]> scores = record.getQCMetrics().getPloidyScoresMap();
		for (String ploidy : new String[] { "UND", "HAP", "HYPO", "M_HYPO" }) {
			assertTrue(ploidy, scores.get("HYPER")[3] > scores.get(ploidy)[3]);
		}
	}

	@Test
	public void aSampleFittedAsTriploidIsRunAgainFromDiploidCentralization() throws Exception {
		CopyNumberTestData data = new CopyNumberTestData(folder.getRoot(), "Triploid", true);

		// doJob runs on this thread, so every step has been logged when it returns and no polling
		// is needed.
		new WRunWorkflow("TriploidJob", Collections.singletonList(data.record), null).doJob();

		// the first pass ends at the SNP CN step, the second runs from smoothing
		List<String> twoPasses = new ArrayList<String>(STEPS.subList(0, 6));
		// subList(1, 9) starts again at Step Smoothing, so 6 + 8 = 14 messages are expected in
		// all.
		twoPasses.addAll(STEPS.subList(1, STEPS.size()));
		assertEquals(twoPasses, steps);
		PloidyCNAssignerCancer assigner = (PloidyCNAssignerCancer) data.record.getCNAssigner();
		assertTrue(assigner.isVirtualDiploid());
		assertEquals(3f, assigner.getPeakCNs()[0], 0f);
		assertEquals(3, Math.round(CopyNumberTestData.intervalAt(data.snpResult(), "chr1", 100000000).cn));
		assertTrue(data.agreement(false) > 0.95f);
		assertNull(WorkSpace.getInstance().get(CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW));
	}
}
