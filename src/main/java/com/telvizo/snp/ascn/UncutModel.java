/*
 * Describes SNP-probe log ratios as a mixture over uncut-copy states and fits it. fit tries
 * backgrounds on a grid; for each, em corrects the log ratios to a two-copy reference and refines
 * offset, sigmas and weights, and the highest log likelihood wins, which bic then scores.
 * fromGaussians builds a model from an existing mixture instead. The fitted fields then drive
 * stateMean, density, posterior and segmentPosteriors, while histogram and rmsError compare values
 * with any density.
 */
package com.telvizo.snp.ascn;

import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.Gaussian;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * The model of the log ratios of SNP probes that the SNP copy-number assigners fit. A SNP probe
 * measures the uncut alleles of its SNP: its signal grows with the number of uncut copies plus a
 * background b (in copies), so a SNP with k uncut copies in the sample and u in the diploid
 * reference has the log ratio log2((k + b) / (u + b)). Corrected to a reference with two uncut
 * copies, the log ratio of a sample dose d (uncut copies in diploid units: k for a diploid
 * genome, 2k/P for a genome of ploidy P) is offset + log2((d + b) / (2 + b)), offset being the
 * log ratio of the two-copy level. A model of ploidy P has one Gaussian per state k = 0..P; the
 * state without uncut copy (mostly background) has its own sigma, the others share one.
 * <p>
 * The background and the one-copy gap of the corrected scale go together:
 * gap = log2((2 + b) / (1 + b)).
 */
final class UncutModel {
	/**
	 * MIN_SIGMA floors every fitted sigma here and in SignalCaller; the background range bounds
	 * every grid point and every clamp.
	 */
	static final float MIN_SIGMA = 0.02f;
	static final float MIN_BACKGROUND = 0.005f;
	static final float MAX_BACKGROUND = 4f;
	/** Pseudo-count of the prior in the per-segment re-estimate of the state weights. */
	static final float PRIOR_COUNT = 5f;

	int ploidy;
	float offset;
	float background;
	float sigmaZero = 0.3f;
	float sigma = 0.15f;
	float[] weights;
	double logLikelihood = Double.NEGATIVE_INFINITY;
	/** The number of values fitted. */
	int n;

	UncutModel(int ploidy, float offset, float background) {
		this.ploidy = ploidy;
		this.offset = offset;
		this.background = background;
		this.weights = new float[ploidy + 1];
		java.util.Arrays.fill(weights, 1f / (ploidy + 1));
	}

	/** The background of a one-copy gap (log2 ratio of two against one uncut copy). */
	static float backgroundForGap(float gap) {
		double g = Math.pow(2, gap);
		// A gap of 0 or less, or NaN, has no finite background and maps to MAX_BACKGROUND.
		if (!(g > 1)) {
			return MAX_BACKGROUND;
		}
		// Inverts gap = log2((2 + b) / (1 + b)): with g = 2^gap, b = (2 - g) / (g - 1); a gap of
		// 0.5 gives g ≈ 1.414 and b ≈ 1.414, a gap of 1 gives b = 0, clamped to MIN_BACKGROUND.
		return clampBackground((float) ((2 - g) / (g - 1)));
	}

	/** The one-copy gap of a background. */
	static float gapForBackground(float background) {
		return (float) (Math.log((2 + background) / (1 + background)) / Math.log(2));
	}

	static float clampBackground(float b) {
		return Float.isNaN(b) ? MAX_BACKGROUND : Math.max(MIN_BACKGROUND, Math.min(MAX_BACKGROUND, b));
	}

	/**
	 * The log ratio corrected to a reference with two uncut copies; NaN for a NaN log ratio or a
	 * reference without (or with an unknown number of) uncut copies.
	 */
	static float correct(float lr, int uncutRef, float background) {
		if (Float.isNaN(lr) || uncutRef <= 0) {
			return Float.NaN;
		}
		// The sample's log2((k + b) / (u + b)) plus log2((u + b) / (2 + b)) gives log2((k + b) /
		// (2 + b)); with u = 1 and b = 1 the shift is log2(2/3) ≈ -0.585.
		return lr + (float) (Math.log((uncutRef + background) / (2 + background)) / Math.log(2));
	}

	static float[] correct(float[] lr, int[] uncutRef, float background) {
		float[] x = new float[lr.length];
		for (int i = 0; i < x.length; i++) {
			// A null uncutRef takes every reference as two uncut copies, which makes the shift
			// zero; otherwise it must be at least as long as lr.
			x[i] = correct(lr[i], uncutRef == null ? 2 : uncutRef[i], background);
		}
		return x;
	}

	/** The corrected log ratio of a dose (uncut copies in diploid units). */
	float meanForDose(float dose) {
		return offset + (float) (Math.log((Math.max(dose, 0) + background) / (2 + background)) / Math.log(2));
	}

	float stateMean(int k) {
		// State P has dose 2, so its mean is exactly offset; negative doses count as 0 in
		// meanForDose.
		return meanForDose(2f * k / ploidy);
	}

	float stateSigma(int k) {
		return k == 0 ? sigmaZero : sigma;
	}

	GaussParams[] gaussians() {
		GaussParams[] g = new GaussParams[ploidy + 1];
		for (int k = 0; k <= ploidy; k++) {
			g[k] = new GaussParams(stateMean(k), stateSigma(k), weights[k]);
		}
		return g;
	}

	/**
	 * The model of Gaussians of states 0..P (P + 1 of them, by ascending uncut copies): the
	 * offset is the mean of the last, the background follows from the gap to the one before.
	 */
	static UncutModel fromGaussians(GaussParams[] g) {
		int p = g.length - 1;
		UncutModel m = new UncutModel(p, g[p].getMean(), MAX_BACKGROUND);
		// q = 2^(mean of state P-1 minus offset) equals (lower + b) / (2 + b), which solves to b =
		// (lower - 2q) / (q - 1); for P = 2 a step of -1 gives q = 0.5 and b = 0, clamped to
		// MIN_BACKGROUND. Needs at least two Gaussians.
		double q = Math.pow(2, g[p - 1].getMean() - m.offset);
		double lower = 2.0 * (p - 1) / p;
		m.background = clampBackground((float) ((lower - 2 * q) / (q - 1)));
		m.sigmaZero = Math.max(MIN_SIGMA, g[0].getSigma());
		float s = 0;
		for (int k = 1; k <= p; k++) {
			s += g[k].getSigma();
		}
		m.sigma = Math.max(MIN_SIGMA, s / p);
		float sum = 0;
		for (GaussParams gp : g) {
			sum += Math.max(0, gp.getCoeff());
		}
		for (int k = 0; k <= p; k++) {
			// Negative coefficients count as 0; if none is positive the weights fall back to
			// uniform.
			m.weights[k] = sum > 0 ? Math.max(0, g[k].getCoeff()) / sum : 1f / (p + 1);
		}
		return m;
	}

	/** The share of uncut alleles of the population the weights come from. */
	float uncutAlleleFrequency() {
		float num = 0;
		float den = 0;
		for (int k = 0; k <= ploidy; k++) {
			// Example: P = 2 with weights 0.25, 0.5, 0.25 gives 1 / 2 = 0.5; a zero total weight
			// also gives 0.5.
			num += k * weights[k];
			den += ploidy * weights[k];
		}
		return den > 0 ? num / den : 0.5f;
	}

	/** The share of the values whose most probable state has both cut and uncut copies. */
	float heterozygosity(float[] x) {
		int het = 0;
		int called = 0;
		for (float v : x) {
			// A dose step of 2/P reproduces stateMean, with the model weights as prior; values
			// without a posterior are not counted in called.
			double[] post = posterior(v, 2f / ploidy, ploidy, weights);
			if (post != null) {
				called++;
				int best = argMax(post);
				if (best > 0 && best < ploidy) {
					het++;
				}
			}
		}
		return called == 0 ? Float.NaN : (float) het / called;
	}

	/**
	 * The smallest distance between neighbouring state means, in units of their mean sigma.
	 */
	float separability() {
		float sep = Float.POSITIVE_INFINITY;
		for (int k = 0; k < ploidy; k++) {
			float d = Math.abs(stateMean(k + 1) - stateMean(k)) / ((stateSigma(k) + stateSigma(k + 1)) / 2);
			sep = Math.min(sep, d);
		}
		return sep;
	}

	/** The mixture density of the model at x. */
	double density(double x) {
		double d = 0;
		for (int k = 0; k <= ploidy; k++) {
			d += weights[k] * Gaussian.normpdf(x, stateMean(k), stateSigma(k));
		}
		return d;
	}

	/**
	 * The posterior of states 0..states-1 of a value, the state k having the dose k * doseStep;
	 * null for NaN.
	 */
	double[] posterior(float x, float doseStep, int maxState, float[] prior) {
		if (Float.isNaN(x)) {
			return null;
		}
		double[] logp = new double[maxState + 1];
		double max = Double.NEGATIVE_INFINITY;
		for (int k = 0; k <= maxState; k++) {
			double s = stateSigma(k);
			double z = (x - meanForDose(k * doseStep)) / s;
			// The sqrt(2 pi) factor is dropped since all states share it; a state with no positive
			// prior gets negative infinity and so probability 0; prior needs at least maxState + 1
			// entries.
			logp[k] = prior[k] > 0 ? Math.log(prior[k]) - Math.log(s) - 0.5 * z * z : Double.NEGATIVE_INFINITY;
			max = Math.max(max, logp[k]);
		}
		if (max == Double.NEGATIVE_INFINITY) {
			return null;
		}
		double sum = 0;
		for (int k = 0; k <= maxState; k++) {
			logp[k] = Math.exp(logp[k] - max);
			sum += logp[k];
		}
		for (int k = 0; k <= maxState; k++) {
			logp[k] /= sum;
		}
		return logp;
	}

	/**
	 * Posteriors of the values of one segment of total copy number cn (states 0..cn uncut
	 * copies), the state weights re-estimated on the segment from a binomial prior of the uncut
	 * allele frequency (so that a segment without heterozygous SNPs loses its mixed states).
	 * Dose of state k: (2 / ploidy) * (cloneFraction * k + (1 - cloneFraction) * k * ploidy / cn).
	 *
	 * @return one posterior per value (null for NaN)
	 */
	double[][] segmentPosteriors(float[] x, int cn, float cloneFraction, float uncutFrequency) {
		float[] prior = binomialPrior(cn, uncutFrequency);
		// cn = 0 leaves one state at dose 0. Example: ploidy 2, cn 3, clone fraction 0.5 give a
		// step of 0.5 + 0.5 * 2/3 ≈ 0.833, so state 3 sits at dose 2.5, halfway between the
		// clone's 3 and the normal 2.
		float doseStep = cn == 0 ? 0 : (2f / ploidy) * (cloneFraction + (1 - cloneFraction) * (float) ploidy / cn);
		float[] w = prior.clone();
		double[][] post = new double[x.length][];
		// Five fixed rounds; each computes posteriors with the previous round's weights, so the
		// returned posteriors predate the last weight update.
		for (int iter = 0; iter < 5; iter++) {
			double[] sum = new double[cn + 1];
			int called = 0;
			for (int i = 0; i < x.length; i++) {
				post[i] = posterior(x[i], doseStep, cn, w);
				if (post[i] != null) {
					called++;
					for (int k = 0; k <= cn; k++) {
						sum[k] += post[i][k];
					}
				}
			}
			for (int k = 0; k <= cn; k++) {
				// Posterior sums are shrunk toward the prior by PRIOR_COUNT pseudo-values; the
				// weights still sum to 1, and with no called values they equal the prior.
				w[k] = (float) ((sum[k] + PRIOR_COUNT * prior[k]) / (called + PRIOR_COUNT));
			}
		}
		return post;
	}

	/** Binomial(cn, p) over 0..cn, each state at least 1%. */
	static float[] binomialPrior(int cn, float p) {
		float[] prior = new float[cn + 1];
		float sum = 0;
		for (int k = 0; k <= cn; k++) {
			double c = 1;
			for (int j = 1; j <= k; j++) {
				// Builds C(cn, k) as the running product of (cn - k + j) / j for j = 1..k.
				c = c * (cn - k + j) / j;
			}
			// Each term is floored at 0.01 before normalizing; for cn = 2 and p = 0.5 this gives
			// 0.25, 0.5, 0.25.
			prior[k] = (float) Math.max(0.01, c * Math.pow(p, k) * Math.pow(1 - p, cn - k));
			sum += prior[k];
		}
		for (int k = 0; k <= cn; k++) {
			prior[k] /= sum;
		}
		return prior;
	}

	static int argMax(double[] v) {
		int best = 0;
		for (int k = 1; k < v.length; k++) {
			if (v[k] > v[best]) {
				best = k;
			}
		}
		return best;
	}

	/** BIC of the fit: its free parameters are offset, background, the two sigmas and P weights. */
	double bic() {
		// log(max(n, 1)) makes the penalty 0 when no value was fitted.
		return -2 * logLikelihood + (4 + ploidy) * Math.log(Math.max(n, 1));
	}

	/**
	 * Fits a model of the ploidy to log ratios and the reference's uncut copies of their SNPs:
	 * for each background of a grid (refined around the best) the log ratios are corrected and
	 * offset, sigmas and weights fitted by expectation maximization; the background of the
	 * highest likelihood wins.
	 */
	static UncutModel fit(float[] lr, int[] uncutRef, int ploidy, float offsetGuess, float backgroundGuess) {
		List<Float> grid = new ArrayList<Float>();
		// Geometric steps of 1.3 from MIN_BACKGROUND give 26 points up to about 3.5, then the
		// clamped guess is appended.
		for (float b = MIN_BACKGROUND; b <= MAX_BACKGROUND; b *= 1.3f) {
			grid.add(b);
		}
		grid.add(clampBackground(backgroundGuess));
		UncutModel best = null;
		for (float b : grid) {
			UncutModel m = em(lr, uncutRef, ploidy, b, offsetGuess);
			if (best == null || m.logLikelihood > best.logLikelihood) {
				best = m;
			}
		}
		float center = best.background;
		// Thirteen backgrounds from center / 1.3 to center * 1.3 in steps of 1.3^(1/6), started
		// from the best offset; the strict > keeps the earlier model on ties.
		for (int j = -6; j <= 6; j++) {
			float b = clampBackground(center * (float) Math.pow(1.3, j / 6.0));
			UncutModel m = em(lr, uncutRef, ploidy, b, best.offset);
			if (m.logLikelihood > best.logLikelihood) {
				best = m;
			}
		}
		return best;
	}

	/** Expectation maximization of offset, sigmas and weights at a fixed background. */
	static UncutModel em(float[] lr, int[] uncutRef, int ploidy, float background, float offsetGuess) {
		UncutModel m = new UncutModel(ploidy, offsetGuess, background);
		// Correction happens once per background and base[k] = log2((2k/P + b) / (2 + b)) stays
		// fixed, so the iterations move only offset, sigmas and weights.
		float[] x = correct(lr, uncutRef, background);
		int states = ploidy + 1;
		double[] base = new double[states];
		for (int k = 0; k < states; k++) {
			base[k] = m.stateMean(k) - m.offset;
		}
		double previous = Double.NEGATIVE_INFINITY;
		for (int iter = 0; iter < 100; iter++) {
			double[] wSum = new double[states];
			double offNum = 0;
			double offDen = 0;
			double ll = 0;
			int count = 0;
			double[][] post = new double[x.length][];
			for (int i = 0; i < x.length; i++) {
				if (Float.isNaN(x[i])) {
					continue;
				}
				double[] p = new double[states];
				double max = Double.NEGATIVE_INFINITY;
				for (int k = 0; k < states; k++) {
					double s = m.stateSigma(k);
					double z = (x[i] - m.offset - base[k]) / s;
					// Full normal log density; weights are floored at 1e-12 so a state emptied in
					// an earlier round still has a finite log.
					p[k] = Math.log(Math.max(m.weights[k], 1e-12)) - Math.log(s * Math.sqrt(2 * Math.PI)) - 0.5 * z * z;
					max = Math.max(max, p[k]);
				}
				double sum = 0;
				for (int k = 0; k < states; k++) {
					p[k] = Math.exp(p[k] - max);
					sum += p[k];
				}
				// Log-sum-exp: max + log(sum) is the log of the value's mixture density.
				ll += max + Math.log(sum);
				count++;
				for (int k = 0; k < states; k++) {
					p[k] /= sum;
					wSum[k] += p[k];
					double s2 = m.stateSigma(k) * m.stateSigma(k);
					// The new offset is the mean of x - base[k] over all values and states,
					// weighted by posterior / sigma^2, and is set before the sigmas so their
					// residuals use it.
					offNum += p[k] * (x[i] - base[k]) / s2;
					offDen += p[k] / s2;
				}
				post[i] = p;
			}
			m.n = count;
			m.logLikelihood = ll;
			if (count == 0) {
				return m;
			}
			for (int k = 0; k < states; k++) {
				m.weights[k] = (float) (wSum[k] / count);
			}
			m.offset = (float) (offNum / offDen);
			double ss0 = 0;
			double n0 = 0;
			double ss = 0;
			double n1 = 0;
			for (int i = 0; i < x.length; i++) {
				if (post[i] == null) {
					continue;
				}
				for (int k = 0; k < states; k++) {
					double d = x[i] - m.offset - base[k];
					if (k == 0) {
						ss0 += post[i][k] * d * d;
						n0 += post[i][k];
					} else {
						ss += post[i][k] * d * d;
						n1 += post[i][k];
					}
				}
			}
			// A sigma is refitted only with more than one value's worth of posterior mass, and
			// never below MIN_SIGMA.
			m.sigmaZero = (float) Math.max(MIN_SIGMA, n0 > 1 ? Math.sqrt(ss0 / n0) : m.sigmaZero);
			m.sigma = (float) Math.max(MIN_SIGMA, n1 > 1 ? Math.sqrt(ss / n1) : m.sigma);
			// Stops at a relative change below 1e-4 (absolute when |ll| < 1) or after 100 rounds;
			// ll belongs to the parameters before this round's update.
			if (Math.abs(ll - previous) < 1e-4 * Math.max(1, Math.abs(ll))) {
				break;
			}
			previous = ll;
		}
		return m;
	}

	/** Histogram of the values (NaN left out) as a density: rows {bin centre, density}. */
	static float[][] histogram(float[] values, float binWidth) {
		float min = Float.POSITIVE_INFINITY;
		float max = Float.NEGATIVE_INFINITY;
		int n = 0;
		for (float v : values) {
			if (!Float.isNaN(v)) {
				min = Math.min(min, v);
				max = Math.max(max, v);
				n++;
			}
		}
		if (n == 0) {
			return new float[0][2];
		}
		// Example: values from 0 to 0.12 with width 0.05 give ceil(2.4) + 1 = 4 bins centred at
		// 0.025 to 0.175; equal values give one bin.
		int bins = Math.max(1, (int) Math.ceil((max - min) / binWidth) + 1);
		float[][] h = new float[bins][2];
		for (int j = 0; j < bins; j++) {
			h[j][0] = min + (j + 0.5f) * binWidth;
		}
		for (float v : values) {
			if (!Float.isNaN(v)) {
				// Each value adds 1 / (n * binWidth), so the densities integrate to 1; the min
				// clamps an index rounded past the last bin.
				h[Math.min(bins - 1, (int) ((v - min) / binWidth))][1] += 1f / (n * binWidth);
			}
		}
		return h;
	}

	/** The root mean square difference between the values' histogram and a density; NaN without values. */
	static float rmsError(float[] values, DoubleUnaryOperator density) {
		float[][] h = histogram(values, 0.05f);
		if (h.length == 0) {
			return Float.NaN;
		}
		double ss = 0;
		for (float[] bin : h) {
			double d = bin[1] - density.applyAsDouble(bin[0]);
			ss += d * d;
		}
		return (float) Math.sqrt(ss / h.length);
	}
}
