/*
 * Bins the singly-cut SNPs' signals by their rounded uncut-copy call, fits a count-weighted line
 * through the class medians, and scores each doubly-cut signal against one log2 Gaussian per class
 * 0..maxCopies. Each call rebuilds zeroGaussians and onesGaussians before fitting the line, so a
 * later null from the slope check still leaves them replaced.
 */
package com.telvizo.snp.ascn;

import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.Gaussian;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls the uncut copies of doubly-cut SNPs (the reference has no uncut allele there, so their log
 * ratio tells nothing) from the sample's signal alone. The singly-cut SNPs, whose uncut copies are
 * already called, calibrate the signal: it grows linearly with the uncut copies, signal =
 * a * (k + c), and is Gaussian on the log2 scale around that line, with one spread for no uncut
 * copy (background) and one for the others.
 */
final class SignalCaller {
	/** The log2 signal of the singly-cut SNPs called with no uncut copy. */
	GaussParams[] zeroGaussians;
	/** The log2 signal of the singly-cut SNPs called with one uncut copy (too few: with the fewest copies above). */
	GaussParams[] onesGaussians;

	/**
	 * @param signalSinglyCut the signals of the singly-cut SNPs
	 * @param cnSinglyCut their called uncut copies, same order
	 * @param signalDoublyCut the signals of the doubly-cut SNPs to call
	 * @param maxCopies the calls are 0..maxCopies uncut copies
	 * @param threshold only calls within 1 - threshold of an integer calibrate the signal
	 * @return per doubly-cut SNP the probabilities of the classes, then the largest of them and -1;
	 *         null when the calls do not calibrate the signal (fewer than 3 SNPs called 0, or
	 *         called with the same number of uncut copies above 0)
	 */
	float[][] call(float[] signalSinglyCut, float[] cnSinglyCut, float[] signalDoublyCut, int maxCopies, float threshold) {
		int classes = maxCopies + 1;
		List<List<Float>> byClass = new ArrayList<List<Float>>();
		int n = Math.min(signalSinglyCut.length, cnSinglyCut.length);
		for (int i = 0; i < n; i++) {
			float cn = cnSinglyCut[i];
			float s = signalSinglyCut[i];
			// NaN or negative calls, NaN or non-positive signals and calls further than 1 -
			// threshold from their nearest integer are left out; with threshold 0.8 a call of 1.15
			// counts as 1 and one of 1.3 is skipped.
			if (Float.isNaN(cn) || !(s > 0) || cn < 0 || Math.abs(cn - Math.round(cn)) > 1 - threshold) {
				continue;
			}
			int k = Math.round(cn);
			while (byClass.size() <= k) {
				byClass.add(new ArrayList<Float>());
			}
			byClass.get(k).add(s);
		}
		// the spread of uncut copies: of the SNPs called 1, else of the fewest copies called on 3 or more
		int ones = 1;
		while (ones < byClass.size() && byClass.get(ones).size() < 3) {
			ones++;
		}
		// The short-circuit returns null before get(0) when no class above 0 was found, so an
		// empty byClass is never indexed.
		if (ones >= byClass.size() || byClass.get(0).size() < 3) {
			return null;
		}
		zeroGaussians = new GaussParams[] { logGaussian(byClass.get(0), n) };
		onesGaussians = new GaussParams[] { logGaussian(byClass.get(ones), n) };
		// least squares line through the class medians, weighted by their counts
		double sw = 0, sk = 0, ss = 0, skk = 0, sks = 0;
		for (int k = 0; k < byClass.size(); k++) {
			List<Float> values = byClass.get(k);
			// Classes under 3 SNPs stay out of the line; classes 0 and ones always enter, so at
			// least two distinct k keep the denominator positive.
			if (values.size() < 3) {
				continue;
			}
			double w = values.size();
			double median = FinderUtils.calcMedian(FinderUtils.floatArrayListToArray(values));
			sw += w;
			sk += w * k;
			ss += w * median;
			skk += w * k * k;
			sks += w * k * median;
		}
		// Example: medians 100 at k 0 and 300 at k 1, 10 SNPs each, give a = 200 and intercept
		// 100, so class 2 is centred on log2(500).
		double a = (sw * sks - sk * ss) / (sw * skk - sk * sk);
		double intercept = (ss - a * sk) / sw;
		if (!(a > 0)) {
			return null;
		}
		// Row layout: class probabilities at 0..maxCopies, the largest at classes, -1 at classes +
		// 1; a non-positive signal gets NaN in every slot but the -1.
		float[][] calls = new float[signalDoublyCut.length][classes + 2];
		double[] logp = new double[classes];
		for (int i = 0; i < signalDoublyCut.length; i++) {
			float s = signalDoublyCut[i];
			calls[i][classes + 1] = -1;
			if (!(s > 0)) {
				for (int k = 0; k <= classes; k++) {
					calls[i][k] = Float.NaN;
				}
				continue;
			}
			double x = FinderUtils.log2(s);
			double max = Double.NEGATIVE_INFINITY;
			for (int k = 0; k < classes; k++) {
				GaussParams g = k == 0 ? zeroGaussians[0] : onesGaussians[0];
				// Classes 0 and ones use their own fitted means; the others take the line's log2
				// level, floored at 1e-6 so the log stays finite; every class above 0 shares the
				// ones sigma.
				double mean = k == 0 || k == ones ? g.getMean() : FinderUtils.log2(Math.max(intercept + a * k, 1e-6));
				// Classes are weighted equally; 1e-300 keeps the log finite where the density
				// underflows to 0.
				logp[k] = Math.log(Gaussian.normpdf(x, mean, g.getSigma()) + 1e-300);
				max = Math.max(max, logp[k]);
			}
			double sum = 0;
			for (int k = 0; k < classes; k++) {
				logp[k] = Math.exp(logp[k] - max);
				sum += logp[k];
			}
			float best = 0;
			for (int k = 0; k < classes; k++) {
				calls[i][k] = (float) (logp[k] / sum);
				best = Math.max(best, calls[i][k]);
			}
			calls[i][classes] = best;
		}
		return calls;
	}

	/** Mean and sigma of the log2 signals, weight their share of all n. */
	private static GaussParams logGaussian(List<Float> signals, int n) {
		double sum = 0;
		double sum2 = 0;
		for (float s : signals) {
			double x = FinderUtils.log2(s);
			sum += x;
			sum2 += x * x;
		}
		double mean = sum / signals.size();
		// Population variance, clamped at 0 because rounding can make it slightly negative for
		// equal values; sigma is floored at UncutModel.MIN_SIGMA.
		double var = Math.max(0, sum2 / signals.size() - mean * mean);
		return new GaussParams((float) mean, Math.max(UncutModel.MIN_SIGMA, (float) Math.sqrt(var)), (float) signals.size() / n);
	}
}
