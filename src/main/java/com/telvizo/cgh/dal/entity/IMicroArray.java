/*
 * Gives an array's identity, attributes, genotype references and per-chromosome probe data.
 * Callers pass a RecordNormalization, or a replicateOn flag, to pick the layout, with or without
 * replicates combined, and that layout must match the design data they line the values up with.
 * Multi-chromosome methods concatenate the per-chromosome results in the order of the names given.
 */
package com.telvizo.cgh.dal.entity;

import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.dna.result.Statistics;

/**
 * A microarray: one hybridization of a sample against a reference on a design. Per-probe data
 * comes chromosome by chromosome, in the design's probe order and in the layout of the record
 * normalization (replicates combined or not).
 */
public interface IMicroArray {

	/**
	 * The array's own id; it also keys the smoothed log ratios held by the persistence layer.
	 */
	String getId();

	String getName();

	/**
	 * The design whose probe rows and replicate groups lay out the array's data.
	 */
	Design getDesign();

	/**
	 * The id of the array's design.
	 */
	String getDesignIdentifier();

	/** An attribute of the array (a key=value line of its file); null when it has none. */
	String getAttribute(String name) throws CGHException;

	/** The name of the genotype reference of the array's reference DNA; null when none is named. */
	String getGenotypeReferenceName();

	/** The genotype reference named by {@link #getGenotypeReferenceName()}; null when not imported. */
	GenotypeReference getGenotypeReference();

	/** True when the sample on the red channel is itself a genotype reference. */
	boolean isGenotypeReferenceSetInRedSample();

	/**
	 * The genotype reference whose name is the red sample's name; null when none is imported under
	 * that name.
	 */
	GenotypeReference getGenotypeReferenceSetInRedSample();

	/** True when the sample on the green channel is itself a genotype reference. */
	boolean isGenotypeReferenceSetInGreenSample();

	/**
	 * The genotype reference whose name is the green sample's name; null when none is imported
	 * under that name.
	 */
	GenotypeReference getGenotypeReferenceSetInGreenSample();

	/**
	 * The data column holding the red channel's processed signal.
	 */
	String getRedSignalColumnName();

	/**
	 * The data column holding the green channel's processed signal.
	 */
	String getGreenSignalColumnName();

	/** The log2 ratios of a chromosome with the normalization applied. */
	float[] getLogRatios(String chrName, RecordNormalization normalization) throws CGHException, IncompleteImportException;

	/**
	 * The log2 ratios of a chromosome in the normalization's layout; applyGCCorrection and
	 * applyCentralization say whether its GC correction and diploid centralization are applied.
	 */
	float[] getLogRatios(String chrName, boolean applyGCCorrection, boolean applyCentralization, RecordNormalization normalization)
			throws CGHException, IncompleteImportException;

	/** The log2 ratios of the chromosomes, one after the other, with the normalization applied. */
	float[] getLogRatios(String[] chrNames, RecordNormalization normalization) throws CGHException, IncompleteImportException;

	/**
	 * The log ratio errors of a chromosome; with replicateOn, one combined error per probe.
	 */
	float[] getLogRatioErrorForChr(String chrName, boolean replicateOn) throws CGHException, IncompleteImportException;

	/**
	 * The green signal of a chromosome, laid out by the normalization's replicate setting only,
	 * with no correction applied.
	 */
	float[] getGreenSignalValue(String chrName, RecordNormalization normalization) throws CGHException, IncompleteImportException;

	/**
	 * The smoothed log ratios of a chromosome that smoothing with this derivative log ratio spread
	 * stored; null when none are stored.
	 */
	float[] getSmoothedLogRatio(String chrName, float dlrSpread, RecordNormalization normalization)
			throws CGHException, IncompleteImportException;

	/** The smoothed log ratios of the chromosomes, one after the other. */
	float[] getSmoothedLogRatio(String[] chrNames, float dlrSpread, RecordNormalization normalization)
			throws CGHException, IncompleteImportException;

	/** The statistics of the array's log ratios in the condition's layout. */
	Statistics getStats(AbstractExperimentalCondition condition);
}
