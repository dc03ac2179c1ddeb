package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArray;
import com.telvizo.cgh.dal.entity.MicroArraySampleInfo;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.MainMenuTabs;
import com.telvizo.cgh.ui.components.ImageResource;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPQCmetrics;
import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class CytoManualReassignPeakDialog extends CGHDialog {

	private static URL resource = ImageResource.class.getResource("jideIcons/sinfo_16x16.png");
	private com.telvizo.cgh.dal.entity.Record record = null;
	private JTable table = null;
	
	// Key-value pair of metric name and whether it is in range for the record
	public static HashMap<String,Boolean> CGHSNPAttributeMap = new HashMap<String,Boolean>(); 
	public boolean isMetricSetNameFound = false;

	/**
	 * English locale keeps '.' as the decimal separator whatever the platform default. Values get
	 * grouping and at most three decimals, e.g. 1234.5678 gives 1,234.568.
	 */
	private static NumberFormat numFormat = NumberFormat.getInstance(Locale.ENGLISH);

	/**
	 * Read-only table with one row per configured metric and columns for name, value and preferred
	 * range.
	 */
	public static class QCMetricsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = -4023064524667634741L;

		com.telvizo.cgh.dal.entity.Record record = null;
		public String[] metrics = null;
		public ArrayList<String> doNotCheckEquals = new ArrayList<String>();

		public Double[] values;
		public Boolean[] isInRange;
		public String[] preferredRange;

		private final String _COLUMN_METRIC_NAME = CGHMessages
			.getMessage(81611);
		private final String _COLUMN_METRIC_VALUE = CGHMessages
			.getMessage(80040);
		private final String _COLUMN_METRIC_PREFERRED_RANGE = CGHMessages.getMessage(81612);

		public static final int METRIC_NAME_INDEX = 0;

		public static final int METRIC_VALUE_COLUMN_INDEX = 1;
		public static final int PREFERRED_RANGE_COLUMN_INDEX = 2;
		public static final int TOTAL_COLUMNS = PREFERRED_RANGE_COLUMN_INDEX + 1;

		/**
		 * Collects values from the SNP result, the record's stored QC and the array's sample info,
		 * then checks each against its design's thresholds.
		 */
		public QCMetricsTableModel(com.telvizo.cgh.dal.entity.Record record) {
			this.record = record;

			metrics = SNPConfig.getProperty("MANUAL_DIALOG_QC_METRICS_NAMES",
					"IsGoodGrid,AnyColorPrcntFeatNonUnifOL,"
					+ "DerivativeLR_Spread,gRepro,"
					+ "g_BGNoise,g_Signal2Noise,"
					+ "g_SignalIntensity,rRepro,"
					+ "r_BGNoise,r_Signal2Noise,"
					+ "r_SignalIntensity,RestrictionControl," +
		"Reference Correct,SNP Call Rate,Heterozygosity," +
		"Goodness of Fit (Diploid Region),Separability," +
		"Call Ambiguity,Clonal Fraction,Call Accuracy").split(",");
			
			// Dye Flip is always inserted at index 3
			List<String> elements = new ArrayList<String>();
			Collections.addAll(elements, metrics);
			// The configured list needs at least three names, otherwise inserting at index 3
			// throws IndexOutOfBoundsException.
			elements.add(3, "Dye Flip");
			
			metrics = new String[metrics.length+1];
			metrics = elements.toArray(metrics);
			// CGHSNPAttributeMap is static, so building any model clears results left by the
			// previous one; after construction it holds this record's per-metric range flags only.
			CGHSNPAttributeMap = new HashMap<String,Boolean>();

			// Membership in this list is passed both to the range text and to the range test, so
			// the shown range and the red flag agree.
			doNotCheckEquals = CGHUtil.stringArrayToArrayList(SNPConfig
					.getProperty("DO_NOT_CHECK_EQUALS", "IsGoodGrid,AnyColorPrcntFeatNonUnifOL,"
			+ "DerivativeLR_Spread,gRepro,"
			+ "g_BGNoise,g_Signal2Noise,"
			+ "g_SignalIntensity,rRepro,"
			+ "r_BGNoise,r_Signal2Noise,"
			+ "r_SignalIntensity,RestrictionControl," +
"Reference Correct,SNP Call Rate,Heterozygosity," +
"Goodness of Fit (Diploid Region),Separability," +
"Call Ambiguity,Clonal Fraction,Call Accuracy").split(","));

			// STEP_1 : Get SNPQCmetrics values
			SNPQCmetrics snpQCmetricsVal = null;
			// If an aberration result exists but has no SNP result, the stored record QC is not
			// consulted and the SNP metrics stay unset.
			AberrationResult abrRes = record.getAberrationResult();
			if (abrRes != null) {
				SNPResult snpRes = abrRes.getSnpResult();
				if (snpRes != null) {
					snpQCmetricsVal = snpRes.getQcMetrics();
				}

			} else {
				if (record != null) {
					try {

						RecordQCMetrics recQC = record.getQCMetrics();
						if(recQC != null){

							// Without an aberration result, the SNP metrics are rebuilt from the
							// QC values stored with the record. Any failure is printed and leaves
							// them unset.
							snpQCmetricsVal = new SNPQCmetrics();

							snpQCmetricsVal.setCallRate(recQC.getCallrate());
							snpQCmetricsVal.setProbeHetrozygosity(recQC.getHetrozygosity());
							snpQCmetricsVal.setsep(recQC.getSeperability());
							snpQCmetricsVal.setfitError(recQC.getDiploidGOF());
							snpQCmetricsVal.setFitErrorAbrReg(recQC.getAberrantGOF());
							snpQCmetricsVal.setfit(recQC.getCalAmbiguity());
							snpQCmetricsVal.setCloneFraction(recQC.getCloneFraction());
							snpQCmetricsVal.setCallAccuracy(recQC.getCallAccuracy());
							snpQCmetricsVal.setLohPercentage(recQC.getLohPercentage());
							snpQCmetricsVal.setReferenceConcordance(recQC.getReferenceConcordance());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// STEP_2 : Get values from DB
			HashMap<String, MicroArraySampleInfo> results = null;
			// Only these two exception types are caught; any other failure escapes the
			// constructor.
			try {
				IMicroArray data = record.getOriginalMicroArrayInstance();
				HashMap<String, String> inputs = new HashMap<String, String>();
				inputs.put("FileFormat", ((MicroArray) data).getFileFormat());
				inputs.put("cghversion", ((MicroArray) data).getCghVersion());

				results = (HashMap<String, MicroArraySampleInfo>) PersistenceManager
						.getReference().getValue("MicroArray", data.getId(),
								"SAMPLEINFO", inputs);

			} catch (CGHException e) {

				e.printStackTrace();
			} catch (IncompleteImportException e) {

				e.printStackTrace();
			}

			// An empty map keeps the lookups below from failing, so every database metric simply
			// stays unset and shows as NA.
			if (results == null) {
				results = new HashMap<String, MicroArraySampleInfo>();
			}

			// Sized after the Dye Flip insertion so every row has a slot.
			values = new Double[metrics.length];
			isInRange = new Boolean[metrics.length];
			preferredRange = new String[metrics.length];

			// STEP_3 : Read Attributes from DB
			MicroArraySampleInfo info_dervative = results
			.get("DerivativeOfLogRatioSD");
			MicroArraySampleInfo info_g_Bgnoise = results
			.get("gNegCtrlSDevBGSubSig");
			MicroArraySampleInfo info_r_Bgnoise = results
			.get("rNegCtrlSDevBGSubSig");
			MicroArraySampleInfo info_gSI = results
			.get("gNonCtrl50PrcntBGSubSig");
			MicroArraySampleInfo info_rSI = results
			.get("rNonCtrl50PrcntBGSubSig");
			MicroArraySampleInfo info_rControl = results
			.get("RestrictionControl");
			MicroArraySampleInfo info_LogRatioImb = results
			.get("LogRatioImbalance");
			MicroArraySampleInfo info_anycolorprcnt = results
			.get("AnyColorPrcntFeatNonUnifOL");
			MicroArraySampleInfo info_isgoodgrid = results
			.get("IsGoodGrid");
			MicroArraySampleInfo info_gRepro = results
			.get("gNonCtrlMedPrcntCVBGSubSig");
			MicroArraySampleInfo info_rRepro = results
			.get("rNonCtrlMedPrcntCVBGSubSig");

			MicroArray microArray = WorkSpace.getInstance().getMicroArrays()
			.getMicroArrayByID(record.getArrayID());

			// STEP_4 : Set the values in the JTable

			for (int index = 0; index < metrics.length; index++) {
				String value = null;

				if (metrics[index].equalsIgnoreCase("IsGoodGrid")) {

					if(info_isgoodgrid != null)
						value = info_isgoodgrid.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("AnyColorPrcntFeatNonUnifOL")) {

					if(info_anycolorprcnt != null)
						value = info_anycolorprcnt.value + "";

				}

				else if (metrics[index].equalsIgnoreCase("gRepro")) {

					// The stored CV is a percentage scaled down to a fraction, e.g. 12.5 becomes
					// 0.125.
					if(info_gRepro != null)
						value = Double.valueOf(info_gRepro.value) / 100d + "";
				}

				else if (metrics[index].equalsIgnoreCase("rRepro")) {

					if(info_rRepro != null)
						value = Double.valueOf(info_rRepro.value) / 100d + "";
				}

				else if (metrics[index].equalsIgnoreCase("g_SignalIntensity")) {

					if(info_gSI != null)
						value = info_gSI.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("r_SignalIntensity")) {

					if(info_rSI != null)
						value = info_rSI.value + "";
				}

				else if (metrics[index]
				                 .equalsIgnoreCase("DerivativeLR_Spread")) {

					if(info_dervative != null)
						value = info_dervative.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("DerivativeLR_Spread_Norm")) {

					if (abrRes != null) 
					{
						value = abrRes.getDlrSTDDeviation() + "";
					}
				}
				else if (metrics[index].equalsIgnoreCase("g_BGNoise")) {

					if(info_g_Bgnoise != null)
						value = info_g_Bgnoise.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("r_BGNoise")) {

					if(info_r_Bgnoise != null)
						value = info_r_Bgnoise.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("g_Signal2Noise")) {
					Double g_Signal2Noise = null;
					if (info_gSI != null && info_g_Bgnoise != null) {
						try {
							Double gSI = Double.valueOf(info_gSI.value);
							Double gBgNoise = Double.valueOf(info_g_Bgnoise.value);
							// This is Double division, so zero noise gives Infinity rather than an
							// exception, e.g. 1500 / 30 = 50. A parse failure leaves the ratio
							// null and the cell NA.
							g_Signal2Noise = gSI / gBgNoise;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if(g_Signal2Noise != null)
						value = g_Signal2Noise + "";
				}
				else if (metrics[index].equalsIgnoreCase("r_Signal2Noise")) {
					Double r_Signal2Noise = null;
					if (info_rSI != null && info_r_Bgnoise != null) {
						try {
							Double rSI = Double.valueOf(info_rSI.value);
							Double rBgNoise = Double.valueOf(info_r_Bgnoise.value);
							r_Signal2Noise = rSI / rBgNoise;

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(r_Signal2Noise != null)
						value = r_Signal2Noise + "";
				}

				else if (metrics[index].equalsIgnoreCase("Reference Correct")) {

					// Starting at NaN sends a record without SNP metrics to the fallback below.
					float f = Float.NaN;
					if(snpQCmetricsVal != null) {
						f = snpQCmetricsVal.getReferenceConcordance();
					}
					// Zero and NaN both mean the concordance is missing, so it is recomputed from
					// the array and its normalization.
					if(!Float.isNaN(f) && f != 0) {
						value = f + "";
					}
					else {
						value = CytoUtil.getReferenceConcordanceForArray(record.getOriginalMicroArrayInstance(), record.getRecordNormalization()) + "";
					}
				}

				else if (metrics[index].equalsIgnoreCase("RestrictionControl")) {

					if(info_rControl != null)
					{
						value = info_rControl.value + "";

						// The -1 marker is matched on exact text only.
						if(value.equals("-1"))
						{
							value = null;	// This will be shown as NA in UI
						}
					}
				}

				else if (metrics[index]	.equalsIgnoreCase("LogRatioImbalance")) {
					
					if(info_LogRatioImb != null)
						value = info_LogRatioImb.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("StdDevLR")) {				
					if(microArray != null) {
						value = microArray.getAttribute("StdDevLR");	
					}
				}

				else if (metrics[index].equalsIgnoreCase("GC Correction Slope")) {
					if(microArray != null)
						value = CytoUtil.getGCSlopeForArray(microArray,false, abrRes)+"";
				}

				else if (metrics[index].equalsIgnoreCase("SNP Call Rate")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getCallRate() + "";
				}

				else if (metrics[index].equalsIgnoreCase("Heterozygosity")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getProbeHetrozygosity() + "";
				}

				else if (metrics[index].equalsIgnoreCase("Separability")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getsep() + "";
				}

				else if (metrics[index]
				                 .equalsIgnoreCase("Goodness of Fit (Diploid Region)")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getfitError() + "";
				}

				else if (metrics[index]
				                 .equalsIgnoreCase("Goodness of Fit (Aberrant Region)")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getFitErrorAbrReg() + "";
				}

				else if (metrics[index].equalsIgnoreCase("Call Ambiguity")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getfit() + "";
				}

				else if (metrics[index].equalsIgnoreCase("Clonal Fraction")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getCloneFraction() + "";

				}

				else if (metrics[index].equalsIgnoreCase("Call Accuracy")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getCallAccuracy() + "";
				}
				else if (metrics[index].equalsIgnoreCase("cnLOH Fraction")) {
					if (snpQCmetricsVal != null) {
						float f = snpQCmetricsVal.getLohPercentage();
						
						// A zero percentage on a record older than version 2.5 is shown as NaN
						if (f == 0f && CytoUtil.isRecordOld(record, 2.5F)) {
							f = Float.NaN;
						}

						value = f + "";
					}
				}				
				
				else if (metrics[index].equalsIgnoreCase("Dye Flip")) {
					if(microArray != null){
						value = microArray.getAttribute("Polarity");
					}					
				}

				// Values and ranges are filled only when the array is found in the workspace.
				// Otherwise every entry stays null and the renderer treats null as in range.
				if(microArray != null){
					String designName = microArray.getDesign().getName();
					setValueAtIndex(index, metrics[index], value, designName);
				}
			}
		}

		@Override
		public int getColumnCount() {

			return TOTAL_COLUMNS;
		}

		@Override
		public int getRowCount() {

			return metrics.length;
		}

		@Override
		public String getColumnName(int column) {
			String result = "";
			switch (column) {
			case METRIC_NAME_INDEX:
				result = _COLUMN_METRIC_NAME;
				break;
			case METRIC_VALUE_COLUMN_INDEX:
				result = _COLUMN_METRIC_VALUE;
				break;
			case PREFERRED_RANGE_COLUMN_INDEX:
				result = _COLUMN_METRIC_PREFERRED_RANGE;
				break;
			}
			return result;
		}

		@Override
		public boolean isCellEditable(int arg0, int arg1) {

			return false;
		}

		@Override
		public Object getValueAt(int targetRow, int targetColumn) {
			Object result = null;
			String metricName = metrics[targetRow];
			switch (targetColumn) {
			case METRIC_NAME_INDEX:
				result = metricName;
				break;
			case METRIC_VALUE_COLUMN_INDEX:
				// Dye Flip is read live from the array's Polarity attribute. "1" is Normal, any
				// other value is Flipped, and an absent value is NA.
				if (metricName.equalsIgnoreCase("Dye Flip")) {
					String arrayID = record.getArrayID();
					MicroArray microArray = WorkSpace.getInstance().getMicroArrays().getMicroArrayByID(arrayID);
					String polarity = microArray.getAttribute("Polarity");
					
					if (polarity != null) {
						if (polarity.equalsIgnoreCase("1")) {
							result = "Normal";
						}
						else {
							result = "Flipped";
						}
					}
					else {
						result = "NA";
					}
				}
				else {
					result = values[targetRow];
				}
				
				break;
				
			case PREFERRED_RANGE_COLUMN_INDEX:
				if(metricName.equalsIgnoreCase("Dye Flip")) {
					result = "NA";
				}
				else {
					result = preferredRange[targetRow];
				}				
				break;
			default:
				result = "";
				break;
			}

			return result;
		}


		@Override
		public Class getColumnClass(int columnIndex) {
			// Column 1 is declared Double so numbers sort and render numerically; Dye Flip still
			// returns text there.
			return 1 == columnIndex ? Double.class : String.class;
		}


		public void setValueAtIndex(int index, String metricName, String value, String designName) {

			ArrayList range = null;
			Double lowerLimit = null, upperLimit = null;	
			
			// Dye Flip has no thresholds, so its limits stay null.
			if(!"Dye Flip".equals(metricName)) {
				range = CytoUtil.getMetricThreshold(metricName, designName);			
				preferredRange[index] = CytoUtil.getPreferredRange(range, doNotCheckEquals.contains(metricName));
				// The threshold list must hold the lower and upper limits at positions 0 and 1. A
				// null list is not tolerated here, unlike in the SNP variant.
				lowerLimit = (Double)range.get(0);
				upperLimit = (Double)range.get(1);
			}			
			
			if (value != null) {

				// A literal "NaN" counts as in range here, so the row is not flagged;
				// setValueAtIndexForSNPAnalysis flags the same input.
				if (value.equals("NaN")) {
					values[index] = Double.NaN;
					isInRange[index] = true;

				} else {
					try {
						values[index] = Double.valueOf(value);

						isInRange[index] = 
							CytoUtil.isValueInRange(values[index], lowerLimit, upperLimit,doNotCheckEquals.contains(metricName));

					} catch (Exception e) {
						e.printStackTrace();
						values[index] = Double.NaN;
						isInRange[index] = false;
					}
				}

			} else {
				// A missing value shows as NA and is not flagged. Its range falls back to "NA"
				// only if no threshold text was set above.
				values[index] = Double.NaN;
				isInRange[index] = true;
				if(preferredRange[index] == null) {
					preferredRange[index] = "NA";
				}
			}
			// A metric name listed twice overwrites its earlier flag.
			CGHSNPAttributeMap.put(metrics[index], isInRange[index]);
		}

		/**
		 * Stricter variant: a missing or "NaN" value is flagged out of range, and a metric without
		 * thresholds counts as in range.
		 */
		public void setValueAtIndexForSNPAnalysis(int index, String metricName, String value, String designName) {

			ArrayList range = null;
			
			if(!"Dye Flip".equals(metricName)) {
				range = CytoUtil.getMetricThreshold(metricName, designName);			
				preferredRange[index] = CytoUtil.getPreferredRange(range, doNotCheckEquals.contains(metricName));
			}			
			
			if (value != null) {

				if (value.equals("NaN")) {
					values[index] = Double.NaN;
					isInRange[index] = false;

				} else {
					try {
						values[index] = Double.valueOf(value);

						if(range == null) {
							isInRange[index] = true;
						}
						else {
							isInRange[index] = 
									CytoUtil.isValueInRange(values[index], (Double)range.get(0), (Double)range.get(1),doNotCheckEquals.contains(metricName));
						}
					} catch (Exception e) {
						e.printStackTrace();
						values[index] = Double.NaN;
						isInRange[index] = false;
					}
				}

			} else {
				values[index] = Double.NaN;
				isInRange[index] = false;
				if(preferredRange[index] == null) {
					preferredRange[index] = "NA";
				}
			}
			CGHSNPAttributeMap.put(metrics[index], isInRange[index]);
		}

	}

	/**
	 * Shows numbers in English format or NA, and shades out-of-range rows red.
	 */
	public static class QCMetricCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = -3740251214531729319L;
		private boolean isMetricSetNameFound = false;
		private boolean isSNPResultAvailable = false;
		
		public QCMetricCellRenderer(boolean isMetricSetNameFound, boolean isSNPResultAvailable) {
			this.isMetricSetNameFound = isMetricSetNameFound;
			this.isSNPResultAvailable = isSNPResultAvailable; 
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			setHorizontalTextPosition(SwingConstants.LEADING);
           	if(column==1)  {				
				if(value instanceof Double){
					Double dbl = (Double) value; 
					if(!Double.isNaN(dbl)){
						// Zero is printed as 0.0 instead of through numFormat, which would print a
						// bare 0.
						if(dbl == 0d){
							setText(dbl+"");
						}else{
							setText(numFormat.format(dbl));
						}

					}
					else {
						// NaN is how absent or unparsable values are stored, so they appear as NA.
						setText("NA");
					}						
				}
			}
			
			this.setHorizontalAlignment(SwingConstants.LEFT);
			
			if (column != 2) {
				Boolean[] eachInRange = null;
				
				// The flag must match the model class actually set on the table, or this cast
				// throws ClassCastException.
				if (isMetricSetNameFound)
					eachInRange = ((com.telvizo.cgh.ui.components.QCMetricsTableModel) table.getModel()).isInRange;
				else
					eachInRange = ((QCMetricsTableModel) table.getModel()).isInRange;

				 // The Dye Flip row is never coloured red, whatever its range flag.
				 if (value.equals("Dye Flip")) {
					if (isSelected) {
						setForeground(Color.WHITE);							
					}
					else {
						setBackground((row % 2 == 0 ? Color.WHITE : MainMenuTabs.Table_Row_Colored));
						setForeground(Color.BLACK);																	
					}
					
					return this;
				}
				
				// Only an explicit false is highlighted; a null flag renders like an in-range row.
				Boolean isInRange = eachInRange[row];
				if (isInRange != null && isInRange == false) {
					// Selected rows keep the selection background so the highlight does not hide
					// the selection.
					if (!isSelected)
						setBackground(new Color(255, 132, 132));
				} else {
					if (!isSelected)
						setBackground((row % 2 == 0 ? Color.WHITE
								: MainMenuTabs.Table_Row_Colored));
				} 				
			}
			
			// The renderer instance is reused for every cell, so the foreground is reset each
			// time.
			if(!isSelected)
				setForeground(Color.BLACK);
			else
					setForeground(Color.WHITE);
			
			if(isSNPResultAvailable && column == 0) {
				
				String metricName = (String) table.getValueAt(row, 0);
				String metricValue = (String) table.getValueAt(row, 1);
				if("AOH/cnLOH Percentage".equals(metricName) && getText() != null && !"NA".equals(metricValue)) {											
					Icon icon = new ImageIcon(resource);
					setIcon(icon);	
				}
				else {
					// The icon is cleared for other rows because the reused component would
					// otherwise carry it over.
					setIcon(null);
				}
				
			}
			
			return this;
		}

	}

	/**
	 * Centers only column 0.
	 */
	public static class LabelCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = -3740251214531729319L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			
			if(column==0)  {				
				this.setHorizontalAlignment(SwingConstants.CENTER);
			}

			return this;
		}
	}
}
