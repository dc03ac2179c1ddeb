package com.telvizo.cgh.dal.entity;

import com.telvizo.cgh.util.CGHUtil;

import java.io.Serializable;

/**
 * The analysis settings of a record: those of the workflow, read from the settings
 * (SNP_CN_STATUS, PLOIDY_SCORE_STATUS, CGH_GENOMIC_FILTER, LOH_GENOMIC_FILTER); "ON" or "OFF", a
 * genomic filter by its description.
 */
public class RecordAnalysisSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String snpCNStatus = CGHUtil.getProperty("SNP_CN_STATUS", "ON");
	private final String calculatePloidyScoreStatus = CGHUtil.getProperty("PLOIDY_SCORE_STATUS", "ON");
	private final GenomicFilterDetails cghGenomicFilterDetails = new GenomicFilterDetails(CGHUtil.getProperty("CGH_GENOMIC_FILTER", "OFF"));
	private final GenomicFilterDetails lohGenomicFilterDetails = new GenomicFilterDetails(CGHUtil.getProperty("LOH_GENOMIC_FILTER", "OFF"));

	public String getSnpCNStatus() {
		return snpCNStatus;
	}

	public String getCalculatePloidyScoreStatus() {
		return calculatePloidyScoreStatus;
	}

	public GenomicFilterDetails getCghGenomicFilterDetails() {
		return cghGenomicFilterDetails;
	}

	public GenomicFilterDetails getLohGenomicFilterDetails() {
		return lohGenomicFilterDetails;
	}
}
