/*
 * Files an array's smoothing in the PersistenceManager in two layers: the parameter set under the
 * fixed IsSmooth attribute, and per-chromosome arrays addressed by chromosome name plus the stored
 * spread. Because every per-chromosome key is built from the stored parameters, the metadata must
 * be saved before saveSmoothingInfo. For the same reason, deletePreviousSmoothingInfo must run
 * while the old parameters are still stored, or values filed under the old spread can no longer be
 * found.
 */
package com.telvizo.snp.smoothing.workflow;

import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.snp.smoothing.SmoothingFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps an array's smoothing in the PersistenceManager, under entity "MicroArray" and the array's
 * id: the parameters it was smoothed with ("SmoothingParams", attribute IsSmooth=true) and, per
 * chromosome, the smoothed log ratios ("SmoothedLogRatio") and their errors
 * ("SmoothedLogRatioError") with the attributes Chromosome and DLRSpread (the spread of the
 * parameters), where the array reads its smoothed log ratios.
 */
public class SmoothingUtil {
	private static final String SMOOTHING_PARAMS = "SmoothingParams";
	private static final String SMOOTHED_LOG_RATIO_ERROR = "SmoothedLogRatioError";

	public static SmoothingParams createNewSmoothingParam(IMicroArray array, int width, SmoothingFunction function, float dlrStdDev,
			float outlierReject) {
		return new SmoothingParams(width, function, dlrStdDev, outlierReject);
	}

	/** True when the array was smoothed with these parameters, all its chromosomes. */
	public static boolean isArraySmoothed(IMicroArray array, SmoothingParams params) throws CGHException, IncompleteImportException {
		SmoothingParams stored = getSmoothingMetadata(array);
		// Any difference in width, kernel, spread or rejection counts as not smoothed.
		if (stored == null || !stored.equals(params)) {
			return false;
		}
		for (String chrName : array.getDesign().getChrNames()) {
			// One chromosome without smoothed log ratios under the stored spread is enough to
			// answer false; the errors are not checked.
			if (PersistenceManager.getReference().getValue(MicroArrayBase.ENTITY, array.getId(), MicroArrayBase.SMOOTHED_LOG_RATIO,
					attributes(chrName, stored)) == null) {
				return false;
			}
		}
		return true;
	}

	/** Forgets the array's smoothing parameters and smoothed values. */
	public static void deletePreviousSmoothingInfo(IMicroArray array) throws CGHException, IncompleteImportException {
		SmoothingParams stored = getSmoothingMetadata(array);
		if (stored == null) {
			// With no stored parameters the per-chromosome values cannot be addressed, so nothing
			// is changed.
			return;
		}
		PersistenceManager pm = PersistenceManager.getReference();
		for (String chrName : array.getDesign().getChrNames()) {
			pm.setValue(MicroArrayBase.ENTITY, array.getId(), MicroArrayBase.SMOOTHED_LOG_RATIO, null, attributes(chrName, stored));
			pm.setValue(MicroArrayBase.ENTITY, array.getId(), SMOOTHED_LOG_RATIO_ERROR, null, attributes(chrName, stored));
		}
		// The parameters are removed last, since each chromosome's key above is built from their
		// spread.
		pm.setValue(MicroArrayBase.ENTITY, array.getId(), SMOOTHING_PARAMS, null, metadataAttributes());
	}

	/** Keeps the parameters the array is smoothed with (in place of earlier ones). */
	public static void saveSmoothingMetadata(IMicroArray array, SmoothingParams params) throws CGHException {
		// Values already saved under another spread stay filed under it;
		// deletePreviousSmoothingInfo clears them only while the old parameters are still stored.
		PersistenceManager.getReference().setValue(MicroArrayBase.ENTITY, array.getId(), SMOOTHING_PARAMS, params, metadataAttributes());
	}

	/** Keeps a chromosome's smoothed log ratios and errors under the spread of the saved parameters. */
	public static void saveSmoothingInfo(IMicroArray array, String chrName, float[] smoothed, float[] smoothedErrors)
			throws CGHException, IncompleteImportException {
		// The spread comes from the stored parameters, so saveSmoothingMetadata must have run
		// first; with none stored, attributes would dereference null.
		SmoothingParams params = getSmoothingMetadata(array);
		PersistenceManager pm = PersistenceManager.getReference();
		pm.setValue(MicroArrayBase.ENTITY, array.getId(), MicroArrayBase.SMOOTHED_LOG_RATIO, smoothed, attributes(chrName, params));
		pm.setValue(MicroArrayBase.ENTITY, array.getId(), SMOOTHED_LOG_RATIO_ERROR, smoothedErrors, attributes(chrName, params));
	}

	private static SmoothingParams getSmoothingMetadata(IMicroArray array) throws CGHException, IncompleteImportException {
		return (SmoothingParams) PersistenceManager.getReference().getValue(MicroArrayBase.ENTITY, array.getId(), SMOOTHING_PARAMS,
				metadataAttributes());
	}

	private static Map<String, String> metadataAttributes() {
		Map<String, String> attributes = new HashMap<String, String>();
		// A fresh map is built on every call, so no caller can change one another caller holds.
		attributes.put("IsSmooth", "true");
		return attributes;
	}

	private static Map<String, String> attributes(String chrName, SmoothingParams params) {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put(MicroArrayBase.ATTR_CHROMOSOME, chrName);
		// Float.toString gives the key, e.g. a spread of 0.15f files values under "0.15", so only
		// an identical float finds them again.
		attributes.put(MicroArrayBase.ATTR_DLR_SPREAD, Float.toString(params.getDlrStdDev()));
		return attributes;
	}
}
