/*
 * The calls go in a fixed order: generateAlleleSpecificHints turns the sample's copy-number peaks
 * into starting state levels, and Compute fits the shared UncutModel from them and fills the QC
 * metrics. Only then can AssignCNforAutosomes or AssignCNforSexChromosome run, since assign reads
 * the fitted model. Both first map each SNP to a segment and copy number by its position. assign
 * then groups the SNPs that share both and asks the model for their posteriors together.
 * Doubly-cut SNPs are called separately by the SignalCaller.
 */
package com.telvizo.snp.ascn;

import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.misc.SNPQCmetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Assigns each SNP its allele-specific copy number, the number of its uncut copies, the older
 * way: the model of the SNP log ratios ({@link UncutModel}) starts from the copy-number peaks of
 * the sample, is fitted on all SNPs ({@link #Compute}), and each SNP is assigned by the copy
 * number of the segment it lies in ({@link #AssignCNforAutosomes},
 * {@link #AssignCNforSexChromosome}). The alleles come from the genotype reference: its genotype
 * and cut allele give the uncut copies of the reference at each SNP ({@link #nUncut}).
 * Assignments are rows of probabilities of 0, 1, 2, ... uncut copies followed by two extra
 * columns (-1); a SNP of an aberrant segment whose call is less probable than
 * probSafeForAberrant gets no call (NaN).
 */
public class ASCNAssigner {
	private static Logger objLogger = Logger.getLogger(ASCNAssigner.class.getName());

	/** The log ratio of the two-copy level (the copy-number peak of CN 2). */
	public float peak2corr = 0f;

	private final boolean refIsMale;
	private final boolean sampleIsMale;
	private final float probSafeForAberrant;
	/** The copy number of the normal level, the ploidy of the model. */
	private final int aCN;
	/**
	 * Null until Compute; the assign methods dereference it.
	 */
	private UncutModel model;
	private SignalCaller signalCaller = new SignalCaller();
	private SNPQCmetrics qcMetrics;

	/**
	 * @param refIsMale whether the genotype reference is male
	 * @param sampleIsMale whether the sample is male
	 * @param probSafeForAberrant the least probability of a call in an aberrant segment
	 * @param aCN the copy number of the normal level (2)
	 */
	public ASCNAssigner(boolean refIsMale, boolean sampleIsMale, float probSafeForAberrant, int aCN) {
		this.refIsMale = refIsMale;
		this.sampleIsMale = sampleIsMale;
		this.probSafeForAberrant = probSafeForAberrant;
		this.aCN = aCN;
	}

	/**
	 * For each of the first count SNPs, the number of alleles of its genotype that are not the cut
	 * allele ("TC" with cut allele "C" has 1); -1 for an unknown genotype ("NN", empty or missing)
	 * or cut allele.
	 */
	public int[] nUncut(int count, String[] genotype, String[] cutAllele) {
		// Delegates unchanged to the genotype reference.
		return GenotypeReference.nUncut(count, genotype, cutAllele);
	}

	/**
	 * The log ratios the SNP states are expected at, from the copy-number model of the sample:
	 * the level of CN 2 (its Gaussian, else peak2corr) and the background of the slope of the
	 * peaks (slope s: background 2(1 - s)/s).
	 *
	 * @return element 0: float[] the corrected log ratio of 0..aCN uncut copies; element 1:
	 *         float[] {two-copy level, background}
	 */
	public List generateAlleleSpecificHints(CombinedPeaks peaks, GaussParams[] gaussians) {
		// peak2corr is the fallback when no Gaussian can be matched to copy number 2.
		float offset = peak2corr;
		List<Float> cns = peaks.getCN();
		int cn2 = cns.indexOf(2f);
		// The Gaussians are used only when there is one per peak, so position cn2 in the
		// copy-number list is also the Gaussian of CN 2.
		if (cn2 >= 0 && gaussians != null && gaussians.length == cns.size()) {
			offset = gaussians[cn2].getMean();
		}
		float slope = peaks.getBestSlope();
		// Example: slope 0.5 gives 2 * 0.5 / 0.5 = 2; a slope of 0 or below sends NaN to
		// clampBackground.
		float background = UncutModel.clampBackground(slope > 0 ? 2 * (1 - slope) / slope : Float.NaN);
		UncutModel m = new UncutModel(aCN, offset, background);
		float[] hints = new float[aCN + 1];
		for (int k = 0; k <= aCN; k++) {
			// One expected log ratio for each uncut-copy count from 0 to aCN, in that order.
			hints[k] = m.stateMean(k);
		}
		// A raw list read back by position: element 0 the hints, element 1 the pair.
		List result = new ArrayList();
		result.add(hints);
		result.add(new float[] { offset, background });
		return result;
	}

	/**
	 * Fits the model on the log ratios of the SNPs, starting from the hints; sets the
	 * separability, heterozygosity and goodness of fit of the QC metrics.
	 *
	 * @param lrs NaN-free log ratios of the singly-cut SNPs
	 * @param peaks the copy-number peaks of the sample
	 * @param hints the log ratios of the states (generateAlleleSpecificHints)
	 * @param uncut the reference's uncut copies of each SNP
	 */
	public void Compute(float[] lrs, CombinedPeaks peaks, float[] hints, int[] uncut) {
		GaussParams[] start = new GaussParams[hints.length];
		for (int k = 0; k < hints.length; k++) {
			// Every state starts with sigma 0.15 and weight 1; only the offset and background of
			// this guess reach the fit.
			start[k] = new GaussParams(hints[k], 0.15f, 1);
		}
		UncutModel guess = UncutModel.fromGaussians(start);
		model = UncutModel.fit(lrs, uncut, aCN, guess.offset, guess.background);
		// Corrected with the fitted background before heterozygosity and fit error are measured,
		// the same correction assign later applies.
		float[] x = UncutModel.correct(lrs, uncut, model.background);
		getQCMetrics().setsep(model.separability());
		getQCMetrics().setProbeHetrozygosity(model.heterozygosity(x));
		getQCMetrics().setfitError(UncutModel.rmsError(x, model::density));
		objLogger.debug("ASCN model on " + peaks.numPeaks() + " peaks: offset " + model.offset + ", background " + model.background
				+ ", sigma " + model.sigma);
	}

	/**
	 * Assigns the SNPs of an autosome by the copy number of their segments
	 * (snpResult.get_AbsCN_IntervalWithCN; CN 2 outside them).
	 *
	 * @param lr NaN-free log ratios
	 * @param cns the copy numbers of the sample's peaks
	 * @param uncut the reference's uncut copies of each SNP
	 * @param maxAbsCN the largest absolute copy number of the chromosome (NaN when unknown)
	 * @param startPositions the start (bp, String) of each SNP
	 * @return per SNP the probabilities of 0..K uncut copies, then -1, -1 (K the largest copy
	 *         number of the peaks, the chromosome and its segments, at least 2)
	 */
	public float[][] AssignCNforAutosomes(float[] lr, float[] cns, int[] uncut, float maxAbsCN, SNPResult snpResult, String chr,
			ArrayList startPositions) {
		// -1 selects the autosome fallback of CN 2 outside segments.
		return assign(lr, cns, uncut, maxAbsCN, segments(snpResult, chr, startPositions, -1));
	}

	/**
	 * Assigns the SNPs of chrX or chrY like the autosomes, the copy number of a segment read
	 * against the reference's copies of the chromosome (a male reference has one X, so its segment
	 * CN is halved) and the expected copies of the sample where the reference has none (a female
	 * reference on chrY).
	 */
	public float[][] AssignCNforSexChromosome(float[] lr, float[] cns, int[] uncut, float maxAbsCN, SNPResult snpResult, String chr,
			ArrayList startPositions) {
		boolean y = chr.equalsIgnoreCase("chrY");
		// Copies of the chromosome in the reference and the sample: on chrY one for a male and
		// none for a female; any other name, such as chrX, two for a female and one for a male.
		int refCopies = y ? (refIsMale ? 1 : 0) : (refIsMale ? 1 : 2);
		int sampleCopies = y ? (sampleIsMale ? 1 : 0) : (sampleIsMale ? 1 : 2);
		// Outside segments a SNP takes the sample's expected copies, e.g. 1 on chrX of a male
		// sample.
		Object[] seg = segments(snpResult, chr, startPositions, sampleCopies);
		int[] cn = (int[]) seg[0];
		for (int i = 0; i < cn.length; i++) {
			// Rescales in place, through the array shared with seg: a male reference on X turns
			// segment CN 4 into round(4 * 1 / 2) = 2, a female reference leaves it as is, and a
			// reference with no copies gives the sample's expected copies.
			cn[i] = refCopies == 0 ? sampleCopies : Math.round(cn[i] * refCopies / 2f);
		}
		return assign(lr, cns, uncut, maxAbsCN, seg);
	}

	/**
	 * The segment of each SNP: {int[] copy number, int[] segment number}; outside the segments the
	 * copy number is fallback (2 when -1).
	 */
	private static Object[] segments(SNPResult snpResult, String chr, ArrayList startPositions, int fallback) {
		List<Interval> intervals = snpResult.get_AbsCN_IntervalWithCN(chr);
		int[] cn = new int[startPositions.size()];
		int[] segment = new int[startPositions.size()];
		for (int i = 0; i < cn.length; i++) {
			// Positions arrive as objects and are parsed from their text; a non-numeric one throws
			// NumberFormatException.
			int pos = Integer.parseInt(String.valueOf(startPositions.get(i)).trim());
			cn[i] = fallback < 0 ? 2 : fallback;
			segment[i] = -1;
			// A null interval list leaves every SNP at the fallback; where segments overlap, the
			// last one containing the position wins.
			for (int j = 0; intervals != null && j < intervals.size(); j++) {
				Interval interval = intervals.get(j);
				// Ends are inclusive, and segments with a NaN or negative copy number are ignored.
				if (interval.begPos <= pos && interval.endPos >= pos && !Float.isNaN(interval.cn) && interval.cn >= 0) {
					cn[i] = Math.round(interval.cn);
					segment[i] = j;
				}
			}
		}
		return new Object[] { cn, segment };
	}

	private float[][] assign(float[] lr, float[] cns, int[] uncut, float maxAbsCN, Object[] seg) {
		int[] cn = (int[]) seg[0];
		int[] segment = (int[]) seg[1];
		// Example: maxAbsCN 3, segment copy numbers up to 4 and peaks up to 5 give maxCN 5, so
		// rows hold columns 0..5 plus the two trailing -1 columns.
		int maxCN = Math.max(2, Float.isNaN(maxAbsCN) ? 0 : Math.round(maxAbsCN));
		for (int c : cn) {
			maxCN = Math.max(maxCN, c);
		}
		for (float c : cns) {
			maxCN = Math.max(maxCN, Math.round(c));
		}
		// The same correction as in Compute, so the values are on the scale the model was fitted
		// on.
		float[] x = UncutModel.correct(lr, uncut, model.background);
		float uncutFrequency = model.uncutAlleleFrequency();
		float[][] result = new float[lr.length][maxCN + 3];
		for (float[] row : result) {
			row[maxCN + 1] = -1;
			row[maxCN + 2] = -1;
		}
		// the SNPs of one segment (and copy number) are assigned together
		LinkedHashMap<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
		for (int i = 0; i < lr.length; i++) {
			// SNPs outside every segment share segment -1 and the fallback copy number, so they
			// form a single group.
			groups.computeIfAbsent(segment[i] + ":" + cn[i], k -> new ArrayList<Integer>()).add(i);
		}
		for (List<Integer> group : groups.values()) {
			int segmentCN = cn[group.get(0)];
			float[] values = new float[group.size()];
			for (int j = 0; j < values.length; j++) {
				values[j] = x[group.get(j)];
			}
			// Clone fraction 1: the whole sample is taken to carry the segment's copy number.
			double[][] post = model.segmentPosteriors(values, segmentCN, 1f, uncutFrequency);
			for (int j = 0; j < values.length; j++) {
				float[] row = result[group.get(j)];
				// A null posterior always gives no call; a low maximum gives no call only away
				// from the normal level aCN. E.g. with probSafeForAberrant 0.9, a CN 3 SNP whose
				// best state has 0.8 gets NaN in columns 0..maxCN, and the -1 columns stay.
				if (post[j] == null || (segmentCN != aCN && post[j][UncutModel.argMax(post[j])] < probSafeForAberrant)) {
					Arrays.fill(row, 0, maxCN + 1, Float.NaN);
					continue;
				}
				// Columns above the segment's copy number stay 0.
				for (int k = 0; k <= segmentCN; k++) {
					row[k] = (float) post[j][k];
				}
			}
		}
		return result;
	}

	/**
	 * Calls the doubly-cut SNPs from their signal alone, calibrated on the singly-cut SNPs and
	 * their calls (see {@link SignalCaller}).
	 *
	 * @param maxCopies calls are 0..maxCopies uncut copies
	 * @return per doubly-cut SNP the probabilities of 0..maxCopies uncut copies, the largest of them
	 *         and -1; null when the signal cannot be calibrated
	 */
	public float[][] CallFromSignalOnly(float[] signalAll, float[] signalSinglyCut, float[] signalDoublyCut, int maxCopies,
			float[] cnSinglyCut, float threshold) {
		// Delegates to the shared SignalCaller, calibrating on the singly-cut signals and their
		// calls.
		return signalCaller.call(signalSinglyCut, cnSinglyCut, signalDoublyCut, maxCopies, threshold);
	}

	/** The QC metrics of the fit; new ones when none were set. */
	public SNPQCmetrics getQCMetrics() {
		// Created lazily, so Compute can record metrics even when setQCmetrics was never called.
		if (qcMetrics == null) {
			qcMetrics = new SNPQCmetrics();
		}
		return qcMetrics;
	}

	public void setQCmetrics(SNPQCmetrics qcMetrics) {
		this.qcMetrics = qcMetrics;
	}
}
