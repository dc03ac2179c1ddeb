package com.telvizo.cgh.dal.entity;

import com.telvizo.snp.misc.SNPQCmetrics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The QC metrics stored with a record by its analysis, by metric name (Float values), with the
 * AOH percentage of each chromosome (keys "AOH_" + chromosome) and the ploidy scores (ploidy key ->
 * {score, min, max, average}).
 */
public class RecordQCMetrics implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String DERIVATIVE_LR_SPREAD_NORM = "DerivativeLR_Spread_Norm";
	public static final String DERIVATIVE_LR_SPREAD = "DerivativeLR_Spread";
	public static final String CALL_RATE = "SNP Call Rate";
	public static final String HETEROZYGOSITY = "Heterozygosity";
	public static final String SEPARABILITY = "Separability";
	public static final String DIPLOID_GOF = "Goodness of Fit (Diploid Region)";
	public static final String ABERRANT_GOF = "Goodness of Fit (Aberrant Region)";
	public static final String CALL_AMBIGUITY = "Call Ambiguity";
	public static final String CLONE_FRACTION = "Clonal Fraction";
	public static final String CALL_ACCURACY = "Call Accuracy";
	public static final String LOH_PERCENTAGE = "cnLOH Fraction";
	public static final String REFERENCE_CONCORDANCE = "Reference Correct";

	private final Map<String, Float> metrics = new HashMap<String, Float>();
	private Map<String, Double> aohPercentageMap;
	private Map<String, Double[]> ploidyScoresMap;

	/** The metric (a Float); null when it is not stored. */
	public Object getMetricValue(String metricName) {
		return metrics.get(metricName);
	}

	public void setMetricValue(String metricName, float value) {
		metrics.put(metricName, value);
	}

	/**
	 * Takes the metrics of the record's SNP analysis, each under its name; the derivative log ratio
	 * spread that analysis used is {@link #DERIVATIVE_LR_SPREAD}.
	 */
	public void setSNPQCmetrics(SNPQCmetrics snp) {
		setMetricValue(DERIVATIVE_LR_SPREAD, snp.getDlrs_gcfree());
		setMetricValue(CALL_RATE, snp.getCallRate());
		setMetricValue(HETEROZYGOSITY, snp.getProbeHetrozygosity());
		setMetricValue(SEPARABILITY, snp.getsep());
		setMetricValue(DIPLOID_GOF, snp.getfitError());
		setMetricValue(ABERRANT_GOF, snp.getFitErrorAbrReg());
		setMetricValue(CALL_AMBIGUITY, snp.getfit());
		setMetricValue(CLONE_FRACTION, snp.getCloneFraction());
		setMetricValue(CALL_ACCURACY, snp.getCallAccuracy());
		setMetricValue(LOH_PERCENTAGE, snp.getLohPercentage());
		setMetricValue(REFERENCE_CONCORDANCE, snp.getReferenceConcordance());
	}

	private float get(String metricName) {
		Float value = metrics.get(metricName);
		return value == null ? Float.NaN : value.floatValue();
	}

	/** NaN when not stored. */
	public double getDerivative_LRSpread_Norm() {
		return get(DERIVATIVE_LR_SPREAD_NORM);
	}

	public float getCallrate() {
		return get(CALL_RATE);
	}

	public float getHetrozygosity() {
		return get(HETEROZYGOSITY);
	}

	public float getSeperability() {
		return get(SEPARABILITY);
	}

	public float getDiploidGOF() {
		return get(DIPLOID_GOF);
	}

	public float getAberrantGOF() {
		return get(ABERRANT_GOF);
	}

	public float getCalAmbiguity() {
		return get(CALL_AMBIGUITY);
	}

	public float getCloneFraction() {
		return get(CLONE_FRACTION);
	}

	public float getCallAccuracy() {
		return get(CALL_ACCURACY);
	}

	public float getLohPercentage() {
		return get(LOH_PERCENTAGE);
	}

	public float getReferenceConcordance() {
		return get(REFERENCE_CONCORDANCE);
	}

	public Map<String, Double> getAOHPercentageMap() {
		return aohPercentageMap;
	}

	public Map<String, Double[]> getPloidyScoresMap() {
		return ploidyScoresMap;
	}

	public void setPloidyScoresMap(Map<String, Double[]> ploidyScoresMap) {
		this.ploidyScoresMap = ploidyScoresMap;
	}
}
