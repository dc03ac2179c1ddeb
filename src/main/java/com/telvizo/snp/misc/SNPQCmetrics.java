/*
 * A mutable holder of per-array quality numbers in which each field has its own setter, no field
 * is derived from another, and no method validates anything, so any float, NaN included, is stored
 * as given. Instances carry no synchronisation and can go through Java serialization whole, the
 * refUncut array included.
 */
package com.telvizo.snp.misc;

import java.io.Serializable;

/**
 * The SNP QC metrics of an array, set by the SNP analysis steps as they compute them and shown in
 * the QC metrics table. A metric not computed yet is 0.
 */
public class SNPQCmetrics implements Serializable {
	/**
	 * A fixed serialVersionUID lets streams written before a compatible field change still
	 * deserialize; changing this value rejects them.
	 */
	private static final long serialVersionUID = 1L;

	/** The fraction of SNPs given a call ("SNP Call Rate"). */
	private float callRate;
	/** The fraction of the called SNPs whose call is confident. */
	private float callFraction;
	/** "Heterozygosity": the fraction of heterozygous SNPs. */
	private float probeHetrozygosity;
	/** "Separability" of the SNP signal classes. */
	private float sep;
	/** "Goodness of Fit (Diploid Region)". */
	private float fitError;
	/** "Goodness of Fit (Aberrant Region)". */
	private float fitErrorAbrReg;
	/** "Call Ambiguity". */
	private float fit;
	/** "Clonal Fraction". */
	private float cloneFraction;
	/** "Call Accuracy": the share of calls agreeing with the genotype reference. */
	private float callAccuracy;
	/** "cnLOH Fraction": the fraction of the genome in copy-neutral LOH. */
	private float lohPercentage;
	/** "Reference Correct": the concordance of the array with its genotype reference. */
	private float referenceConcordance;
	/** The slope of the copy-number model (linear ratio per copy). */
	private float netLRSlope;
	/** The derivative log ratio spread after GC correction. */
	private float dlrs_gcfree;
	/** Per SNP, the uncut allele count of the genotype reference. */
	private int[] refUncut;

	public SNPQCmetrics() {
	}

	public float getCallRate() {
		return callRate;
	}

	/**
	 * Setters store the value as is, so the 0 of an unset metric cannot be told apart from a
	 * computed 0.
	 */
	public void setCallRate(float callRate) {
		this.callRate = callRate;
	}

	public float getCallFraction() {
		return callFraction;
	}

	public void setCallFraction(float callFraction) {
		this.callFraction = callFraction;
	}

	public float getProbeHetrozygosity() {
		return probeHetrozygosity;
	}

	public void setProbeHetrozygosity(float probeHetrozygosity) {
		this.probeHetrozygosity = probeHetrozygosity;
	}

	public float getsep() {
		return sep;
	}

	public void setsep(float sep) {
		this.sep = sep;
	}

	public float getfitError() {
		return fitError;
	}

	public void setfitError(float fitError) {
		this.fitError = fitError;
	}

	public float getFitErrorAbrReg() {
		return fitErrorAbrReg;
	}

	public void setFitErrorAbrReg(float fitErrorAbrReg) {
		this.fitErrorAbrReg = fitErrorAbrReg;
	}

	public float getfit() {
		return fit;
	}

	public void setfit(float fit) {
		this.fit = fit;
	}

	public float getCloneFraction() {
		return cloneFraction;
	}

	public void setCloneFraction(float cloneFraction) {
		this.cloneFraction = cloneFraction;
	}

	public float getCallAccuracy() {
		return callAccuracy;
	}

	public void setCallAccuracy(float callAccuracy) {
		this.callAccuracy = callAccuracy;
	}

	public float getLohPercentage() {
		return lohPercentage;
	}

	public void setLohPercentage(float lohPercentage) {
		this.lohPercentage = lohPercentage;
	}

	public float getReferenceConcordance() {
		return referenceConcordance;
	}

	public void setReferenceConcordance(float referenceConcordance) {
		this.referenceConcordance = referenceConcordance;
	}

	public void setNetLRSlope(float netLRSlope) {
		this.netLRSlope = netLRSlope;
	}

	public float getDlrs_gcfree() {
		return dlrs_gcfree;
	}

	public void setDlrs_gcfree(float dlrs_gcfree) {
		this.dlrs_gcfree = dlrs_gcfree;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later changes to that array show here;
	 * passing null returns the field to its unset state.
	 */
	public void setRefUncut(int[] refUncut) {
		this.refUncut = refUncut;
	}
}
