package com.telvizo.cgh.application.worker;

import com.telvizo.cgh.dal.entity.Record;

import java.util.List;

/**
 * Runs the SNP workflow's steps on records, as one workflow job.
 */
public class WRunWorkflow extends Worker {
	private final String jobName;
	private final List<Record> records;
	private final String startStepName;

	/**
	 * @param jobName the workflow job's name
	 * @param records the records to run on
	 * @param startStepName the step to start from ("DiploidCentralization", "AberrationAlgo", ...);
	 *            null starts from the first step
	 */
	public WRunWorkflow(String jobName, List<Record> records, String startStepName) {
		this.jobName = jobName;
		this.records = records;
		this.startStepName = startStepName;
	}

	@Override
	public boolean doJob() {
		throw new UnsupportedOperationException("SNP workflow: " + jobName + ", " + records.size() + " records, from " + startStepName);
	}
}
