package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.dal.entity.WorkflowJob;
import com.telvizo.cgh.dal.persistence.DataFolderImporter;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.misc.SNPQCmetrics;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records of the example data folder made to look processed by the SNP workflow: the copy-number
 * assigner computed on the record's (median-smoothed) autosomal log ratios, kept with an SNP result
 * on the array's aberration result in the WorkSpace, its QC metrics, and the workflow job that
 * made them.
 */
class ProcessedRecords {
	private static List<Record> records;

	/** The example folder's records, imported once; with ploidyScores the records' settings turn the ploidy score on. */
	static synchronized List<Record> importExample(boolean ploidyScores) throws Exception {
		if (records == null) {
			String setting = System.getProperty("PLOIDY_SCORE_STATUS");
			System.setProperty("PLOIDY_SCORE_STATUS", ploidyScores ? "ON" : "OFF");
			try {
				records = DataFolderImporter.importFolder(new File(System.getProperty("basedir", "."), "examples/example_data"));
			} finally {
				if (setting == null) {
					System.clearProperty("PLOIDY_SCORE_STATUS");
				} else {
					System.setProperty("PLOIDY_SCORE_STATUS", setting);
				}
			}
		}
		return records;
	}

	/** Makes the record processed, as the SNP workflow job jobName leaves it. */
	static void process(Record record, String jobName) throws Exception {
		ArrayList<Float> values = new ArrayList<Float>();
		for (String chrName : record.getChrNames()) {
			if (chrName.equalsIgnoreCase("chrX") || chrName.equalsIgnoreCase("chrY")) {
				continue;
			}
			float[] logRatios = record.getMicroArray().getLogRatios(chrName, record.getRecordNormalization());
			for (int i = 0; i < logRatios.length; i++) {
				float[] window = Arrays.copyOfRange(logRatios, Math.max(0, i - 4), Math.min(logRatios.length, i + 5));
				Arrays.sort(window);
				values.add(window[window.length / 2]);
			}
		}
		float[] autosomal = new float[values.size()];
		for (int i = 0; i < autosomal.length; i++) {
			autosomal[i] = values.get(i);
		}
		PloidyCNAssignerCancer assigner = new PloidyCNAssignerCancer(IAssigner.REF_CORRECT, IAssigner.MAX_ITERATIONS,
				IAssigner.MIN_ANEUPLOID_FRAC);
		assigner.compute(autosomal, IAssigner.MAX_NUM_PEAKS, IAssigner.MAX_PEAKFINDER_ITERATIONS, IAssigner.CLONE_LIMIT);

		SNPQCmetrics snpQC = new SNPQCmetrics();
		snpQC.setCallRate(0.98f);
		snpQC.setProbeHetrozygosity(0.31f);
		snpQC.setsep(0.9f);
		snpQC.setfitError(0.05f);
		SNPResult snpResult = new SNPResult("SNP_" + record.getArrayID());
		snpResult.setArrayID(record.getArrayID());
		snpResult.setCNAssigner(assigner);
		snpResult.setQcMetrics(snpQC);
		snpResult.setCGHFit(assigner.diagnose());
		ADTypeAberrationResult aberrationResult = new ADTypeAberrationResult();
		aberrationResult.setArrayID(record.getArrayID());
		aberrationResult.setSnpResult(snpResult);
		WorkSpace ws = WorkSpace.getInstance();
		AberrationResults results = (AberrationResults) ws.get(CytoWorkspaceKeys.ABERRATION_RESULTS);
		if (results == null) {
			results = new AberrationResults();
			ws.set(CytoWorkspaceKeys.ABERRATION_RESULTS, results);
		}
		results.addResult(aberrationResult);

		RecordQCMetrics qc = new RecordQCMetrics();
		qc.setMetricValue(RecordQCMetrics.DERIVATIVE_LR_SPREAD_NORM, 0.12f);
		qc.setMetricValue("DerivativeLR_Spread", 0.17f);
		qc.setMetricValue("RestrictionControl", 0.8f);
		qc.setMetricValue(RecordQCMetrics.REFERENCE_CONCORDANCE, 0.97f);
		qc.setMetricValue(RecordQCMetrics.CALL_RATE, 0.98f);
		qc.setMetricValue(RecordQCMetrics.HETEROZYGOSITY, 0.31f);
		qc.setMetricValue(RecordQCMetrics.DIPLOID_GOF, 0.05f);
		qc.setMetricValue(RecordQCMetrics.SEPARABILITY, 0.9f);
		qc.setMetricValue(RecordQCMetrics.CALL_AMBIGUITY, 0.02f);
		qc.setMetricValue(RecordQCMetrics.CLONE_FRACTION, 0.85f);
		qc.setMetricValue(RecordQCMetrics.LOH_PERCENTAGE, 0.04f);
		Map<String, Double[]> ploidyScores = new HashMap<String, Double[]>();
		ploidyScores.put("UND", new Double[] { 0.1, 0.0, 0.2, 0.05 });
		ploidyScores.put("HAP", new Double[] { 0.05, 0.0, 0.1, 0.02 });
		ploidyScores.put("HYPER", new Double[] { 0.2, 0.1, 0.3, 0.1 });
		ploidyScores.put("HYPO", new Double[] { 0.6, 0.5, 0.7, 0.3 });
		ploidyScores.put("M_HYPO", new Double[] { 0.05, 0.0, 0.1, 0.02 });
		qc.setPloidyScoresMap(ploidyScores);
		record.setQCMetrics(qc);

		WorkflowJob job = new WorkflowJob("WFJ_" + record.getRecordId(), jobName);
		PersistenceManager pm = PersistenceManager.getReference();
		pm.setValue(WorkflowJob.ENTITY, job.getId(), "", job, null);
		pm.setValue(WorkflowJob.ENTITY, job.getId(), WorkflowJob.DNAX_WORKFLOW, "SNP", null);
		record.setWorkflowJobId(job.getId());
	}
}
