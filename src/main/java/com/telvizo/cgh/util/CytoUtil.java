/*
 * Static helpers for the cytogenetics screens and QC. They canonicalize paths, read per-array
 * values (GC slope, reference concordance) from the WorkSpace's aberration results, work out
 * genome fractions, and handle QC ranges. getMetricThreshold reads a two-entry {lower, upper} list
 * from the settings. getPreferredRange turns that list into text and isValueInRange tests values
 * against it; both take the same doNotCheckEquals flag, so the shown text and the check agree. The
 * WorkSpace is shared state, and the lookups read whatever it holds at call time. Failures reading
 * persisted or SNP data are logged and returned as NaN instead of thrown.
 */
package com.telvizo.cgh.util;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.common.CGHConstants;
import com.telvizo.cgh.dal.entity.AbstractExperimentalCondition;
import com.telvizo.cgh.dal.entity.GenomeBuild;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.MicroArray;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.snp.misc.ReferenceConcordanceUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Helpers of the cytogenetics part of the program.
 */
public class CytoUtil {
	private static Logger objLogger = Logger.getLogger(CytoUtil.class.getName());

	/** The ploidy keys of the ploidy scores, in the order of CGHConstants.PLOIDY_SCORES_LIST. */
	private static final String[] PLOIDY_SCORE_ALIASES = { "UND", "HAP", "HYPER", "HYPO", "M_HYPO" };

	/**
	 * The canonical form of a path (resolved against parent when one is given); isDirectory tells
	 * whether the path names a folder. Nothing is created.
	 */
	public static File getCanonicalizedFile(Object parent, String path, boolean isDirectory) {
		// parent is used only through toString(), so either a File or a String works. With a null
		// parent, the path is resolved against the working directory.
		File file = parent == null ? new File(path) : new File(parent.toString(), path);
		try {
			// Canonicalization resolves "." and ".." and symbolic links and may touch the file
			// system. When it fails, the absolute form is returned instead, so a File always comes
			// back.
			file = file.getCanonicalFile();
		} catch (IOException e) {
			file = file.getAbsoluteFile();
		}
		return file;
	}

	/**
	 * The normalization array data is read with under the current settings: replicate probes
	 * combined when the WorkSpace's experimental condition combines them, no GC correction and no
	 * centralization correction yet. A new object each call, so a caller may change it.
	 */
	public static RecordNormalization getRecordNormalizationForMicroArray() {
		AbstractExperimentalCondition condition = WorkSpace.getInstance().getExperimentalCondition();
		// A missing experimental condition counts as not combining replicates.
		return new RecordNormalization(condition != null && condition.isIntraArrayFlag());
	}

	/** The array's aberration result among the workflow's results in the WorkSpace; null when it has none. */
	public static Object getCurrentAberrationResultByMicroArray(String arrayId) {
		Object results = WorkSpace.getInstance().get(CytoWorkspaceKeys.ABERRATION_RESULTS);
		// The instanceof check also covers a missing ABERRATION_RESULTS entry, which gives null.
		return results instanceof AberrationResults ? ((AberrationResults) results).getResult(arrayId) : null;
	}

	/**
	 * The slope of the GC correction fitted for the array (the linear coefficient of its GC
	 * polynomial), from the fit persisted with the aberration result (persisted) or from the
	 * result's normalization. The array's current aberration result is used when result is null.
	 * NaN when no GC correction was fitted.
	 */
	public static double getGCSlopeForArray(MicroArray array, boolean persisted, AberrationResult result) {
		if (result == null) {
			// Without a given result, the WorkSpace entry for the array's id is used; the cast
			// requires that entry to be an AberrationResult.
			result = (AberrationResult) getCurrentAberrationResultByMicroArray(array.getId());
		}
		if (result == null) {
			return Double.NaN;
		}
		float[] beta = null;
		if (persisted) {
			try {
				// Any read failure, including a stored value that is not a float[], lands in the
				// catch and leaves beta null.
				beta = (float[]) PersistenceManager.getReference().getValue("AberrationResult", result.getResultId(),
						"GC Correction", null);
			} catch (Exception e) {
				objLogger.error("Cannot read the GC correction of array " + array.getName(), e);
			}
		} else {
			beta = result.getRecordNormalization().getGcParamsBetaValues();
		}
		// Index 1 is the linear term: for beta {0.1, -0.05, 0.002} the slope is -0.05. A missing
		// fit, or one with fewer than two coefficients, gives NaN.
		return beta == null || beta.length < 2 ? Double.NaN : beta[1];
	}

	/**
	 * The concordance of the array's SNP data with its genotype reference
	 * (ReferenceConcordanceUtil); NaN for an array without SNP data or reference, or when it
	 * cannot be worked out.
	 */
	public static float getReferenceConcordanceForArray(IMicroArray array, RecordNormalization recordNormalization) {
		// Only wrapper arrays are passed to the concordance calculation; any other IMicroArray
		// gives NaN without a call.
		if (!(array instanceof IMicroArrayWrapper)) {
			return Float.NaN;
		}
		try {
			return ReferenceConcordanceUtil.calculateReferenceConcordance((IMicroArrayWrapper) array, array.getGenotypeReference(),
					recordNormalization);
		} catch (Exception e) {
			// Any exception is logged with the array name and reported as NaN, so callers never
			// see it.
			objLogger.error("Cannot work out the reference concordance of array " + array.getName(), e);
			return Float.NaN;
		}
	}

	/** The fraction of the genome (all chromosomes of the build) that the copy-neutral LOH length covers. */
	public static float calculateFractionCnLOHinGenome(float cnLohLengthBp, String genomeBuildName) {
		// Kept in double because the genome runs to billions of base pairs, more than a float
		// holds exactly. The genome length is the sum of each chromosome's largest stop.
		double genomeLength = 0;
		for (String chrName : GenomeBuild.getAllChromosomes(genomeBuildName)) {
			genomeLength += GenomeBuild.getChrMaxStop(genomeBuildName, chrName);
		}
		// E.g. 31,000,000 bp over a 3,100,000,000 bp genome gives 0.01. With no chromosomes the
		// sum stays 0, and the division gives Infinity, or NaN for a zero length.
		return (float) (cnLohLengthBp / genomeLength);
	}

	/** The format numbers are shown in: two decimals, English symbols. */
	public static DecimalFormat getDecimalFormatter() {
		// A new formatter is built each call because DecimalFormat is not thread-safe. The English
		// symbols keep the decimal point a '.' in every locale, e.g. 1234.5 shows as "1234.50".
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	}

	/**
	 * The preferred range of a QC metric on arrays of a design: {lower limit, upper limit}, each
	 * null when there is none. Read from the setting "QC_THRESHOLD." + design name + "." + metric,
	 * otherwise "QC_THRESHOLD." + metric, written "lower,upper" with an empty side for no limit.
	 */
	public static ArrayList<Double> getMetricThreshold(String metricName, String designName) {
		// The design-specific key wins. The null default tells an absent setting apart from an
		// empty one, so even an empty design entry overrides the general one.
		String threshold = CGHUtil.getProperty("QC_THRESHOLD." + designName + "." + metricName, (String) null);
		if (threshold == null) {
			// An absent general setting reads as "", which yields two null limits.
			threshold = CGHUtil.getProperty("QC_THRESHOLD." + metricName, "");
		}
		// The -1 limit keeps trailing empty fields: "30," gives {"30", ""} and so {30.0, null},
		// and ",0.3" gives {null, 0.3}.
		String[] limits = threshold.split(",", -1);
		ArrayList<Double> range = new ArrayList<Double>();
		// The result always has exactly two entries, index 0 lower and index 1 upper. Missing
		// fields count as no limit, and text that is not a number throws NumberFormatException to
		// the caller.
		for (int i = 0; i < 2; i++) {
			String limit = i < limits.length ? limits[i].trim() : "";
			range.add(limit.isEmpty() ? null : Double.valueOf(limit));
		}
		return range;
	}

	/**
	 * The preferred range as text, e.g. ">= 30", "<= 0.3" or ">= 0.1 and <= 0.3"; with
	 * doNotCheckEquals the limits themselves are out of range ("> 30", "< 0.3"). "NA" without limits.
	 */
	public static String getPreferredRange(ArrayList<Double> range, boolean doNotCheckEquals) {
		// A null range counts as no limits; a non-null one needs at least two entries, as
		// getMetricThreshold builds.
		Double lower = range == null ? null : range.get(0);
		Double upper = range == null ? null : range.get(1);
		if (lower == null && upper == null) {
			return "NA";
		}
		// Shows up to three decimals without trailing zeros: 0.30 shows as "0.3" and 30.0 as "30".
		DecimalFormat format = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		StringBuilder text = new StringBuilder();
		if (lower != null) {
			text.append(doNotCheckEquals ? "> " : ">= ").append(format.format(lower));
		}
		if (upper != null) {
			// The joining " and " is added only after a written lower limit, giving e.g. ">= 0.1
			// and <= 0.3".
			text.append(lower != null ? " and " : "").append(doNotCheckEquals ? "< " : "<= ").append(format.format(upper));
		}
		return text.toString();
	}

	/**
	 * True when the value lies within the limits (a null limit does not bound); with
	 * doNotCheckEquals a value equal to a limit is out of range.
	 */
	public static boolean isValueInRange(Double value, Double lower, Double upper, boolean doNotCheckEquals) {
		// value is unboxed whenever a limit is non-null, so it must not be null then. E.g. with
		// lower 30, a value of 30 is in range, but with doNotCheckEquals it is out and 30.01 is
		// in.
		if (lower != null && (doNotCheckEquals ? value <= lower : value < lower)) {
			return false;
		}
		if (upper != null && (doNotCheckEquals ? value >= upper : value > upper)) {
			return false;
		}
		// With both limits null every value is in range, even a null one.
		return true;
	}

	/**
	 * The ploidy key ("UND", "HAP", "HYPER", "HYPO", "M_HYPO") the scores of a ploidy are kept
	 * under, for its score name or average score name (CGHConstants); null for another name.
	 */
	public static String getPloidyScoreAlias(String ploidyScoreName) {
		// Position i of PLOIDY_SCORE_ALIASES pairs with position i of both CGHConstants lists, so
		// all three must keep the same order. The first match wins.
		for (int i = 0; i < PLOIDY_SCORE_ALIASES.length; i++) {
			if (CGHConstants.PLOIDY_SCORES_LIST[i].equals(ploidyScoreName)
					|| CGHConstants.ABS_PLOIDY_SCORES_LIST[i].equals(ploidyScoreName)) {
				return PLOIDY_SCORE_ALIASES[i];
			}
		}
		return null;
	}

	/**
	 * True when the record's array was made with a program version (its "cghversion" attribute,
	 * e.g. "2.4" or "2.4.1") older than the given one; false when the array does not say.
	 */
	public static boolean isRecordOld(Record record, float version) {
		IMicroArray array = record.getMicroArray();
		// Only MicroArray entities carry the version; other array kinds count as not old.
		String cghVersion = array instanceof MicroArray ? ((MicroArray) array).getCghVersion() : null;
		if (cghVersion == null) {
			return false;
		}
		// Takes the leading number, after optional whitespace, with at most one fractional part:
		// "2.4.1" gives 2.4, and text without a leading number is not old. The minor part reads as
		// a decimal fraction, so "2.10" compares as 2.1.
		Matcher m = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)").matcher(cghVersion);
		// The comparison is strict: "2.4" against 2.4 gives false.
		return m.find() && Float.parseFloat(m.group(1)) < version;
	}
}
