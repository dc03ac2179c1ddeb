/*
 * Builds and refreshes the two distribution charts of a dialog for reassigning copy-number peaks
 * by hand, and records accepted peak bases in an audit log. Two ManualReassignPeaks objects are
 * kept. The committed result feeds the left chart's points and the right chart's original series.
 * The working copy holds pending edits, drawn as dark-red series on the right chart only while
 * recalculation is enabled. A table row selection reaches redrawCharts, which stores the row and
 * maps it to a right-chart index; both renderers read these fields at paint time to draw the
 * matching point green.
 */
package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.chart.ChartUtil;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.snp.copynumber.CNAssignerCancer;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.peakfinder.Peaks;
import com.telvizo.snp.misc.SNPConfig;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The anonymous renderers and tooltip generators below read this dialog's fields when they paint.
 * Changing a field and firing a chart change therefore updates the highlight without rebuilding
 * the chart.
 */
public class CytoManualReassignPeakDialog extends CGHDialog {
	/**
	 * The contents of both chart panels are replaced on every redraw, always through removeAll
	 * followed by add.
	 */
	private CGHPanel leftChartPanel = null;
	private CGHPanel rightChartPanel = null;
	
	//The selected row index in the table
	private int selectedRow = -1;
	//The index of the base length which is to be highlighted on the right graph
	private int selectedRowIndexForRightGraph = -1;
	
	/**
	 * redrawRightGraph reads whether btnRecalculate is enabled to decide whether to draw the
	 * modified series.
	 */
	private JButton btnReset;
	private JButton btnAccept;
	private JButton btnRecalculate;
	
	//Reassign Peaks
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null;
	/**
	 * Committed peaks. redrawRightGraph sorts only a deep copy, but writes the sorted gauss
	 * parameters back here.
	 */
	private ManualReassignPeaks resultManualReAssignPeaks = null;

	
	/**
	 * Kept as a field so that redrawCharts can fire a change on the latest right chart. It must
	 * have been built by redrawRightGraph before a row is selected.
	 */
	JFreeChart rightchart = null;
	
	//Log
	ArrayList<String> tempAuditLog = new ArrayList<String>(); 
	/**
	 * Receives the pending entries of tempAuditLog each time peaks are accepted.
	 */
	ArrayList<String> auditLog = new ArrayList<String>();
	
	/**
	 * When true, redrawCharts uses the table row index directly as the right-chart index instead
	 * of looking up the row's base value.
	 */
	boolean addPeakboolean_temp = false;
	
	/**
	 * Joins the bases with commas, so bases 1.0 and 2.5 give "1.0,2.5". It appends one entry
	 * holding them and the time in milliseconds, then moves every pending entry into auditLog and
	 * clears the pending list.
	 */
	private void acceptPeaks(List<Float> baseVec) {
		//Log it.
		StringBuilder builder = new StringBuilder("");
		int size = 0;
		for (Float f : baseVec) {
			builder.append("" + f);
			size = size + 1;
			// size counts the items written so far, so a comma goes only between items and never
			// after the last one.
			if (size < baseVec.size()) { builder.append(","); }
		}
		tempAuditLog.add("MANUAL_PEAK\u00d7\u2013\u00c2\u00ab\u00d7\u2019ManualPeakAccept\u00c2\u00ab\u00d7\u2019\u00d7\u2013" + builder.toString() + "\u00c2\u00ab\u00d7\u2019\u00d7\u2013\u00c2\u00ab\u00d7\u2019\u00d7\u2013" + (new Date().getTime()));
		auditLog.addAll(tempAuditLog);
		tempAuditLog.clear();
	}
	
	/**
	 * The buttons are disabled first so that redrawRightGraph, called below, sees btnRecalculate
	 * disabled and draws only the two original series.
	 */
	private void resetGraphNTable() {
		btnAccept.setEnabled(false);
		btnReset.setEnabled(false);
		btnRecalculate.setEnabled(false);
		
		// The ploidy value is set before any redraw, so the table and graphs are built with it.
		setPloidyPeak(getPloidyStatus());
		redrawTable();
		redrawLeftGraph();
		redrawRightGraph();
		redrawSNPFitGraph();
		
		
		dlg.validate();
	}
	
	
	
	/**
	 * Returns 2 unless the assigner is a CNAssignerCancer reporting virtual diploid; in that case
	 * it returns that assigner's best ploidy. A null assigner fails the instanceof test and also
	 * gets 2. An exception is printed and the default of 2 is kept.
	 */
	private float getPloidyStatus() {
		//Get Algorithm method
		IAssigner assigner = getCNAssignerForRecord();
		float bestPloidy = 2f;
		try {
			if (assigner instanceof CNAssignerCancer && ((CNAssignerCancer)assigner).isVirtualDiploid()) {
				bestPloidy = ((CNAssignerCancer)assigner).getBestPloidy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bestPloidy;
	}
	
	/**
	 * Does nothing if the same row is chosen again. The left chart is rebuilt because its renderer
	 * compares point index with selectedRow, while the right chart is only told to repaint.
	 */
	public void redrawCharts(JTable table, int row) {
		if (selectedRow != row) {
			selectedRow = row;
			redrawLeftGraph();
			int temp_selectedRowIndexForRightGraph = selectedRow;
			if (!addPeakboolean_temp) {
				// Sorting a deep copy leaves the working copy's lists in their current order while
				// still looking up the row's position by base. The value in column 3 must equal a
				// Float in the base list, otherwise indexOf gives -1 and no point is highlighted.
				ManualReassignPeaks manualReassignPeaksClone = (ManualReassignPeaks) CGHUtil.deepCopy(resultManualReAssignPeaks_temp);
				Object valueObjectAt3 = table.getValueAt(row, 3);
				manualReassignPeaksClone.SortPeaksByBase();
				resultManualReAssignPeaks_temp.setGaussParams(manualReassignPeaksClone.getGaussParams());
				temp_selectedRowIndexForRightGraph = manualReassignPeaksClone.getBase().indexOf(valueObjectAt3);
			}
			selectedRowIndexForRightGraph = temp_selectedRowIndexForRightGraph;
			// Forces the right renderer to recompute item paints using the new
			// selectedRowIndexForRightGraph.
			rightchart.fireChartChanged();
		}
	}

	/**
	 * A null assigner shows a loading label instead of a chart.
	 */
	private void redrawLeftGraph() {
		//Get Algorithm method
		IAssigner assigner = getCNAssignerForRecord();
		//Check for null
		if (assigner != null) {
		
			//Collections Variable
			ArrayList<float[][]> seriesDisplay = new ArrayList<float[][]>();
			ArrayList<Boolean> isLineVisible = new ArrayList<Boolean>();
			ArrayList<Boolean> isShapeVisible = new ArrayList<Boolean>();
			ArrayList<Color> seriesColor = new ArrayList<Color>();
			
			
			/* Assigner Peaks */
			float[] peaksX = assigner.getXpeaks();
			float[] peaksY = assigner.getYpeaks();
			// Series 0 is the assigner's peak curve. It is drawn only when both arrays exist and
			// have equal length; otherwise the left panel keeps its previous contents and is only
			// revalidated.
			if (peaksX != null && peaksY != null && peaksX.length == peaksY.length) {
				float[][] assignerPeaks = new float[peaksX.length][2];
				for (int i=0; i < peaksX.length; i++) {
					assignerPeaks[i][0] = peaksX[i];
					assignerPeaks[i][1] = peaksY[i];
				}
				
				isLineVisible.add(true);
				isShapeVisible.add(false);
				seriesColor.add(Color.BLUE);
				seriesDisplay.add(assignerPeaks);
			
				/* Manual Reassign Peaks */
				List<Float> baseVec = resultManualReAssignPeaks.getBase();
				List<Float> heightVec = resultManualReAssignPeaks.getHeights();
				final List<Float> cnVec = resultManualReAssignPeaks.getCN();
				// Pairs each base with the height at the same position, so the heights list must
				// be at least as long as the bases list.
				float basedata[][] = new float[baseVec.size()][2];
				int i = 0; 
				for (float base : baseVec) {
					basedata[i][0] = base;
					basedata[i][1] = heightVec.get(i);
					i++;
				}
				
				isLineVisible.add(false);
				isShapeVisible.add(true);
				seriesColor.add(Color.BLUE);
				seriesDisplay.add(basedata);
				
				//what to show in tooltip
				DecimalFormat myFormatter = CytoUtil.getDecimalFormatter();
				StandardXYToolTipGenerator toolTipGenerator = new StandardXYToolTipGenerator() {
					public String generateToolTip(final XYDataset dataset, final int series, final int item) {						
						// Series 1 is the manual peaks because they were added second. Its item
						// index is a position in the CN list, which matches the base order.
						if (series == 1) {	//manual peaks
							Float cnFloat = cnVec.get(item);
							double dd = cnFloat.doubleValue();
							String ddt = myFormatter.format(dd);
							return "<html>" + CGHMessages.getMessage(81041) + " = " + ddt + "</html>";
						} else {			//assigner peaks
							return "";
						}
					}
				};
	
				
				ArrayList<String> seriesLabel = new ArrayList<String>();
				seriesLabel.add(CGHMessages.getMessage(31092));
				seriesLabel.add(CGHMessages.getMessage(31896));
	
				
				// The labels, line flags, shape flags and colours are parallel lists indexed by
				// series number.
				JFreeChart chart = ChartUtil.plotDistributionChart(getLiteral(80712), CGHMessages.getMessage(81042),
						CGHMessages.getMessage(81043), seriesDisplay, seriesLabel, isLineVisible, isShapeVisible, seriesColor, toolTipGenerator, true);
				
				//In case of any Exceptions
				if (chart == null) {
					// Fallback chart with an empty plot. JFreeChart's plot constructor adds a
					// legend, so the legend call below still works.
					final XYPlot plot = new XYPlot();
					chart = new JFreeChart(plot);
				}
				
				chart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 12));
				
				XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer() {
					public Paint getItemPaint(final int series, final int item) {
						Paint p = null;
						boolean isPointSeries = (series == 1);
						if (isPointSeries) {
							// Compares the point index directly with the table row, so this relies
							// on the table rows following the committed base order.
							if (item == selectedRow) {
								return Color.GREEN;
							}					
							p = Color.BLUE;
						} else { //line series
							p = Color.BLUE;
						}
						return p;
			        }
					
					 public Shape getItemShape(int series, int item) {
			             // Every series, and every legend entry, uses the first series' shape, so
			             // points look the same on the chart and in the legend.
			             return  super.getItemShape(0, 0);
					 }
					 
					 public Shape getLegendShape(int series) {
			             return  super.getItemShape(0, 0);
			         }
					 
	
				};
				
				renderer.setDefaultToolTipGenerator(toolTipGenerator);
				// Shapes are filled and visible together, and line visibility is set per series.
				for (int sn = 0; sn < isLineVisible.size(); sn++) { 
					boolean isLine = ((Boolean) isLineVisible.get(sn)).booleanValue();
					boolean isShape = ((Boolean) isShapeVisible.get(sn)).booleanValue();
					Color color = (Color) seriesColor.get(sn);
					renderer.setSeriesLinesVisible(sn, isLine);
					renderer.setSeriesShapesFilled(sn, isShape);
					renderer.setSeriesShapesVisible(sn, isShape);
					renderer.setSeriesPaint(sn, color);
				}
				
				chart.getXYPlot().setRenderer(0, renderer);
				chart.fireChartChanged();
				
				// In JFreeChart's argument order, this panel has no properties menu, save enabled,
				// no print, no zoom and tooltips on.
				ChartPanel chartPanel = new ChartPanel (chart, false, true, false, false, true);
				
				chartPanel.repaint();
	
				//Create panel
				CGHPanel chartCGHPanel = new CGHPanel (); 
				chartCGHPanel.setLayout(new BorderLayout());
				chartCGHPanel.add(chartPanel, BorderLayout.CENTER);
				
				// Clearing first keeps repeated redraws from stacking charts in the panel.
				leftChartPanel.removeAll();
				leftChartPanel.add(chartCGHPanel);
			}
		} else {	//loading when selection is not ready
			leftChartPanel.removeAll();
			JLabel loadingLabel = new JLabel(CGHMessages.getMessage(10024));
			loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
			leftChartPanel.add(loadingLabel);
		}
		// Revalidated on every path, including the loading-label path and the path where nothing
		// was drawn.
		leftChartPanel.revalidate();
	}
	
	/**
	 * Series 0 is the original peaks shown as points and series 1 is the original curve. When
	 * recalculation is enabled, series 2 shows the modified peaks as points and series 3 the
	 * modified curve. Highlighting and tooltips apply to series 0 and 2.
	 */
	private void redrawRightGraph() {
		IAssigner assigner = getCNAssignerForRecord();
		if (assigner != null) {
			ArrayList<Boolean> seriesDisplay = new ArrayList<Boolean>();
			ArrayList<Boolean> isLineVisible = new ArrayList<Boolean>();
			ArrayList<Color> lineColor = new ArrayList<Color>();
			
			/* Assigner UnClustered Peaks */
			ArrayList<String> baseArrList = new ArrayList<String>();
			ArrayList<String> changeBaseArrList = new ArrayList<String>();
			// Y values are formatted with this US-locale pattern and looked up by text in the
			// lists passed to calculateValues. A lookup succeeds only if both use the same text
			// form.
			DecimalFormat formatter = new DecimalFormat("###.#########", new DecimalFormatSymbols(Locale.US));
			
			// Sorts a deep copy by base, leaving the committed object's lists in place but copying
			// the sorted gauss parameters back.
			ManualReassignPeaks manualReassignPeaksClone = (ManualReassignPeaks) CGHUtil.deepCopy(resultManualReAssignPeaks);
			manualReassignPeaksClone.SortPeaksByBase();
			resultManualReAssignPeaks.setGaussParams(manualReassignPeaksClone.getGaussParams());
			Peaks sortedPeaks = manualReassignPeaksClone.getPeaks();
			CombinedPeaks clpeaks = new CombinedPeaks(sortedPeaks);
			ArrayList<float[][]> xySeriesData = calculateValues(clpeaks, baseArrList);
			
			isLineVisible.add(true);
			isLineVisible.add(false);
			lineColor.add(Color.BLUE);
			lineColor.add(Color.BLUE);
			
			seriesDisplay.add(false);
			seriesDisplay.add(true);
			
			ArrayList<String> seriesLabel = new ArrayList<String>();
			
			//what to show in tooltip
			final List<Float> origCN = manualReassignPeaksClone.getCN();
			final List<Float> changedCN = resultManualReAssignPeaks_temp.getCN();
			// The modified series are added only while recalculation is enabled and the working
			// copy has copy numbers.
			if (btnRecalculate.isEnabled() && !changedCN.isEmpty()) {
				List<Integer> fixedIndecies = new ArrayList<Integer>();
					
				float[] changedDataList = new float[changedCN.size()];
				List<Boolean> fixedlist = resultManualReAssignPeaks_temp.getFixed();
				List<Boolean> fixedlist_clone = new ArrayList<Boolean>();
				
				//Sort a copy of changedCN
				List<Float> sortedCN = new ArrayList<Float>();
				// A copy is sorted so that changedCN keeps its order for the tooltip lookups
				// below.
				for (int i=0; i < changedCN.size(); i++) { sortedCN.add(changedCN.get(i));}
				Collections.sort(sortedCN);
				List<Float> sortedUniqueCN = new ArrayList<Float>();
				// Rebuilds the fixed flags in sorted CN order. For each distinct value it takes
				// the flags of all positions findIndices reports as equal. For example, CN [3,1,3]
				// with fixed [F,T,F] sorts to [1,3,3] with flags [T,F,F], which gives
				// fixedIndecies [0].
				for (int i=0; i < sortedCN.size(); i++) {
					float cnf = sortedCN.get(i);
					if (!sortedUniqueCN.contains(cnf)) {
						sortedUniqueCN.add(cnf);
						List<Integer> indecies = FinderUtils.findIndices(changedCN, cnf, FinderUtils.CompareCondition.Equal);
						 for (int j=0; j < indecies.size(); j++) {
							 fixedlist_clone.add(fixedlist.get(indecies.get(j)));
						 }
					}
				}
				
				for (int i=0; i < sortedCN.size(); i++) {
					changedDataList[i] = (Float) sortedCN.get(i);
					if (Boolean.TRUE.equals(fixedlist_clone.get(i))) {
						fixedIndecies.add(i);
					}
				}
				
				Peaks tempsortedPeaks = resultManualReAssignPeaks_temp.getSortedPeaks();
				tempsortedPeaks.setBestSlope(Float.NaN);
				CombinedPeaks temp_clpeaksClone = new CombinedPeaks(tempsortedPeaks);
				ArrayList<float[][]> changedCurr = calculateValues(temp_clpeaksClone, changeBaseArrList, changedDataList, fixedIndecies);
				// The recalculated peaks are copied into the working copy, which is then left
				// sorted by copy number after each redraw.
				resultManualReAssignPeaks_temp.copyPeaks(temp_clpeaksClone);
				resultManualReAssignPeaks_temp.SortPeaksByCN();
				xySeriesData.addAll(changedCurr);
				
				seriesDisplay.add(false);
				isLineVisible.add(true);
				lineColor.add(ChartColor.VERY_DARK_RED);
				
				// The modified curve is drawn only if the SHOW_RECALCULATED_LINE setting is true;
				// it defaults to false.
				seriesDisplay.add(SNPConfig.getProperty("SHOW_RECALCULATED_LINE", false));
				isLineVisible.add(false);
				lineColor.add(ChartColor.VERY_DARK_RED);
			}
			
			
			
			// Gives two labels or four, matching the number of series built above.
			if (xySeriesData.size() == 2) {
				seriesLabel.add(CGHMessages.getMessage(81044));
				seriesLabel.add(CGHMessages.getMessage(81045));
			} else {
				seriesLabel.add(CGHMessages.getMessage(81044));
				seriesLabel.add(CGHMessages.getMessage(81044) + "_Modified");
			    seriesLabel.add(CGHMessages.getMessage(81045));
			    seriesLabel.add(CGHMessages.getMessage(81045) + "_Modified");
			}
			
					
			// A new chart is built on each redraw, replacing the field that redrawCharts fires on.
			rightchart = ChartUtil.plotDistributionChart(getLiteral(80713), CGHMessages.getMessage(81046),
					CGHMessages.getMessage(81047), xySeriesData, seriesLabel, seriesDisplay, isLineVisible, lineColor, null, true);
			
			//In case of any Exceptions
			if (rightchart == null) {
				final XYPlot plot = new XYPlot();
				rightchart = new JFreeChart(plot);
			}
			
			rightchart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 12));
			
			//change shape type
			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer() {
				public Paint getItemPaint(final int series, final int item) {
					// A point is identified by formatting its y value and finding that text in the
					// matching list. For example, y 1.25 gives "1.25"; if that string is at index
					// 3 and the selected index is 3, the point is drawn green.
					if (series == 0 || series == 2) {
						
						final XYSeriesCollection dataset = (XYSeriesCollection) getPlot().getDataset();
						if (dataset != null) {
							Number number = dataset.getY(series, item);
							double bringnumdown = number.doubleValue();
							String finalNum = formatter.format(bringnumdown);
							int selectedIndex = -1; 
							if (series == 0) { selectedIndex = baseArrList.indexOf(finalNum);
							} else { selectedIndex = changeBaseArrList.indexOf(finalNum); }
								if (selectedRowIndexForRightGraph == selectedIndex) {
								return Color.GREEN;
							}
						}
						
						if (series == 0) {
							return Color.BLUE;
						} else { return ChartColor.VERY_DARK_RED; }
					}
					else if (series == 1) {
						return Color.BLUE;
					} else { return ChartColor.VERY_DARK_RED; }
				}
				
				 public Shape getItemShape(int series, int item) {
		             return  super.getItemShape(0, 0);
				 }
				 
				 public Shape getLegendShape(int series) {
		             return  super.getItemShape(0, 0);
		         }
				 
				 // In JFreeChart's signature the second argument is the series index, so the
				 // legend entries for series 1 and 3 are rebuilt with empty text.
				 public LegendItem getLegendItem(final int series, final int item) {
					 LegendItem legendItem = super.getLegendItem(series, item);
					 if (!(item == 0 || item == 2)) {
						if (legendItem != null) {
						 legendItem = new LegendItem("", "", "", "", false, legendItem.getShape(), false, Color.BLUE,
								 false, Color.BLUE, legendItem.getOutlineStroke(), false, null,
								 legendItem.getLineStroke(), Color.BLUE);
						}
					 }
					 return legendItem;
				 }
			};
			
			//what to show in tooltip
			DecimalFormat myFormatter = CytoUtil.getDecimalFormatter();
			// Series 0 reads copy numbers from the base-sorted original list, and series 2 reads
			// them from changedCN at the position found in changeBaseArrList. Any other series
			// gets an empty tooltip.
			renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator() {
				public String generateToolTip(final XYDataset dataset, final int series, final int item) {
					Number number = dataset.getY(series, item);
					double bringnumdown = number.doubleValue();
					String valueString = formatter.format(bringnumdown);
					if (series == 0) {
						int index = baseArrList.indexOf(valueString);
						Float cnFloat = (Float) origCN.get(index);
						double dd = cnFloat.doubleValue();
						String ddt = myFormatter.format(dd);
						return "<html>" + CGHMessages.getMessage(81041) + " = " + ddt + "</html>";
					} else if (series == 2) {
						int index = changeBaseArrList.indexOf(valueString);
						Float cnFloat = (Float) changedCN.get(index);
						double dd = cnFloat.doubleValue();
						String ddt = myFormatter.format(dd);
						return "<html>" + CGHMessages.getMessage(81048) + ddt + "]</html>";
					} else { return ""; }
				}
			});
			
			// As with the left chart, the first list controls line visibility, and the second
			// controls both shape visibility and fill.
			for (int sn = 0; sn < seriesDisplay.size(); sn++) { 
				boolean isLine = ((Boolean) seriesDisplay.get(sn)).booleanValue();
				boolean isShape = ((Boolean) isLineVisible.get(sn)).booleanValue();
				Color color = (Color) lineColor.get(sn);
				
				renderer.setSeriesLinesVisible(sn, isLine);
				renderer.setSeriesShapesFilled(sn, isShape);
				renderer.setSeriesShapesVisible(sn, isShape);
				renderer.setSeriesPaint(sn, color);
			}
			
			CGHPanel chartCGHPanel2 = null;
			if (rightchart == null) {
				final XYPlot plot = new XYPlot();
				rightchart = new JFreeChart(plot);
				ChartPanel chartPanel2 = new ChartPanel (rightchart);
				chartPanel2.setPopupMenu(null);
				chartCGHPanel2 = new CGHPanel (); 
				chartCGHPanel2.setLayout(new BorderLayout());
				chartCGHPanel2.add(chartPanel2, BorderLayout.CENTER);
			} else {
				ChartPanel chartPanel2 = new ChartPanel (rightchart, false, true, false, false, true);
				chartCGHPanel2 = new CGHPanel (); 
				chartCGHPanel2.setLayout(new BorderLayout());
				chartCGHPanel2.add(chartPanel2, BorderLayout.CENTER);
			}
			
			 // Installing the custom renderer after the chart is built replaces the plot's
			 // renderer, so the paint and legend overrides take effect.
			 rightchart.getXYPlot().setRenderer(0, renderer);
			
			// The old chart is removed before the new one is added, so redraws never stack.
			rightChartPanel.removeAll();
			rightChartPanel.add(chartCGHPanel2);
		} else {	//loading when selection is not ready
			rightChartPanel.removeAll();
			JLabel loadingLabel = new JLabel(CGHMessages.getMessage(10024));
			loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
			rightChartPanel.add(loadingLabel);
		}
		rightChartPanel.revalidate();
	}
}
