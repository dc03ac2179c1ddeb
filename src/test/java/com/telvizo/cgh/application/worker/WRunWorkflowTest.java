package com.telvizo.cgh.application.worker;

import static org.junit.Assert.assertEquals;

import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.WorkflowJob;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.workflow.steps.WorkflowTestData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WRunWorkflowTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The "Step ..." progress messages the job sends. */
	private final List<String> steps = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void jobRunsItsStepsInOrderAndEndsFinished() throws Exception {
		final Random noise = new Random(5);
		List<Record> records = Collections.singletonList(WorkflowTestData.importSample(folder, "JOBTEST",
				(chr, i) -> (chr == 0 && i >= 40 && i <= 69 ? 0.6f : 0f) + 0.05f * (float) noise.nextGaussian()));
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				String message = event.getRenderedMessage();
				if (message.startsWith("Step ")) {
					steps.add(message);
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(JobMonitor.class.getName()).addAppender(appender);
		try {
			JobMonitor.Job line = Worker.runJob("JobTest", new WRunWorkflow("JobTest", records, null));
			for (int i = 0; i < 600 && line.getStatus() == JobMonitor.Status.RUNNING; i++) {
				Thread.sleep(100);
			}

			assertEquals(JobMonitor.Status.FINISHED, line.getStatus());
			assertEquals(Arrays.asList("Step GCCorrection", "Step Smoothing", "Step AberrationAlgo"), steps);
			WorkflowJob job = (WorkflowJob) PersistenceManager.getReference().getValue(WorkflowJob.ENTITY, records.get(0).getWorkflowJobId(),
					"", null);
			assertEquals("JobTest", job.getName());
			assertEquals("Finished", job.getProperties().get(WRunWorkflow.STATUS));
			assertEquals(1, records.get(0).getAberrationResult().getAberrantIntervals("chr1").length);

			steps.clear();
			new WRunWorkflow("JobTest_rerun", records, WRunWorkflow.ABERRATION_ALGO).doJob();
			assertEquals(Arrays.asList("Step AberrationAlgo"), steps);
		} finally {
			Logger.getLogger(JobMonitor.class.getName()).removeAppender(appender);
		}
	}
}
