/*
 * Sums hypergeometric probabilities built from log binomial coefficients: calcHGTail adds the
 * terms from the observed count up to the largest possible count, logChoose combines three log
 * factorials, and logFactorial switches from an exact sum to an asymptotic series for large n.
 */
package com.telvizo.labs.cgh.stats;

/**
 * Tails of the hypergeometric distribution, computed in log space so that very small tails stay
 * accurate.
 */
public class HyperGeometric {

	/**
	 * P(X &gt;= observed) for X the number of successes among draws taken without replacement from a
	 * population holding the given number of successes.
	 *
	 * @param populationSize the population
	 * @param successes the successes in the population
	 * @param draws the number drawn
	 * @param observed the successes drawn
	 */
	public static double calcHGTail(int populationSize, int successes, int draws, int observed) {
		// The lower bound also respects the fewest successes a draw must contain; e.g. population
		// 10, successes 3, draws 5 and observed 2 give lo 2 and hi 3, terms 105/252 and 21/252,
		// and a tail of 0.5.
		int lo = Math.max(observed, Math.max(0, draws - (populationSize - successes)));
		int hi = Math.min(draws, successes);
		// An observed count above what can be drawn has probability 0.
		if (lo > hi) {
			return 0.0;
		}
		double logTotal = logChoose(populationSize, draws);
		double[] terms = new double[hi - lo + 1];
		double max = Double.NEGATIVE_INFINITY;
		for (int i = lo; i <= hi; i++) {
			terms[i - lo] = logChoose(successes, i) + logChoose(populationSize - successes, draws - i) - logTotal;
			max = Math.max(max, terms[i - lo]);
		}
		// Each term is exponentiated relative to the largest one, so tiny tails do not underflow
		// to 0 before they are added.
		double s = 0;
		for (double t : terms) {
			s += Math.exp(t - max);
		}
		// The clamp removes rounding above 1, for example when observed is at or below the lowest
		// possible count.
		return Math.min(1.0, Math.exp(max + Math.log(s)));
	}

	/** ln of the binomial coefficient n over k. */
	public static double logChoose(int n, int k) {
		return logFactorial(n) - logFactorial(k) - logFactorial(n - k);
	}

	/** ln(n!), summed exactly up to 256 and by Stirling's series above. */
	private static double logFactorial(int n) {
		if (n < 256) {
			double s = 0;
			for (int i = 2; i <= n; i++) {
				s += Math.log(i);
			}
			return s;
		}
		double x = n;
		return x * Math.log(x) - x + 0.5 * Math.log(2 * Math.PI * x) + 1 / (12 * x) - 1 / (360 * x * x * x);
	}
}
