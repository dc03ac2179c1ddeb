/*
 * Shows a dialog in which the user reviews and reassigns the copy numbers of detected peaks. A
 * table is drawn from a deep working copy of the peak result, and a SNP fit chart is drawn from
 * the record. In CytoGenomics mode the table also shows a numeric column, a checkbox column and a
 * delete column, and the checkboxes can be edited only while the current user has the record
 * checked out. The calculateValues methods turn each peak's log2 base value and copy number into
 * plotted points and a best-fit line. determineSlopeForManualStep recomputes the slope, the copy
 * numbers and the intercept from the user's assignments and writes them back into the
 * CombinedPeaks. A toolkit-wide mouse listener ends table edits, and the static ploidy value is
 * shared by every instance.
 */
package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.ui.components.NumericTextField;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.HeaderRenderer;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.gcCorrection.RobustRegression;
import com.telvizo.snp.gcCorrection.workflow.ui.PlotGCCorrection;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class CytoManualReassignPeakDialog  extends CGHDialog {

	/**
	 * Static, so setPloidyPeak changes the value for every dialog and for the static callers.
	 */
	private static float ploidyPeak = 2.0F;
	/**
	 * Source of the SNP fit chart; while it is null the chart area shows the warning and the
	 * placeholder chart.
	 */
	private com.telvizo.cgh.dal.entity.Record record = null;
	private JTable table = null;
    private CGHPanel snpFitPanel = null;

    private JButton btnAccept;
	/**
	 * Working copy edited by the table and read by the instance calculateValues; it stays null
	 * until the first redrawTable builds it.
	 */
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null;
	/**
	 * Result the working copy is deep-copied from; redrawTable only reads it.
	 */
	private ManualReassignPeaks resultManualReAssignPeaks = null;
	/**
	 * Mirrors the enabled state of Accept; redrawTable resets it to false when it builds a fresh
	 * working copy.
	 */
	private boolean changedResults = false;
	/**
	 * Read once per dialog, whereas LabelCellRenderer queries CGHUtil on every paint.
	 */
	private boolean isCytoEnabled = CGHUtil.isEnabled_CytoGenomics();
	/**
	 * Empty placeholder chart, created once and re-added on every redraw that has no fit chart.
	 */
	private ChartPanel defaultChart = new ChartPanel(new JFreeChart(new XYPlot()));
	private static final Color RED_MARKED_CELL = new Color(255, 132, 132);
	/**
	 * Kept in a field once addAWTListener has registered it with the toolkit.
	 */
	private AWTEventListener eventListener;

	/**
	 * Class/Inner Class for assigning different renderers to different cells
	 */
	public static class LabelCellRenderer extends DefaultTableCellRenderer {
		
		private static final long serialVersionUID = -3740251214531729319L;

		/**
		 * Centers the first column; in CytoGenomics mode column 4 is drawn black on white.
		 */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
    			boolean hasFocus, int row, int column)  {
    
        	// The superclass sets the text and the selection or normal colors; the overrides below
        	// are applied on top of them.
        	super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        	
        	// Alignment is a property of the renderer instance, so other columns keep the default
        	// leading alignment only because each column gets its own instance.
        	if(column == 0){ 
        		this.setHorizontalAlignment(SwingConstants.CENTER);
        	}
        	   		        	           		
    		// Applied after super, so column 4 stays black on white even when the row is selected.
    		if(CGHUtil.isEnabled_CytoGenomics() && column ==4) {
        		this.setBackground(Color.white);
        		this.setForeground(Color.black);
        	} 
    		
    		return this;		
		}
	}
	
	/**
	 * One checkbox serves every cell of the column; the value must be a Boolean or the cast below
	 * throws.
	 */
	class CheckBoxRenderer implements TableCellRenderer {
		JCheckBox box = new JCheckBox();
		
		public Component getTableCellRendererComponent (
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {
			
			// A single box is reused for every cell. A null value leaves whatever state the
			// previous cell set.
			if (value != null) {
				// Unboxes the cell value, so the model must hold Boolean objects for this column.
				box.setSelected(((Boolean) value).booleanValue());
				box.setHorizontalAlignment(SwingConstants.CENTER);
				// Editing is possible only while the current user has the record checked out.
				if(isRecordCheckOutByCurrentUser){
					box.setEnabled(true);
				}else{
					box.setEnabled(false);
				}
				box.setBackground(Color.white);
			}
			
			return box;
		}
	}
	
	/**
	 * DefaultCellEditor built on a checkbox toggles the value on click and ends the edit at once.
	 */
	class CheckBoxEditor extends DefaultCellEditor {
		
		private static final long serialVersionUID = -8084397375511559233L;
		protected JCheckBox checkBox;
		
		public CheckBoxEditor(JCheckBox checkBox) {
			super(checkBox);
			this.checkBox = checkBox;
			this.checkBox.setBackground(Color.white);
			this.checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column) {
			// Unboxes the value, so a null cell value throws here, whereas the renderer passes
			// over null.
			checkBox.setSelected((Boolean) value);
			// Same rule as the renderer: the box is editable only when the record is checked out
			// by the current user.
			checkBox.setEnabled(isRecordCheckOutByCurrentUser);
			return checkBox;
		}
		
		/**
		 * The box state is autoboxed to Boolean, which the table hands to the model when editing
		 * stops.
		 */
		public Object getCellEditorValue() {
			return checkBox.isSelected();
		}
	}
	
	/**
	 * Ignores the cell value; each cell shows a DeletePanel built for its row.
	 */
	class DeleteButtonRenderer implements TableCellRenderer {
		
		public Component getTableCellRendererComponent(JTable table, 	Object value, 
				boolean isSelected, boolean hasFocus, int row, int column) {
			// A new panel is built on every paint of every cell.
			return new DeletePanel(row);		
		}
	}
	
	/**
	 * Builds a fresh DeletePanel for the row being edited, so the panel always matches the current
	 * row.
	 */
	class DeleteButtonEditor extends AbstractCellEditor implements TableCellEditor {
		
		private static final long serialVersionUID = -8084397375511559233L;
		/**
		 * Stays null until the first edit starts; after that it holds the panel of the last edited
		 * row.
		 */
		DeletePanel panel = null;
		
		public Component getTableCellEditorComponent(JTable table, Object value,  
				boolean isSelected, int row,int column) {
			
			panel = new DeletePanel(row);
			return panel;
		}
		
		public Object getCellEditorValue() {
			// Returns the panel object itself, so the model receives a DeletePanel rather than a
			// data value.
			return panel;	
		}
	}
	
    /**
     * Rebuilds the model from the working copy and then sets up every column. Column 0 is 50 wide,
     * 5 holds checkboxes, 6 holds delete buttons, and any other column except the last is a
     * 235-wide label column.
     */
    private void redrawTable() { 
    	// The working copy is built from resultManualReAssignPeaks only on the first redraw. Later
    	// redraws reuse it, and Accept starts disabled because nothing has changed yet.
    	if (resultManualReAssignPeaks_temp ==null) {
    		try {
				resultManualReAssignPeaks_temp = (ManualReassignPeaks) CGHUtil.deepCopy(resultManualReAssignPeaks);
				changedResults = false;
				btnAccept.setEnabled(changedResults);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	// Setting a new model makes the table recreate its columns, which is why every renderer,
    	// editor and width below is applied again on each redraw.
    	CNTableModel model = new CNTableModel(resultManualReAssignPeaks_temp); 
    	table.setModel(model);
    	
    	// Specifying the new column widths
        TableColumnModel columnModel = table.getColumnModel();
       
        int nColumns = table.getColumnCount();
        int width;
        
        for(int col = 0; col < nColumns; col++) {       
        	// Specifying header renderer
            TableColumn				tableColumn = columnModel.getColumn(col);
            // Sized to the header first, so the preferred and maximum widths set below take effect
            // afterwards.
            tableColumn.sizeWidthToFit();
        	tableColumn.setHeaderRenderer(new HeaderRenderer());
            
             // Specify column widths
            if (col == 0) {
            	width = 50;
            	tableColumn.setPreferredWidth(width);
            	tableColumn.setMaxWidth(width);
            	// Each column gets its own renderer instance, so the centering set for column 0
            	// does not leak into other columns.
            	tableColumn.setCellRenderer(new LabelCellRenderer());
            } else if (col == 5) {
            	tableColumn.setCellRenderer(new CheckBoxRenderer());
            	tableColumn.setCellEditor(new CheckBoxEditor(new JCheckBox()));
            	// Width 0 hides the checkbox column outside CytoGenomics mode while leaving it in
            	// the model.
            	if(!isCytoEnabled) {
            		tableColumn.setMinWidth(0);
            		tableColumn.setMaxWidth(0);
            		tableColumn.setPreferredWidth(0);
            	} else{
            		width = 350;
            		tableColumn.setPreferredWidth(width);
            		tableColumn.setMaxWidth(width);
            	}
            } else if (col == 6) {
            	tableColumn.setCellRenderer(new DeleteButtonRenderer());
    			tableColumn.setCellEditor(new DeleteButtonEditor());
    			// Width 0 hides the delete column outside CytoGenomics mode.
    			if(!isCytoEnabled) {
    				tableColumn.setMinWidth(0);
            		tableColumn.setMaxWidth(0);
            		tableColumn.setPreferredWidth(0);
            	} else{
		            width = 90;
		            tableColumn.setPreferredWidth(width);
		            tableColumn.setMaxWidth(width);
            	}
            } else if (col != (nColumns - 1)) {
				width = 235;				
				tableColumn.setPreferredWidth(width);
				tableColumn.setMaxWidth(width);
				tableColumn.setCellRenderer(new LabelCellRenderer());
			}
            // Column 4 becomes editable only in CytoGenomics mode.
            if (isCytoEnabled && col ==4) {
            	// In edit mode the number editor replaces the label renderer's display, and the
            	// value typed goes back to the model.
            	tableColumn.setCellEditor(new DefaultCellEditor(new NumericTextField(2)));
            }
        }
        // Rows of 25 give room for the checkbox and delete-panel components.
        table.setRowHeight(25);
		// Reordering is locked because renderers, editors and the column 4 check all go by column
		// position; a moved column would get the wrong treatment.
		table.getTableHeader().setResizingAllowed(false);
		table.getTableHeader().setReorderingAllowed(false);
		// Spare width is spread over all columns within the maximum widths set above.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);		
    } 
    
    /**
     * Replaces the chart area with either the record's SNP fit chart or a warning above the
     * placeholder.
     */
    private void redrawSNPFitGraph() {
    	if (snpFitPanel != null) {
    		// The existing panel is cleared first so that redraws replace the chart instead of
    		// stacking new ones.
    		snpFitPanel.removeAll();
    	} else {
    		// getSNPFitGraph must leave snpFitPanel non-null, because the code below adds
    		// components to it directly.
    		this.getSNPFitGraph();
    	}
    	    	
    	ChartPanel snpFitPlot = null;
    	// With no record no chart is requested, which leads to the warning path below.
    	if (record != null) {
    		snpFitPlot = PlotGCCorrection.getSNPFitChart(record);
    	}
    	// Without a fit chart, message 81049 is shown in red above an empty placeholder chart
    	// whose popup menu is removed.
    	if (snpFitPlot == null) {
    		String warningMessage = CGHMessages.getMessage(81049);
        	JLabel labelDescription = new JLabel("  " + warningMessage);
        	labelDescription.setForeground(Color.RED);
     	    snpFitPanel.add(labelDescription, BorderLayout.SOUTH);

     		snpFitPanel.add(defaultChart, BorderLayout.CENTER);
    		defaultChart.setPopupMenu(null);
    	} else {
    		snpFitPanel.add(snpFitPlot, BorderLayout.CENTER);
    	}
    	// Revalidated so the layout picks up the children added after removeAll.
    	snpFitPanel.revalidate();
    }

	 	/**
	 	 * Calculate Cnratio
	 	 * @param peaks - combined peaks
	 	 * @param labels - receives the formatted ratio of each peak
	 	 */
	 	public static ArrayList<float[][]>calculateValues(CombinedPeaks peaks, List<String> labels) {
	 		
	 		// Returns [peakPoints, bestFitPoints], one row per copy number value. The base list
	 		// must be at least as long as the CN list.
	 		List<Float> CNvals = peaks.getCN();
	 		// The cast assumes getBase yields Float elements, which the Math.pow call below
	 		// unboxes.
	 		List<Float> METRICvals = (List<Float>) peaks.getBase();
	 		int index = 0;
	 		Float y;
	 		// Both arrays are sized by the CN list, so a base list shorter than it throws in the
	 		// loop.
	 		float[][] peakPoints = new float[CNvals.size()][2];
	 		float slope = 0f;
	 		float[][] bestFitPoints = new float[CNvals.size()][2];
	 		float dCN_ml=0f;
	 		// US symbols keep '.' as the decimal separator in labels whatever the default locale
	 		// is.
	 		DecimalFormat formatter = new DecimalFormat("###.#########", new DecimalFormatSymbols(Locale.US));
	 		String label;
	 		 		
	 		// The stored slope and intercept are used unchanged; no fitting happens in this
	 		// variant.
	 		slope = peaks.getBestSlope();
	 		float intercept = peaks.getIntercept();

	 		for(float val : CNvals) {
	 			
	 			if(val!=0) {
	 				// x = cn/2 - 1, so 3 gives 0.5. The 0 branch yields -1, the same value the
	 				// formula would give.
	 				dCN_ml = (float) ((float) val / 2.0 -1.0);
	 			}else {
	 				dCN_ml = -1f;
	 			}
	 			// The base is log2, so the plotted y is linear. For example, base -1 gives 0.5.
	 			y = (float)(Math.pow(2.0, METRICvals.get(index)));
	 							
	 			// Prints up to nine decimals without trailing zeros; 0.5 prints as "0.5" and 1.0
	 			// as "1".
	 			label = formatter.format(y);
	 			labels.add(label);
			
	 			// Both series share the same x, so each point lines up with its fitted value.
	 			peakPoints[index][0] = dCN_ml;	
	 			peakPoints[index][1] = y; 
	 	   
	 			bestFitPoints[index][0] = dCN_ml;
	 			// For example, slope 0.5, intercept 1 and copy number 4 give x = 1 and a fitted y
	 			// of 1.5.
	 			bestFitPoints[index][1] = (float) (slope * dCN_ml +intercept); 
	 			// Position i of the CN list is paired with position i of the base list.
	 			index++;
	 		}
	 		ArrayList<float[][]> ret = new ArrayList<>();
	 		// Index 0 holds the peaks and index 1 the best-fit line; callers rely on this order.
	 		ret.add(peakPoints);
	 		ret.add(bestFitPoints);
	 		return(ret);
	 	}


	 	/**
	 	 * Same output as the static variant, but the best-fit line comes from the user's copy
	 	 * numbers. Labels are appended to, not cleared.
	 	 */
	 	public ArrayList<float[][]>calculateValues(CombinedPeaks peaks, 
	 			List<String> labels, float[] copyNumber, List<Integer> skippedPeakIndices) {
	 		// find the index of the ploidy peak.
	 		
	 		
	 		List<Integer> indexOfPloidyPeak = FinderUtils.findIndices(copyNumber, CytoManualReassignPeakDialog.getPloidyPeak(), FinderUtils.CompareCondition.Equal);
	 		// The reference defaults to the highest peak. It is replaced by the first peak whose
	 		// assigned copy number equals the ploidy value.
	 		int indexOfHighest = peaks.getIndexOfHighest();
	 		// For example, copyNumber {1, 2, 3} with ploidy 2 moves the reference to index 1;
	 		// without a match the highest peak stays the reference.
	 		if(indexOfPloidyPeak == null || indexOfPloidyPeak.isEmpty()) {
           	   
           }else {
        	   indexOfHighest = indexOfPloidyPeak.get(0);
           }
	 		
	 		// Read before determineSlopeForManualStep runs, so it serves only to size the arrays.
	 		List<Float> CNvals = peaks.getCN();
	 		int index = 0;
	 		Float y;
	 		float[][] peakPoints = new float[CNvals.size()][2];
	 		float slope = 0f;
	 		float intercept;
	 		float dCN_ml=0f;
	 		DecimalFormat formatter = new DecimalFormat("###.#########", new DecimalFormatSymbols(Locale.US));
	 		String label;
	
	 		try {
	 			// Any exception here falls back to the slope and intercept already stored in
	 			// peaks.
	 			List<Float> slopeList = determineSlopeForManualStep(resultManualReAssignPeaks_temp.getGaussParams(), peaks, indexOfHighest, copyNumber, skippedPeakIndices);
	 			slope = slopeList.get(0);
	 			intercept = slopeList.get(1);
	 		} catch (Exception e1) {
	 			slope = peaks.getBestSlope();
	 			intercept = peaks.getIntercept();
	 		}
	 		List<Float> cnRatioAffyLog2 = peaks.getBase();
	 		// Read after determineSlopeForManualStep, so on success the x values come from the
	 		// copy numbers it stored with setCN. That list starts as a deep copy and is changed
	 		// only through set, so its length matches the list read above.
	 		List<Float> CNValues = peaks.getCN();
	 		
	 		float[][] bestFitPoints = new float[CNvals.size()][2];
	 		
	 		for (Float val : CNValues) {
	 			if(val!=0) {
	 				dCN_ml = (float) ((float) val / 2.0 -1.0);
	 			} else {
	 				dCN_ml = -1f;
	 			}
	 			// Here the base list is not cast, unlike in the static variant; the values are the
	 			// same log2 ratios turned into linear y.
	 			y = (float)(Math.pow(2.0, cnRatioAffyLog2.get(index)));
	 			label = formatter.format(y);
	 			labels.add(label);
			
	 			peakPoints[index][0] = dCN_ml;	
	 			peakPoints[index][1] = y;
	 			bestFitPoints[index][0] = dCN_ml;
	 			// The fitted slope and intercept are used here; for example, slope 1 and intercept
	 			// 1 at copy number 1 give x = -0.5 and a fitted y of 0.5.
	 			bestFitPoints[index][1] = (float) (slope * dCN_ml +intercept); 
	 			index++;
	 		}	
	 		ArrayList<float[][]> ret = new ArrayList<>();
	 		ret.add(peakPoints);
	 		ret.add(bestFitPoints);
	 		return(ret);
	 	}
	 	
		/**
		 * Writes the shared static field, so every dialog and the static callers see the new
		 * ploidy.
		 */
		private void setPloidyPeak(float ploidyPeak) {
			CytoManualReassignPeakDialog.ploidyPeak = ploidyPeak;
		}

		public static float getPloidyPeak() {
			return ploidyPeak;
		}
		
		/**
		 * Returns [slope, intercept] derived from the user's copy numbers. With one or zero Gauss
		 * params the slope stays peaks.getBestSlope(). This mutates peaks (see below).
		 */
		private static List<Float> determineSlopeForManualStep(List<GaussParams> gaussParams, CombinedPeaks peaks, int indexOfHighest, float copyNumbers[], List<Integer> skippedPeakIndices) throws Exception {
			
			//X = log2(intensity) as found before
			//arr = x / 2.0 - 1.0 for all X
			float slope = peaks.getBestSlope();
			// Works on a deep copy, so the copy numbers in peaks change only at the setCN call
			// below.
			List<Float> newCnVal =  (List<Float>) CGHUtil.deepCopy(peaks.getCN());
			// Three or more Gauss params allow a robust regression; exactly two use the two-point
			// formula; fewer keep the stored slope.
			if (gaussParams.size()>2){
			RobustRegression rr = new RobustRegression();
				//arr: Dependent variable (x)
				//ylogarr = exp(2, y) - pow(2, X0) : Independent variables(y) for all ys
				//slope = rr.GetParameters()[1]
				float baseMetric = peaks.getBaseForIndex(indexOfHighest);
				List<Float> affyLog2 = peaks.getBase();
				int indexOfDifferentCopyNumber;
				// Skips leading copy numbers of 0 so that only the first nonzero one onward enters
				// the regression. For example, {0, 1, 2, 3} starts at index 1 and uses three
				// points.
				for (indexOfDifferentCopyNumber = 0; copyNumbers[indexOfDifferentCopyNumber] == 0; indexOfDifferentCopyNumber++);
				float[]newCopyNumbers = new float[copyNumbers.length -indexOfDifferentCopyNumber];
				float[]arr; //will contain normalized copy numbers
				float[]ylogarr = new float[copyNumbers.length -indexOfDifferentCopyNumber];//will contain base metric values
				
				for (int i = 0; i<newCopyNumbers.length; i++) {
					newCopyNumbers[i] = copyNumbers[indexOfDifferentCopyNumber + i];
					// Copy number i is paired with base value i, so the base list must be at least
					// as long as copyNumbers.
					ylogarr[i] = affyLog2.get(i+indexOfDifferentCopyNumber);
				}
				
				// Normalizes copy numbers to cn/2 - 1. For example, 1 becomes -0.5, 2 becomes 0
				// and 4 becomes 1.
				arr = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(newCopyNumbers, 2.0f), 1);
				if (ylogarr.length >1) {
					// Regresses 2^(base - baseMetric) on the normalized copy numbers, so the
					// reference peak maps to 1. Parameter 1 is taken as the slope. With a single
					// point no regression runs, and the slope of 0 sends control to the two-point
					// fallback below.
					rr.doRegression(arr, FinderUtils.pow(2, FinderUtils.scalarSubtract(ylogarr, baseMetric)), 0.1f, 3, 4.685f, 1);
					slope = rr.getParameters()[1];
				}else {
					slope = 0;
				}
				// An exact zero, from either a single point or the regression itself, triggers the
				// fallback.
				if (slope == 0.0f) {
					//if robust regression didnt work use the present cn and base metric from the gauss params to determine the slope
					float cn1,cn2,bm1,bm2;
			
					// Two-point slope from the last and first Gauss means against the last and
					// first copy numbers. For example, means 1 and 0 with copy numbers 3 and 1
					// give (2^2 - 2^1) / (3 - 1) = 1.
					bm1 = gaussParams.get(gaussParams.size()-1).getMean();
					bm2 = gaussParams.get(0).getMean();
					cn1 = copyNumbers[copyNumbers.length-1];
					cn2 = copyNumbers[0];
					// Equal first and last copy numbers divide by zero in double arithmetic, which
					// yields an infinite or NaN slope rather than an exception.
					slope = (float) ((Math.pow(2, bm1 + 1.0f) - Math.pow(2,bm2 + 1.0f)) / (cn1-cn2));
				}
			} else if (gaussParams.size() > 1){
				// slope from the first and last gauss params
				float cn1,cn2,bm1,bm2;
				
				bm1 = gaussParams.get(gaussParams.size()-1).getMean();
				bm2 = gaussParams.get(0).getMean();
				cn1 = copyNumbers[copyNumbers.length-1];
				cn2 = copyNumbers[0];
				slope = (float) ((Math.pow(2, bm1 + 1.0f) - Math.pow(2,bm2 + 1.0f)) / (cn1-cn2));
			}

			// The reference peak keeps the copy number the user assigned. Every other peak is
			// re-derived relative to it.
			newCnVal.set(indexOfHighest, copyNumbers[indexOfHighest]);
			// Every other peak is measured against this linear value 2^base.
			float baseMetricOfHighest = peaks.getBaseForIndex(indexOfHighest);
			//express peak[i] in terms of peak[ploidy]
			for (int i = 0; i< indexOfHighest; i++) {
				// Skipped peaks keep the copy number they already had in peaks.
				if (!(skippedPeakIndices.contains(i))) {
					float baseMetricForI = peaks.getBaseForIndex(i);
					// Positive when peak i lies below the reference, so the resulting copy number
					// is lower than the reference's.
					double bmdelta = Math.pow(2, baseMetricOfHighest) - Math.pow(2, baseMetricForI);
					// Converts the linear distance to the reference into copies. For example,
					// reference cn 2, delta 0.5 and slope 0.5 give round(2 - 2*1) = 0.
					float newCopyNumber = Math.round(copyNumbers[indexOfHighest] - 2*(float) (bmdelta/slope));
					newCnVal.set(i, newCopyNumber);
				}
			}
			// Peaks after the reference mirror the loop above, with the delta and the sign
			// reversed.
			for (int i = indexOfHighest + 1; i < peaks.getBase().size();i++) {
				if (!(skippedPeakIndices.contains(i))) {
					float baseMetricForI = peaks.getBaseForIndex(i);
					double bmdelta = Math.pow(2, baseMetricForI) - Math.pow(2, baseMetricOfHighest);
					// For example, reference copy number 2, delta 0.5 and slope 0.5 give round(2 +
					// 2) = 4.
					float newCopyNumber = Math.round(copyNumbers[indexOfHighest] + 2*(float) (bmdelta/slope));
					newCnVal.set(i, newCopyNumber);
				}
			}
			// Writes the new slope and copy numbers back into peaks, so callers see them after
			// this returns.
			peaks.setBestSlope(slope);
			peaks.setCN(newCnVal);
			// intercept = 2^bm - slope * (cn/2 - 1) of the reference peak
			float bufferint = 0;
			float bm;
			float cnOverTwo;
			// This starting value is overwritten in every branch below; only the stored intercept
			// is read.
			bufferint = peaks.getIntercept();
			// The intercept is anchored at the first skipped peak when there is one. Otherwise it
			// is anchored at the first peak whose new copy number equals the ploidy value, or else
			// at the reference peak.
			if(skippedPeakIndices !=null && !skippedPeakIndices.isEmpty()) {
				// For example, a skipped peak with new copy number 4, base 1 and slope 0.5 gives 2
				// - 0.5 * 1 = 1.5.
				cnOverTwo = (float)newCnVal.get(skippedPeakIndices.get(0))/2.0f;
				bm = peaks.getBaseForIndex(skippedPeakIndices.get(0));
				bufferint = (float) (Math.pow(2, bm) - slope * (cnOverTwo -1.0f));
			}else {
				// The search runs on the re-derived copy numbers, not on the user's input array.
				List<Integer> indexOfPloidyPeak = FinderUtils.findIndices(newCnVal, CytoManualReassignPeakDialog.getPloidyPeak(), FinderUtils.CompareCondition.Equal);
				if(indexOfPloidyPeak == null || indexOfPloidyPeak.isEmpty()) {
		       	   // No peak at ploidy: the general formula is applied at the reference peak.
		       	   cnOverTwo = (float)newCnVal.get(indexOfHighest)/2.0f;
		       	   bm = peaks.getBaseForIndex(indexOfHighest);
		       	   bufferint = (float) (Math.pow(2, bm) - slope * (cnOverTwo -1.0f));
		       }else {
		    	   bm = peaks.getBaseForIndex(indexOfPloidyPeak.get(0));
		    	   // Uses 2^bm alone, which matches the general formula only because ploidy 2
		    	   // gives 2/2 - 1 = 0.
		    	   bufferint = (float) Math.pow(2, bm);
		       }
			}
			List<Float> returnValues = new ArrayList<>();
			// Slope first and intercept second; the caller reads them by these positions.
			returnValues.add(slope);
			returnValues.add(bufferint);
			return returnValues;
		}
		
		private void addAWTListener() {
			// Clears the table selection on every click during an edit, then either keeps the edit
			// or stops it later.
			eventListener =	new AWTEventListener() {
				public void eventDispatched(AWTEvent event) {

					// Acts only on mouse clicks while a table cell is being edited.
					if(table!=null && table.isEditing()) {	
						if (event.getID() == MouseEvent.MOUSE_CLICKED) {
							JTable sourceButton = null;
							
							if (event.getSource() instanceof JTable) {
								sourceButton = (JTable) event.getSource();
							}
							
							// Stays at Integer.MIN_VALUE when the click did not come from a
							// JTable, which takes the branch that ends the edit.
							int rowAtPoint = Integer.MIN_VALUE;
							
							if (sourceButton != null) {
								// rowAtPoint gives -1 below the last row, which also ends the
								// edit.
								rowAtPoint = sourceButton.rowAtPoint( ((MouseEvent)event).getPoint() );
							}
							
							// repaint JTable
							table.clearSelection();							
							// Clicks on any row after the first leave the edit running. Clicks on
							// row 0, or from a source other than a table, end it.
							if(rowAtPoint > 0) {
								return;
							}else if(rowAtPoint == 0){
								// Row 0 is selected again before the edit is stopped.
								table.addRowSelectionInterval(rowAtPoint, rowAtPoint);
							}
							
							// Deferred so the edit is stopped after the current event has finished
							// dispatching.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// Assumes the table is still editing when this runs;
									// getCellEditor returns null once editing has ended.
									table.getCellEditor().stopCellEditing();
									// Reinstalls the look-and-feel delegate, which forces the
									// whole table to repaint.
									table.updateUI();
								}
							});
						}
					}
				}  	
			};
			
			// Registered toolkit-wide, so it receives mouse events from every window, not only
			// this dialog.
			Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.MOUSE_EVENT_MASK);
		}
		
		/**
		 * Static, so it can be used without a dialog instance; the shared RED_MARKED_CELL color is
		 * also static.
		 */
		public static class snpQCMetricCellRenderer extends DefaultTableCellRenderer {
			private static final long serialVersionUID = -3740251214531729319L;
			
			/**
			* Marks the cell in red.
			*/
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column)  {

				// The superclass sets the text and colors first, and only the background is then
				// overridden.
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						// Every cell is painted red, including when it is selected.
						setBackground(RED_MARKED_CELL);
				return this;
			}
		}

}
