/*
 * Stores what the SNP steps compute for one array, mostly in maps keyed by chromosome name, and
 * tracks the analysis versions. Getters return the stored objects themselves, so callers share
 * them, and setters replace entries rather than merge. setCurrent*Version() picks a number above
 * both the current and the stored version, and setActualASCNVersion also records the genotype
 * reference in use, so comparing that with getGenotypeReferenceId shows whether the reference
 * changed since. flush empties all computed data but leaves the ids, versions, array and combined
 * flag.
 */
package com.telvizo.cgh.algorithm;

import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.misc.SNPQCmetrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SNP analysis result of one array, kept with its aberration result (its id is "SNP#" followed
 * by the aberration result id). Per chromosome name it holds what the SNP steps compute: the
 * absolute (total) copy number, the allele-specific copy number and its call value, for autosomes,
 * sex chromosomes and the pseudo-autosomal regions apart; the copy-number segments; the SNP ids;
 * the genotype calls; the LOH intervals and the SNP-to-probe map of the LOH step. It also holds
 * the copy-number assigner, the fits, the QC metrics and the versions of the ASCN and LOH
 * analyses: the current version and the version of the analysis stored (-1 when unset).
 * <p>
 * Per-SNP arrays of a chromosome are aligned with its SNP id list. Getters give null for a
 * chromosome with nothing stored.
 */
public class SNPResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String resultId;
	private String arrayID;
	private String designId;
	private String genotypeReferenceId;
	/** The genotype reference of the analysis stored (the one in place when its version was recorded). */
	private String actualGenotypeReferenceId;
	private boolean combinedArray;
	/**
	 * Transient: not serialized, so a copy read back has no array until setMicroArray is called.
	 */
	private transient IMicroArray microArray;

	/**
	 * -1 marks a version not yet set; each pair compares a current version with the version of the
	 * analysis stored.
	 */
	private int currentASCNVersion = -1;
	private int actualASCNVersion = -1;
	private int currentLOHVersion = -1;
	private int actualLOHVersion = -1;

	private SNPQCmetrics qcMetrics;
	private IAssigner cnAssigner;
	/**
	 * 0 until set_refCorrectLRValue is called, and again after flush.
	 */
	private float refCorrectLRValue;
	private HashMap<String, Object> cghFit;
	private HashMap snpFit;
	private final HashMap<String, GaussParams[]> gaussParams = new HashMap<String, GaussParams[]>();
	private Map<String, Float> cnMaxForScale;

	/**
	 * Not final, because setSNPIdsPerChrMap and flush replace the whole table.
	 */
	private Hashtable<String, List<String>> snpIdsPerChr = new Hashtable<String, List<String>>();
	private final HashMap<String, float[]> ascnCNAutosomes = new HashMap<String, float[]>();
	private final HashMap<String, float[]> ascnCNSexChromosomes = new HashMap<String, float[]>();
	/**
	 * Pseudo-autosomal copy numbers and values go to their own maps, so one chromosome name can
	 * hold both a sex-chromosome array and a pseudo-autosomal array.
	 */
	private final HashMap<String, float[]> ascnCNPseudoAutosomes = new HashMap<String, float[]>();
	private final HashMap<String, float[]> ascnValueAutosomes = new HashMap<String, float[]>();
	private final HashMap<String, float[]> ascnValueSexChromosomes = new HashMap<String, float[]>();
	private final HashMap<String, float[]> ascnValuePseudoAutosomes = new HashMap<String, float[]>();
	/** The absolute copy number of autosomes and sex chromosomes alike, by chromosome name. */
	private final HashMap<String, float[]> absCN = new HashMap<String, float[]>();
	private final HashMap<String, float[]> absCNPseudoAutosomes = new HashMap<String, float[]>();
	private final HashMap<String, List<Interval>> absCNIntervals = new HashMap<String, List<Interval>>();
	private final HashMap<String, ArrayList<String>> ascnGenotypes = new HashMap<String, ArrayList<String>>();
	private final HashMap<String, List<Interval>> lohIntervals = new HashMap<String, List<Interval>>();
	/**
	 * chromosome name -> (SNP id -> probe indexes).
	 */
	private final HashMap<String, Hashtable<String, List<Integer>>> lohPerSNPid = new HashMap<String, Hashtable<String, List<Integer>>>();

	/**
	 * The id is fixed for the result's life; all versions start unset.
	 */
	public SNPResult(String resultId) {
		this.resultId = resultId;
	}

	public String getResultId() {
		return resultId;
	}

	public String getArrayID() {
		return arrayID;
	}

	public void setArrayID(String arrayID) {
		this.arrayID = arrayID;
	}

	public void setDesignId(String designId) {
		this.designId = designId;
	}

	public String getGenotypeReferenceId() {
		return genotypeReferenceId;
	}

	public void setGenotypeReferenceId(String genotypeReferenceId) {
		this.genotypeReferenceId = genotypeReferenceId;
	}

	/** The genotype reference id of the ASCN analysis stored; null before one is stored. */
	public String getActualGenotypeReferenceId() {
		return actualGenotypeReferenceId;
	}

	public void setCombinedArray(boolean combinedArray) {
		this.combinedArray = combinedArray;
	}

	/** The array; null when not set (it is not kept in copies). */
	public IMicroArray getMicroArray() {
		return microArray;
	}

	public void setMicroArray(IMicroArray microArray) {
		this.microArray = microArray;
	}

	// ---------------------------------------------------------------- versions

	public int getCurrentASCNVersion() {
		return currentASCNVersion;
	}

	/** Gives the ASCN analysis a new current version, above every version it had. */
	public void setCurrentASCNVersion() {
		// Example: current -1 and stored 3 give max(max(-1, 3), 0) + 1 = 4; with both unset the
		// result is 1, so numbering starts at 1.
		currentASCNVersion = Math.max(Math.max(currentASCNVersion, actualASCNVersion), 0) + 1;
	}

	/**
	 * Sets the number as given, with no check against the stored version.
	 */
	public void setCurrentASCNVersion(int version) {
		currentASCNVersion = version;
	}

	public int getActualASCNVersion() {
		return actualASCNVersion;
	}

	/** Records the version of the ASCN analysis stored, made with the current genotype reference. */
	public void setActualASCNVersion(int version) {
		actualASCNVersion = version;
		// Copies the reference in use now; a later setGenotypeReferenceId leaves this copy alone,
		// so the two differ once the reference changes after storing.
		actualGenotypeReferenceId = genotypeReferenceId;
	}

	public int getCurrentLOHVersion() {
		return currentLOHVersion;
	}

	/** Gives the LOH analysis a new current version, above every version it had. */
	public void setCurrentLOHVersion() {
		// Numbered the same way as the ASCN version, but setActualLOHVersion records no genotype
		// reference.
		currentLOHVersion = Math.max(Math.max(currentLOHVersion, actualLOHVersion), 0) + 1;
	}

	public void setCurrentLOHVersion(int version) {
		currentLOHVersion = version;
	}

	public int getActualLOHVersion() {
		return actualLOHVersion;
	}

	public void setActualLOHVersion(int version) {
		// Records the stored LOH version as given; nothing else changes.
		actualLOHVersion = version;
	}

	// ---------------------------------------------------------------- model, fits, metrics

	/** The QC metrics; null before a step stores them. */
	public SNPQCmetrics getQcMetrics() {
		return qcMetrics;
	}

	public void setQcMetrics(SNPQCmetrics qcMetrics) {
		this.qcMetrics = qcMetrics;
	}

	/** The total copy-number assigner of the array; null before the copy-number step. */
	public IAssigner getCNAssigner() {
		return cnAssigner;
	}

	public void setCNAssigner(IAssigner cnAssigner) {
		this.cnAssigner = cnAssigner;
	}

	/** The log ratio correction of a single-copy X found by the SNP copy-number step. */
	public float get_refCorrectLRValue() {
		return refCorrectLRValue;
	}

	public void set_refCorrectLRValue(float refCorrectLRValue) {
		this.refCorrectLRValue = refCorrectLRValue;
	}

	/** The diagnostics of the CGH copy-number fit; null before the fit. */
	public HashMap<String, Object> getCGHFit() {
		return cghFit;
	}

	/** The diagnostics of the CGH copy-number fit (distribution, fits, peaks). */
	public void setCGHFit(HashMap<String, Object> cghFit) {
		this.cghFit = cghFit;
	}

	/** The diagnostics of the SNP fit; null before the fit. */
	public HashMap getSNPFit() {
		return snpFit;
	}

	/** The diagnostics of the SNP fit. */
	public void setSNPFit(HashMap snpFit) {
		this.snpFit = snpFit;
	}

	/** Keeps a set of fitted Gaussians under its key ("cgh", "snp", "signal_0", "signal_1"). */
	public void set_GAUSS_PARAM(String key, GaussParams[] params) {
		// Replaces any set already kept under the same key.
		gaussParams.put(key, params);
	}

	/** Per chromosome the largest copy number, for the scale of plots. */
	public void set_CN_Max_For_Scale(Map<String, Float> cnMaxForScale) {
		this.cnMaxForScale = cnMaxForScale;
	}

	// ---------------------------------------------------------------- per chromosome

	/** Chromosome name -> the ids of its SNPs, in the order of the per-SNP arrays; never null. */
	public Hashtable<String, List<String>> getSNPIdsPerChrMap() {
		// The live table: changes made through it change the result until flush or the setter
		// replaces the table.
		return snpIdsPerChr;
	}

	public void setSNPIdsPerChrMap(Hashtable<String, ? extends List<String>> snpIdsPerChr) {
		// Copies the table but not the lists in it; as a Hashtable it throws NullPointerException
		// on a null map, key or value.
		this.snpIdsPerChr = new Hashtable<String, List<String>>(snpIdsPerChr);
	}

	/** The allele-specific copy number (uncut allele copies) of each SNP of an autosome; NaN = no call. */
	public float[] get_ASCN_CN_Autosomes(String chrName) {
		return ascnCNAutosomes.get(chrName);
	}

	public void set_ASCN_CN_Autosomomes(float[] values, String chrName) {
		ascnCNAutosomes.put(chrName, values);
	}

	public float[] get_ASCN_CN_Sex_Chromosomes(String chrName) {
		// The allele-specific copy numbers of a sex chromosome, aligned with its SNP id list; null
		// when none are stored.
		return ascnCNSexChromosomes.get(chrName);
	}

	public void set_ASCN_CN_Sex_Chromosomes(float[] values, String chrName) {
		ascnCNSexChromosomes.put(chrName, values);
	}

	public void set_ASCN_CN_Pseudo_Autosomes(float[] values, String chrName) {
		ascnCNPseudoAutosomes.put(chrName, values);
	}

	/** The call value that goes with each allele-specific copy number of an autosome. */
	public float[] get_ASCN_VALUE_Autosomes(String chrName) {
		return ascnValueAutosomes.get(chrName);
	}

	public void set_ASCN_VALUE_Autosomomes(float[] values, String chrName) {
		ascnValueAutosomes.put(chrName, values);
	}

	public float[] get_ASCN_VALUE_Sex_Chromosomes(String chrName) {
		// The call values that go with the sex-chromosome allele-specific copy numbers; null when
		// none are stored.
		return ascnValueSexChromosomes.get(chrName);
	}

	public void set_ASCN_VALUE_Sex_Chromosomes(float[] values, String chrName) {
		ascnValueSexChromosomes.put(chrName, values);
	}

	public void set_ASCN_VALUE_Pseudo_Autosomes(float[] values, String chrName) {
		ascnValuePseudoAutosomes.put(chrName, values);
	}

	/** The absolute (total) copy number of an autosome, per probe or, once resolved, per SNP. */
	public float[] get_AbsCN_Autosomes(String chrName) {
		return absCN.get(chrName);
	}

	public void set_AbsCN_Autosomes(float[] values, String chrName) {
		absCN.put(chrName, values);
	}

	/** The absolute copy number of a sex chromosome; the same store as that of the autosomes. */
	public float[] get_AbsCN_Sex_Chromosomes(String chrName) {
		// Sex-chromosome and autosome absolute copy numbers share one map, so setting either for a
		// name overwrites the other for that name.
		return absCN.get(chrName);
	}

	public void set_AbsCN_Sex_Chromosomes(float[] values, String chrName) {
		absCN.put(chrName, values);
	}

	public void set_AbsCN_Pseudo_Autosomes(float[] values, String chrName) {
		absCNPseudoAutosomes.put(chrName, values);
	}

	/**
	 * The copy number of each SNP of the chromosome: with alleleSpecific the allele-specific copy
	 * number (uncut allele copies), otherwise the total copy number. The allele-specific copy
	 * numbers of chrX and chrY are read from the sex-chromosome store, the others from the autosome
	 * store; null when nothing is stored.
	 */
	public float[] get_CN_ForChromosomes(String chrName, boolean alleleSpecific) {
		if (!alleleSpecific) {
			// Total copy numbers sit in one store for all chromosomes, so no sex-chromosome check
			// is needed.
			return absCN.get(chrName);
		}
		// The names are matched ignoring case, so "ChrX" counts as a sex chromosome, but a name
		// like "X" falls to the autosome store.
		boolean sexChromosome = chrName.equalsIgnoreCase("chrX") || chrName.equalsIgnoreCase("chrY");
		return (sexChromosome ? ascnCNSexChromosomes : ascnCNAutosomes).get(chrName);
	}

	/** The copy-number segments of the chromosome; null when none are stored. */
	public List<Interval> get_AbsCN_IntervalWithCN(String chrName) {
		return absCNIntervals.get(chrName);
	}

	public void set_AbsCN_IntervalWithCN(List<Interval> intervals, String chrName) {
		// The list is kept as given, not copied, unlike the genotype calls.
		absCNIntervals.put(chrName, intervals);
	}

	/** The genotype call of each SNP of the chromosome ("NN" = no call); null when none are stored. */
	public ArrayList get_ASCN_Genotypes(String chrName) {
		// The list is typed raw; its elements are the Strings stored by set_ASCN_Genotypes.
		return ascnGenotypes.get(chrName);
	}

	public void set_ASCN_Genotypes(List<String> genotypes, String chrName) {
		// Copied into a new ArrayList, so later changes to the caller's list do not reach the
		// result; a null list is stored as null and keeps the key.
		ascnGenotypes.put(chrName, genotypes == null ? null : new ArrayList<String>(genotypes));
	}

	/** The LOH intervals (LOHInterval) found on the chromosome; null when none are stored. */
	public List<Interval> get_LOH_Interval(String chrName) {
		return lohIntervals.get(chrName);
	}

	public void set_LOH_Interval(String chrName, List<Interval> intervals) {
		lohIntervals.put(chrName, intervals);
	}

	/** SNP id -> the indexes of the copy-number probes nearest to it; null when none is stored. */
	public Hashtable<String, List<Integer>> get_LOH_perSNPid(String chrName) {
		return lohPerSNPid.get(chrName);
	}

	/**
	 * Kept as given, so the table passed in stays shared with the caller.
	 */
	public void set_LOH_perSNPid(String chrName, Hashtable<String, List<Integer>> snpToProbes) {
		lohPerSNPid.put(chrName, snpToProbes);
	}

	/** Drops everything computed (copy numbers, calls, segments, fits, model and metrics), keeping the ids and versions. */
	public void flush() {
		qcMetrics = null;
		cnAssigner = null;
		refCorrectLRValue = 0;
		cghFit = null;
		snpFit = null;
		gaussParams.clear();
		cnMaxForScale = null;
		// A new table instead of clear(), so a table handed out earlier by getSNPIdsPerChrMap
		// keeps its content.
		snpIdsPerChr = new Hashtable<String, List<String>>();
		// The final maps are cleared in place; arrays and lists obtained from them earlier stay
		// intact with whoever holds them.
		ascnCNAutosomes.clear();
		ascnCNSexChromosomes.clear();
		ascnCNPseudoAutosomes.clear();
		ascnValueAutosomes.clear();
		ascnValueSexChromosomes.clear();
		ascnValuePseudoAutosomes.clear();
		absCN.clear();
		absCNPseudoAutosomes.clear();
		absCNIntervals.clear();
		ascnGenotypes.clear();
		lohIntervals.clear();
		lohPerSNPid.clear();
	}
}
