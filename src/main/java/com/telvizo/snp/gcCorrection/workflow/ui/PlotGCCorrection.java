/*
 * Builds chart panels of a record's log ratio distributions and of the CGH and SNP fits stored on
 * its SNP result. Each public method gathers series, names, line flags, shape flags and colours as
 * parallel lists, matched index for index, and hands them to ChartUtil.plotDistributionChart. The
 * fit charts read only what getSNPResult reaches, while the normalization chart builds histograms
 * from the array's autosomal log ratios through distribution. Every method returns null rather
 * than an empty chart when it has nothing to draw, so callers must check before showing the panel.
 */
package com.telvizo.snp.gcCorrection.workflow.ui;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.chart.ChartUtil;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.Record;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Charts of a record's normalization and copy-number fits, from what its analysis stored.
 */
public class PlotGCCorrection {
	private static Logger objLogger = Logger.getLogger(PlotGCCorrection.class.getName());

	/**
	 * Only SNP_FIT_CHART is passed as a title in this class; the other charts are drawn with a
	 * null title.
	 */
	public static final String NORMALIZED_LOG_RATIO_DISTRIBUTION = "Normalized Log Ratio Distribution";
	public static final String CGH_FIT_CHART = "CGH Fit";
	public static final String SNP_FIT_CHART = "SNP Fit";

	/** The number of bins of a log ratio distribution. */
	private static final int BINS = 100;

	/**
	 * The distribution of the record's autosomal log ratios as imported and as normalized (GC
	 * correction and diploid centralization applied); null when the array has no log ratios.
	 */
	public static ChartPanel getGCFitChart(Record record) {
		try {
			IMicroArray array = record.getOriginalMicroArrayInstance();
			ArrayList<String> autosomes = new ArrayList<String>();
			for (String chrName : record.getChrNames()) {
				// Matched without regard to case, so chrx or CHRY are dropped as well.
				if (!chrName.equalsIgnoreCase("chrX") && !chrName.equalsIgnoreCase("chrY")) {
					autosomes.add(chrName);
				}
			}
			ArrayList<Float> raw = new ArrayList<Float>();
			ArrayList<Float> normalized = new ArrayList<Float>();
			for (String chrName : autosomes) {
				// Both calls pass the record's normalization; the chart labels the four-argument
				// results as before normalization and the two-argument results as after it.
				for (float value : array.getLogRatios(chrName, false, false, record.getRecordNormalization())) {
					raw.add(value);
				}
				for (float value : array.getLogRatios(chrName, record.getRecordNormalization())) {
					normalized.add(value);
				}
			}
			// Each series gets its own percentile range and bins, so the bins of the two curves
			// need not line up.
			float[][] rawDistribution = distribution(raw);
			float[][] normalizedDistribution = distribution(normalized);
			if (rawDistribution == null || normalizedDistribution == null) {
				return null;
			}
			ArrayList<float[][]> series = new ArrayList<float[][]>();
			series.add(rawDistribution);
			series.add(normalizedDistribution);
			JFreeChart chart = ChartUtil.plotDistributionChart(null, "Log Ratio", "Frequency", series,
					new ArrayList<String>(Arrays.asList("Before Normalization", "After Normalization")),
					new ArrayList<Boolean>(Arrays.asList(true, true)), new ArrayList<Boolean>(Arrays.asList(false, false)),
					new ArrayList<Color>(Arrays.asList(Color.GRAY, Color.BLUE)), null, true);
			return new ChartPanel(chart);
		} catch (Exception e) {
			objLogger.error("No log ratio distribution for record " + record.getRecordId(), e);
			return null;
		}
	}

	/**
	 * The CGH copy-number fit its SNP analysis stored: the log ratio distribution, the fitted
	 * mixture and the peaks; null when none is stored.
	 */
	public static ChartPanel getCghFitChart(Record record) {
		SNPResult snpResult = getSNPResult(record);
		if (snpResult == null || snpResult.getCGHFit() == null || snpResult.getCGHFit().isEmpty()) {
			return null;
		}
		Map<String, Object> fit = snpResult.getCGHFit();
		ArrayList<float[][]> series = new ArrayList<float[][]>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Boolean> lines = new ArrayList<Boolean>();
		ArrayList<Boolean> shapes = new ArrayList<Boolean>();
		ArrayList<Color> colors = new ArrayList<Color>();
		String[] keys = { "CGH_DISTRIBUTION", "CGH_FITS", "CGH_PEAKS" };
		String[] keyNames = { "Distribution", "Fit", "Peaks" };
		Color[] keyColors = { Color.BLUE, Color.RED, Color.BLACK };
		for (int i = 0; i < keys.length; i++) {
			// A key that is missing or holds another type is skipped, so a partial fit still draws
			// the series it has.
			if (fit.get(keys[i]) instanceof float[][]) {
				series.add((float[][]) fit.get(keys[i]));
				names.add(keyNames[i]);
				// Distribution and fit are drawn as lines, and the peaks as markers only.
				lines.add(i < 2);
				shapes.add(i == 2);
				colors.add(keyColors[i]);
			}
		}
		return series.isEmpty() ? null
				: new ChartPanel(ChartUtil.plotDistributionChart(null, "Log Ratio", "Density", series, names, lines, shapes, colors, null, true));
	}

	/**
	 * The SNP fit its SNP analysis stored: each of its point series, a line each; null when none
	 * is stored.
	 */
	public static ChartPanel getSNPFitChart(Record record) {
		SNPResult snpResult = getSNPResult(record);
		if (snpResult == null || snpResult.getSNPFit() == null) {
			return null;
		}
		// The TreeMap orders series by key, so names and colours come out in the same order on
		// every call; values that are not non-empty float[][] are dropped.
		TreeMap<String, float[][]> points = new TreeMap<String, float[][]>();
		for (Object entry : snpResult.getSNPFit().entrySet()) {
			Map.Entry e = (Map.Entry) entry;
			if (e.getValue() instanceof float[][] && ((float[][]) e.getValue()).length > 0) {
				points.put(e.getKey().toString(), (float[][]) e.getValue());
			}
		}
		if (points.isEmpty()) {
			return null;
		}
		ArrayList<Boolean> lines = new ArrayList<Boolean>();
		ArrayList<Boolean> shapes = new ArrayList<Boolean>();
		ArrayList<Color> colors = new ArrayList<Color>();
		Color[] palette = { Color.BLUE, Color.RED, Color.GREEN.darker(), Color.ORANGE, Color.MAGENTA, Color.CYAN.darker(), Color.BLACK };
		for (int i = 0; i < points.size(); i++) {
			lines.add(true);
			shapes.add(false);
			// Colours cycle through the seven-entry palette, so an eighth series reuses blue.
			colors.add(palette[i % palette.length]);
		}
		return new ChartPanel(ChartUtil.plotDistributionChart(SNP_FIT_CHART, null, null, new ArrayList<float[][]>(points.values()),
				new ArrayList<String>(points.keySet()), lines, shapes, colors, null, true));
	}

	private static SNPResult getSNPResult(Record record) {
		AberrationResult result = record.getAberrationResult();
		return result == null ? null : result.getSnpResult();
	}

	/**
	 * The share of the values (NaN left out) in each of BINS equal bins between the 1st and 99th
	 * percentile, as (bin centre, share) rows; null when there are no values.
	 */
	private static float[][] distribution(ArrayList<Float> values) {
		float[] sorted = new float[values.size()];
		int n = 0;
		for (Float value : values) {
			if (!value.isNaN()) {
				sorted[n++] = value;
			}
		}
		if (n == 0) {
			return null;
		}
		sorted = Arrays.copyOf(sorted, n);
		Arrays.sort(sorted);
		// Percentile indices: for n = 1000 they are (int) 9.99 = 9 and (int) 989.01 = 989.
		float low = sorted[(int) (0.01 * (n - 1))];
		float high = sorted[(int) (0.99 * (n - 1))];
		// When the two percentiles are equal, a width of 1 avoids division by zero, and every
		// value equal to low lands in bin 0.
		float binWidth = high > low ? (high - low) / BINS : 1;
		float[][] rows = new float[BINS][2];
		for (int i = 0; i < BINS; i++) {
			rows[i][0] = low + (i + 0.5f) * binWidth;
		}
		for (float value : sorted) {
			// Example: low -0.5, width 0.01 and value 0.123 give 62.3, so bin 62 with centre
			// 0.125. Values below low or beyond the last bin are not counted, yet shares stay
			// divided by all n, so they add up to under 1.
			int bin = (int) ((value - low) / binWidth);
			if (bin >= 0 && bin < BINS) {
				rows[bin][1] += 1f / n;
			}
		}
		return rows;
	}
}
