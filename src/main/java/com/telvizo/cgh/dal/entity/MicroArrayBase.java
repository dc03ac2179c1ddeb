/*
 * Stores an array's imported columns per chromosome and derives from them the views callers use.
 * getColumnData copies a chromosome's values, or combines replicate rows through the design's
 * groups. getLogRatios then subtracts the GC polynomial fit in place and adds the normalization's
 * diploid centralization constant in place. getStats computes the derivative log ratio spread from
 * the same column data and caches it per replicate setting and GC fit until clearCache. Smoothed
 * ratios are not computed here; they are fetched from the persistence layer.
 */
package com.telvizo.cgh.dal.entity;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.dna.result.Statistics;
import com.telvizo.snp.gcCorrection.GCCorrectionParams;
import com.telvizo.snp.gcCorrection.GCCorrectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a microarray, as imported: for each data column (LogRatio, LogRatioError and the
 * red and green signals) one value per design row, and the key=value attributes of its file.
 * Replicate probes are combined by their mean (NaN left out); errors by the error of that mean.
 * <p>
 * Smoothed log ratios are read from the {@link PersistenceManager}: entity "MicroArray", the
 * array id, property {@link #SMOOTHED_LOG_RATIO}, attributes {@link #ATTR_CHROMOSOME} and
 * {@link #ATTR_DLR_SPREAD} (Float.toString of the spread), value a float[].
 */
public abstract class MicroArrayBase implements IMicroArray, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String LOG_RATIO = "LogRatio";
	public static final String LOG_RATIO_ERROR = "LogRatioError";
	public static final String RED_SIGNAL = "rProcessedSignal";
	public static final String GREEN_SIGNAL = "gProcessedSignal";
	public static final String POLARITY = "Polarity";
	public static final String GENOTYPE_REFERENCE = "GenotypeReference";
	public static final String RED_SAMPLE = "Red Sample";
	public static final String GREEN_SAMPLE = "Green Sample";
	public static final String ENTITY = "MicroArray";
	public static final String SMOOTHED_LOG_RATIO = "SmoothedLogRatio";
	public static final String ATTR_CHROMOSOME = "Chromosome";
	public static final String ATTR_DLR_SPREAD = "DLRSpread";

	private final String id;
	private final String name;
	private final Design design;
	private final LinkedHashMap<String, String> attributes;
	/** column -> chromosome -> one value per design row */
	private final Map<String, Map<String, float[]>> data;
	/**
	 * Created empty with the array and handed out by getDiploidCentralizersList for callers to
	 * fill.
	 */
	private final DiploidCentralizers diploidCentralizers = new DiploidCentralizers();
	/** replicateOn and the GC fit taken out -> statistics, worked out when first asked */
	private transient Map<String, Statistics> statsCache;

	protected MicroArrayBase(String id, String name, Design design, LinkedHashMap<String, String> attributes,
			Map<String, Map<String, float[]>> data) {
		this.id = id;
		this.name = name;
		this.design = design;
		this.attributes = attributes;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Design getDesign() {
		return design;
	}

	public String getDesignIdentifier() {
		return design.getId();
	}

	public String getAttribute(String name) throws CGHException {
		return getAttributeValue(name);
	}

	/** The attribute; null when the array has none. */
	public String getAttributeValue(String name) {
		return attributes.get(name);
	}

	/** The attributes in the order of the array's file. */
	public LinkedHashMap<String, String> getAttributes() {
		return attributes;
	}

	public String getGenotypeReferenceName() {
		return attributes.get(GENOTYPE_REFERENCE);
	}

	public GenotypeReference getGenotypeReference() {
		// A missing GenotypeReference attribute passes null, which the collection answers with
		// null.
		return WorkSpace.getInstance().getGenotypeReferences().getGenotypeReference(getGenotypeReferenceName());
	}

	public boolean isGenotypeReferenceSetInRedSample() {
		return getGenotypeReferenceSetInRedSample() != null;
	}

	public GenotypeReference getGenotypeReferenceSetInRedSample() {
		return WorkSpace.getInstance().getGenotypeReferences().getGenotypeReference(attributes.get(RED_SAMPLE));
	}

	public boolean isGenotypeReferenceSetInGreenSample() {
		return getGenotypeReferenceSetInGreenSample() != null;
	}

	public GenotypeReference getGenotypeReferenceSetInGreenSample() {
		return WorkSpace.getInstance().getGenotypeReferences().getGenotypeReference(attributes.get(GREEN_SAMPLE));
	}

	public String getRedSignalColumnName() {
		return RED_SIGNAL;
	}

	public String getGreenSignalColumnName() {
		return GREEN_SIGNAL;
	}

	public float[] getLogRatios(String chrName, RecordNormalization normalization) throws CGHException, IncompleteImportException {
		// Both GC correction and centralization are applied.
		return getLogRatios(chrName, true, true, normalization);
	}

	public float[] getLogRatios(String chrName, boolean applyGCCorrection, boolean applyCentralization,
			RecordNormalization normalization) throws CGHException, IncompleteImportException {
		// Without a normalization, replicates stay separate and the raw ratios are returned with
		// no correction.
		boolean replicateOn = normalization != null && normalization.isReplicateOn();
		float[] logRatios = getColumnData(LOG_RATIO, chrName, replicateOn);
		if (normalization == null) {
			return logRatios;
		}
		float[] beta = normalization.getGcParamsBetaValues();
		String gcWindowSize = normalization.getGCWindowSize();
		if (beta == null && applyGCCorrection) {
			// a normalization without a GC fit takes the one the GC correction step kept for the array
			GCCorrectionParams applied = getAppliedGCFit();
			if (applied != null) {
				beta = applied.getBeta();
				gcWindowSize = applied.getWindowSize();
			}
		}
		// The fit is only taken out when both a beta and a GC column for the window size exist;
		// otherwise subtractGCFit leaves the values unchanged.
		if (applyGCCorrection) {
			subtractGCFit(logRatios, chrName, replicateOn, beta, gcWindowSize);
		}
		if (applyCentralization) {
			for (int i = 0; i < logRatios.length; i++) {
				// The same constant is added to every probe; NaN values stay NaN.
				logRatios[i] += normalization.getDiploidCentralizationCorrection();
			}
		}
		return logRatios;
	}

	/** The GC fit the GC correction step kept for this array; null when there is none or GC correction is off. */
	private GCCorrectionParams getAppliedGCFit() {
		// Both the workspace value under that key must be Boolean.TRUE and an aberration result
		// must exist for this array id; otherwise the result is null.
		return Boolean.TRUE.equals(WorkSpace.getInstance().get(30584)) && CytoUtil.getCurrentAberrationResultByMicroArray(id) != null
				? GCCorrectionUtil.getAppliedGCCorrectionMetadata(this) : null;
	}

	/** Takes the GC fit (polynomial beta of the window size's GC percent) out of one chromosome's log ratios. */
	private void subtractGCFit(float[] logRatios, String chrName, boolean replicateOn, float[] beta, String gcWindowSize) {
		// A window size the design has no GC column for returns null and skips the correction.
		String gcColumn = design.getGCColumn(gcWindowSize);
		if (beta == null || gcColumn == null) {
			return;
		}
		// Read with the same replicateOn as the log ratios, so index i of both refers to the same
		// probe or probe group.
		ArrayList gcPercents = design.getDesignData(gcColumn, chrName, replicateOn);
		for (int i = 0; i < logRatios.length; i++) {
			float gc = ((Float) gcPercents.get(i)).floatValue();
			float fitted = 0;
			// Horner's rule computes beta[0] + beta[1]*gc + beta[2]*gc² and so on. For beta {0.1,
			// 0.02} and gc 50, the fit is 0.1 + 0.02*50 = 1.1.
			for (int k = beta.length - 1; k >= 0; k--) {
				fitted = fitted * gc + beta[k];
			}
			logRatios[i] -= fitted;
		}
	}

	public float[] getLogRatios(String[] chrNames, RecordNormalization normalization) throws CGHException, IncompleteImportException {
		float[][] perChr = new float[chrNames.length][];
		for (int i = 0; i < chrNames.length; i++) {
			perChr[i] = getLogRatios(chrNames[i], normalization);
		}
		// The chromosomes' ratios are joined end to end in the order of chrNames.
		return CGHUtil.merge2DTo1D(perChr);
	}

	public float[] getLogRatioErrorForChr(String chrName, boolean replicateOn) throws CGHException, IncompleteImportException {
		return getColumnData(LOG_RATIO_ERROR, chrName, replicateOn);
	}

	public float[] getGreenSignalValue(String chrName, RecordNormalization normalization) throws CGHException, IncompleteImportException {
		return getColumnData(GREEN_SIGNAL, chrName, normalization != null && normalization.isReplicateOn());
	}

	public float[] getSmoothedLogRatio(String chrName, float dlrSpread, RecordNormalization normalization)
			throws CGHException, IncompleteImportException {
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put(ATTR_CHROMOSOME, chrName);
		// The spread is matched as text, so it must have been stored under the same Float.toString
		// form; 0.2f is keyed as "0.2".
		attrs.put(ATTR_DLR_SPREAD, Float.toString(dlrSpread));
		// The normalization argument plays no part in the lookup.
		return (float[]) PersistenceManager.getReference().getValue(ENTITY, id, SMOOTHED_LOG_RATIO, attrs);
	}

	public float[] getSmoothedLogRatio(String[] chrNames, float dlrSpread, RecordNormalization normalization)
			throws CGHException, IncompleteImportException {
		float[][] perChr = new float[chrNames.length][];
		for (int i = 0; i < chrNames.length; i++) {
			perChr[i] = getSmoothedLogRatio(chrNames[i], dlrSpread, normalization);
		}
		return CGHUtil.merge2DTo1D(perChr);
	}

	/**
	 * The derivative log ratio spread ({@link Statistics#DLR_STD_DEV}): the robust standard
	 * deviation (interquartile range / 1.349) of the differences between neighbouring log ratios
	 * on each chromosome, divided by the square root of 2. Replicates are combined when the
	 * condition combines them; when it has GC correction on, the spread is that of the log ratios
	 * with the GC fit the GC correction step kept for the array taken out.
	 */
	public synchronized Statistics getStats(AbstractExperimentalCondition condition) {
		// A null condition keeps replicates separate and uses no GC fit.
		boolean replicateOn = condition != null && condition.isIntraArrayFlag();
		GCCorrectionParams gcFit = condition instanceof ExperimentalConditionCGH
				&& ((ExperimentalConditionCGH) condition).getGcCorrectionFlag() ? getAppliedGCFit() : null;
		// Replicates on with no fit give the key "true"; with a fit, the window size and beta text
		// are appended, so a changed fit is computed anew and not served from the cache.
		String key = replicateOn + (gcFit == null ? "" : gcFit.getWindowSize() + Arrays.toString(gcFit.getBeta()));
		// The cache is transient, so after deserialization it is null and is rebuilt here.
		if (statsCache == null) {
			statsCache = new HashMap<String, Statistics>();
		}
		Statistics stats = statsCache.get(key);
		if (stats == null) {
			List<Float> diffs = new ArrayList<Float>();
			for (String chr : design.chrNames()) {
				// previous is reset for each chromosome, so no difference spans two chromosomes.
				float previous = Float.NaN;
				float[] logRatios = getColumnData(LOG_RATIO, chr, replicateOn);
				if (gcFit != null) {
					subtractGCFit(logRatios, chr, replicateOn, gcFit.getBeta(), gcFit.getWindowSize());
				}
				for (float lr : logRatios) {
					// NaN values are skipped but bridged: 0.1, NaN, 0.3 gives the one difference
					// 0.2.
					if (!Float.isNaN(lr)) {
						if (!Float.isNaN(previous)) {
							diffs.add(lr - previous);
						}
						previous = lr;
					}
				}
			}
			Map<String, Double> values = new HashMap<String, Double>();
			// The differences of two independent values with spread σ have variance 2σ², hence the
			// division by √2. Dividing an IQR by 1.349 gives the standard deviation of a normal
			// distribution. With no differences at all, the value is NaN.
			values.put(Statistics.DLR_STD_DEV, interquartileRange(diffs) / 1.349 / Math.sqrt(2));
			stats = new Statistics(values);
			statsCache.put(key, stats);
		}
		return stats;
	}

	/** The diploid centralizations done on this array, by experimental condition. */
	public DiploidCentralizers getDiploidCentralizersList() {
		return diploidCentralizers;
	}

	/**
	 * The values from index startStop[0] to startStop[1] (both included); empty when the indexes
	 * are missing.
	 */
	public float[] extractDataForStartStop(float[] values, int[] startStop) {
		// A null or short array, a negative start, or a stop before the start gives an empty
		// result instead of an exception.
		if (startStop == null || startStop.length < 2 || startStop[0] < 0 || startStop[1] < startStop[0]) {
			return new float[0];
		}
		// The stop is clamped to the last element: for 5 values and {2, 10}, indexes 2 to 4 are
		// returned.
		return Arrays.copyOfRange(values, startStop[0], Math.min(startStop[1] + 1, values.length));
	}

	/** Drops the statistics worked out from the data; they are worked out again when next asked for. */
	public synchronized void clearCache() {
		// Must be called when the data or the GC fit changes in a way the cache key does not show.
		statsCache = null;
	}

	/**
	 * A data column of one chromosome; with replicateOn one value per probe (the mean of its
	 * replicates, the error of that mean for {@link #LOG_RATIO_ERROR}). A new array each call; an
	 * empty one for a chromosome the array does not have.
	 */
	public float[] getColumnData(String column, String chrName, boolean replicateOn) {
		Map<String, float[]> byChr = data.get(column);
		if (byChr == null) {
			throw new IllegalArgumentException("Array " + name + " has no column " + column);
		}
		float[] plain = byChr.get(chrName);
		if (plain == null) {
			return new float[0];
		}
		if (!replicateOn) {
			// Callers change the returned array in place, as getLogRatios does, so the stored
			// column is copied.
			return plain.clone();
		}
		// Each group lists the design rows of one probe, and the result has one value per group.
		int[][] groups = design.getReplicateGroups(chrName);
		float[] combined = new float[groups.length];
		boolean isError = LOG_RATIO_ERROR.equals(column);
		for (int g = 0; g < groups.length; g++) {
			double sum = 0;
			int n = 0;
			for (int row : groups[g]) {
				if (!Float.isNaN(plain[row])) {
					// Errors are combined in quadrature: 0.3 and 0.4 give sqrt(0.09 + 0.16) / 2 =
					// 0.25. Values are averaged: 0.2, NaN, 0.4 gives 0.3.
					sum += isError ? plain[row] * plain[row] : plain[row];
					n++;
				}
			}
			// A group whose rows are all NaN gives NaN.
			combined[g] = n == 0 ? Float.NaN : (float) (isError ? Math.sqrt(sum) / n : sum / n);
		}
		return combined;
	}

	private static double interquartileRange(List<Float> values) {
		if (values.isEmpty()) {
			return Double.NaN;
		}
		float[] sorted = new float[values.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = values.get(i);
		}
		Arrays.sort(sorted);
		return quantile(sorted, 0.75) - quantile(sorted, 0.25);
	}

	private static double quantile(float[] sorted, double q) {
		// Linear interpolation between neighbouring ranks. With 4 values and q = 0.25, pos is
		// 0.75, giving sorted[0] + 0.75 * (sorted[1] - sorted[0]). With 5 values, pos is 1 and the
		// result is exactly sorted[1].
		double pos = q * (sorted.length - 1);
		int lo = (int) Math.floor(pos);
		int hi = (int) Math.ceil(pos);
		return sorted[lo] + (pos - lo) * (sorted[hi] - sorted[lo]);
	}
}
