/*
 * Shows ploidy scores as two side-by-side 3D bar charts above a table of the same numbers, or a
 * message label when no score map is given. Each score name in CGHConstants.PLOIDY_SCORES_LIST is
 * turned into a key with CytoUtil.getPloidyScoreAlias and looked up in the map, whose arrays hold
 * total, min, max and average in that order. The total chart also draws dotted min-to-max range
 * lines. Those line models are collected in a shared list so the legend can leave them out, which
 * is why the charts must be built before the legend. Hovering a bar in either chart sets a tooltip
 * and selects the matching table row.
 */
package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.common.CGHConstants;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.jidesoft.chart.Chart;
import com.jidesoft.chart.DefaultAutoRanger;
import com.jidesoft.chart.Legend;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.annotation.ChartLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.RealPosition;
import com.jidesoft.chart.render.Bar3DRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.ColorFactory;
import com.jidesoft.range.Category;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * The Ploidy Score tab in the Cytogenetic Review Mode
 *
 */
public class PloidyScorePlotsTabPanel extends JPanel {

	private static final long serialVersionUID = -6608405079410008900L;

	/**
	 * Used for both the chart background and foreground, so both charts blend with the panel
	 * colour.
	 */
	private static final Color backgroundColor = Color.decode("#f3f5f8");

	//control the gradient color of the graph
	private static final GradientPaint chartGradientPaint = new GradientPaint(0, 0, Color.lightGray, 0, 300, Color.gray);

	/**
	 * Filled by addLineModels while the total chart is built, then handed to the legend as
	 * excluded models; it keeps growing if charts are built again.
	 */
	private transient List<DefaultChartModel> lineModelsToExcludeFromLegend = new ArrayList<>();
	/**
	 * Maps a score alias to {total, min, max, average}; a missing key shows NaN in the charts and
	 * the table.
	 */
	private Map<String, Double[]> ploidyScoresMap = null;
	/**
	 * Assigned only in getPloidyScoreTablePanel, which runs after the charts are built; the chart
	 * hover listener reads it only when the mouse moves, so by then it is set.
	 */
	private JTable ploidyTable;

	/**
	 * Ploidy Score tab
	 * 
	 * @param ploidyScoresMap
	 */
	public PloidyScorePlotsTabPanel(Map<String, Double[]> ploidyScoresMap) {
		this.ploidyScoresMap = ploidyScoresMap;
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder((String)null));
		// With a null map, neither charts nor table are built and only the message label is added.
		if(ploidyScoresMap != null){
			this.add(getPloidyChartsPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
			);
			// Weight y of 0 keeps the table at its preferred height, so the charts row takes all
			// extra vertical space.
			this.add(getPloidyScoreTablePanel(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
			);
		} else{
			this.add(new JLabel(CGHMessages.getMessage(84381)));
		}
	}

	public JPanel getPloidyChartsPanel() {

		//Total ploidy scores chart
		final Chart ploidyChart = getPloidyChart(true);
		//average ploidy scores chart
		final Chart absPloidyChart = getPloidyChart(false);

		// The legend is built from the total chart only, after getPloidyChart(true) has filled the
		// exclusion list, so only the bar models get legend entries. Both charts make their own
		// ColorFactory from the same palette in the same order, so the nth bar is meant to share a
		// colour across charts.
		final Legend legend = new Legend(ploidyChart, 5);
		legend.setBorder(null);
		legend.setOpaque(false);
		legend.setKeyLabelGap(5);
		legend.addExcludedModels(lineModelsToExcludeFromLegend.toArray(new ChartModel[0]));

		JPanel legendPanel = new JPanel();
		legendPanel.add(legend);

		//charts panel contains the two charts and the legend panel
		JPanel chartsPanel = new JPanel(new GridBagLayout());
		chartsPanel.setBorder(new TitledBorder((String)null));
		chartsPanel.add(ploidyChart, new GridBagConstraints(0, 0, 1, 1, 1, 0.99, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		chartsPanel.add(absPloidyChart, new GridBagConstraints(1, 0, 1, 1, 1, 0.99, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 10, 0));
		// The legend spans both chart columns and gets 1% of extra height against 99% for the
		// charts.
		chartsPanel.add(legendPanel, new GridBagConstraints(0, 1, 2, 1, 1, 0.01, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		return chartsPanel;
	}

	/**
	 * creates the Ploidy chart - each chart is 3D with custom look and feel
	 * 
	 * @param isTotalPloidyScoreChart
	 * @return Chart
	 */
	private Chart getPloidyChart(final boolean isTotalPloidyScoreChart) {
		//Create a new chart with default settings
		final Chart chart = new Chart();
		chart.setMinimumSize(new Dimension(100, 100));
		chart.setAnimateOnShow(false);
		chart.setAutoRanging(true);

		final DefaultAutoRanger autoRanger = new DefaultAutoRanger();
		autoRanger.setMarginProportions(0.5, 0.1, 0.1, 0.1);
		chart.setAutoRanger(autoRanger);
		chart.setTitle(new AutoPositionedLabel(CGHMessages.getMessage(
			isTotalPloidyScoreChart ? 84375 : 84376), Color.BLACK, chart.getFont().deriveFont(Font.BOLD,
				13f))
		);
		chart.setBorder(new EmptyBorder(0, 0, 0, 20));
		chart.setVerticalGridLinesVisible(false);
		chart.setBarRenderer(new Bar3DRenderer());

		chart.setRolloverEnabled(true);
		chart.setChartBackground(chartGradientPaint);
		chart.setBackground(backgroundColor);
		chart.setForeground(backgroundColor);
		//the ranges of X axis - PLOIDY_SCORES_LIST categories are representing the ploidy scores for the bars
		final CategoryRange categoryRange = new CategoryRange();
		// Category positions follow list order starting at 1, so the nth score sits at x = n, and
		// this order must match the table rows.
		for (final String score : CGHConstants.PLOIDY_SCORES_LIST) {
			categoryRange.add(new Category(score));
		}
		final CategoryAxis xAxis = new CategoryAxis(categoryRange);
		xAxis.setTicksVisible(false);
		xAxis.setLabelWidth(5);
		chart.setXAxis(xAxis);

		//Y axis range is [0 , 1]
		final Axis yAxis = new Axis(new NumericRange(0, 1));
		yAxis.setLabel(new AutoPositionedLabel(CGHMessages.getMessage(82584)));
		chart.setYAxis(yAxis);

		//each bar gets a different color from the color factory
		int index = 1; //category positions in the range start from 1
		final ColorFactory colorFactory = new ColorFactory(new Color[] { Color.orange, Color.yellow, Color.green, Color.cyan,
			Color.magenta });
		final Font font = chart.getFont().deriveFont(Font.BOLD);

		for (int i = 0; i < CGHConstants.PLOIDY_SCORES_LIST.length; i++) {
			final String ploidyName = CGHConstants.PLOIDY_SCORES_LIST[i];
			final DefaultChartModel model = new DefaultChartModel(ploidyName);

			final String key = CytoUtil.getPloidyScoreAlias(ploidyName);
			//array containing <Ploidy Score>, <Min>, <Max>, <Average> for each ploidy score
			final Double[] scores = ploidyScoresMap.get(key);
			// Index 0 is the total score and index 3 the average. A missing entry gives NaN, which
			// the average chart's value label shows as "NaN".
			final double value = scores != null ? scores[isTotalPloidyScoreChart ? 0 : 3] : Double.NaN;
			// index starts at 1 and rises once per loop, so this matches the category added for
			// score i.
			final Category category = categoryRange.getCategory(index);
			model.addPoint(category, value);

			// colorFactory.create() hands out the next palette colour for each model, giving each
			// bar its own colour.
			final ChartStyle style = new ChartStyle(colorFactory.create()).withBars();
			style.setBarWidth(50);
			chart.addModel(model, style);

			if (isTotalPloidyScoreChart) { //draw line models only for total ploidy score chart
				if (scores != null) {
					addLineModels(chart, category, scores);
				}
			} else { //different look for Absoulte ploidy score chart: add top value and category label at the top of the bar
				// Both labels are anchored at the bar's top (category x, value y); pixel offsets
				// then move them beside and above it.
				RealPosition catPosition = new RealPosition(category.position());
				RealPosition valuePosition = new RealPosition(value);

				// value label
				ChartLabel valueLabel = new ChartLabel(catPosition, valuePosition, String.valueOf(value));
				valueLabel.setFont(font);
				valueLabel.setColor(Color.darkGray);
				valueLabel.setPixelOffset(new Point(5, -8));
				model.addAnnotation(valueLabel);

				// category label
				String name = category.getName().contains("Undetermined") ? "Undetermined" : category.getName(); //$NON-NLS-1$
				// Strips " Score" and turns each remaining space into a line break, so a name of
				// two words followed by " Score" becomes a two-line label.
				final String categoryName = "<html>" + name.replace(" Score", "").replace(" ", "<br>") + "</html>"; //$NON-NLS-1$
				ChartLabel categoryLabel = new ChartLabel(catPosition, valuePosition, categoryName);
				// Two-line labels are lifted 55 px instead of 45 so the extra line clears the bar
				// top after the -45° rotation.
				categoryLabel.setPixelOffset(new Point(20, categoryName.contains("<br>") ? -55 : -45));
				categoryLabel.setColor(Color.yellow);
				categoryLabel.setRotation(-Math.PI / 4);
				model.addAnnotation(categoryLabel);
			}
			index++;
		}
		//adds listener that is called when the mouse hover a data point
		chart.addPropertyChangeListener(evt -> {
			if ("ChartFocusPoint".equals(evt.getPropertyName())) {
				Chartable chartable = chart.getCurrentChartPoint();
				if (chartable == null) {
					chart.setToolTipText(null); // remove tooltip
					// No point is under the mouse, so the highlight on rows 0 to 4 is cleared
					// along with the tooltip.
					ploidyTable.removeRowSelectionInterval(0, 4);
				} else {
					// Rounding maps both bars and the range lines back to their category. For
					// example, for category 2 the caps run from x = 1.80 to 2.30 and the centre
					// line sits at 2.05, all rounding to 2, so row 1 is used.
					int idx = (int)Math.round(chartable.getX().position()) - 1; //category positions start from 1, table rows from 0
					Double[] scores = ploidyScoresMap.get(
							CytoUtil.getPloidyScoreAlias(CGHConstants.PLOIDY_SCORES_LIST[idx]));
					String tooltip = null;
					if (scores != null) {
						if (isTotalPloidyScoreChart) {
							// The table column names label min and max because table column c
							// shows scores[c - 1].
							tooltip = "<html>" + CGHConstants.PLOIDY_SCORES_LIST[idx] + " : " + scores[0] + "<br>"
									+ CGHConstants.PLOIDY_TABLE_COLUMNS[2] + " : " + scores[1] + "<br>"
									+ CGHConstants.PLOIDY_TABLE_COLUMNS[3] + " : " + scores[2] + "</html>";
						}
						else
							tooltip = "<html>" + CGHConstants.ABS_PLOIDY_SCORES_LIST[idx] + " : " + scores[3] + "</html>";
					}
					// Hovering selects the table row for the same score, even when no tooltip is
					// made.
					ploidyTable.setRowSelectionInterval(idx, idx);
					chart.setToolTipText(tooltip);
				}
			}
		});
		return chart;
	}

	/**
	 * Adds line models (with related annotations) in the total ploidy score chart
	 * 
	 * @param chart
	 * @param category
	 * @param scores
	 */
	private void addLineModels(final Chart chart, final Category<String> category, final Double[] scores) {
		// The 0.05 shift places the range lines and labels a little right of the bar centre.
		final double position = category.position() + 0.05;
		final RealPosition titlePositon = new RealPosition(position);
		final double minVal = scores[1];
		final double maxVal = scores[2];

		DefaultChartModel centerModel = new DefaultChartModel();
		centerModel.addPoint(position, minVal);
		// A two-point model at one x draws the dotted vertical line from min to max.
		centerModel.addPoint(position, maxVal);

		ChartStyle style = new ChartStyle().withLines();
		style.setLineColor(Color.darkGray);
		style.setLineStroke(new BasicStroke(2F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0F, new float[] {1F, 3F},
			0F));
		chart.addModel(centerModel, style);
		// Each line model is recorded so the legend does not list it as a score.
		lineModelsToExcludeFromLegend.add(centerModel);

		// Half-width of the min and max caps in category units, so each cap spans 0.5 of a
		// category.
		double size = 0.25;

		//max value line (top line)
		final DefaultChartModel topModel = new DefaultChartModel();
		// The top cap runs from position - 0.25 to position + 0.25 at the max value. For category
		// 1 that is x = 0.80 to 1.30.
		topModel.addPoint(position - size, maxVal);
		topModel.addPoint(position + size, maxVal);

		ChartLabel topLabel = new ChartLabel(titlePositon, new RealPosition(maxVal), String.valueOf(maxVal));
		final Font font = chart.getFont().deriveFont(Font.BOLD);
		topLabel.setFont(font);
		topLabel.setColor(Color.darkGray);
		topLabel.setPixelOffset(new Point(0, -4));
		topModel.addAnnotation(topLabel);
		chart.addModel(topModel, style);
		lineModelsToExcludeFromLegend.add(topModel);

		//min value line (bottom line)
		final DefaultChartModel bottomModel = new DefaultChartModel();
		bottomModel.addPoint(position - size, minVal);
		bottomModel.addPoint(position + size, minVal);

		final ChartLabel bottomLabel = new ChartLabel(titlePositon, new RealPosition(minVal), String.valueOf(minVal));
		bottomLabel.setFont(font);
		bottomLabel.setColor(Color.darkGray);
		// A positive y offset moves the min label down, below the bottom cap, while the max label
		// sits 4 px above the top cap.
		bottomLabel.setPixelOffset(new Point(0, 13));
		bottomModel.addAnnotation(bottomLabel);
		chart.addModel(bottomModel, style);
		lineModelsToExcludeFromLegend.add(bottomModel);

		String categoryName = category.getName().contains("Undetermined") ? "Undetermined" : category.getName(); //$NON-NLS-1$
		final String name = "<html><center>" + categoryName.replace(" Score", "").replace(" ", "<br>")
				+ "</center></html>"; //$NON-NLS-1$
		final ChartLabel categoryLabel = new ChartLabel(titlePositon, new RealPosition(maxVal), name);
		// The name label is attached to the top model and anchored at the max value, so it rides
		// above the range lines instead of the bar.
		categoryLabel.setPixelOffset(new Point(25, name.contains("<br>") ? -55 : -40));
		categoryLabel.setColor(Color.yellow);
		categoryLabel.setRotation(-Math.PI / 4);
		topModel.addAnnotation(categoryLabel);
	}

	/**
	 * Creates the panel holding the ploidy score table.
	 * 
	 * @return tablePanel
	 */
	private JPanel getPloidyScoreTablePanel() {
		// Must be assigned before any chart hover event, since the chart listeners select rows on
		// it.
		ploidyTable = new JTable();
		ploidyTable.setRowHeight(20);

		ploidyTable.setModel(new AbstractTableModel() {

			private static final long serialVersionUID = 1586983906639123433L;

			@Override
			public Object getValueAt(int rowIndex, int colIndex) {
				// Row r shows the score at PLOIDY_SCORES_LIST[r], the same order as the chart
				// categories, so row and bar indexes agree.
				String key = CytoUtil.getPloidyScoreAlias(CGHConstants.PLOIDY_SCORES_LIST[rowIndex]);
				Double[] scores = ploidyScoresMap.get(key);
				//array ordering:  <Ploidy Score>, <Min>, <Max>, <Average>
				return colIndex == 0 ? CGHConstants.PLOIDY_SCORES_LIST[rowIndex] : (scores != null ? scores[colIndex -
					1] : Double.NaN);
			}

			@Override
			public int getRowCount() {
				// One row per score name, including names missing from the map, which show NaN.
				return CGHConstants.PLOIDY_SCORES_LIST.length;
			}

			@Override
			public int getColumnCount() {
				return CGHConstants.PLOIDY_TABLE_COLUMNS.length;
			}

			@Override
			public String getColumnName(int columnIndex) {
				return CGHConstants.PLOIDY_TABLE_COLUMNS[columnIndex];
			}
		});

		CGHUtil.setCytoHeaderRendererForTable(ploidyTable, true);

		ploidyTable.getTableHeader().setResizingAllowed(false);
		ploidyTable.getTableHeader().setReorderingAllowed(false);

		// The height is rows times row height, for example 5 rows × 20 px = 100 px, so the
		// viewport is sized to show every row.
		ploidyTable.setPreferredScrollableViewportSize(new Dimension(ploidyTable.getWidth(), ploidyTable.getRowCount() *
			ploidyTable.getRowHeight()));

		JPanel tablePanel = new JPanel(new BorderLayout(0, 0));
		tablePanel.add(new JScrollPane(ploidyTable), BorderLayout.CENTER);

		return tablePanel;
	}

}
