/*
 * Holds one set of CGH + SNP analysis settings. The constructor reads the GC, replicate,
 * centralization and ASCN values from the program settings, and those stay fixed. The ASCN
 * reassignment flag, the feature and design filters and the probe id list versions keep their
 * defaults. equals compares every setting, filter conditions through sameConditions, and
 * DiploidCentralizers relies on it to find a centralization by condition.
 */
package com.telvizo.cgh.dal.entity;

import com.telvizo.cgh.util.CGHUtil;

import java.util.Objects;

/**
 * The analysis settings of a CGH + SNP experiment: GC correction, replicate combining, diploid
 * centralization, allele-specific copy number and the probe filters. A new condition takes its
 * values from the settings (GC_CORRECTION, GC_WINDOW_SIZE, INTRA_ARRAY_REPLICATES,
 * DIPLOID_CENTRALIZATION, CENTRALIZATION_THRESHOLD, CENTRALIZATION_BIN_SIZE, ASCN); the filters
 * start off. Two conditions are equal when all their settings are.
 */
public class ExperimentalConditionCGH extends AbstractExperimentalCondition {
	private static final long serialVersionUID = 1L;

	private final boolean gcCorrectionFlag;
	private final String gcCorrectionWinSize;
	private final boolean centralizationFlag;
	private final double centralizationThresh;
	private final int centralizationBinSize;
	private final boolean ascnFlag;
	private boolean ascnManuallyReassignFlag;
	private boolean featureFilterFlag;
	/**
	 * Filter ids and versions start as empty text and filter conditions as null, which is why
	 * equals compares conditions through the null-safe sameConditions.
	 */
	private String featureFilterId = "";
	private Conditions featureFilterCon;
	private boolean featureFilterInclude;
	private boolean desFilterFlag;
	private String desFilterId = "";
	private Conditions desFilterCon;
	private boolean desFilterInclude;
	private String probeIdListVersions = "";

	public ExperimentalConditionCGH() {
		gcCorrectionFlag = CGHUtil.getProperty("GC_CORRECTION", true);
		gcCorrectionWinSize = CGHUtil.getProperty("GC_WINDOW_SIZE", "2kb");
		intraArrayFlag = CGHUtil.getProperty("INTRA_ARRAY_REPLICATES", true);
		centralizationFlag = CGHUtil.getProperty("DIPLOID_CENTRALIZATION", true);
		// The threshold and bin size are read as text and then parsed, so a non-numeric setting
		// makes the constructor throw NumberFormatException.
		centralizationThresh = Double.parseDouble(CGHUtil.getProperty("CENTRALIZATION_THRESHOLD", "6.0"));
		centralizationBinSize = Integer.parseInt(CGHUtil.getProperty("CENTRALIZATION_BIN_SIZE", "10"));
		ascnFlag = CGHUtil.getProperty("ASCN", true);
	}

	public boolean getGcCorrectionFlag() {
		return gcCorrectionFlag;
	}

	public String getGcCorrectionWinSize() {
		return gcCorrectionWinSize;
	}

	public boolean isCentralizationFlag() {
		return centralizationFlag;
	}

	public double getCentralizationThresh() {
		return centralizationThresh;
	}

	public int getCentralizationBinSize() {
		return centralizationBinSize;
	}

	public boolean getAscnFlag() {
		return ascnFlag;
	}

	public boolean getAscnManuallyReassignFlag() {
		return ascnManuallyReassignFlag;
	}

	public boolean getFeatureFilterFlag() {
		return featureFilterFlag;
	}

	public String getFeatureFilterId() {
		return featureFilterId;
	}

	public Conditions getFeatureFilterCon() {
		return featureFilterCon;
	}

	public boolean isFeatureFilterInclude() {
		return featureFilterInclude;
	}

	public boolean getDesFilterFlag() {
		return desFilterFlag;
	}

	public String getDesFilterId() {
		return desFilterId;
	}

	public Conditions getDesFilterCon() {
		return desFilterCon;
	}

	public boolean isDesFilterInclude() {
		return desFilterInclude;
	}

	/** The versions of the probe id lists the design filter was made from. */
	public String getProbeIdListVersions() {
		return probeIdListVersions;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExperimentalConditionCGH)) {
			return false;
		}
		ExperimentalConditionCGH c = (ExperimentalConditionCGH) o;
		// Every field takes part, including the filters, so two conditions built from the same
		// settings are equal unless a filter differs.
		return intraArrayFlag == c.intraArrayFlag && gcCorrectionFlag == c.gcCorrectionFlag
				&& Objects.equals(gcCorrectionWinSize, c.gcCorrectionWinSize) && centralizationFlag == c.centralizationFlag
				&& centralizationThresh == c.centralizationThresh && centralizationBinSize == c.centralizationBinSize
				&& ascnFlag == c.ascnFlag && ascnManuallyReassignFlag == c.ascnManuallyReassignFlag
				&& featureFilterFlag == c.featureFilterFlag && Objects.equals(featureFilterId, c.featureFilterId)
				&& sameConditions(featureFilterCon, c.featureFilterCon) && featureFilterInclude == c.featureFilterInclude
				&& desFilterFlag == c.desFilterFlag && Objects.equals(desFilterId, c.desFilterId)
				&& sameConditions(desFilterCon, c.desFilterCon) && desFilterInclude == c.desFilterInclude
				&& Objects.equals(probeIdListVersions, c.probeIdListVersions);
	}

	@Override
	public int hashCode() {
		// Hashes only the fields set in the constructor, a subset of those equals compares. Equal
		// conditions therefore always hash alike, while conditions that differ only in filters
		// share a hash.
		return Objects.hash(intraArrayFlag, gcCorrectionFlag, gcCorrectionWinSize, centralizationFlag, centralizationThresh,
				centralizationBinSize, ascnFlag);
	}
}
