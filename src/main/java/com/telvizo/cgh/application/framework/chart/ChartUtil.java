/*
 * Turns per-series point arrays and parallel style lists into a JFreeChart line chart that uses
 * its own per-series renderer.
 */
package com.telvizo.cgh.application.framework.chart;

import java.awt.Color;
import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Builds the program's charts.
 */
public class ChartUtil {

	/**
	 * An XY chart of several series of points. Each series is a float[n][2] of (x, y) rows, kept
	 * in the given order, in an XYSeriesCollection; the lists give per series its name, whether
	 * its points are joined by lines, whether its points are drawn as (filled) shapes, and its
	 * colour.
	 */
	public static JFreeChart plotDistributionChart(String title, String xLabel, String yLabel,
			ArrayList<float[][]> series, ArrayList<String> seriesNames, ArrayList<Boolean> linesVisible,
			ArrayList<Boolean> shapesVisible, ArrayList<Color> colors, XYToolTipGenerator toolTips,
			boolean legend) {
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (int i = 0; i < series.size(); i++) {
			// No auto-sort and duplicate x values allowed, so points are joined in the order
			// given; for example, a curve that turns back on x keeps its shape.
			XYSeries xySeries = new XYSeries(seriesNames.get(i), false, true);
			for (float[] point : series.get(i)) {
				xySeries.add(point[0], point[1]);
			}
			dataset.addSeries(xySeries);
		}
		JFreeChart chart = ChartFactory.createXYLineChart(title, xLabel, yLabel, dataset,
				PlotOrientation.VERTICAL, legend, toolTips != null, false);
		// The factory's renderer is replaced by this one so each series gets its own lines, shapes
		// and paint; every style list needs an entry for each series index.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		for (int i = 0; i < series.size(); i++) {
			renderer.setSeriesLinesVisible(i, linesVisible.get(i));
			renderer.setSeriesShapesVisible(i, shapesVisible.get(i));
			// Shapes are filled exactly when they are shown.
			renderer.setSeriesShapesFilled(i, shapesVisible.get(i));
			renderer.setSeriesPaint(i, colors.get(i));
		}
		renderer.setDefaultToolTipGenerator(toolTips);
		chart.getXYPlot().setRenderer(renderer);
		return chart;
	}
}
