/*
 * compute must run first: it fills the peaks, their copy numbers and the Gaussians that the assign
 * methods read; the getters and setters expose or replace that state. At CN 2 the linear model's
 * slope term vanishes, so 2^logratio equals the intercept; with intercept 1 and slope 0.9356, CN 1
 * gives 1 - 0.4678 = 0.532, whose log2 is about -0.91, the REF_CORRECT value. CLONE_LIMIT 0.5
 * counts peaks between log2(1.5/2) ≈ -0.415 and log2(2.5/2) ≈ 0.322 from the CN 2 peak as diploid.
 */
package com.telvizo.snp.copynumber;

import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;

import java.io.Serializable;
import java.util.List;

/**
 * A copy-number assigner: finds the peaks of the distribution of an array's log ratios, gives each
 * peak a copy number (the tallest one taken as CN 2), fits a Gaussian per peak and assigns copy
 * numbers to probes and regions from that mixture. Implementations are Serializable; they are kept
 * in the SNP result and deep-copied.
 *
 * The linear model behind the copy numbers is 2^logratio = intercept + slope * (CN/2 - 1).
 */
public interface IAssigner extends Serializable {

	/**
	 * The log-ratio shift of a single-copy X against a two-copy reference (the default slope
	 * 0.9356 puts CN 1 at log2 ratio -0.91).
	 */
	float REF_CORRECT = 0.91f;

	/**
	 * The smallest fraction of a copy-number step told apart from CN 2: peaks within
	 * log2((2 -+ CLONE_LIMIT)/2) of the CN 2 peak count as diploid.
	 */
	float CLONE_LIMIT = 0.5f;

	/** The most peaks looked for in the log-ratio distribution. */
	int MAX_NUM_PEAKS = 16;

	/** The most smoothing passes of the peak finder. */
	int MAX_PEAKFINDER_ITERATIONS = 200;

	/** The most steps of the Gaussian mixture fit. */
	int MAX_ITERATIONS = 10000;

	/** The smallest fraction of aneuploid probes for an aneuploid call. */
	float MIN_ANEUPLOID_FRAC = 0.5f;

	/**
	 * Finds the peaks of the values' distribution, assigns them copy numbers and fits the mixture.
	 *
	 * @param values NaN-free log ratios
	 * @param step the most peaks
	 * @param window the most peak-finder iterations
	 * @param cloneLimit the clone limit
	 */
	void compute(float[] values, int step, int window, float cloneLimit) throws Exception;

	CombinedPeaks getPeaks();

	void setPeaks(CombinedPeaks peaks);

	GaussParams[] getGaussians();

	void setGaussians(GaussParams[] gaussians);

	void setPloidy(float[] ploidy);

	/** The derivative log-ratio spread (noise) of the array. */
	void setDLR(float dlr);

	/** Per value, the probability of each CN, then the index and value of the most probable. */
	float[][] assignCNforAutosomes(float[] values) throws Exception;

	float[][] assignCNforPsuedoAutosomals(float[] values) throws Exception;

	float[][] assignCNforAberrations(float[] values, float[] psi) throws Exception;

	List<Interval> assignCNforAberrations(List<Interval> regions, int reference) throws Exception;

	/** Sets the cn of each region from its mean log ratio. */
	List<Interval> assignCNforRegions(List<Interval> regions, int reference) throws Exception;

	float getCloneFraction();

	boolean arePeaksAssignedCN();

	float[] getPeakCNs() throws Exception;

	/** The x grid of the log-ratio distribution; throws before compute. */
	float[] getxPeaks() throws Exception;

	/** The distribution on that grid; throws before compute. */
	float[] getyPeaks() throws Exception;

	float[] getXpeaks();

	float[] getYpeaks();

	float getNetLRSlope();

	boolean getMaleSample();

	void setMaleSample(boolean isMaleSample);

	/** The log ratio of the CN 2 peak. */
	float getPeak2correction() throws Exception;

	float getRefCorrect();

	int getNumberOfProbesInPeak2();

	void setNumberOfProbesInPeak2(int n);
}
