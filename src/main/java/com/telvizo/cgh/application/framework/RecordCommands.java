/*
 * Carries out the triage review's commands on records held in the WorkSpace. The two check
 * commands pick their record the same way, through getTriageRecord, and then change its checkout
 * flag. createImportedArrayJob reads a rerun request that must already be in the WorkSpace and
 * finds the record in CURRENT_RECORD_LIST. It then stores a new WorkflowJob and hands a
 * WRunWorkflow for that job to Worker.runJob. The step name it writes to MANUAL_REASSIGN_CALL_STEP
 * is read again by WRunWorkflow after its first pass.
 */
package com.telvizo.cgh.application.framework;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.application.worker.WRunWorkflow;
import com.telvizo.cgh.application.worker.Worker;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.WorkflowJob;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.snp.copynumber.reassign.PeakChangedInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The application commands on records: checking a record out to the current user and in again,
 * and the rerun job of a record's workflow with the peaks a manual fit changed.
 */
public class RecordCommands {
	private static Logger objLogger = Logger.getLogger(RecordCommands.class.getName());

	/**
	 * The record a triage command works on: the one under review (MANUAL_REASSIGN_RECORD), or for
	 * the records view (multiSample) the one selected there; null when there is none.
	 */
	private static Record getTriageRecord(boolean multiSample) {
		WorkSpace ws = WorkSpace.getInstance();
		// For the records view the review record is ignored even when it is set; otherwise a null
		// review record falls back to the stacked view's selection.
		Record record = multiSample ? null : (Record) ws.get(CytoWorkspaceKeys.MANUAL_REASSIGN_RECORD);
		return record != null ? record : StackedTriageView.getInstance().getStackedMediator().getSelectedRecord();
	}

	/**
	 * Checks the record out to the current user when no one has it and it is not signed out;
	 * WorkSpace IS_RECORD_CHECKED_OUT tells whether it was.
	 */
	public static void checkOutRecord(boolean multiSample) {
		Record record = getTriageRecord(multiSample);
		// A record that anyone holds, the current user included, or that is signed out is left as
		// it is, and the flag written below is false; a null record also gives false.
		boolean checkedOut = record != null && !record.isCheckOut() && !record.isSignOut();
		if (checkedOut) {
			record.setCheckOut(true, true);
			objLogger.info("Record " + record.getRecordId() + " checked out");
		}
		// Written on every call, so a checkout that does not happen clears a true left by an
		// earlier one.
		WorkSpace.getInstance().set(CytoWorkspaceKeys.IS_RECORD_CHECKED_OUT, checkedOut);
	}

	/** Checks the record in when the current user has it checked out. */
	public static void checkInRecord(boolean multiSample) {
		Record record = getTriageRecord(multiSample);
		// A checkout held by another user is left alone.
		if (record != null && record.isCheckOutByCurrentUser()) {
			record.setCheckOut(false, false);
			objLogger.info("Record " + record.getRecordId() + " checked in");
		}
	}

	/**
	 * Makes the rerun job the WorkSpace describes (RERUN_JOB_NAME, RERUN_JOB: the job it reruns,
	 * RERUN_RECORD_ID, WORKFLOW_JOB_DESC) and runs the SNP workflow on its record in the
	 * background, from the step the changed peaks (CYTO_CHANGE_PEAK_LIST_INFO) name; once the run
	 * succeeds the record's results are those of the new job.
	 */
	public static void createImportedArrayJob() throws CGHException, IncompleteImportException {
		WorkSpace ws = WorkSpace.getInstance();
		String jobName = (String) ws.get(CytoWorkspaceKeys.RERUN_JOB_NAME);
		WorkflowJob parentJob = (WorkflowJob) ws.get(CytoWorkspaceKeys.RERUN_JOB);
		String recordId = (String) ws.get(CytoWorkspaceKeys.RERUN_RECORD_ID);
		final Record record = findRecord(recordId);
		// A null id and an unlisted id both end here, before any job is stored.
		if (record == null) {
			throw new CGHException(1000, new IllegalStateException("No record " + recordId + " to rerun"));
		}

		List<PeakChangedInfo> peakChanges = (List<PeakChangedInfo>) ws.get(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO);
		String startStepName = null;
		if (peakChanges != null) {
			AberrationResult aberrationResult = record.getAberrationResult();
			for (PeakChangedInfo info : peakChanges) {
				// The run starts from the call step of the first change in the list; the step
				// names of later changes are not used.
				if (startStepName == null) {
					startStepName = info.getCallStepName();
				}
				// Changes that already carry a result keep it; the rest get the record's current
				// aberration result and its id, and the SNP result id only when there is an SNP
				// result.
				if (aberrationResult != null && info.getAbrResult() == null) {
					info.setAbrResult(aberrationResult);
					info.setAbrResultId(aberrationResult.getResultId());
					if (aberrationResult.getSnpResult() != null) {
						info.setSnpResultId(aberrationResult.getSnpResult().getResultId());
					}
				}
			}
		}
		// Set even when null, which clears a step name left by an earlier request.
		ws.set(CytoWorkspaceKeys.MANUAL_REASSIGN_CALL_STEP, startStepName);

		PersistenceManager pm = PersistenceManager.getReference();
		final WorkflowJob job = new WorkflowJob("WFJ_" + UUID.randomUUID(), jobName);
		job.getProperties().put(WorkflowJob.PARENT_WF_JOB_ID, parentJob.getId());
		job.getProperties().put(WorkflowJob.DESCRIPTION, (String) ws.get(CytoWorkspaceKeys.WORKFLOW_JOB_DESC));
		// Stored before the run so the job exists under its id; WRunWorkflow, given this job,
		// saves it again under the same id with its status.
		pm.setValue(WorkflowJob.ENTITY, job.getId(), "", job, null);

		List<Record> records = new ArrayList<Record>();
		records.add(record);
		objLogger.info("Rerun job " + jobName + " of record " + recordId + " from step " + startStepName);
		Worker.runJob(jobName, new WRunWorkflow(job, records, startStepName));
	}

	/** The listed record of the id; null when none is. */
	private static Record findRecord(String recordId) {
		List<Record> records = (List<Record>) WorkSpace.getInstance().get(CytoWorkspaceKeys.CURRENT_RECORD_LIST);
		if (records != null) {
			for (Record record : records) {
				if (record.getRecordId().equals(recordId)) {
					return record;
				}
			}
		}
		return null;
	}
}
