/*
 * The calls go in a fixed order: either setGaussians then SetVirtualDiploid, or Compute on the
 * diploid SNPs, must come first, since every assign method reads the model. The diploid Assign
 * fills the rows of diploid SNPs and refreshes the prior list from the model's state weights. The
 * non-diploid Assign then reads that prior, widens the rows to the largest segment copy number and
 * appends to the same position and posterior lists, so the ambiguity it records covers every SNP
 * assigned so far. Compute also keeps its input, so Diagnose can rebuild the histogram and fits,
 * whose error list setFitErrors feeds back into the QC metrics.
 */
package com.telvizo.snp.ascn;

import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.misc.SNPQCmetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Assigns each SNP its allele-specific copy number, the number of its uncut copies, from the log
 * ratio of its SNP probe (see {@link UncutModel} for the model of these log ratios).
 * <p>
 * The model is fitted on the SNPs of the diploid segments ({@link #Compute}), or taken from the
 * Gaussians of a virtual diploid ({@link #SetVirtualDiploid}). The fit also tells the ploidy of
 * the whole genome: models of ploidy 2, 3 and 4 are fitted and the best by BIC wins, so a
 * triploid sample, whose copy-number profile looks diploid, shows as ploidy 3. SNPs of diploid
 * segments are then assigned with the fitted model ({@link #Assign(float[], int, float[][], List,
 * List, List, List)}), the hemizygous X and Y SNPs of a male sample with the model of one copy
 * ({@link #AssignXY}), and the SNPs of the other segments by the segment's copy number and the
 * clone fraction ({@link #Assign(float[], float, List, List, List, LinkedHashMap, int, float[][],
 * List, List, List, int)}). The assignments are rows of probabilities of 0, 1, 2, ... uncut copies
 * followed by two extra columns (-1).
 */
public class SNPCNAssigner {
	private static Logger objLogger = Logger.getLogger(SNPCNAssigner.class.getName());

	/** The key of the goodness of fit of the models of ploidy 2, 3 and 4 in {@link #Diagnose()}. */
	public static final String GOODNESS_OF_FIT_PLOIDY = "Goodness of Fit (Triploid / Tetraploid Region)";

	/** The log ratio of the two-copy level, the start of the fit; the reference level of a virtual diploid. */
	public float peak2corr = 0f;
	/** The log ratio gap of one uncut copy at the two-copy level (two against one copy). */
	public float refCorrect;
	/** The log ratio correction of a SNP whose reference has one uncut copy (see {@link #correct}). */
	public float oldRefCorrection;
	/** The fraction of the sample's cells that carry its aberrations. */
	public float cloneFraction = 1f;

	/** The one-copy gap the fit starts from. */
	private final float refCorrectGuess;

	private GaussParams[] gaussians;
	private UncutModel model;
	/** The models of ploidy 2, 3 and 4 fitted by Compute. */
	private UncutModel[] ploidyModels;
	/**
	 * Stays 2 until Compute or SetVirtualDiploid; it also indexes the fit-error list in
	 * setFitErrors.
	 */
	private int bestPloidy = 2;
	/**
	 * Kept by Compute for Diagnose; still null after SetVirtualDiploid alone, which makes Diagnose
	 * return an empty map.
	 */
	private float[] fitLogRatios;
	private int[] fitUncut;
	private SignalCaller signalCaller = new SignalCaller();
	private SNPQCmetrics qcMetrics;

	/**
	 * @param refIsMale whether the genotype reference is male
	 * @param sampleIsMale whether the sample is male
	 * @param refCorrectGuess the one-copy log ratio gap the fit starts from (0.91)
	 * @param mode 2 for a model fitted on the diploid SNPs, 0 for a virtual diploid
	 * @param numPeaks the number of copy-number peaks of the sample
	 */
	public SNPCNAssigner(boolean refIsMale, boolean sampleIsMale, float refCorrectGuess, int mode, int numPeaks) {
		// Keeps the starting gap and logs the configuration.
		this.refCorrectGuess = refCorrectGuess;
		objLogger.debug("SNP copy-number model: reference " + (refIsMale ? "male" : "female") + ", sample "
				+ (sampleIsMale ? "male" : "female") + ", " + numPeaks + " copy-number peaks, mode " + mode);
	}

	/**
	 * Fits the model of ploidy 2, 3 and 4 on the log ratios of the SNPs of diploid segments and
	 * keeps the best by BIC; refCorrect and oldRefCorrection are its one-copy gap. Sets the
	 * separability and heterozygosity of the QC metrics.
	 *
	 * @param diploidLR NaN-free log ratios
	 * @param uncut the reference's uncut copies of each SNP
	 */
	public void Compute(float[] diploidLR, int[] uncut) {
		// Keeps references to the caller's arrays, so Diagnose later reads whatever they then
		// hold.
		fitLogRatios = diploidLR;
		fitUncut = uncut;
		// The starting gap becomes the background the model works with; each ploidy starts from it
		// and from peak2corr.
		float backgroundGuess = UncutModel.backgroundForGap(refCorrectGuess);
		ploidyModels = new UncutModel[3];
		for (int p = 2; p <= 4; p++) {
			ploidyModels[p - 2] = UncutModel.fit(diploidLR, uncut, p, peak2corr, backgroundGuess);
		}
		bestPloidy = 2;
		// The lower BIC wins and ties keep the lower ploidy; e.g. BICs of 1000, 990 and 995 for
		// ploidy 2, 3 and 4 pick 3.
		for (int p = 3; p <= 4; p++) {
			if (ploidyModels[p - 2].bic() < ploidyModels[bestPloidy - 2].bic()) {
				bestPloidy = p;
			}
		}
		model = ploidyModels[bestPloidy - 2];
		// Both gaps come from the chosen model: oldRefCorrection from its background, refCorrect
		// from the distance between doses 2 and 1.
		oldRefCorrection = UncutModel.gapForBackground(model.background);
		refCorrect = model.meanForDose(2) - model.meanForDose(1);
		float[] x = UncutModel.correct(diploidLR, uncut, model.background);
		getQCMetrics().setsep(model.separability());
		getQCMetrics().setProbeHetrozygosity(model.heterozygosity(x));
		objLogger.debug("SNP model: ploidy " + bestPloidy + ", offset " + model.offset + ", background " + model.background
				+ ", sigma " + model.sigma + ", one-copy gap " + oldRefCorrection);
	}

	/**
	 * Takes the model from the Gaussians set (those of a virtual diploid: one per uncut copy of
	 * its ploidy); peak2corr is the log ratio of its two-copy state, from which refCorrect is the
	 * gap to the one-copy state.
	 */
	public void SetVirtualDiploid() {
		// Needs setGaussians first, with at least two Gaussians since gaussians[1] is read; the
		// ploidy follows from the Gaussians given.
		model = UncutModel.fromGaussians(gaussians);
		bestPloidy = model.ploidy;
		oldRefCorrection = UncutModel.gapForBackground(model.background);
		// Example: peak2corr 0 and a one-copy mean of -0.9 give refCorrect 0.9.
		refCorrect = peak2corr - gaussians[1].getMean();
	}

	/**
	 * The log ratios corrected to a reference with two uncut copies: a SNP whose reference has u
	 * uncut copies gets log2((u + b) / (2 + b)) added, b the background of the one-copy gap
	 * refCorrection (so a reference of one uncut copy takes refCorrection off). NaN stays NaN; a
	 * reference without uncut copy (or unknown) gives NaN.
	 */
	public float[] correct(float[] lr, int[] uncut, float refCorrection) {
		// Turns the gap into a background first, so one UncutModel correction serves both gaps and
		// backgrounds.
		return UncutModel.correct(lr, uncut, UncutModel.backgroundForGap(refCorrection));
	}

	public GaussParams[] getGaussians() {
		// Once a model exists, its Gaussians win over any that were set.
		return model != null ? model.gaussians() : gaussians;
	}

	public void setGaussians(GaussParams[] gaussians) {
		this.gaussians = gaussians;
	}

	/** The ploidy of the genome that the SNPs fit best (2 until a model is fitted or set). */
	public int getBestPloidy() {
		return bestPloidy;
	}

	/** The Gaussians of the better of the models of ploidy 3 and 4; null before Compute. */
	public GaussParams[] getNonDipSnpFit() {
		if (ploidyModels == null) {
			return null;
		}
		// ploidyModels[1] is ploidy 3 and ploidyModels[2] is ploidy 4; a tie picks ploidy 3.
		return (ploidyModels[1].bic() <= ploidyModels[2].bic() ? ploidyModels[1] : ploidyModels[2]).gaussians();
	}

	/**
	 * The fit for plots: the histogram of the corrected log ratios of the fitted SNPs
	 * ("SNP_DISTRIBUTION", rows {log ratio, density}), the model's mixture density on the same
	 * points ("SNP_FITS"), its states ("SNP_PEAKS", rows {mean, weight}) and the goodness of fit
	 * (root mean square error) of the models of ploidy 2, 3 and 4 ({@link #GOODNESS_OF_FIT_PLOIDY},
	 * a List of three Floats). Empty before Compute.
	 */
	public HashMap Diagnose() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (model == null || fitLogRatios == null) {
			return map;
		}
		// Corrected with the chosen model's background, so the histogram and the fit curve share
		// one scale.
		float[] x = UncutModel.correct(fitLogRatios, fitUncut, model.background);
		// Bins of width 0.05; the fit is evaluated at the same first-column positions so the rows
		// line up.
		float[][] distribution = UncutModel.histogram(x, 0.05f);
		float[][] fits = new float[distribution.length][2];
		for (int i = 0; i < fits.length; i++) {
			fits[i][0] = distribution[i][0];
			fits[i][1] = (float) model.density(distribution[i][0]);
		}
		// One row for each uncut-copy state from 0 to ploidy.
		float[][] peaks = new float[model.ploidy + 1][2];
		for (int k = 0; k <= model.ploidy; k++) {
			peaks[k][0] = model.stateMean(k);
			peaks[k][1] = model.weights[k];
		}
		map.put("SNP_DISTRIBUTION", distribution);
		map.put("SNP_FITS", fits);
		map.put("SNP_PEAKS", peaks);
		List<Float> gof = new ArrayList<Float>();
		if (ploidyModels != null) {
			for (UncutModel m : ploidyModels) {
				// Each model's error uses its own background, so each ploidy is judged on its own
				// correction.
				gof.add(UncutModel.rmsError(UncutModel.correct(fitLogRatios, fitUncut, m.background), m::density));
			}
		}
		map.put(GOODNESS_OF_FIT_PLOIDY, gof);
		return map;
	}

	/**
	 * Takes the goodness of fit of the models of ploidy 2, 3 and 4 (as {@link #Diagnose()} gives
	 * them): the one of the ploidy in use is the QC metric of the fit of the diploid region.
	 */
	public void setFitErrors(List errors) {
		// bestPloidy 2, 3 or 4 picks element 0, 1 or 2; a shorter or null list leaves the metric
		// unchanged.
		if (errors != null && errors.size() > bestPloidy - 2) {
			getQCMetrics().setfitError(((Number) errors.get(bestPloidy - 2)).floatValue());
		}
	}

	/**
	 * Assigns the SNPs of diploid segments with the model.
	 *
	 * @param diploidLR the corrected log ratios of those SNPs (NaN gives no call); null assigns
	 *            none
	 * @param nAll the number of all SNPs
	 * @param gfitParams the assignment of all SNPs, one row each: written at the rows of dipIdx
	 * @param dipIdx the index, among all SNPs, of each value of diploidLR
	 * @param posAssign gets the indexes assigned
	 * @param priorAssign gets the model's state weights (the prior of the later assignments)
	 * @param postAssign gets the largest probability of each SNP assigned
	 */
	public float[][] Assign(float[] diploidLR, int nAll, float[][] gfitParams, List dipIdx, List posAssign, List priorAssign,
			List postAssign) {
		// The prior is refreshed before the null check, so even a call without diploid values sets
		// it for the non-diploid Assign.
		priorAssign.clear();
		for (float w : model.weights) {
			priorAssign.add(w);
		}
		if (diploidLR == null) {
			return gfitParams;
		}
		// States are capped by the row width less the two trailing columns, so a narrow row drops
		// the highest states; an empty table gives none.
		int states = Math.min(model.ploidy + 1, gfitParams.length == 0 ? 0 : gfitParams[0].length - 2);
		for (int j = 0; j < diploidLR.length && j < dipIdx.size(); j++) {
			int idx = (Integer) dipIdx.get(j);
			// 2f / ploidy is the dose step of a full clone, the same step aberrantFit derives when
			// the clone fraction is 1.
			double[] post = model.posterior(diploidLR[j], 2f / model.ploidy, model.ploidy, model.weights);
			// A null posterior or an index beyond nAll leaves the row as it was and records
			// nothing.
			if (post == null || idx >= nAll) {
				continue;
			}
			for (int k = 0; k < states; k++) {
				gfitParams[idx][k] = (float) post[k];
			}
			posAssign.add(idx);
			// Keeps the winning probability for the ambiguity that the non-diploid Assign
			// computes.
			postAssign.add((float) post[UncutModel.argMax(post)]);
		}
		return gfitParams;
	}

	/**
	 * Assigns the hemizygous X and Y SNPs of a male sample: states of no, one and (rarely, for a
	 * disomic part) two uncut copies.
	 *
	 * @param maleValues the corrected log ratios of those SNPs
	 * @param gmeans means of the states of no and one uncut copy
	 * @param gsigmas their sigmas
	 * @param gcoeffs their weights
	 * @param cloneChrx the mean of the state of two uncut copies
	 * @param probs the assignment of all SNPs, written at the rows of maleIdx
	 * @param maleIdx the index, among all SNPs, of each value
	 */
	public float[][] AssignXY(float[] maleValues, float[] gmeans, float[] gsigmas, float[] gcoeffs, float cloneChrx, int nAll,
			float[][] probs, List maleIdx) {
		// A third state for a disomic part, centred at cloneChrx with the one-copy sigma.
		float[] means = { gmeans[0], gmeans[1], cloneChrx };
		float[] sigmas = { gsigmas[0], gsigmas[1], gsigmas[1] };
		// Its weight is a tenth of the smaller of the other two; e.g. weights 0.6 and 0.4 give
		// 0.04 before normalisation.
		float[] weights = { gcoeffs[0], gcoeffs[1], 0.1f * Math.min(gcoeffs[0], gcoeffs[1]) };
		for (int j = 0; j < maleValues.length && j < maleIdx.size(); j++) {
			int idx = (Integer) maleIdx.get(j);
			float[] row = probs[idx];
			// Cleared first, so a NaN value leaves zeros instead of an earlier assignment; the two
			// trailing columns are kept.
			for (int k = 0; k < row.length - 2; k++) {
				row[k] = 0;
			}
			if (Float.isNaN(maleValues[j])) {
				continue;
			}
			double[] p = new double[3];
			double sum = 0;
			for (int k = 0; k < 3; k++) {
				p[k] = weights[k] * com.telvizo.snp.copynumber.Gaussian.normpdf(maleValues[j], means[k], sigmas[k]);
				sum += p[k];
			}
			for (int k = 0; k < 3 && k < row.length - 2; k++) {
				// Normalised to sum to 1; a value far from every state can make all densities 0,
				// and the row then stays 0.
				row[k] = sum > 0 ? (float) (p[k] / sum) : 0;
			}
		}
		return probs;
	}

	/**
	 * Assigns the SNPs of the segments that are not diploid: each by the copy number of its
	 * segment and the clone fraction, the state weights of a segment re-estimated from the prior
	 * (the uncut allele frequency of priorAssign). Sets the call ambiguity (the mean of one less
	 * the largest probability of every SNP assigned) and the goodness of fit of the aberrant
	 * segments of the QC metrics.
	 *
	 * @param corrLR the corrected log ratios of all SNPs
	 * @param nonDipIntervals the segments that are not diploid
	 * @param nonDipIdx the indexes of the SNPs not in diploid segments
	 * @param intervalToSnpIdx segment to the indexes of its SNPs that are not diploid
	 * @param probs the assignment so far (rows of all SNPs)
	 * @param nNonDip the number of SNPs not in diploid segments
	 * @return the assignment of all SNPs, widened to the largest copy number of the segments
	 */
	public float[][] Assign(float[] corrLR, float cloneFraction, List nonDipPos, List<Interval> nonDipIntervals, List nonDipIdx,
			LinkedHashMap<Interval, List<Integer>> intervalToSnpIdx, int nAll, float[][] probs, List posAssign, List priorAssign,
			List postAssign, int nNonDip) {
		// The old row width less its two trailing columns; an empty table falls back to ploidy +
		// 2.
		int oldStates = probs.length == 0 ? model.ploidy + 2 : probs[0].length - 2;
		int states = oldStates;
		for (Interval interval : nonDipIntervals) {
			if (!Float.isNaN(interval.cn) && interval.cn >= 0) {
				// Example: diploid rows of 3 states plus 2 and a segment of CN 5 give 6 states and
				// rows of width 8.
				states = Math.max(states, Math.round(interval.cn) + 1);
			}
		}
		float[][] result = new float[nAll][states + 2];
		for (int i = 0; i < nAll; i++) {
			// Old probabilities keep their columns and the two trailing columns move to the new
			// end; nAll must not exceed the rows of probs.
			System.arraycopy(probs[i], 0, result[i], 0, oldStates);
			result[i][states] = probs[i][oldStates];
			result[i][states + 1] = probs[i][oldStates + 1];
		}
		float[] prior = new float[priorAssign.size()];
		for (int k = 0; k < prior.length; k++) {
			prior[k] = ((Number) priorAssign.get(k)).floatValue();
		}
		// A model built only to turn the prior weights into an uncut allele frequency; a prior of
		// k + 1 weights gives ploidy k.
		UncutModel weightsModel = new UncutModel(prior.length - 1, 0, 0);
		weightsModel.weights = prior;
		float uncutFrequency = weightsModel.uncutAlleleFrequency();

		// A set for membership tests; duplicates collapse, which can make its size differ from
		// nNonDip.
		Set<Integer> nonDip = new HashSet<Integer>((List<Integer>) nonDipIdx);
		List<Float> aberrantValues = new ArrayList<Float>();
		List<double[]> aberrantMixtures = new ArrayList<double[]>();
		for (Interval interval : nonDipIntervals) {
			List<Integer> snps = intervalToSnpIdx.get(interval);
			// Segments without SNPs or with an unknown or negative copy number keep their rows as
			// copied.
			if (snps == null || Float.isNaN(interval.cn) || interval.cn < 0) {
				continue;
			}
			int cn = Math.round(interval.cn);
			List<Integer> idx = new ArrayList<Integer>();
			for (int i : snps) {
				// Only SNPs listed as non-diploid and within nAll are assigned, so diploid SNPs of
				// an overlapping segment keep their diploid calls.
				if (nonDip.contains(i) && i < nAll) {
					idx.add(i);
				}
			}
			float[] x = new float[idx.size()];
			for (int j = 0; j < x.length; j++) {
				x[j] = corrLR[idx.get(j)];
			}
			// Uses the clone fraction passed in, not the field of the same name.
			double[][] post = model.segmentPosteriors(x, cn, cloneFraction, uncutFrequency);
			for (int j = 0; j < x.length; j++) {
				int i = idx.get(j);
				// Cleared first, so a null posterior leaves zeros instead of a stale earlier call.
				for (int k = 0; k < states; k++) {
					result[i][k] = 0;
				}
				if (post[j] == null) {
					continue;
				}
				for (int k = 0; k <= cn; k++) {
					result[i][k] = (float) post[j][k];
				}
				// Appended to the caller's lists, after any entries the diploid Assign made.
				posAssign.add(i);
				postAssign.add((float) post[j][UncutModel.argMax(post[j])]);
				aberrantValues.add(x[j]);
				// One mixture per SNP, so segments with more SNPs weigh more in aberrantFit.
				aberrantMixtures.add(new double[] { cn, cloneFraction, uncutFrequency });
			}
		}
		if (nonDip.size() != nNonDip) {
			objLogger.debug(nNonDip + " values for " + nonDip.size() + " SNPs not in diploid segments (" + nonDipPos.size() + " positions)");
		}
		// Sums over every entry of postAssign, diploid ones included; e.g. 0.9 and 0.7 give (0.1 +
		// 0.3) / 2 = 0.2, and no entries give NaN.
		float ambiguity = 0;
		for (Object p : postAssign) {
			ambiguity += 1 - ((Number) p).floatValue();
		}
		getQCMetrics().setfit(postAssign.isEmpty() ? Float.NaN : ambiguity / postAssign.size());
		getQCMetrics().setFitErrorAbrReg(aberrantFit(aberrantValues, aberrantMixtures));
		return result;
	}

	/**
	 * The root mean square error between the histogram of the values of aberrant segments and the
	 * mean of the mixtures of their segments (each {cn, clone fraction, uncut frequency}).
	 */
	private float aberrantFit(List<Float> values, List<double[]> mixtures) {
		// Fewer than 10 values give NaN.
		if (values.size() < 10) {
			return Float.NaN;
		}
		final List<double[]> segments = mixtures;
		float[] x = new float[values.size()];
		for (int i = 0; i < x.length; i++) {
			x[i] = values.get(i);
		}
		return UncutModel.rmsError(x, v -> {
			double d = 0;
			for (double[] s : segments) {
				int cn = (int) s[0];
				// The dose per uncut copy, scaled for the clone fraction: ploidy 2, CN 3 and
				// fraction 0.5 give 1 * (0.5 + 0.5 * 2 / 3) ≈ 0.833; CN 0 skips the division.
				float doseStep = cn == 0 ? 0 : (2f / model.ploidy) * (float) (s[1] + (1 - s[1]) * model.ploidy / cn);
				float[] w = UncutModel.binomialPrior(cn, (float) s[2]);
				for (int k = 0; k <= cn; k++) {
					// State k sits at dose k times that step, weighted by the binomial prior of
					// the segment's copy number and uncut frequency.
					d += w[k] * com.telvizo.snp.copynumber.Gaussian.normpdf(v, model.meanForDose(k * doseStep), model.stateSigma(k));
				}
			}
			// The density is averaged over all stored mixtures, one per SNP.
			return d / segments.size();
		});
	}

	/**
	 * Calls the doubly-cut SNPs from their signal alone, calibrated on the singly-cut SNPs and
	 * their calls (see {@link SignalCaller}); the Gaussians of the signal of no and of one uncut
	 * copy are then {@link #getZeroGaussians()} and {@link #getOnesGaussians()}.
	 *
	 * @param signalAll the signals of all SNPs
	 * @param signalSinglyCut the signals of the singly-cut SNPs
	 * @param signalDoublyCut the signals of the doubly-cut SNPs
	 * @param aCN calls are 0..aCN uncut copies
	 * @param cnSinglyCut the calls of the singly-cut SNPs, same order as their signals
	 * @param threshold the call threshold: only calls within 1 - threshold of an integer calibrate
	 * @return per doubly-cut SNP the probabilities of 0..aCN uncut copies, the largest of them and
	 *         -1; null when the signal cannot be calibrated
	 */
	public float[][] CallFromSignalOnly(float[] signalAll, float[] signalSinglyCut, float[] signalDoublyCut, int aCN,
			float[] cnSinglyCut, float threshold) {
		// Delegates to the shared SignalCaller, whose Gaussians the two getters below return.
		return signalCaller.call(signalSinglyCut, cnSinglyCut, signalDoublyCut, aCN, threshold);
	}

	public GaussParams[] getZeroGaussians() {
		return signalCaller.zeroGaussians;
	}

	public GaussParams[] getOnesGaussians() {
		return signalCaller.onesGaussians;
	}

	/** The QC metrics of the fit; new ones when none were set. */
	public SNPQCmetrics getQCMetrics() {
		// Created lazily, so Compute and Assign can record metrics even when setQCmetrics was
		// never called.
		if (qcMetrics == null) {
			qcMetrics = new SNPQCmetrics();
		}
		return qcMetrics;
	}

	public void setQCmetrics(SNPQCmetrics qcMetrics) {
		this.qcMetrics = qcMetrics;
	}
}
