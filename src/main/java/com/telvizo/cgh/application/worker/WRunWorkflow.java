/*
 * Runs a fixed list of analysis steps over the arrays of some records and stores the job's status.
 * On success it points the records and the selected experiment's result list to the job. doJob
 * saves the job as running, builds an experiment from the records' arrays, fills the WorkSpace
 * through prepareWorkSpace and runs the steps with runSteps. A step that sets the rerun flag ends
 * that pass, and doJob then runs a second pass on the changed arrays, from the step the WorkSpace
 * names. The finally block always saves the end status, so a failed run is still stored as failed.
 */
package com.telvizo.cgh.application.worker;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Experiment;
import com.telvizo.cgh.dal.entity.ExperimentalConditionCGH;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.WorkflowJob;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.workflow.steps.AberrationStep;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.dna.result.AbstractResults;
import com.telvizo.snp.ascn.workflow.step.SNPCNStep;
import com.telvizo.snp.copynumber.reassign.PeakChangedInfo;
import com.telvizo.snp.copynumber.workflow.steps.AbsoluteCN_Chr_Autosomes;
import com.telvizo.snp.copynumber.workflow.steps.AbsoluteCN_Chr_NonAutosomes;
import com.telvizo.snp.copynumber.workflow.steps.AbsoluteCN_ComputeStep;
import com.telvizo.snp.gcCorrection.workflow.steps.GCCorrectionStep;
import com.telvizo.snp.genotype.workflow.step.PloidyGenotypeCallStep;
import com.telvizo.snp.loh.workflow.step.LOHStep;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.smoothing.workflow.steps.SmoothingStep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Runs the SNP workflow's steps on records, as one workflow job. The job is kept as a
 * {@link WorkflowJob} (entity "WorkflowStatus", property "", with the property "STATUS" and, under
 * property "DNAx_WORKFLOW", the workflow's name) and each record points to it once it succeeds.
 * The steps read their settings from the WorkSpace, which the job fills from the experimental
 * condition and the settings, and work on the arrays' aberration results (ABERRATION_RESULTS).
 * When a pass of the steps asks for a rerun (IS_MANUAL_REASSIGN_WORKFLOW true and a step name in
 * MANUAL_REASSIGN_CALL_STEP), the steps run once more from that step on the arrays of the changed
 * peaks (CYTO_CHANGE_PEAK_LIST_INFO).
 */
public class WRunWorkflow extends Worker {
	private static Logger objLogger = Logger.getLogger(WRunWorkflow.class.getName());

	/** The workflow's name, kept on the job (property "DNAx_WORKFLOW") and on the records (property "Workflow"). */
	public static final String WORKFLOW_NAME = "SNP Workflow";
	/** The restart point right after GC correction. */
	public static final String DIPLOID_CENTRALIZATION = "DiploidCentralization";
	/** The aberration calling step. */
	public static final String ABERRATION_ALGO = "AberrationAlgo";
	/** The WorkflowJob property holding the job's status (JobMonitor.Status text). */
	public static final String STATUS = "STATUS";

	private final String jobName;
	private final List<Record> records;
	private final String startStepName;
	/**
	 * Null unless the rerun constructor was used; doJob then reuses this job, keeping the id its
	 * command stored, instead of making a new one.
	 */
	private WorkflowJob job;

	/** One step of the workflow under the name it is restarted from; a null step has no work of its own. */
	private static class WorkflowStep {
		final String name;
		final Step step;

		WorkflowStep(String name, Step step) {
			this.name = name;
			this.step = step;
		}
	}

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

	/** Runs as the given job, one its command made (a rerun job). */
	public WRunWorkflow(WorkflowJob job, List<Record> records, String startStepName) {
		this(job.getName(), records, startStepName);
		this.job = job;
	}

	/**
	 * The workflow's steps, in the order they run. The diploid centralization has no step here: its
	 * correction is carried by the record normalization the log ratios are read with, so restarting
	 * from it runs the steps after GC correction again.
	 */
	private static List<WorkflowStep> createSteps() {
		List<WorkflowStep> steps = new ArrayList<WorkflowStep>();
		steps.add(new WorkflowStep("GCCorrection", new GCCorrectionStep()));
		// A null step is skipped by runSteps but is still a valid start name, so starting here
		// begins the work at Smoothing.
		steps.add(new WorkflowStep(DIPLOID_CENTRALIZATION, null));
		steps.add(new WorkflowStep("Smoothing", new SmoothingStep()));
		steps.add(new WorkflowStep(ABERRATION_ALGO, new AberrationStep()));
		// the SNP steps, run on the arrays whose record has SNP copy number on
		steps.add(new WorkflowStep("AbsoluteCN_ComputeStep", new AbsoluteCN_ComputeStep()));
		steps.add(new WorkflowStep("AbsoluteCN_Chr_Autosomes", new AbsoluteCN_Chr_Autosomes()));
		steps.add(new WorkflowStep("SNPCNStep", new SNPCNStep()));
		steps.add(new WorkflowStep("AbsoluteCN_Chr_NonAutosomes", new AbsoluteCN_Chr_NonAutosomes()));
		steps.add(new WorkflowStep("PloidyGenotypeCallStep", new PloidyGenotypeCallStep()));
		steps.add(new WorkflowStep("LOHStep", new LOHStep()));
		return steps;
	}

	/**
	 * Calls the step's processStep overload.
	 * 
	 * @return the results after the step; null when the step failed
	 */
	private AbstractResults runStep(Step step, Experiment experiment, MicroArrayInfo[] arrays, AbstractResults results)
			throws CGHException {
		// GC correction works on the whole experiment, and only when the condition turns it on. It
		// and smoothing change the arrays in place and pass the results through, so they never
		// report failure.
		if (step instanceof GCCorrectionStep) {
			if (experiment.getExperimentalCondition().getGcCorrectionFlag()) {
				((GCCorrectionStep) step).processStep(experiment, experiment.getExperimentalCondition().getGcCorrectionWinSize());
			}
			return results;
		}
		if (step instanceof SmoothingStep) {
			((SmoothingStep) step).processStep(arrays);
			return results;
		}
		if (step instanceof PloidyGenotypeCallStep) {
			// This value comes from the WorkSpace, which prepareWorkSpace fills before any step
			// runs.
			return ((PloidyGenotypeCallStep) step).processStep(arrays, results, (Double) WorkSpace.getInstance().get(30588));
		}
		if (step instanceof LOHStep) {
			Double loh = SNPUtil.LOH_DEFAULT_VALUE;
			// The same default is passed for all three LOH values.
			return ((LOHStep) step).processStep(arrays, results, loh, loh, loh);
		}
		return step.processStep(arrays, results);
	}

	@Override
	public boolean doJob() {
		WorkSpace ws = WorkSpace.getInstance();
		// Made here for a plain run, so its id is new each time.
		WorkflowJob job = this.job != null ? this.job : new WorkflowJob("WFJ_" + UUID.randomUUID(), jobName);
		job.getProperties().put(STATUS, JobMonitor.Status.RUNNING.toString());
		boolean success = false;
		try {
			// Stored as running before any work begins; the finally block overwrites it with the
			// end status.
			saveJob(job);
			PersistenceManager.getReference().setValue(WorkflowJob.ENTITY, job.getId(), "DNAx_WORKFLOW", WORKFLOW_NAME, null);
			Experiment selected = ws.getSelectedExperiment();
			if (selected == null) {
				throw new CGHException(1000, new IllegalStateException("No experiment to run the workflow on"));
			}
			ExperimentalConditionCGH condition = selected.getExperimentalCondition();
			// the records' arrays, as an experiment of their own for the steps that take one
			Experiment experiment = new Experiment(condition);
			Set<String> snpArrayIds = new HashSet<String>();
			for (Record record : records) {
				record.getProperties().put("Workflow", WORKFLOW_NAME);
				experiment.addArray(record.getMicroArray());
				// The match ignores case; any other status, or null, leaves the array out of the
				// SNP steps.
				if ("ON".equalsIgnoreCase(record.getAnalysisSettings().getSnpCNStatus())) {
					snpArrayIds.add(record.getArrayID());
				}
			}
			MicroArrayInfo[] arrays = experiment.getArrays();
			List<MicroArrayInfo> snpArrays = new ArrayList<MicroArrayInfo>();
			// The SNP arrays are picked by array id from the experiment's own array infos, in the
			// experiment's order.
			for (MicroArrayInfo info : arrays) {
				if (snpArrayIds.contains(info.getArray().getId())) {
					snpArrays.add(info);
				}
			}
			AbstractResults results = prepareWorkSpace(condition, arrays);
			// a rerun with changed peaks runs with the copy-number assigners they carry
			List<PeakChangedInfo> changes = (List<PeakChangedInfo>) ws.get(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO);
			// Only a rerun applies the assigners; a change whose array has no result, no SNP
			// result or no assigner is passed over.
			if (startStepName != null && changes != null) {
				for (PeakChangedInfo info : changes) {
					AberrationResult result = (AberrationResult) results.getResultById(info.getMicroArrayId());
					if (info.getAssigner() != null && result != null && result.getSnpResult() != null) {
						result.getSnpResult().setCNAssigner(info.getAssigner());
					}
				}
			}

			List<WorkflowStep> steps = createSteps();
			success = runSteps(steps, startStepName, experiment, arrays, snpArrays.toArray(new MicroArrayInfo[0]), results);
			// Read after the first pass; the second pass needs both a true flag and a non-empty
			// step name.
			String rerunFrom = (String) ws.get(CytoWorkspaceKeys.MANUAL_REASSIGN_CALL_STEP);
			if (success && Boolean.TRUE.equals(ws.get(CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW)) && rerunFrom != null && !rerunFrom.isEmpty()) {
				// the rerun is of the arrays the changed peaks name, in their order
				List<MicroArrayInfo> rerunArrays = new ArrayList<MicroArrayInfo>();
				// The arrays follow the changes' order; a change that names no array of this job
				// adds none.
				for (PeakChangedInfo info : (List<PeakChangedInfo>) ws.get(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO)) {
					for (MicroArrayInfo array : arrays) {
						if (array.getArray().getId().equals(info.getMicroArrayId())) {
							rerunArrays.add(array);
						}
					}
				}
				CGHUtil.setProgressMessage("Running the workflow again from " + rerunFrom);
				MicroArrayInfo[] again = rerunArrays.toArray(new MicroArrayInfo[0]);
				// The changed arrays are passed as both lists, so the SNP steps run on them
				// whatever their records' SNP setting. The pass starts from the results held in
				// the WorkSpace.
				success = runSteps(steps, rerunFrom, experiment, again, again, (AbstractResults) ws.get(CytoWorkspaceKeys.ABERRATION_RESULTS));
				// The rerun keys are cleared once the second pass has run, whether or not it
				// succeeded, so the next job does not rerun again.
				for (int key : new int[] { CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW, CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO, CytoWorkspaceKeys.MANUAL_REASSIGN_CALL_STEP }) {
					ws.remove(key);
				}
			}
			CGHUtil.setProgressMessage("Workflow job " + jobName + (success ? " finished" : " failed"));
			if (success) {
				for (Record record : records) {
					// Records are pointed to the job only on success, so a failed run leaves their
					// earlier job id in place.
					record.setWorkflowJobId(job.getId());
				}
				selected.getExperimentResultList().addResult(CGHUtil.getApplicationContextName(CGHUtil.APPLICATION_CONTEXT_CYTOGENOMICS),
						job.getId(), condition);
			}
		} catch (CGHException e) {
			objLogger.error("Workflow job " + jobName + " failed", e);
			CGHUtil.setProgressMessage("Workflow job " + jobName + " failed: " + e.getMessage());
		} finally {
			job.getProperties().put(STATUS, (success ? JobMonitor.Status.FINISHED : JobMonitor.Status.FAILED).toString());
			try {
				// A failure to store the end status is logged and does not change the returned
				// result.
				saveJob(job);
			} catch (CGHException e) {
				objLogger.error("Cannot keep workflow job " + jobName, e);
			}
		}
		return success;
	}

	/**
	 * Runs the steps from the named one (from the first when the name is null or empty), the SNP
	 * steps (those after aberration calling) on snpArrays only; a step that asks for a rerun ends
	 * the pass.
	 * 
	 * @return false when a step failed or the name is not a step's
	 */
	private boolean runSteps(List<WorkflowStep> steps, String fromStep, Experiment experiment, MicroArrayInfo[] arrays,
			MicroArrayInfo[] snpArrays, AbstractResults results) throws CGHException {
		// first stays 0 when fromStep is null or empty, and also when no name matches; the check
		// below tells these cases apart.
		int first = 0;
		int aberrationStep = 0;
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).name.equals(fromStep)) {
				first = i;
			}
			if (steps.get(i).name.equals(ABERRATION_ALGO)) {
				aberrationStep = i;
			}
		}
		// A start of "GCCorrection" matches index 0 and passes; an unknown name such as "Foo"
		// leaves first at 0 and fails here.
		if (fromStep != null && !fromStep.isEmpty() && !steps.get(first).name.equals(fromStep)) {
			objLogger.error("The workflow has no step " + fromStep);
			return false;
		}
		for (int i = first; i < steps.size(); i++) {
			WorkflowStep entry = steps.get(i);
			if (entry.step == null) {
				continue;
			}
			CGHUtil.setProgressMessage("Step " + entry.name);
			// The flag is read before and after the step, so only a step that turns it on ends the
			// pass; in a second pass it is already on and never ends the pass early.
			boolean rerunAsked = Boolean.TRUE.equals(WorkSpace.getInstance().get(CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW));
			// Steps after AberrationAlgo, which is index 3 in createSteps, get snpArrays; for
			// example AbsoluteCN_ComputeStep at index 4 does. GC correction, smoothing and
			// aberration calling get all arrays.
			results = runStep(entry.step, experiment, i > aberrationStep ? snpArrays : arrays, results);
			// Each step's returned results feed the next one; null from any step stops the whole
			// pass as failed.
			if (results == null) {
				objLogger.error("Step " + entry.name + " of job " + jobName + " failed");
				return false;
			}
			if (!rerunAsked && Boolean.TRUE.equals(WorkSpace.getInstance().get(CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW))) {
				// the step asks for a rerun (WorkSpace 31754): the pass ends here
				break;
			}
		}
		return true;
	}

	/**
	 * Fills the WorkSpace slots the steps read from the condition and the settings, and gives every
	 * array an aberration result among the workflow's results (WorkSpace 502). A run from the first
	 * step drops the rerun requests of earlier jobs.
	 * 
	 * @return the workflow's results
	 */
	private AbstractResults prepareWorkSpace(ExperimentalConditionCGH condition, MicroArrayInfo[] arrays) {
		WorkSpace ws = WorkSpace.getInstance();
		ws.set(402, condition.isIntraArrayFlag());
		ws.set(20002, condition.isCentralizationFlag());
		ws.set(20078, condition.getCentralizationThresh());
		ws.set(20137, condition.getCentralizationBinSize());
		ws.set(30584, condition.getGcCorrectionFlag());
		ws.set(30585, condition.getGcCorrectionWinSize());
		ws.set(30588, SNPUtil.ASCN_DEFAULT_VALUE);
		ws.set(30589, false);
		ws.set(30590, CGHUtil.getProperty("LOH", true));
		// read as the triploid check by SNPCNStep and as "use the cache of absolute CN compute" by
		// AbsoluteCN_Chr_Autosomes
		ws.set(31749, true);
		ws.set(21185, CGHUtil.APPLICATION_CONTEXT_CYTOGENOMICS);
		ws.set(202, CGHUtil.getProperty("MOVING_AVERAGE_WINDOW", "0"));
		// Only a run from the first step clears the rerun keys and the two further slots; a rerun
		// keeps the changes its command left.
		if (startStepName == null || startStepName.isEmpty()) {
			for (int key : new int[] { CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW, CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO, CytoWorkspaceKeys.MANUAL_REASSIGN_CALL_STEP, 31794, 31795 }) {
				ws.remove(key);
			}
		}
		Object current = ws.get(CytoWorkspaceKeys.ABERRATION_RESULTS);
		// Existing results are kept and extended, so a rerun works on the arrays' earlier results;
		// anything else under the key is replaced with an empty collection.
		AberrationResults results = current instanceof AberrationResults ? (AberrationResults) current : new AberrationResults();
		for (MicroArrayInfo info : arrays) {
			IMicroArray array = info.getArray();
			// An array that already has a result keeps it; only arrays without one get a new
			// result named after the array.
			if (results.getResult(array.getId()) == null) {
				AberrationResult result = new ADTypeAberrationResult();
				result.setMicroArray(array);
				result.setSamples(new String[] { array.getName() });
				results.addResult(result);
			}
		}
		// Stored back even when reused, so after this call the key always holds an
		// AberrationResults.
		ws.set(CytoWorkspaceKeys.ABERRATION_RESULTS, results);
		return results;
	}

	private static void saveJob(WorkflowJob job) throws CGHException {
		// Uses the same entity and property as the rerun command does, so saving again overwrites
		// the job it stored.
		PersistenceManager.getReference().setValue(WorkflowJob.ENTITY, job.getId(), "", job, null);
	}
}
