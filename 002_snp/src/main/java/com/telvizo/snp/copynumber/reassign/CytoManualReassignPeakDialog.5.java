package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.chart.ChartUtil;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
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
import javax.swing.JOptionPane;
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
 * Dialog for manually reassigning peaks.
 * It supports redrawing charts/tables and tracking changes to peaks.
 */
public class CytoManualReassignPeakDialog extends CGHDialog {

	private JTable table = null;
	private CGHPanel leftChart = null;
	private CGHPanel rightChart = null;
	private boolean resultChange = false;
	private int selectedRow = -1;
	private int selectedRowIndexForRightGraph = -1;
	private JButton btnReset;
	private JButton btnAccept;
	private JButton btnRecalculate;
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null;
	private ManualReassignPeaks resultManualReAssignPeaks = null;
	private boolean changedResults = false;	
	JFreeChart jfRchart = null;
	
	ArrayList<String> tempAuditLog=new ArrayList<String>();
	ArrayList<String> auditLog=new ArrayList<String>();
	
	boolean addPeakboolean_temp = false;
	boolean closeTriageView = false;
	boolean manualPeaksAccepted = false;
	private Object isFromSampleReview;
	
	/**
	 * Ends any open cell edit first so a pending value is committed before the button states are
	 * read to decide whether unsaved changes exist.
	 */
	private int checkForUnSavedState(){
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		
		// If there are unaccepted changes,
		// prompt user to accept changes and save results
		int retAnswer = JOptionPane.OK_OPTION;
		// The prompt appears only while Recalculate or Accept is enabled. Otherwise the method
		// returns OK_OPTION and changes nothing.
		if (btnRecalculate.isEnabled() || btnAccept.isEnabled()) {
			retAnswer = CGHJOptionPane.showConfirmDialog(dlg,
					CGHMessages.getMessage(80690), CGHMessages.getMessage(5157), JOptionPane.YES_NO_CANCEL_OPTION);
			// JOptionPane.OK_OPTION and YES_OPTION share the same value, so this is the Yes
			// answer. Cancel falls through and is returned unchanged, leaving the dialog open.
			if (retAnswer == JOptionPane.OK_OPTION) {
				// Indicating that any changes are accepted.
				if(checkForDisableAnalysisMethod()){
					// Returns NO_OPTION without accepting or closing, so the caller treats it as
					// not saved.
					return JOptionPane.NO_OPTION;
				}
				// If the output directory cannot be reached, the pending peaks are dropped and the
				// dialog closes, just as if the user had answered No.
				if(!canAccessToWorkflowOutputDirectory()){
					resultManualReAssignPeaks_temp = null;
					changedResults = false;
					close();
					return JOptionPane.NO_OPTION;
				}

				acceptCalled();

				if (CGHJOptionPane.showConfirmDialog(dlg,
						CGHMessages.getMessage(80775),
						CGHMessages.getMessage(5157), JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
					// A stacked view opened from outside sample review checks in the multi-sample
					// record. Every other case, including a null isFromSampleReview, checks in the
					// single record.
					if (CGHUtil.isStackedViewOpen() && Boolean.FALSE.equals(this.isFromSampleReview)) {
						callCommand(new String[] { "CHECK_IN_MULTISAMPLE_TRIAGE_RECORD" });
					} else {
						callCommand(new String[] { "CHECK_IN_TRIAGE_RECORD" });
					}
				}
				
				closeTriageView = true;
				changedResults = true;
				resultChange = true;
				
				// The audit entry lists the CN values of the pending peaks, so
				// resultManualReAssignPeaks_temp must still be non-null here.
				acceptPeaks(resultManualReAssignPeaks_temp.getPeaks().getCN());
				manualPeaksAccepted  = true;
				btnAccept.setEnabled(false);
				btnRecalculate.setEnabled(false);
				btnReset.setEnabled(false);
			}
			
			else if(retAnswer == JOptionPane.NO_OPTION){
				resultManualReAssignPeaks_temp = null;
				changedResults = false;
				close();
			}
		}
		return retAnswer;
	}
	
	/**
	 * Joins the values with commas, with no trailing comma. For example, [2.0, 3.5] gives
	 * "2.0,3.5", and an empty list gives an empty field. Pending entries in tempAuditLog are moved
	 * into auditLog together with this entry.
	 */
	private void acceptPeaks(List<Float> sourceList){
		StringBuilder sb = new StringBuilder("");
		String tempStr = "";
		int i=0;
		for (Float temp: sourceList){
			tempStr = ""+temp;
			sb.append(tempStr);
			i++;
			if(i<sourceList.size()){
				sb.append(",");
			}
		}
		
		// The entry is the tag, the action name, the joined CN values, an empty field and the time
		// in milliseconds, joined by the separator strings exactly as written.
		tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2"+"ManualPeakAccept\u00ab\u00e2\u00e6"+sb.toString()+"\u00ab\u00e2\u00e6"+"\u00ab\u00e2\u00e6"+(new Date()).getTime());
		
		// Clearing after the copy means each pending entry reaches auditLog only once.
		auditLog.addAll(tempAuditLog);
		tempAuditLog.clear();
	}
	
	
	private void resetGraphNTable() {
		btnAccept.setEnabled(false);
		btnReset.setEnabled(false);
		btnRecalculate.setEnabled(false);
		this.setPloidyPeak(getPloidyStatus());
		redrawTable();
		redrawLeftGraph();
		redrawRightGraph();
		redrawSNPFitGraph();
		dlg.validate();
	}

	
	/**
	 * Defaults to 2.0. Only a CNAssignerCancer that reports itself as virtual diploid supplies its
	 * best ploidy, and any exception also falls back to 2.0.
	 */
	private float getPloidyStatus() {
		IAssigner assignerForRecord = getCNAssignerForRecord();
		float ploidyPeak = 2.0f;
		try {
			if (assignerForRecord instanceof CNAssignerCancer
					&& ((CNAssignerCancer) assignerForRecord)
							.isVirtualDiploid()) {
				ploidyPeak = ((CNAssignerCancer) assignerForRecord)
						.getBestPloidy();
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ploidyPeak;
	}

	
	public void redrawCharts(JTable tab, int row) {
		// Nothing is redrawn when the same row is selected again.
		if (this.selectedRow != row) {
			this.selectedRow = row;
			redrawLeftGraph();

			// While addPeakboolean_temp is true, the right graph highlights the same index as the
			// table row.
			selectedRowIndexForRightGraph = this.selectedRow;
			if (addPeakboolean_temp == false) {
				/*
				 * Reset Gauss as the Sorted Peaks in the object changes.
				 * Whereas the Result Peaks are not in sorted format. Hence,
				 * creating and using a Temporary Result Peaks here to get
				 * Selected Row Index for the Right Peaks which contains all the
				 * results
				 */
				ManualReassignPeaks manualreassignPeak_temp = (ManualReassignPeaks) CGHUtil
						.deepCopy(resultManualReAssignPeaks_temp);
				// Column 3 holds the base value. Its position among the base-sorted peaks is the
				// highlight index on the right graph, or -1 if it is not found.
				Object base_vlaue = tab.getValueAt(row, 3);
				try {
					// The sort runs on a deep copy so the row order of
					// resultManualReAssignPeaks_temp is kept. Only the Gauss parameters from the
					// sorted copy are written back.
					manualreassignPeak_temp.SortPeaksByBase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				resultManualReAssignPeaks_temp.setGaussParams(manualreassignPeak_temp.getGaussParams());
				selectedRowIndexForRightGraph = manualreassignPeak_temp
						.getBase().indexOf(base_vlaue);
			}
			jfRchart.fireChartChanged();
		}
	}

	private void redrawLeftGraph() {
		IAssigner assignerForRecord = getCNAssignerForRecord();
		final ArrayList<Boolean> lineVisible;
		final ArrayList<Boolean> shapeFilled;
		final ArrayList<Color> seriesColors;

		if (assignerForRecord != null) {
			
			ArrayList<float[][]> data_arrList = new ArrayList<float[][]>();
			lineVisible = new ArrayList<Boolean>();
			shapeFilled = new ArrayList<Boolean>();
			seriesColors = new ArrayList<Color>();

		
			float[] xPeaks = assignerForRecord.getXpeaks();
			float[] yPeaks = assignerForRecord.getYpeaks();

			// If either array is missing or their lengths differ, the previous chart content is
			// kept and only revalidated.
			if (xPeaks == null || yPeaks == null
					|| xPeaks.length != yPeaks.length) {
				leftChart.revalidate();
				return;
			}

			float[][] xandY = new float[xPeaks.length][2];

			for (int nIndex = 0; nIndex < xPeaks.length; nIndex++) {
				xandY[nIndex][0] = xPeaks[nIndex];
				xandY[nIndex][1] = yPeaks[nIndex];

			}
			// Series 0 is the distribution drawn as a line, and series 1 is the current peaks
			// drawn as filled markers. Both the tooltip and the highlight depend on this order.
			lineVisible.add(true);
			shapeFilled.add(false);
			seriesColors.add(Color.BLUE);
			data_arrList.add(xandY);

			// Add current maxima to the left peak list.
			List<Float> base = resultManualReAssignPeaks.getBase();
			List<Float> heights = resultManualReAssignPeaks.getHeights();
			final List<Float> cn = resultManualReAssignPeaks.getCN();
			
			int iRowCount = 0;
			float[][] baseheight = new float[base.size()][2];

			// Assumes heights has at least as many entries as base.
			for (Float value : base) {
				baseheight[iRowCount][0] = value.floatValue();	//Adding VALUES to BASEHEIGHT array..
				baseheight[iRowCount][1] = heights.get(iRowCount).floatValue();	//Adding HEIGHTS to BASEHEIGHT array..
				
				iRowCount++;
			}
			//Adding BASEHEIGHT array to data_array array.
			lineVisible.add(false);
			shapeFilled.add(true);
			seriesColors.add(Color.BLUE);
			data_arrList.add(baseheight);
			
			
			final DecimalFormat myFormatter = CytoUtil.getDecimalFormatter();
			StandardXYToolTipGenerator standardXYToolTipGen = new StandardXYToolTipGenerator() {
				public String generateToolTip(XYDataset data, int series,
						int index) {
					String string = "";
					// Show tool tip for second series only.
					if (series == 1) {
						StringBuffer tipStringBuffer = new StringBuffer();
						// index is the position within the peak series and is used directly as the
						// index into cn.
						Float CEvalue = cn.get(index);
						String kb_formatted = myFormatter.format(CEvalue
								.doubleValue());
						tipStringBuffer.append("<html>")
								.append(CGHMessages.getMessage(81041))
								.append(" = ").append(kb_formatted)
								.append("</html>");
						return tipStringBuffer.toString();
					}
					return string;
				}
			};

			ArrayList<String> seriesNames = new ArrayList<String>();
			seriesNames.add(CGHMessages.getMessage(31092));
			seriesNames.add(CGHMessages.getMessage(31896));
			JFreeChart chart = ChartUtil.plotDistributionChart(
					getLiteral(80712), CGHMessages.getMessage(81042),
					CGHMessages.getMessage(81043), data_arrList, seriesNames, 
					lineVisible, shapeFilled, seriesColors, standardXYToolTipGen, true);

			
			if (chart == null) {
				XYPlot plot = new XYPlot();
				chart = new JFreeChart(plot);
			}

			
			chart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 12));
			
			

			XYLineAndShapeRenderer rendererLeft = new XYLineAndShapeRenderer() {

				public Paint getItemPaint(int series, int index) {
					if (series == 1) {
						// The marker whose index equals selectedRow is drawn green.
						if (index == CytoManualReassignPeakDialog.this.selectedRow) {
							return Color.GREEN;
						} else {
							return Color.BLUE;
						}
					} else {
						return Color.BLUE;
					}
				}

				public Shape getItemShape(int series, int item) {
                    // Every series uses the shape of series 0, item 0, so markers and legend
                    // entries look identical.
                    return super.getItemShape(0, 0);
				}
                public Shape getLegendShape(int series) {
                    return super.getItemShape(0,0);
			    }
			};

			rendererLeft.setDefaultToolTipGenerator(standardXYToolTipGen);
			for (int i = 0; i < lineVisible.size(); i++) {
				Boolean line = lineVisible.get(i);
				Boolean fill = shapeFilled.get(i);
				Color color = seriesColors.get(i);
				rendererLeft.setSeriesLinesVisible(i, line);
				rendererLeft.setSeriesShapesFilled(i, fill);
				// Shape visibility follows the fill flag, so line series show no markers.
				rendererLeft.setSeriesShapesVisible(i, fill);
				rendererLeft.setSeriesPaint(i, color);
			}

			XYPlot xyplot = chart.getXYPlot();
			xyplot.setRenderer(0, rendererLeft);

			chart.fireChartChanged();
			ChartPanel chartpanel = new ChartPanel(chart, false, true, false, false, true);
			chartpanel.repaint();
		
			CGHPanel tempPanel = new CGHPanel();
			tempPanel.setLayout(new BorderLayout());
			tempPanel.add(chartpanel, BorderLayout.CENTER);
			
			leftChart.removeAll();
			leftChart.add(tempPanel);

		} else {
			leftChart.removeAll();
			JLabel label = new JLabel(CGHMessages.getMessage(10024));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			leftChart.add(label);
		}

		leftChart.revalidate();
	}

	
	private void redrawRightGraph() {
		if(getCNAssignerForRecord()!= null){
			ChartPanel chartpanel = null;
			CGHPanel tempPanel;
			
				ArrayList<float[][]> data_arrayList = null;
				final ArrayList<Boolean> lineVisible;
				final ArrayList<Boolean> shapeFilled;
				final ArrayList<Color> seriesColors;

				lineVisible = new ArrayList<Boolean>();
				shapeFilled = new ArrayList<Boolean>();
				seriesColors = new ArrayList<Color>();
				final ArrayList<String> baseArrList  = new ArrayList<String>();
				final ArrayList<String> changeBaseArrList  = new ArrayList<String>();
				// Locale.US fixes the decimal point, so the formatted Y values match the strings
				// in baseArrList whatever the default locale is.
				final DecimalFormat formatter = new DecimalFormat("###.#########", new DecimalFormatSymbols(Locale.US));

				// Sorting by base happens on a deep copy. Only the Gauss parameters are written
				// back to resultManualReAssignPeaks.
				ManualReassignPeaks t_manualreassignPeak = (ManualReassignPeaks) CGHUtil
						.deepCopy(resultManualReAssignPeaks);

				try {
					t_manualreassignPeak.SortPeaksByBase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				resultManualReAssignPeaks.setGaussParams(t_manualreassignPeak.getGaussParams());
				Peaks Temp_Peaks = t_manualreassignPeak.getPeaks();
				CombinedPeaks peaks = new CombinedPeaks(Temp_Peaks);
				
				data_arrayList = calculateValues(peaks, baseArrList);
				// The first two series are the markers and the line for the current result, in the
				// same order as the series names and renderer settings below.
				lineVisible.add(false);
				shapeFilled.add(true);
				seriesColors.add(Color.BLUE);

				lineVisible.add(true);
				shapeFilled.add(false);
				seriesColors.add(Color.BLUE);

				final List<Float> result_cn = t_manualreassignPeak.getCN();
				final List<Float> recalculated_cn = resultManualReAssignPeaks_temp.getCN();
				
				// The recalculated overlay is added only while Recalculate is enabled and pending
				// CN values exist.
				if (btnRecalculate.isEnabled() && recalculated_cn.isEmpty() == false) {
					List<Integer> fixedIndices = new ArrayList<Integer>();
					float[] fixedCN = new float[recalculated_cn.size()]; 
					
					List<Boolean> peaksFixed = resultManualReAssignPeaks_temp.getFixed();
					List<Boolean> assignedFixes = new ArrayList<Boolean>();

					List<Float> clone_recalculated_cn = new ArrayList<Float>();
					for(int i=0;i<recalculated_cn.size();i++){
						clone_recalculated_cn.add(recalculated_cn.get(i));
					}
					Collections.sort(clone_recalculated_cn);

					List<Float> uniqueCN = new ArrayList<Float>();
					// Builds the fixed flags in ascending CN order, visiting each distinct CN once
					// and collecting the flags of all peaks that have it. For example, CN [3, 2,
					// 3] with fixed [true, false, false] gives sorted CN [2, 3, 3], flags [false,
					// true, false], and fixedIndices [1].
					for (int i = 0; i < clone_recalculated_cn.size(); i++) {
						Float cn = clone_recalculated_cn.get(i);
						
						if (!uniqueCN.contains(cn)) {
							uniqueCN.add(cn);
							
							List<Integer> indexArray = FinderUtils.findIndices(
								recalculated_cn, cn.floatValue(), FinderUtils.CompareCondition.Equal);
							
							for (int j = 0; j < indexArray.size(); j++) {
								assignedFixes.add(peaksFixed.get(indexArray.get(j)));
							}
						}
					}
					
					for (int i = 0; i < clone_recalculated_cn.size(); i++) {
						Float cn = clone_recalculated_cn.get(i);
						Boolean fix = assignedFixes.get(i);
						fixedCN[i] = cn;
						if (fix) {
							fixedIndices.add(Integer.valueOf(i));
						}
					}
					
					
					/*
					 * Recalculate the fit on the sorted peaks based on the
					 * fixedCN values set by the user
					 */
					Peaks resultPeaks = resultManualReAssignPeaks_temp.getSortedPeaks();

					// The slope is reset to NaN before the fit is recalculated with the user's
					// fixedCN values.
					resultPeaks.setBestSlope(Float.NaN);
					CombinedPeaks resultsCombinedPeaks = new CombinedPeaks(resultPeaks);
					ArrayList<float[][]> data_ArrList2 = calculateValues(resultsCombinedPeaks,changeBaseArrList, fixedCN, fixedIndices );
					
					/* Setting the Sorted Peak values based on new Fit to ResultTempPeaks */
					resultManualReAssignPeaks_temp.copyPeaks(resultsCombinedPeaks);
					
					/* Sorting ResultTempPeaks by CN value */
					resultManualReAssignPeaks_temp.SortPeaksByCN();
					
					for (float[][] points : data_ArrList2) {
						data_arrayList.add(points);
					}
					lineVisible.add(false);
					shapeFilled.add(true);
					seriesColors.add(ChartColor.VERY_DARK_RED);
					
					// The recalculated line is hidden unless SHOW_RECALCULATED_LINE is set.
					lineVisible.add(SNPConfig.getProperty("SHOW_RECALCULATED_LINE", false));
					shapeFilled.add(false);
					seriesColors.add(ChartColor.VERY_DARK_RED);

				}
					
					ArrayList<String> seriesNames = new ArrayList<String>();
					// There are either two series (current markers and line) or four (current
					// markers, current line, modified markers, modified line).
					if(data_arrayList.size() == 2) {
						seriesNames.add(CGHMessages.getMessage(81044));
						seriesNames.add(CGHMessages.getMessage(81045));
					} else {
						seriesNames.add(CGHMessages.getMessage(81044));
						seriesNames.add(CGHMessages.getMessage(81044) + "_Modified");
						seriesNames.add(CGHMessages.getMessage(81045));
						seriesNames.add(CGHMessages.getMessage(81045) + "_Modified");
					}
					
					
					jfRchart = ChartUtil.plotDistributionChart(getLiteral(80713), 
							CGHMessages.getMessage(81046), CGHMessages.getMessage(81047), 
							data_arrayList, seriesNames, lineVisible, shapeFilled, 
							seriesColors, null, true);

					if (jfRchart == null) {
						XYPlot plot = new XYPlot();
						jfRchart = new JFreeChart(plot);
					}
					
					jfRchart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 12));

					XYLineAndShapeRenderer rendererRight = new XYLineAndShapeRenderer() {

						public Paint getItemPaint(int series, int index) {
							if (series == 0 || series == 2) {
								// first changing the dataset to XYSeriesCollection so that it can be used in getting the value of x or y value of the chart. 
								final XYSeriesCollection xyseriesCollection = (XYSeriesCollection) getPlot().getDataset();
								Number curVal = xyseriesCollection.getY(series, index);
								
								String yValueformmated = formatter.format(curVal.doubleValue());
								int seriesIndex =-1;
								if(series == 0)
									seriesIndex = baseArrList.indexOf(yValueformmated);
								else
									seriesIndex = changeBaseArrList.indexOf(yValueformmated);
								
								if (CytoManualReassignPeakDialog.this.selectedRowIndexForRightGraph == seriesIndex) {
									return Color.GREEN;
								} else {
									if(series==0)
										return Color.BLUE;
									else
										return ChartColor.VERY_DARK_RED;
								}

							} else if(series == 1){
								//for unchange,rejected dataset
								return Color.BLUE;
							} else {
								//for the recalculated clone dataset
								return ChartColor.VERY_DARK_RED;
							}
						}

						public Shape getItemShape(int series, int item) {
	                        return super.getItemShape(0, 0);
						}
	                    public Shape getLegendShape(int series) {
	                        return super.getItemShape(0,0);
					    }
	                    public LegendItem getLegendItem(int datasetIndex,int series) {
		                	LegendItem item =  super.getLegendItem(datasetIndex,series);
		                	
		                	// Only the marker series 0 and 2 get real legend entries. The line
		                	// series get blank, hidden ones.
		                	if(series == 0 || series == 2){
		                		return item;
		                	} else{
		                		//turning off the color for unchange, rejected data points in legend
		                		return new LegendItem("", "", "", "", false, item.getShape(), false, Color.BLUE, false, Color.BLUE, item.getOutlineStroke(), false, null, item.getLineStroke(), Color.BLUE);
		                	}
		                	
    					}
					};
					
					final DecimalFormat myFormatter = CytoUtil.getDecimalFormatter();
					rendererRight.setDefaultToolTipGenerator(new StandardXYToolTipGenerator() {
						public String generateToolTip(XYDataset data, int series, int index) {
							Number curVal = data.getY(series, index);
							StringBuffer tipStringBuffer = new StringBuffer();
							String kb_formatted = formatter.format(curVal.doubleValue());
							if (series == 0) {
								int seriesIndex = baseArrList.indexOf(kb_formatted);
								Float CEvalue = result_cn.get(seriesIndex);
								
								String CE_formatted = myFormatter.format(CEvalue
										.doubleValue());
								tipStringBuffer.append("<html>")
										.append(
												CGHMessages
														.getMessage(81041))
										.append(" = ").append(CE_formatted)
										.append("</html>");
								return tipStringBuffer.toString();
							} else if (series == 2) {
								int seriesIndex = changeBaseArrList.indexOf(kb_formatted);
								// The modified series is looked up through changeBaseArrList and
								// recalculated_cn rather than the current result lists.
								Float CEvalue = recalculated_cn.get(seriesIndex);
								
								String CE_formatted = myFormatter.format(CEvalue
										.doubleValue());
								tipStringBuffer.append("<html>")
										.append(
												CGHMessages
														.getMessage(81048))
										.append(CE_formatted).append("]")
										.append("</html>");
								return tipStringBuffer.toString();
							} else {
								return "";
							}
						}
					});

					for (int i = 0; i < lineVisible.size(); i++) {
						Boolean line = lineVisible.get(i);
						Boolean fill = shapeFilled.get(i);
						Color color = seriesColors.get(i);
						rendererRight.setSeriesLinesVisible(i, line);
						rendererRight.setSeriesShapesFilled(i, fill);
						rendererRight.setSeriesShapesVisible(i, fill);
						rendererRight.setSeriesPaint(i, color);
					}

					if (jfRchart == null) {
						XYPlot plot = new XYPlot();
						jfRchart = new JFreeChart(plot);
						chartpanel = new ChartPanel(jfRchart);
						chartpanel.setPopupMenu(null);
						tempPanel = new CGHPanel();
						tempPanel.setLayout(new BorderLayout());
						tempPanel.add(chartpanel,BorderLayout.CENTER);
					} else {
						chartpanel = new ChartPanel(jfRchart,
								false, true, false, false, true);
						tempPanel = new CGHPanel();
						tempPanel.setLayout(new BorderLayout());
						tempPanel.add(chartpanel,BorderLayout.CENTER);
					}

					XYPlot xyplot = jfRchart.getXYPlot();
					xyplot.setRenderer(0, rendererRight);
					

			rightChart.removeAll();
			rightChart.add(tempPanel);

		} else {
			rightChart.removeAll();
			JLabel label = new JLabel(CGHMessages.getMessage(10024));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			rightChart.add(label);
		}

		rightChart.revalidate();
	}



}
