/*
 * Holds one array's aberration result and reads its data lazily: on first use the array comes from
 * the WorkSpace by id and the normalization from the current settings, and each is then cached.
 * Intervals are stored per chromosome with nested ones included; getAberrantIntervals filters them
 * to the top level, and getNestedAberrantIntervals returns a copy of all of them. getDataLogRatio
 * reads one chromosome's normalized log ratios by design index, and getDlrSTDDeviation walks every
 * chromosome through it to estimate probe noise. Interval and normalization access is synchronized
 * on the result.
 */
package com.telvizo.cgh.algorithm;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.AbstractExperimentalCondition;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.labs.cgh.BadDesignException;
import com.telvizo.labs.cgh.analysis.AberrantInterval;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The aberration result of one array: the aberrations called on each chromosome, the normalization
 * its data is read with, the ploidy scores and the SNP result of its SNP analysis. It also serves
 * the array's log ratios, chromosome by chromosome in design order, to the analyses that work on
 * it.
 */
public abstract class AberrationResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/** False until aberrations are called; set false to have them called again. */
	public boolean isAberrationCalculated;

	/**
	 * Fixed for the result's life; the subclass chooses it in its constructor.
	 */
	private final String resultId;
	private String arrayID;
	/** Looked up again by the array id when not set (e.g. after a copy). */
	private transient IMicroArray microArray;
	private String[] samples;
	private RecordNormalization recordNormalization;
	private AbstractExperimentalCondition experimentalCondition;
	private boolean combinedArray;
	private SNPResult snpResult;
	/** chromosome name -> the aberrations called on it, nested ones included */
	private final HashMap<String, AberrantInterval[]> intervalsByChr = new HashMap<String, AberrantInterval[]>();
	private Map<String, Double[]> ploidyScores;

	protected AberrationResult(String resultId) {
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

	/** The array; found in the WorkSpace by the array id when it was not set. */
	public IMicroArray getMicroArray() {
		// Looks the array up only when an id is known, and caches it, so later calls skip the
		// WorkSpace; the result is null when neither the array nor the id is set.
		if (microArray == null && arrayID != null) {
			microArray = WorkSpace.getInstance().getMicroArrays().getMicroArrayByID(arrayID);
		}
		return microArray;
	}

	public void setMicroArray(IMicroArray microArray) {
		this.microArray = microArray;
		// Setting null clears only the cached array; the old id stays, so the next getMicroArray
		// looks the array up again.
		if (microArray != null) {
			this.arrayID = microArray.getId();
		}
	}

	/** The names of the samples the result holds data of; sample index i is samples[i]. */
	public void setSamples(String[] samples) {
		this.samples = samples;
	}

	/**
	 * The normalization the array's data is read with: the one saved with the result, otherwise
	 * the current normalization settings (which are then kept with the result).
	 */
	public synchronized RecordNormalization getRecordNormalization() {
		// The first call fixes the normalization for this result, so later changes to the settings
		// do not reach it unless saveRecordNormalization replaces it.
		if (recordNormalization == null) {
			recordNormalization = CytoUtil.getRecordNormalizationForMicroArray();
		}
		return recordNormalization;
	}

	public synchronized void saveRecordNormalization(RecordNormalization recordNormalization) {
		this.recordNormalization = recordNormalization;
	}

	/** The condition the aberrations were called under; the WorkSpace's condition when none was set. */
	public AbstractExperimentalCondition getExperimentalCondition() {
		// The fallback is not stored, so a result with no condition of its own follows the
		// WorkSpace's condition as that changes.
		return experimentalCondition != null ? experimentalCondition : WorkSpace.getInstance().getExperimentalCondition();
	}

	protected void setExperimentalCondition(AbstractExperimentalCondition experimentalCondition) {
		this.experimentalCondition = experimentalCondition;
	}

	public boolean isCombinedArray() {
		return combinedArray;
	}

	public void setCombinedArray(boolean combinedArray) {
		this.combinedArray = combinedArray;
	}

	/** The SNP result of the array; null when no SNP analysis was run. */
	public SNPResult getSnpResult() {
		return snpResult;
	}

	public void setSnpResult(SNPResult snpResult) {
		this.snpResult = snpResult;
	}

	/**
	 * Keeps the aberrations called on a chromosome, nested ones (those with a parent) included, and
	 * marks the aberrations calculated.
	 */
	public synchronized void setAberrantIntervals(String chrName, AberrantInterval[] intervals) {
		// The array is kept as given, not copied, and replaces any earlier one for the chromosome;
		// the flag turns true as soon as one chromosome is stored.
		intervalsByChr.put(chrName, intervals);
		isAberrationCalculated = true;
	}

	/** The top-level aberrations of the chromosome (those without a parent); empty when none. */
	public synchronized AberrantInterval[] getAberrantIntervals(String chrName) {
		// Example: stored [A, B with parent A, C] gives [A, C]; a chromosome never stored gives an
		// empty array, not null.
		List<AberrantInterval> topLevel = new ArrayList<AberrantInterval>();
		AberrantInterval[] intervals = intervalsByChr.get(chrName);
		if (intervals != null) {
			for (AberrantInterval interval : intervals) {
				if (interval.parent == null) {
					topLevel.add(interval);
				}
			}
		}
		return topLevel.toArray(new AberrantInterval[0]);
	}

	/**
	 * All aberrations of the chromosome, the top-level ones and those nested in them (linked to
	 * their parent); null when none were called on it.
	 */
	public synchronized AberrantInterval[] getNestedAberrantIntervals(String chrName) {
		AberrantInterval[] intervals = intervalsByChr.get(chrName);
		// An empty stored array counts as none. The clone is shallow: callers may reorder or
		// replace its entries without touching the stored array, but the intervals themselves are
		// shared.
		return intervals == null || intervals.length == 0 ? null : intervals.clone();
	}

	/** Drops the aberrations called, so that they are called again. */
	protected synchronized void clearAberrantIntervals() {
		intervalsByChr.clear();
		isAberrationCalculated = false;
	}

	/** The ploidy scores: ploidy key ("UND", "HAP", "HYPER", "HYPO", "M_HYPO") -> {score, min, max, average}. */
	public Map<String, Double[]> getPloidyScores() {
		return ploidyScores;
	}

	public void setPloidyScores(Map<String, Double[]> ploidyScores) {
		this.ploidyScores = ploidyScores;
	}

	/** The number of chromosomes of the array's design. */
	public int getNumOfChromosomes() {
		try {
			return getMicroArray().getDesign().getChrNames().length;
		} catch (CGHException | IncompleteImportException e) {
			// The checked exceptions are wrapped in an unchecked one, so callers need no throws
			// clause.
			throw new IllegalStateException("Cannot read the chromosomes of array " + arrayID, e);
		}
	}

	/**
	 * The log ratios of a sample on the chromosome with this index in the design's chromosome
	 * order, read with the result's normalization (GC correction and centralization applied).
	 */
	public float[] getDataLogRatio(int chrIndex, int sampleIndex) throws BadDesignException {
		// With no sample names set, the result counts as one sample, so only index 0 passes.
		int numSamples = samples == null ? 1 : samples.length;
		if (sampleIndex < 0 || sampleIndex >= numSamples) {
			throw new BadDesignException("Result " + resultId + " has no sample " + sampleIndex);
		}
		try {
			String[] chrNames = getMicroArray().getDesign().getChrNames();
			if (chrIndex < 0 || chrIndex >= chrNames.length) {
				throw new BadDesignException("The design has no chromosome " + chrIndex);
			}
			return getMicroArray().getLogRatios(chrNames[chrIndex], true, true, getRecordNormalization());
		} catch (CGHException | IncompleteImportException e) {
			throw new BadDesignException("Cannot read the log ratios of array " + arrayID, e);
		}
	}

	/**
	 * The derivative log ratio spread of the normalized log ratios: the robust standard deviation
	 * (interquartile range / 1.349) of the differences between neighbouring log ratios on each
	 * chromosome, divided by the square root of 2. NaN when the array has no data.
	 */
	public double getDlrSTDDeviation() {
		List<Float> diffs = new ArrayList<Float>();
		try {
			int numChromosomes = getNumOfChromosomes();
			for (int ci = 0; ci < numChromosomes; ci++) {
				// previous is reset for each chromosome, so no difference spans two chromosomes.
				// NaN probes are skipped, so a difference bridges the gap; for example [0.1, NaN,
				// 0.3, 0.2] adds 0.2 and -0.1.
				float previous = Float.NaN;
				for (float lr : getDataLogRatio(ci, 0)) {
					if (!Float.isNaN(lr)) {
						if (!Float.isNaN(previous)) {
							diffs.add(lr - previous);
						}
						previous = lr;
					}
				}
			}
		} catch (BadDesignException e) {
			throw new IllegalStateException(e);
		}
		// There is no difference at all when every chromosome has fewer than two non-NaN probes.
		if (diffs.isEmpty()) {
			return Double.NaN;
		}
		float[] values = new float[diffs.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = diffs.get(i);
		}
		// A difference of two independent probes has twice a probe's variance, hence the division
		// by the square root of 2. Example: an IQR of 0.27 gives 0.27 / 1.349 ≈ 0.200, then 0.200
		// / 1.414 ≈ 0.141.
		return FinderUtils.calcIQR(values, 25) / 1.349 / Math.sqrt(2);
	}
}
