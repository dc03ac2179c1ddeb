package com.telvizo.cgh.dal.entity;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.misc.SNPQCmetrics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A record: one array as the triage lists it, with how its data is normalized, its analysis
 * settings, and what its analysis stores on it (QC metrics, per-SNP copy numbers and genotypes,
 * the workflow job that made it, its check-out and sign-out state).
 */
public class Record implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The entity name records are kept under in the PersistenceManager. */
	public static final String ENTITY = "Record";

	private final String recordId;
	private final IMicroArray microArray;
	private final RecordNormalization recordNormalization;
	private final RecordAnalysisSettings analysisSettings = new RecordAnalysisSettings();
	private final Map<String, String> properties = new HashMap<String, String>();
	private final Map<String, float[]> cnForChromosomes = new HashMap<String, float[]>();
	private final Map<String, List<String>> ascnGenotypes = new HashMap<String, List<String>>();
	private RecordQCMetrics qcMetrics;
	private String workflowJobId;
	private boolean checkOut;
	private boolean checkOutByCurrentUser;
	private boolean signOut;
	private boolean virtualDiploid;

	public Record(String recordId, IMicroArray microArray, RecordNormalization recordNormalization) {
		this.recordId = recordId;
		this.microArray = microArray;
		this.recordNormalization = recordNormalization;
	}

	public String getRecordId() {
		return recordId;
	}

	public String getArrayID() {
		return microArray.getId();
	}

	public IMicroArray getMicroArray() {
		return microArray;
	}

	/** The array the record was made from. */
	public IMicroArray getOriginalMicroArrayInstance() {
		return microArray;
	}

	public RecordNormalization getRecordNormalization() {
		return recordNormalization;
	}

	public RecordAnalysisSettings getAnalysisSettings() {
		return analysisSettings;
	}

	/** The record's properties, such as "Protocol" and "Workflow". */
	public Map<String, String> getProperties() {
		return properties;
	}

	/** The chromosome names of the record's design, in design order. */
	public String[] getChrNames() {
		return microArray.getDesign().chrNames();
	}

	/** The 0-based index of the chromosome in {@link #getChrNames()}; -1 when it is not there. */
	public int getChromosomeIndex(String chrName) {
		return Arrays.asList(getChrNames()).indexOf(chrName);
	}

	/** The name of the chromosome with this 1-based number in {@link #getChrNames()}. */
	public String getChrname(int chrNumber) {
		return getChrNames()[chrNumber - 1];
	}

	/**
	 * The QC metrics its analysis stored, with what the SNP workflow left on the record's aberration
	 * result: the ploidy scores and the current metrics of its SNP result; null when there are
	 * neither.
	 */
	public RecordQCMetrics getQCMetrics() {
		AberrationResult result = getAberrationResult();
		if (result != null) {
			if (qcMetrics == null) {
				qcMetrics = new RecordQCMetrics();
			}
			qcMetrics.setPloidyScoresMap(result.getPloidyScores());
			SNPQCmetrics snpMetrics = result.getSnpResult() == null ? null : result.getSnpResult().getQcMetrics();
			if (snpMetrics != null) {
				qcMetrics.setSNPQCmetrics(snpMetrics);
			}
		}
		return qcMetrics;
	}

	/** The id of the workflow job that made the record's results; null before. */
	public String getWorkflowJobId() {
		return workflowJobId;
	}

	public void setWorkflowJobId(String workflowJobId) {
		this.workflowJobId = workflowJobId;
	}

	public boolean isCheckOut() {
		return checkOut;
	}

	public boolean isCheckOutByCurrentUser() {
		return checkOutByCurrentUser;
	}

	public void setCheckOut(boolean checkOut, boolean byCurrentUser) {
		this.checkOut = checkOut;
		this.checkOutByCurrentUser = checkOut && byCurrentUser;
	}

	public boolean isSignOut() {
		return signOut;
	}

	public boolean isVirtualDiploid() {
		return virtualDiploid;
	}

	public void setVirtualDiploid(boolean virtualDiploid) {
		this.virtualDiploid = virtualDiploid;
	}

	/**
	 * The aberration result the workflow stored for the record's array (among the aberration
	 * results in the WorkSpace); null when there is none.
	 */
	public AberrationResult getAberrationResult() {
		return (AberrationResult) CytoUtil.getCurrentAberrationResultByMicroArray(getArrayID());
	}

	/** The SNP result of the record's aberration result; null when there is none. */
	private SNPResult getSNPResult() {
		AberrationResult result = getAberrationResult();
		return result == null ? null : result.getSnpResult();
	}

	/** The copy-number assigner of the record's SNP analysis; null when there is none. */
	public IAssigner getCNAssigner() {
		SNPResult snpResult = getSNPResult();
		return snpResult == null ? null : snpResult.getCNAssigner();
	}

	/**
	 * The per-SNP copy numbers of a chromosome its analysis stored (the allele-specific copy
	 * numbers of its SNP result when none were set on the record); null when none.
	 */
	public float[] get_CN_ForChromosomes(String chrName) {
		float[] copyNumbers = cnForChromosomes.get(chrName);
		SNPResult snpResult = copyNumbers == null ? getSNPResult() : null;
		return snpResult == null ? copyNumbers : snpResult.get_CN_ForChromosomes(chrName, true);
	}

	public void set_CN_ForChromosomes(String chrName, float[] copyNumbers) {
		cnForChromosomes.put(chrName, copyNumbers);
	}

	/**
	 * The per-SNP genotypes of a chromosome its analysis stored, aligned with the copy numbers (those
	 * of its SNP result when none were set on the record); null when none.
	 */
	public List get_ASCN_Genotypes(String chrName) {
		List genotypes = ascnGenotypes.get(chrName);
		SNPResult snpResult = genotypes == null ? getSNPResult() : null;
		return snpResult == null ? genotypes : snpResult.get_ASCN_Genotypes(chrName);
	}

	public void set_ASCN_Genotypes(String chrName, List<String> genotypes) {
		ascnGenotypes.put(chrName, genotypes);
	}

	/** True when the record's SNP analysis stored genotypes or its aberration result has an SNP result. */
	public boolean isSNPResultAvailable() {
		return !ascnGenotypes.isEmpty() || getSNPResult() != null;
	}
}
