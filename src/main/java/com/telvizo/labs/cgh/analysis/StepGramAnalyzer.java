/*
 * The calls go in a fixed order: setData and the arguments first, then analyze, which reads every
 * chromosome, estimates the noise and fills the per-chromosome table; getAllIntervals and
 * getIntervals throw until that has happened. For each chromosome analyze drops NaN probes into a
 * compact index and builds prefix sums over it. The recursive search then scores any sub-interval
 * in constant time from those sums. Each search call splits its stretch at the best interval and
 * recurses on both sides, and into the interval while nesting allows.
 */
package com.telvizo.labs.cgh.analysis;

import com.telvizo.labs.cgh.BadDesignException;
import com.telvizo.labs.cgh.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Finds the aberrations of an array, chromosome by chromosome: the steps of its log ratios away
 * from the diploid level (0). On each stretch of probes it looks for the interval with the highest
 * score |sum of (log ratio - level)| / (noise * sqrt(probes)); an interval scoring at least the
 * threshold is an aberration, and the stretches left and right of it are searched the same way.
 * Inside an aberration the steps away from its own mean are searched again (nested aberrations,
 * linked to their parent), down to the maximum nesting level. The noise is the derivative log
 * ratio spread: the robust standard deviation of the differences between neighbouring log ratios,
 * divided by the square root of 2. NaN log ratios are skipped.
 * <p>
 * Arguments (setArg): 0 the threshold (float, in noise units), 1 call gains (boolean), 2 call
 * losses (boolean), 3 the least |mean| log ratio of an aberration (float, 0 for any), 4 the
 * maximum nesting level (setMaxNestingFilter: 0 finds no nested aberrations), 5 take the noise of
 * each chromosome instead of the noise of the whole array (boolean).
 */
public class StepGramAnalyzer extends Operation {
	private static Logger objLogger = Logger.getLogger(StepGramAnalyzer.class.getName());

	private float threshold = 6f;
	private boolean callGains = true;
	private boolean callLosses = true;
	private float minHeight = 0f;
	private int maxNesting = 0;
	private boolean noisePerChromosome = false;
	private String resultId;

	/** per chromosome index: the aberrations found, nested ones included, by first probe */
	private AberrantInterval[][] intervalsByChr;

	/** The numeric arguments: 0 the threshold, 3 the least |mean| of an aberration. */
	public void setArg(int index, float value) throws IllegalAccessException {
		// Only indexes 0 and 3 take a number; any other index throws, the switch indexes included.
		switch (index) {
		case 0:
			threshold = value;
			break;
		case 3:
			minHeight = value;
			break;
		default:
			throw new IllegalAccessException("Argument " + index + " of the step-gram analyzer is not a number");
		}
	}

	/** The switches: 1 call gains, 2 call losses, 5 take the noise per chromosome. */
	public void setArg(int index, boolean value) throws IllegalAccessException {
		// Only 1, 2 and 5 are switches; argument 4 goes through setMaxNestingFilter, and every
		// other index throws.
		switch (index) {
		case 1:
			callGains = value;
			break;
		case 2:
			callLosses = value;
			break;
		case 5:
			noisePerChromosome = value;
			break;
		default:
			throw new IllegalAccessException("Argument " + index + " of the step-gram analyzer is not a switch");
		}
	}

	/** The deepest nesting level searched (argument 4); 0 searches no nested aberrations. */
	public void setMaxNestingFilter(int level) {
		// There is no range check: a negative level acts like 0, because the nesting test in
		// search never passes.
		maxNesting = level;
	}

	/** The result the aberrations are found for (for the log). */
	public void set_resultID(String resultId) {
		this.resultId = resultId;
	}

	@Override
	public String getName() {
		return "StepGram";
	}

	@Override
	public String getLongName() {
		return "Step-gram aberration detection";
	}

	/**
	 * Finds the aberrations of every chromosome of the data.
	 * 
	 * @return true when the chromosomes were analysed
	 */
	public boolean analyze() throws AnalysisException {
		if (_data == null) {
			throw new AnalysisException("No data to analyse");
		}
		int numChromosomes = _data.getNumOfChromosomes();
		float[][] logRatios = new float[numChromosomes][];
		// All chromosomes are read before the table is replaced, so a read failure keeps the
		// previous results and surfaces as an AnalysisException.
		try {
			for (int ci = 0; ci < numChromosomes; ci++) {
				logRatios[ci] = _data.getDataLogRatio(ci, 0);
			}
		} catch (BadDesignException e) {
			throw new AnalysisException("Cannot read the log ratios of result " + resultId + ": " + e.getMessage());
		}
		// Computed once from all chromosomes; it is also the noise used when switch 5 is off.
		double arrayNoise = noise(logRatios);
		intervalsByChr = new AberrantInterval[numChromosomes][];
		for (int ci = 0; ci < numChromosomes; ci++) {
			// Wrapping the one row reuses the array formula; with fewer than two differences the
			// noise is NaN.
			double sigma = noisePerChromosome ? noise(new float[][] { logRatios[ci] }) : arrayNoise;
			List<AberrantInterval> found = new ArrayList<AberrantInterval>();
			int[] index = nonNaNIndexes(logRatios[ci]);
			// NaN or zero noise fails sigma > 0, and an all-NaN chromosome has no index, so both
			// give an empty list without a search.
			if (sigma > 0 && index.length > 0) {
				// prefix[k] sums the first k non-NaN ratios, so compact positions i..j-1 sum to
				// prefix[j] - prefix[i]; e.g. ratios 0.2, NaN, 0.4 give index {0, 2} and prefix
				// {0, 0.2, 0.6}.
				double[] prefix = new double[index.length + 1];
				for (int k = 0; k < index.length; k++) {
					prefix[k + 1] = prefix[k] + logRatios[ci][index[k]];
				}
				// Level 0, nesting 0, no parent and direction 0, so top-level gains and losses are
				// both allowed.
				search(ci, index, prefix, 0, index.length, 0, sigma, 0, null, 0, found);
			}
			// Orders by ascending first probe, then descending last probe, so a parent precedes a
			// nested aberration starting at the same probe; e.g. 5..20 comes before 5..9.
			found.sort(Comparator.comparingInt((AberrantInterval a) -> a.begInd).thenComparingInt(a -> -a.endInd));
			intervalsByChr[ci] = found.toArray(new AberrantInterval[0]);
		}
		objLogger.debug("Step-gram analysis done for result " + resultId);
		return true;
	}

	/**
	 * The top-level aberrations of a chromosome with at least filterWindow probes (0: all), by
	 * first probe; they do not overlap.
	 */
	public AberrantInterval[] getIntervals(int filterWindow, int chr) throws AnalysisException {
		List<AberrantInterval> topLevel = new ArrayList<AberrantInterval>();
		for (AberrantInterval interval : getAllIntervals(filterWindow, chr)) {
			// A null parent marks a top-level call; nested calls lie inside one and are left out.
			if (interval.parent == null) {
				topLevel.add(interval);
			}
		}
		return topLevel.toArray(new AberrantInterval[0]);
	}

	/**
	 * The aberrations of a chromosome with at least filterWindow probes (0: all), nested ones
	 * included (linked to their parent), by first probe.
	 */
	public AberrantInterval[] getAllIntervals(int filterWindow, int chr) throws AnalysisException {
		if (intervalsByChr == null) {
			throw new AnalysisException("The data was not analysed");
		}
		if (chr < 0 || chr >= intervalsByChr.length) {
			throw new AnalysisException("No chromosome " + chr);
		}
		List<AberrantInterval> kept = new ArrayList<AberrantInterval>();
		for (AberrantInterval interval : intervalsByChr[chr]) {
			// Counts non-NaN probes only, so NaN gaps inside an interval do not count towards the
			// window; a window of 1 or less keeps every interval.
			if (interval.numOfNonNaNProbes >= filterWindow) {
				kept.add(interval);
			}
		}
		return kept.toArray(new AberrantInterval[0]);
	}

	/**
	 * Searches the probes from..to (exclusive, in non-NaN order) for aberrations away from level,
	 * at the nesting level under parent; a nested aberration goes the way of its parent (direction
	 * 1 above, -1 below the level; 0 either way).
	 */
	private void search(int chr, int[] index, double[] prefix, int from, int to, double level, double sigma, int nesting,
			AberrantInterval parent, int direction, List<AberrantInterval> found) {
		// Ends the recursion on empty stretches, which the side searches produce when the best
		// interval touches an edge.
		if (to <= from) {
			return;
		}
		int bestBeg = -1;
		int bestEnd = -1;
		double bestScore = 0;
		// Tries every pair, so one call costs time quadratic in the stretch length; ties keep the
		// earliest pair, since only a strictly higher score replaces it.
		for (int i = from; i < to; i++) {
			for (int j = i + 1; j <= to; j++) {
				// Example: three ratios of 0.5 at level 0 give 1.5 / sqrt(3) = 0.866; with sigma
				// 0.1 that is 8.66 noise units, above the default threshold of 6.
				double score = Math.abs(prefix[j] - prefix[i] - level * (j - i)) / Math.sqrt(j - i);
				if (score > bestScore) {
					bestScore = score;
					bestBeg = i;
					bestEnd = j;
				}
			}
		}
		// bestBeg stays -1 only when every score is 0, that is, when every ratio equals the level;
		// a best interval below the threshold ends this branch and its sides too.
		if (bestBeg < 0 || bestScore / sigma < threshold) {
			return;
		}
		// The mean over the non-NaN probes, which is also the level the nested search measures
		// against.
		float mean = (float) ((prefix[bestEnd] - prefix[bestBeg]) / (bestEnd - bestBeg));
		boolean gain = mean > level;
		AberrantInterval interval = null;
		// Three tests: the sign is being called, it agrees with the parent's direction (a gain
		// parent passes 1, which rejects losses), and the height reaches minHeight; a failing
		// interval is neither recorded nor searched inside, but its sides still are.
		if ((gain ? callGains : callLosses) && direction != (gain ? -1 : 1) && Math.abs(mean - level) >= minHeight) {
			interval = new AberrantInterval();
			interval.chr = chr;
			// Maps compact positions back to original probe indexes, so endInd is the last probe
			// inclusive and the span may cover NaN probes.
			interval.begInd = index[bestBeg];
			interval.endInd = index[bestEnd - 1];
			interval.numOfNonNaNProbes = bestEnd - bestBeg;
			interval.mean = mean;
			interval.isAberrant = true;
			interval.parent = parent;
			found.add(interval);
			// Inside the aberration its own mean becomes the level, so only further steps away
			// from it count.
			if (nesting < maxNesting) {
				search(chr, index, prefix, bestBeg, bestEnd, mean, sigma, nesting + 1, interval, gain ? 1 : -1, found);
			}
		}
		// The sides keep this call's level, parent and direction, so aberrations beside a nested
		// one become siblings under the same parent.
		search(chr, index, prefix, from, bestBeg, level, sigma, nesting, parent, direction, found);
		search(chr, index, prefix, bestEnd, to, level, sigma, nesting, parent, direction, found);
	}

	/** The indexes of the values that are not NaN. */
	private static int[] nonNaNIndexes(float[] values) {
		int[] index = new int[values == null ? 0 : values.length];
		int n = 0;
		for (int i = 0; i < index.length; i++) {
			if (!Float.isNaN(values[i])) {
				index[n++] = i;
			}
		}
		return Arrays.copyOf(index, n);
	}

	/**
	 * The derivative log ratio spread of the chromosomes' log ratios: interquartile range / 1.349
	 * of the differences between neighbouring non-NaN log ratios, divided by sqrt(2); NaN without
	 * differences.
	 */
	private static double noise(float[][] logRatios) {
		List<Float> diffs = new ArrayList<Float>();
		for (float[] values : logRatios) {
			// Reset for each row, so no difference spans two chromosomes; NaN probes are bridged,
			// pairing each value with the previous non-NaN one.
			float previous = Float.NaN;
			for (float value : values == null ? new float[0] : values) {
				if (!Float.isNaN(value)) {
					if (!Float.isNaN(previous)) {
						diffs.add(value - previous);
					}
					previous = value;
				}
			}
		}
		// Fewer than two differences give NaN, which analyze treats as a reason not to search.
		if (diffs.size() < 2) {
			return Double.NaN;
		}
		float[] sorted = new float[diffs.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = diffs.get(i);
		}
		Arrays.sort(sorted);
		// Example: differences -0.2, -0.1, 0, 0.1, 0.2 give quartiles -0.1 and 0.1, so 0.2 / 1.349
		// / 1.414 ≈ 0.105.
		return (quantile(sorted, 0.75) - quantile(sorted, 0.25)) / 1.349 / Math.sqrt(2);
	}

	/** The q-quantile of sorted values, linearly interpolated. */
	private static double quantile(float[] sorted, double q) {
		// Example: four values and q = 0.25 give position 0.75, so sorted[0] + 0.75 * (sorted[1] -
		// sorted[0]); high is clamped so q = 1 stays in range.
		double position = q * (sorted.length - 1);
		int low = (int) Math.floor(position);
		int high = Math.min(low + 1, sorted.length - 1);
		return sorted[low] + (position - low) * (sorted[high] - sorted[low]);
	}
}
