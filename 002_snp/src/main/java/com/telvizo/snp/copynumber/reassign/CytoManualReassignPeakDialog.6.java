package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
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
import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.BalloonTip;
import com.jidesoft.tooltip.ShadowSettings;
import com.jidesoft.tooltip.shadows.DropShadow;
import com.jidesoft.tooltip.shadows.LeftBottomDrop;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;

import de.centigrade.agilentlaf.support.AgilentLafControl;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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

public class CytoManualReassignPeakDialog extends CGHDialog {

	/**
	 * Static, so the ploidy peak is shared by every dialog instance.
	 */
	private static float ploidyPeak = 2.0f;
	private com.telvizo.cgh.dal.entity.Record record = null;

	private JTable table = null;
	
	private CGHPanel snpFitPanel = null;
	private JButton btnAccept;
	
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null; 
	private ManualReassignPeaks resultManualReAssignPeaks = null; 
	private boolean changedResults = false;
	
	private ChartPanel defaultChart = new ChartPanel(new JFreeChart(new XYPlot()));

	private AWTEventListener eventListener;
	private RecordQCMetrics recordQCMetrics = null;
	private static NumberFormat numFormat = NumberFormat
			.getInstance(Locale.ENGLISH);

	private JTable qcMetricsTable;
	private BalloonTip chrAOHPercentageTooltip;
	private JPanel aohDetailsPanel = null;
	
	private boolean isCalculatePloidyOn = false;
	
	public static class LabelCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -3740251214531729319L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == 0) {
				setHorizontalAlignment(SwingConstants.CENTER);
			}

			return this;
		}
	}

	class CheckBoxRenderer implements TableCellRenderer {
        JCheckBox box = new JCheckBox();

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The box is shared, so a null value leaves it showing the previous cell's state.
            if (value != null) {
                box.setSelected (((Boolean) value).booleanValue());
                box.setHorizontalAlignment(SwingConstants.CENTER);
                // The checkbox can only be toggled when the record is checked out by the current
                // user.
                box.setEnabled(isRecordCheckOutByCurrentUser);
                box.setBackground(Color.white);
            }

            return box;
        }
    }
	
	class CheckBoxEditor extends DefaultCellEditor {
        private static final long serialVersionUID = -8084397375511559233L;
        protected JCheckBox checkBox;

        public CheckBoxEditor(JCheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
            this.checkBox.setBackground(Color.white);
            this.checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        	// Value must be a non-null Boolean.
        	this.checkBox.setSelected(((Boolean) value).booleanValue());
        	this.checkBox.setEnabled(isRecordCheckOutByCurrentUser);
            return this.checkBox;
        }

        public Object getCellEditorValue() {
        	return Boolean.valueOf(this.checkBox.isSelected());
        }
    }
	
	class DeleteButtonRenderer implements TableCellRenderer {

		DeletePanel panel = null;

		public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// A new panel per call, since each one carries its row.
			panel = new DeletePanel(row);
			return panel;
		}
	}

	class DeleteButtonEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = -8084397375511559233L;

		DeletePanel panel = null;

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			panel = new DeletePanel(row);
			return panel;
		}

		public Object getCellEditorValue() {
			return panel;
		}
	}

    private void redrawTable() {
    	
    	// Edits go to a deep copy, so the original stays untouched until accepted; a null copy
    	// means a fresh start, with Accept disabled and no pending changes. If copying fails the
    	// copy stays null and the table is built from null.
    	if (resultManualReAssignPeaks_temp == null) {
			try {
				resultManualReAssignPeaks_temp = (ManualReassignPeaks) CGHUtil
						.deepCopy(this.resultManualReAssignPeaks);
				changedResults = false;
				btnAccept.setEnabled(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		CNTableModel dm = new CNTableModel(resultManualReAssignPeaks_temp);
		this.table.setModel(dm);

		TableColumnModel tcm = this.table.getColumnModel();
		int colCount = this.table.getColumnCount();
		for (int i = 0; i < colCount; i++) {
			TableColumn tc = tcm.getColumn(i);
			tc.sizeWidthToFit();
			tc.setHeaderRenderer(new HeaderRenderer());
			if (i == 0) {
				int width = 50;
				tc.setPreferredWidth(width);
				tc.setMaxWidth(width);
				tc.setCellRenderer(new LabelCellRenderer());
			} else if (i == 5) {
				tc.setCellRenderer(new CheckBoxRenderer());
				tc.setCellEditor(new CheckBoxEditor(new JCheckBox()));
				
				// Zero width hides the checkbox and delete columns while ploidy calculation is on.
				int width = isCalculatePloidyOn ? 0 : 350;
				tc.setMinWidth(width);
				tc.setMaxWidth(width);
				tc.setPreferredWidth(width);
				tc.setWidth(width);
			} else if (i == 6) {				
				tc.setCellRenderer(new DeleteButtonRenderer());
				tc.setCellEditor(new DeleteButtonEditor());
				
				int width = isCalculatePloidyOn ? 0 : 90;
				tc.setMinWidth(width);
				tc.setMaxWidth(width);
				tc.setPreferredWidth(width);
				tc.setWidth(width);
			} else if (i != (colCount - 1)) {			
				int width = 235;
				tc.setPreferredWidth(width);
				tc.setMaxWidth(width);
				tc.setCellRenderer(new LabelCellRenderer());	
			}

			// Checked after the chain, so column 4 also gets the 235 width and label renderer
			// before its numeric editor.
			if (i == 4) {
				NumericTextField texfield = new NumericTextField(2);
				tc.setCellEditor(new DefaultCellEditor(texfield));
			}
		}

		this.table.setRowHeight(25);
		this.table.getTableHeader().setResizingAllowed(false);
		this.table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);        		
    }
    
	private void redrawSNPFitGraph() {
		if (this.snpFitPanel != null)
			this.snpFitPanel.removeAll();
		else
			getSNPFitGraph();

		ChartPanel pieChartPanel = null;
		if (record != null)
			pieChartPanel = PlotGCCorrection.getSNPFitChart(record);

		// Without a chart, an empty placeholder plot and a red message are shown, and the
		// placeholder's popup menu is removed.
		if (pieChartPanel == null) {

			JLabel ll = new JLabel(
					"  "
							+ CGHMessages.getMessage(81049));
			ll.setForeground(Color.RED);
			snpFitPanel.add(ll, BorderLayout.SOUTH);

			snpFitPanel.add(defaultChart, BorderLayout.CENTER);
			defaultChart.setPopupMenu(null);
		} else {
			snpFitPanel.add(pieChartPanel, BorderLayout.CENTER);
		}
		snpFitPanel.revalidate();
	}
	
	/**
	 * Builds two point sets with rows [x, y]: measured (x = cn/2 - 1, y = 2^base) and the fitted
	 * line at the same x. Example: CN 4 with base -1 gives (1, 0.5). Formatted y values are
	 * appended to values, which is not cleared first.
	 */
	public static ArrayList<float[][]> calculateValues(CombinedPeaks peaks, List<String> values) {
		
		List<Float> cnList = (List<Float>)peaks.getCN();
	    int index = 0;
	    final float [][] coeffs = new float[cnList.size()][2];
	    float [][] predicteds = new float[cnList.size()][2];
	    
	    // US symbols keep a dot as the decimal separator whatever the default locale; up to nine
	    // decimals are kept.
	    DecimalFormat coeffsFormat = new DecimalFormat("###.#########", new DecimalFormatSymbols(Locale.US));
	    float bestCoeff = peaks.getBestSlope();
	    float coefA = peaks.getIntercept();
	    for (float cn : cnList) {
	        float fd = -1.0f;
	        if (cn != 0.0f)
	            fd = cn / 2.0f - 1.0f;
	        Float d = (float) (Math.pow(2, ((List<Float>)peaks.getBase()).get(index)));
	        values.add(coeffsFormat.format(d.doubleValue()));
	        coeffs[index][0] = fd;
	        coeffs[index][1] = d;
	        predicteds[index][0] = fd;
	        predicteds[index][1] = (bestCoeff * fd) + coefA;
	        index++;
	    }
	    
	    ArrayList<float[][]> array = new ArrayList<float[][]>();
	    array.add(coeffs);
	    array.add(predicteds);
	    return array;
	}
	
	public ArrayList<float[][]> calculateValues(CombinedPeaks peaks, List<String> values, float[] cns, List<Integer> exclusions) {
		
		// The anchor is the first peak whose CN equals the ploidy peak, falling back to the
		// highest peak.
		List<Integer> idxes = FinderUtils.findIndices(cns, getPloidyPeak(), FinderUtils.CompareCondition.Equal);
		int highestIndex = peaks.getIndexOfHighest();
		if ((idxes != null) && (!idxes.isEmpty())) {
			highestIndex = idxes.get(0);
		}
		
		List<Float> cnList = (List<Float>)peaks.getCN();
	    int index = 0;
	    final float [][] coeffs = new float[cnList.size()][2];
	    float [][] predicteds = new float[cnList.size()][2];
	    
	    DecimalFormat coeffsFormat = new DecimalFormat("###.#########", new DecimalFormatSymbols(Locale.US));
	    float bestCoeff;
	    float coefA;
	    
	    // Any failure in the manual fit, such as an empty or mismatched cns, falls back to the
	    // slope and intercept already stored on peaks.
	    try {
	    	List<Float> returns = determineSlopeForManualStep(resultManualReAssignPeaks_temp.getGaussParams(), peaks, highestIndex, cns, exclusions);
	    	bestCoeff = returns.get(0);
	    	coefA = returns.get(1);
	    	
	    } catch (Exception e) {
	    	bestCoeff = peaks.getBestSlope();
	    	coefA = peaks.getIntercept();
	    }
	    
	    // Re-read because determineSlopeForManualStep replaces the CN list through setCN; the size
	    // is unchanged, so the arrays sized above still fit.
	    cnList = (List<Float>)peaks.getCN();
	    List<Float> intensities = peaks.getBase(); 
	    
	    for (float cn : cnList) {
	        float fd = -1.0f;
	        if (cn != 0.0f)
	            fd = cn / 2.0f - 1.0f;
	        Float d = (float) (Math.pow(2, intensities.get(index).floatValue()));
            values.add(coeffsFormat.format(d.doubleValue()));
	        coeffs[index][0] = fd;
	        coeffs[index][1] = d;
	        predicteds[index][0] = fd;
	        predicteds[index][1] = (bestCoeff * fd) + coefA;
	        index++;
	    }
	    
	    ArrayList<float[][]> array = new ArrayList<float[][]>();
	    array.add(coeffs);
	    array.add(predicteds);
	    return array;
	}
	
	
	private void setPloidyPeak(float peakVal) {
		ploidyPeak = peakVal;
	}
	
	public static float getPloidyPeak() {
		return ploidyPeak;
	}

	/**
	 * Reassigns every peak's copy number relative to the anchor peak at index, which takes
	 * cns[index]. Other peaks are placed by their distance from the anchor in linear intensity,
	 * 2^base, divided by the slope and doubled, then rounded. Example: with slope 0.5, anchor base
	 * 0, peak base 1 and cns[index] 2, the diff is 2 - 1 = 1 and the new CN is 2 + 2*(1/0.5) = 6.
	 * This mutates peaks: the best slope and the CN list are both replaced.
	 */
	public static List<Float> determineSlopeForManualStep(List<GaussParams> gaussParams, CombinedPeaks peaks, int index, float[] cns, List<Integer> exclusions) throws Exception {
		float bestCoeff = peaks.getBestSlope();
		// Works on a copy so peaks keeps its old CN list until setCN below; excluded indices keep
		// their previous CN.
		List<Float> temp = (List<Float>) CGHUtil.deepCopy(peaks.getCN());
		
		if (gaussParams.size() > 2) {
			RobustRegression rr = new RobustRegression();
			float refBase = peaks.getBaseForIndex(index);
			
			List<Float> intensities = (List<Float>) peaks.getBase();
			
			int startPeak = 0;
			// Skips leading zero copy numbers so the regression only sees nonzero CNs; cns must
			// hold at least one nonzero entry.
			for (startPeak = 0; cns[startPeak] == 0.0;) {
				startPeak++;
			}
			float[] xaxis = new float[cns.length - startPeak];
			float[] yaxis = new float[cns.length - startPeak];
			for (int i = 0; i < xaxis.length; i++) {
				xaxis[i] = cns[startPeak + i];
				yaxis[i] = intensities.get(i + startPeak);
	        }
			
			float[] temp1 = FinderUtils.scalarDivide(xaxis, 2.0f);
			temp1 = FinderUtils.scalarSubtract(temp1, 1.0f);
			if (yaxis.length > 1) {
				// Regresses x = cn/2 - 1 against intensity relative to the anchor, 2^(base -
				// refBase), so the slope is on the anchor's scale. A single remaining point gives
				// no fit and falls through to the Gaussian estimate.
				rr.doRegression(temp1, FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(yaxis, refBase)), 0.1f, 3, 4.685f, 1);
				bestCoeff = rr.getParameters()[1];
			} else {
				bestCoeff = 0.0f;
			}
			// A zero slope would divide by zero in the reassignment, so it is replaced by the rise
			// between the first and last Gaussian means over the CN span.
			if (bestCoeff == 0.0f) { //For the value of the slope that is 0.
				float lastGaus = gaussParams.get(gaussParams.size() -1).getMean();
				float firstGaus = gaussParams.get(0).getMean();
				
				bestCoeff = (float) ((Math.pow(2.0, lastGaus + 1) - Math.pow(2.0, firstGaus + 1))/(cns[cns.length -1] - cns[0]));
			}

		} else if (gaussParams.size() > 1){
			float lastGaus = gaussParams.get(gaussParams.size() -1).getMean();
			float firstGaus = gaussParams.get(0).getMean();
			
			bestCoeff = (float) ((Math.pow(2.0, lastGaus + 1) - Math.pow(2.0, firstGaus + 1))/(cns[cns.length -1] - cns[0])); 
		}
		
		temp.set(index, cns[index]);
		
		float refBase = peaks.getBaseForIndex(index);
		
		for (int i = 0; i < index; i++) {
			if (exclusions.contains(i)) {
					continue;
				} 
			
			float base = peaks.getBaseForIndex(i);
			double diff = Math.pow(2.0, refBase) - Math.pow(2.0, base);
			temp.set(i, (float)Math.round(((float) cns[index] - 2*((float)(diff/bestCoeff)))));
		   
		}
		
		for (int i = index + 1; i < peaks.getBase().size(); i++) {
			if (exclusions.contains(i)) {
				continue;
			} 
			
			double diff = Math.pow(2.0, peaks.getBaseForIndex(i)) - Math.pow(2.0, refBase);
			temp.set(i, (float)Math.round(((float) cns[index] + 2*((float)(diff/bestCoeff)))));
		}
		
		
		// The CN list is replaced, not edited in place, so callers holding the old list must fetch
		// it again.
		peaks.setBestSlope(bestCoeff);
		peaks.setCN(temp);
		
		float intercept = peaks.getIntercept();
		
		// The intercept is 2^base - slope*(cn/2 - 1) at a reference peak: the first excluded peak
		// if any; otherwise a peak now equal to the ploidy peak, whose 2^base is taken directly,
		// which matches x = 0 when the ploidy peak is 2; otherwise the anchor.
		if ((exclusions != null) && (!exclusions.isEmpty())) {
			float temp3 = ((float) temp.get(exclusions.get(0).intValue()))/2.0f -1.0f;
			intercept = (float) (Math.pow(2.0, peaks.getBaseForIndex(exclusions.get(0).intValue())) - bestCoeff*temp3);
		} else {
			List<Integer> idxes = FinderUtils.findIndices(temp, getPloidyPeak(), FinderUtils.CompareCondition.Equal);
			if ((idxes != null) && (!idxes.isEmpty()))
				intercept = (float) Math.pow(2.0, peaks.getBaseForIndex(idxes.get(0).intValue()));
			else {
				float temp3 = ((float) temp.get(index))/2.0f -1.0f;
				intercept = (float) (Math.pow(2.0, peaks.getBaseForIndex(index)) - bestCoeff*temp3);
			}
		}

		List<Float> returns = new ArrayList<Float>();
		returns.add(bestCoeff);
		returns.add(intercept);
		
		return returns;
	}
	
	private void addAWTListener(){	
		eventListener = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				// Listens on the default toolkit, so it sees clicks in every window; only clicks
				// while this table is editing are acted on. ID 500 is MouseEvent.MOUSE_CLICKED.
				if (table != null && table.isEditing() && event.getID() == 500){
					// stop editing on a click that does not land on a row after the first
					JTable clickedTable = null;
					// If click on table,get clicked table and point
					if(event.getSource() instanceof JTable){
						clickedTable = (JTable)event.getSource();
					}					
					int rowVaule = Integer.MIN_VALUE;
					if (clickedTable != null){
						rowVaule = ((JTable)event.getSource()).rowAtPoint(((MouseEvent)event).getPoint());
					}					
					table.clearSelection();
					if (rowVaule > 0)
						return;
					if(rowVaule  == -1) {
						table.addRowSelectionInterval(rowVaule,rowVaule);				
					}						
			
				// Deferred so the click finishes dispatching before the editor is stopped.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						table.getCellEditor().stopCellEditing();
						table.updateUI();															
					}
				});
			}
		}};
		Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.MOUSE_EVENT_MASK);
	}
	
	//Show CHR AOH Percentage Tooltip
	//This is AOH percentage data for all chromosomes having AOH
	private void showChromosomeAOHPercentageToolTip(Point point, int row,
			int column) {
		
		if(!this.record.isSNPResultAvailable()){
			return;
		}
		// Only one balloon is shown at a time.
		if(chrAOHPercentageTooltip != null){
			chrAOHPercentageTooltip.hide();
		}
		
		String value = (String) qcMetricsTable.getValueAt(row, column);
		
		// Only the row labelled with this text opens the balloon.
		if(!"AOH/cnLOH Percentage".equals(value)){
			return;
		}

		chrAOHPercentageTooltip = new BalloonTip(getChrAOHPercentageToolTipPanel()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void customizePopup(JidePopup popup) {
				super.customizePopup(popup);
				// Excluded so that interacting with the details panel, such as scrolling, does not
				// dismiss the popup.
				popup.addExcludedComponent(aohDetailsPanel);
			}
			
		};
		//Shadow Properties: Color,opacity,Balloon Shape,DropShadow Properties
		
		ShadowSettings shadowSetting = chrAOHPercentageTooltip.getShadowSettings();
		shadowSetting.setColor(java.awt.Color.BLACK);
		shadowSetting.setOpacity(0.25f);
		
		RoundedRectangularBalloonShape rs = new RoundedRectangularBalloonShape();
		DropShadow drop = new LeftBottomDrop();
		rs.setArrowLeftRatio(0.42);
		rs.setArrowRightRatio(0.48);
		rs.setVertexPosition(0.0);
		rs.setBalloonSizeRatio(.75); 
		rs.setCornerSize(7); 
		rs.setPosition(SwingConstants.TOP);		

		chrAOHPercentageTooltip.setBalloonShape(rs);
		drop.setXOffset(40); 
		drop.setYOffset(40); 
		drop.setScale(0.1);
		chrAOHPercentageTooltip.show(this.qcMetricsTable, point.x, point.y);
	}	
	
	private JPanel getChrAOHPercentageToolTipPanel() {
		if (recordQCMetrics == null) {
			recordQCMetrics = record.getQCMetrics();
		}

		Map<String, Double> aohPercentageMap = recordQCMetrics.getAOHPercentageMap();
		if (aohPercentageMap != null && aohPercentageMap.size() > 1)
		{
			String[] chromosomeNames = record.getChrNames();
			// One row fewer than the map has entries, so at most size - 1 chromosomes may have an
			// "AOH_" key; unmatched rows stay null.
			Object[][] aohrowData = new Object[aohPercentageMap.size() - 1][2];
			int index = 0;
			for (int i = 0; i < chromosomeNames.length; i++) {
				Double aohPercentage = aohPercentageMap.get("AOH_" + chromosomeNames[i]);
				if (aohPercentage != null) {
					aohrowData[index][0] = chromosomeNames[i];
					aohrowData[index++][1] = numFormat.format(aohPercentage);
				}
			}
			String[] columnNames = {"Chromosome", "AOH/cnLOH Percentage"};
			JTable table = new JTable(aohrowData, columnNames) {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			table.setRowHeight(24);
			table.getTableHeader().setResizingAllowed(false);
			table.getTableHeader().setReorderingAllowed(false);
			CGHUtil.setCytoHeaderRendererForTable(table, false);
			table.setFocusable(false);
			JScrollPane qcMetricTooltipScrollPane = new JScrollPane(table);
			// 30 px per map entry, capped at 440: 10 entries give 300, 20 give 440.
			int maxScrollHeight = aohPercentageMap.size() * 30;
			qcMetricTooltipScrollPane.setPreferredSize(new Dimension(320, (maxScrollHeight > 440) ? 440 : maxScrollHeight));
			AgilentLafControl.get().setStyle(qcMetricTooltipScrollPane, ":bizlaf:NoBorders");
			aohDetailsPanel = new JPanel(new BorderLayout());
			aohDetailsPanel.add(qcMetricTooltipScrollPane);
			return aohDetailsPanel;
		}
		return new JPanel();
	}
	
	public static class snpQCMetricCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -3740251214531729319L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// A fixed light red background, whether the cell is selected or not.
			setBackground(new Color(255, 132, 132));
			return this;
		}
	}
}
