/*
 * Builds a read-only, three-column table of a record's QC metrics for a named metric set. The
 * constructor computes everything up front: each metric's formatted value, its preferred-range
 * text from CytoUtil for the record's design, and an in-range flag. The flags are kept in the
 * public isInRange array and also published in the static CGHSNPAttributeMap. The table cells
 * themselves show only the name, the value and the range.
 */
package com.telvizo.cgh.ui.components;

import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.util.CytoUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

/**
 * The QC metrics of a record under a QC metric set: a row per metric of the set with its value
 * and preferred range (on the record's design), as text, and whether the value is in range.
 */
public class QCMetricsTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/** Metric name -> whether the value of the record last modelled is in range. */
	public static HashMap<String, Boolean> CGHSNPAttributeMap = new HashMap<String, Boolean>();

	/** Per row, whether the metric's value is in its preferred range (true when there is no value). */
	public Boolean[] isInRange;

	private final String metricSetName;
	private final String[] metrics;
	private final String[] values;
	private final String[] preferredRanges;
	/**
	 * Header texts come from CGHMessages, so a missing message shows as "#id".
	 */
	private final String[] columnNames = { CGHMessages.getMessage(81611), CGHMessages.getMessage(80040),
			CGHMessages.getMessage(81612) };

	/**
	 * @param metrics
	 *            the metric names of the set, in the order shown
	 */
	public QCMetricsTableModel(Record record, String metricSetName, String[] metrics) {
		this.metricSetName = metricSetName;
		this.metrics = metrics;
		values = new String[metrics.length];
		preferredRanges = new String[metrics.length];
		isInRange = new Boolean[metrics.length];
		CGHSNPAttributeMap = new HashMap<String, Boolean>();
		RecordQCMetrics qcMetrics = record.getQCMetrics();
		String designName = record.getMicroArray().getDesign().getName();
		// An English locale with grouping off writes 1234.5 as "1234.5", not "1,234.5". The
		// six-digit limit rounds, so 0.1234567 shows as "0.123457".
		NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
		format.setMaximumFractionDigits(6);
		format.setGroupingUsed(false);
		for (int i = 0; i < metrics.length; i++) {
			// Metric values are cast to Float; a metric the record lacks gives null, as does a
			// record without QC metrics.
			Float value = qcMetrics == null ? null : (Float) qcMetrics.getMetricValue(metrics[i]);
			ArrayList<Double> range = CytoUtil.getMetricThreshold(metrics[i], designName);
			preferredRanges[i] = CytoUtil.getPreferredRange(range, false);
			// A missing or NaN value shows "NA" and counts as in range, so it is never flagged.
			if (value == null || value.isNaN()) {
				values[i] = "NA";
				isInRange[i] = true;
			} else {
				values[i] = format.format(value);
				// The first two threshold elements are passed as the lower and upper bound.
				isInRange[i] = CytoUtil.isValueInRange(value.doubleValue(), range.get(0), range.get(1), false);
			}
			// If a metric name appears twice in the set, the later row's flag replaces the earlier
			// one in the map.
			CGHSNPAttributeMap.put(metrics[i], isInRange[i]);
		}
	}

	/** The name of the QC metric set the model shows. */
	public String getSelectedMetricSet() {
		return metricSetName;
	}

	public int getRowCount() {
		return metrics.length;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Object getValueAt(int row, int column) {
		switch (column) {
		case 0:
			return metrics[row];
		case 1:
			return values[row];
		default:
			// Every column other than 0 and 1 gives the range; getColumnCount keeps requests to
			// columns 0 through 2.
			return preferredRanges[row];
		}
	}
}
