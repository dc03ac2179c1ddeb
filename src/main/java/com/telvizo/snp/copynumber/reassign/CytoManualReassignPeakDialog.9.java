/*
 * Builds the read-only three-column QC-metric table (name, value, preferred range) for a record,
 * plus the renderers and checkbox editor used with such tables. The QCMetricsTableModel
 * constructor reads metric names from configuration and gathers SNP QC figures and microarray
 * sample info. It turns each metric into a number string and passes it to setValueAtIndex, which
 * fills the parallel values, isInRange and preferredRange arrays. QCMetricCellRenderer reads
 * isInRange back from the table's model to paint out-of-range rows red. The static
 * CGHSNPAttributeMap is shared by all instances and replaced by each new model. The checkbox
 * renderer and editor enable the box only while the outer dialog's isRecordCheckOutByCurrentUser
 * is true.
 */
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
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPQCmetrics;
import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("serial")
public class CytoManualReassignPeakDialog extends CGHDialog {

	private com.telvizo.cgh.dal.entity.Record record = null;

	private boolean isRecordCheckOutByCurrentUser = false;

	private JTable table = null;

	/**
	 * Background for an out-of-range row when it is not selected; a selected row keeps the table's
	 * selection background.
	 */
	private static final Color RED_MARKED_CELL = new Color(255, 132, 132);

	/**
	 * Metric name to in-range flag. Being static, every model writes the same map, and each model
	 * constructor replaces it, so it holds only the flags of the most recently built model.
	 */
	private static HashMap<String, Boolean> CGHSNPAttributeMap = new HashMap<String, Boolean>();

	public boolean isMetricSetNameFound = false;

	/**
	 * Fixed to the English locale so values always show a point as decimal separator and a comma
	 * for grouping, whatever the default locale is; shared by every QCMetricCellRenderer.
	 */
	private static NumberFormat numFormat = NumberFormat.getInstance(Locale.ENGLISH);

	/*
	 * INNER CLASS to maintain the QC metric table
	 * Current QC metric table has three columns : Name,Value and Preferred Range
	 */

	public static class QCMetricsTableModel extends AbstractTableModel {
		com.telvizo.cgh.dal.entity.Record record = null;
		/**
		 * Defines the row order; values, isInRange and preferredRange are parallel arrays indexed
		 * by the same row number.
		 */
		public java.lang.String[] metrics = null;
		/**
		 * Whether a metric name appears here is passed as the last argument to
		 * CytoUtil.getPreferredRange and CytoUtil.isValueInRange.
		 */
		public ArrayList<String> doNotCheckEquals = new ArrayList<String>();
		public Double[] values;
		public Boolean[] isInRange;
		public String[] preferredRange;

		private final String _COLUMN_METRIC_NAME = CGHMessages.getMessage(81611);
		private final String _COLUMN_METRIC_VALUE = CGHMessages.getMessage(80040);
		private final String _COLUMN_METRIC_PREFERRED_RANGE = CGHMessages.getMessage(81612);

		/**
		 * It is constructor for QC metric table
		 * @param rec
		 */
		public QCMetricsTableModel(com.telvizo.cgh.dal.entity.Record rec) {
			this.record = rec;
			// The default list holds 20 names, so with the inserted row the table has 21 rows
			// unless the property is set.
			metrics = SNPConfig.getProperty("MANUAL_DIALOG_QC_METRICS_NAMES",
					"IsGoodGrid,AnyColorPrcntFeatNonUnifOL,DerivativeLR_Spread,gRepro,g_BGNoise,g_Signal2Noise,g_SignalIntensity,rRepro,r_BGNoise,r_Signal2Noise,r_SignalIntensity,RestrictionControl,Reference Correct,SNP Call Rate,Heterozygosity,Goodness of Fit (Diploid Region),Separability,Call Ambiguity,Clonal Fraction,Call Accuracy")
					.split(",");

			List<String> myList = new ArrayList<String>();
			Collections.addAll(myList, metrics);

			// The list needs at least three names, otherwise add at index 3 throws
			// IndexOutOfBoundsException; with the default list Dye Flip lands right after
			// DerivativeLR_Spread.
			myList.add(3, "Dye Flip");

			// Sized to exactly the list's length, so toArray fills and returns this same array.
			metrics = new java.lang.String[metrics.length + 1];

			metrics = myList.toArray(metrics);

			// Each new model starts with an empty shared map, discarding flags from any earlier
			// model.
			CGHSNPAttributeMap = new HashMap<String, Boolean>();

			doNotCheckEquals = CGHUtil.stringArrayToArrayList(SNPConfig.getProperty(
					"DO_NOT_CHECK_EQUALS",
					"IsGoodGrid,AnyColorPrcntFeatNonUnifOL,DerivativeLR_Spread,gRepro,g_BGNoise,g_Signal2Noise,g_SignalIntensity,rRepro,r_BGNoise,r_Signal2Noise,r_SignalIntensity,RestrictionControl,Reference Correct,SNP Call Rate,Heterozygosity,Goodness of Fit (Diploid Region),Separability,Call Ambiguity,Clonal Fraction,Call Accuracy").split(","));

			SNPQCmetrics qcMetrics = null;

			// An in-memory SNP result is preferred. Only when the record has no aberration result
			// at all are the persisted RecordQCMetrics read; an aberration result without an SNP
			// result leaves qcMetrics null.
			AberrationResult ab_result = rec.getAberrationResult();
			if (ab_result != null) {
				SNPResult snp_result = ab_result.getSnpResult();
				if (snp_result != null) {
					qcMetrics = snp_result.getQcMetrics();
				}

			} else if (rec != null) {
				try {
					// The persisted fields are copied into a fresh SNPQCmetrics so the SNP
					// branches below read the same getters whichever source was used. On any
					// exception qcMetrics stays null and those rows show NA.
					RecordQCMetrics obj = (RecordQCMetrics) PersistenceManager.getReference().getValue(
							"Record", rec.getRecordId(), "RecordQCMetrics", null);
					if (obj != null) {
						qcMetrics = new SNPQCmetrics();
						qcMetrics.setCallRate(obj.getCallrate());
						qcMetrics.setProbeHetrozygosity(obj.getHetrozygosity());
						qcMetrics.setsep(obj.getSeperability());
						qcMetrics.setfitError(obj.getDiploidGOF());
						qcMetrics.setFitErrorAbrReg(obj.getAberrantGOF());
						qcMetrics.setfit(obj.getCalAmbiguity());
						qcMetrics.setCloneFraction(obj.getCloneFraction());
						qcMetrics.setCallAccuracy(obj.getCallAccuracy());
						qcMetrics.setLohPercentage(obj.getLohPercentage());
						qcMetrics.setReferenceConcordance(obj.getReferenceConcordance());

					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}

			// Sample info is fetched by name with the array's file format and cghversion as
			// filters. A failed or null lookup falls back to an empty map, so every get below
			// returns null and the matching rows become NA rather than failing.
			HashMap<String, MicroArraySampleInfo> ht = null;
			try {

				IMicroArray order = rec.getOriginalMicroArrayInstance();
				HashMap<String, Object> filters = new HashMap<String, Object>();
				filters.put("FileFormat", ((MicroArray) order).getFileFormat());
				filters.put("cghversion", ((MicroArray) order).getCghVersion());
				ht = (HashMap<String, MicroArraySampleInfo>) PersistenceManager.getReference()
						.getValue("MicroArray", order.getId(), "SAMPLEINFO", filters);

			} catch (CGHException e) {
				e.printStackTrace();
			} catch (IncompleteImportException e) {
				e.printStackTrace();
			}
			if (ht == null) {
				ht = new HashMap<String, MicroArraySampleInfo>();
			}

			values = new Double[metrics.length];
			isInRange = new Boolean[metrics.length];
			preferredRange = new String[metrics.length];
			MicroArraySampleInfo microArraySampleInfo_derivativeLrStd = ht
					.get("DerivativeOfLogRatioSD");
			MicroArraySampleInfo microArraySampleInfo_gNegCtrlSDevSig = ht.get("gNegCtrlSDevBGSubSig");
			MicroArraySampleInfo microArraySampleInfo_rNegCtrlSDevSig = ht.get("rNegCtrlSDevBGSubSig");
			MicroArraySampleInfo microArraySampleInfo_gNonCtrl50PrcntSig = ht.get("gNonCtrl50PrcntBGSubSig");
			MicroArraySampleInfo microArraySampleInfo_rNonCtrl50PrcntSig = ht.get("rNonCtrl50PrcntBGSubSig");
			MicroArraySampleInfo microArraySampleInfo_restrictionControl = ht.get("RestrictionControl");
			MicroArraySampleInfo microArraySampleInfo_logRatioImbalance = ht.get("LogRatioImbalance");
			MicroArraySampleInfo microArraySampleInfo_anyColorPrcntFeatNonUnif = ht.get("AnyColorPrcntFeatNonUnifOL");
			MicroArraySampleInfo microArraySampleInfo_isGoodGrid = ht.get("IsGoodGrid");
			MicroArraySampleInfo microArraySampleInfo_gNonCtrlMedPrcntCV = ht.get("gNonCtrlMedPrcntCVBGSubSig");
			MicroArraySampleInfo microArraySampleInfo_rNonCtrlMedPrcntCV = ht.get("rNonCtrlMedPrcntCVBGSubSig");

			// The design name is the key for the threshold lookup in setValueAtIndex.
			IMicroArray obj = WorkSpace.getInstance().getMicroArrays()
					.getMicroArrayByID(rec.getArrayID());
			String chipSetName = ((MicroArray) obj).getDesign().getName();

			// numberVal stays null unless a branch finds data; a configured name that matches no
			// branch also ends with null and is shown as NA.
			for (int i = 0; i < metrics.length; i++) {
				String numberVal = null;
				if (metrics[i].equalsIgnoreCase("IsGoodGrid")) {
					if (microArraySampleInfo_isGoodGrid != null) {
						numberVal = "" + microArraySampleInfo_isGoodGrid.value;
					}
				} else if (metrics[i].equalsIgnoreCase("AnyColorPrcntFeatNonUnifOL")) {
					if (microArraySampleInfo_anyColorPrcntFeatNonUnif != null) {
						numberVal = "" + microArraySampleInfo_anyColorPrcntFeatNonUnif.value;
					}
				} else if (metrics[i].equalsIgnoreCase("gRepro")) {
					// The stored percentage is turned into a fraction, e.g. "5" becomes 0.05. A
					// non-numeric value throws NumberFormatException out of the constructor, since
					// this parse is not inside a try.
					if (microArraySampleInfo_gNonCtrlMedPrcntCV != null) {
						numberVal = ""
								+ (Double
										.parseDouble(microArraySampleInfo_gNonCtrlMedPrcntCV.value) / 100);
					}
				} else if (metrics[i].equalsIgnoreCase("rRepro")) {
					if (microArraySampleInfo_rNonCtrlMedPrcntCV != null) {
						numberVal = ""
								+ (Double
										.parseDouble(microArraySampleInfo_rNonCtrlMedPrcntCV.value) / 100);
					}
				} else if (metrics[i].equalsIgnoreCase("g_SignalIntensity")) {
					if (microArraySampleInfo_gNonCtrl50PrcntSig != null) {
						numberVal = "" + microArraySampleInfo_gNonCtrl50PrcntSig.value;
					}
				} else if (metrics[i].equalsIgnoreCase("r_SignalIntensity")) {
					if (microArraySampleInfo_rNonCtrl50PrcntSig != null) {
						numberVal = "" + microArraySampleInfo_rNonCtrl50PrcntSig.value;
					}
				} else if (metrics[i].equalsIgnoreCase("DerivativeLR_Spread")) {
					if (microArraySampleInfo_derivativeLrStd != null) {
						numberVal = "" + microArraySampleInfo_derivativeLrStd.value;
					}
				} else if (metrics[i].equalsIgnoreCase("DerivativeLR_Spread_Norm")) {
					if (ab_result != null) {
						numberVal = "" + ab_result.getDlrSTDDeviation();
					}
				} else if (metrics[i].equalsIgnoreCase("g_BGNoise")) {
					if (microArraySampleInfo_gNegCtrlSDevSig != null) {
						numberVal = "" + microArraySampleInfo_gNegCtrlSDevSig.value;
					}
				} else if (metrics[i].equalsIgnoreCase("r_BGNoise")) {
					if (microArraySampleInfo_rNegCtrlSDevSig != null) {
						numberVal = "" + microArraySampleInfo_rNegCtrlSDevSig.value;
					}
				} else if (metrics[i].equalsIgnoreCase("g_Signal2Noise")) {
					// Signal-to-noise is median signal over negative-control spread, e.g. 1200 /
					// 40 = 30.0. A parse failure is caught and leaves val null (NA); a zero noise
					// gives Infinity or NaN, not an exception.
					Double val = null;
					if (microArraySampleInfo_gNonCtrl50PrcntSig != null
							&& microArraySampleInfo_gNegCtrlSDevSig != null) {
						try {
							Double sig = Double.valueOf(microArraySampleInfo_gNonCtrl50PrcntSig.value);
							Double noise = Double.valueOf(microArraySampleInfo_gNegCtrlSDevSig.value);
							val = sig / noise;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (val != null) {
						numberVal = "" + val;
					}
				} else if (metrics[i].equalsIgnoreCase("r_Signal2Noise")) {
					Double val = null;
					if (microArraySampleInfo_rNonCtrl50PrcntSig != null
							&& microArraySampleInfo_rNegCtrlSDevSig != null) {
						try {
							Double sig = Double.valueOf(microArraySampleInfo_rNonCtrl50PrcntSig.value);
							Double noise = Double.valueOf(microArraySampleInfo_rNegCtrlSDevSig.value);
							val = sig / noise;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (val != null) {
						numberVal = "" + val;
					}
				} else if (metrics[i].equalsIgnoreCase("Reference Correct")) {

					// NaN marks "no SNP value", so a missing qcMetrics and a NaN stored value both
					// reach the CytoUtil fallback below, as does an exact zero.
					float refConcordance = Float.NaN;
					if (qcMetrics != null) {
						refConcordance = qcMetrics.getReferenceConcordance();
					}

					if (Float.isNaN(refConcordance) || refConcordance == 0) {

						// if refcorrect from SNP Result is NaN or zero then calculate it
						numberVal = ""
								+ CytoUtil.getReferenceConcordanceForArray(rec.getOriginalMicroArrayInstance(),
										rec.getRecordNormalization());

					} else {

						numberVal = "" + refConcordance;
					}

				} else if (metrics[i].equalsIgnoreCase("RestrictionControl")) {
					// A stored "-1" is turned back into null, so the row shows NA and counts as in
					// range.
					if (microArraySampleInfo_restrictionControl != null) {
						numberVal = "" + microArraySampleInfo_restrictionControl.value;
						if (numberVal.equals("-1")) {
							numberVal = null;
						}
					}
				} else if (metrics[i].equalsIgnoreCase("LogRatioImbalance")) {
					if (microArraySampleInfo_logRatioImbalance != null) {
						numberVal = "" + microArraySampleInfo_logRatioImbalance.value;
					}

				} else if (metrics[i].equalsIgnoreCase("StdDevLR")) {
					// The raw attribute string is used as is; a null attribute gives NA.
					numberVal = ((MicroArray) obj).getAttribute("StdDevLR");
				} else if (metrics[i].equalsIgnoreCase("GC Correction Slope")) {
					numberVal = ""
							+ CytoUtil.getGCSlopeForArray((MicroArray) obj, false, ab_result);
				} else if (metrics[i].equalsIgnoreCase("SNP Call Rate")) {
					if (qcMetrics != null) {
						numberVal = "" + qcMetrics.getCallRate();
					}
				} else if (metrics[i].equalsIgnoreCase("Heterozygosity")) {
					if (qcMetrics != null) {
						numberVal = "" + qcMetrics.getProbeHetrozygosity();
					}
				} else if (metrics[i].equalsIgnoreCase("Separability")) {
					if (qcMetrics != null) {
						numberVal = "" + qcMetrics.getsep();
					}
				} else if (metrics[i].equalsIgnoreCase("Goodness of Fit (Diploid Region)")) {
					if (qcMetrics != null) {
						numberVal = "" + qcMetrics.getfitError();
					}
				} else if (metrics[i].equalsIgnoreCase("Goodness of Fit (Aberrant Region)")) {
					if (qcMetrics != null) {
						numberVal = "" + qcMetrics.getFitErrorAbrReg();
					}
				} else if (metrics[i].equalsIgnoreCase("Call Ambiguity")) {
					if (qcMetrics != null) {
						numberVal = "" + qcMetrics.getfit();
					}
				} else if (metrics[i].equalsIgnoreCase("Clonal Fraction")) {
					if (qcMetrics != null) {
						numberVal = "" + qcMetrics.getCloneFraction();
					}
				} else if (metrics[i].equalsIgnoreCase("Call Accuracy")) {
					if (qcMetrics != null) {
						numberVal = "" + qcMetrics.getCallAccuracy();
					}
				} else if (metrics[i].equalsIgnoreCase("cnLOH Fraction")) {
					if (qcMetrics != null) {
						numberVal = "" + qcMetrics.getLohPercentage();
					}
				} else if (metrics[i].equalsIgnoreCase("Dye Flip")) {
					// The polarity string is stored, but getValueAt computes this row's displayed
					// text itself.
					numberVal = ((MicroArray) obj).getAttribute("Polarity");
				}
				// Called once per row in order, so all three arrays and the shared map are
				// complete when the constructor returns.
				setValueAtIndex(i, metrics[i], numberVal, chipSetName);
			}

		}

		// three columns: name, value and preferred range
		@Override
		public int getColumnCount() {
			return 3;
		}

		// returns the size of the metrics
		@Override
		public int getRowCount() {
			return metrics.length;
		}

		@Override
		public String getColumnName(int index) {
			switch (index) {
				case 0: // metric name
					return _COLUMN_METRIC_NAME;
				case 1: // metric value
					return _COLUMN_METRIC_VALUE;
				case 2: // metric preferred range
					return _COLUMN_METRIC_PREFERRED_RANGE;
				default:
			}
			return "";
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		@Override
		public Object getValueAt(int row, int col) {
			Object obj = null;
			// row indexes metrics directly, so the model expects rows in constructor order.
			String no = metrics[row];

			switch (col) {

				case 0: // QC metric name is passed as value for the first [0th] column
					obj = no;
					break;
				case 1:
					// Polarity is looked up again from the workspace on each call: "1" shows
					// Normal, any other non-null value Flipped, and null NA.
					if (no.equalsIgnoreCase("Dye Flip")) {
						String order_array = record.getArrayID();
						String polarity = WorkSpace.getInstance().getMicroArrays()
								.getMicroArrayByID(order_array).getAttribute("Polarity");
						if (polarity != null) {
							if (polarity.equalsIgnoreCase("1")) {
								obj = "Normal";
							} else {
								obj = "Flipped";
							}

						} else {
							obj = "NA";
						}
					} else {
						obj = values[row];
					}
					break;
				case 2:
					if (no.equalsIgnoreCase("Dye Flip")) {
						obj = "NA";
					} else {
						obj = preferredRange[row];
					}
					break;
				default:
					obj = "";
			}
			return obj;
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			// Declaring Double for the value column lets QCMetricCellRenderer receive Double
			// instances for number formatting.
			switch (columnIndex) {
				case 1:
					return Double.class;
				default:
					return String.class;
			}

		}

		/**
		 * It generates preferred range for a metric name and sets its value in table model
		 * @param i
		 * @param metric_name
		 * @param numberVal
		 * @param chipSetName
		 */
		public void setValueAtIndex(int i, String metric_name, String numberVal,
				String chipSetName) {
			ArrayList<Double> range = null;
			Double r1 = null;
			Double r2 = null;
			// Dye Flip gets no threshold, so r1 and r2 stay null and its preferredRange entry is
			// filled only by the null branch.
			if (!"Dye Flip".equals(metric_name)) {
				range = CytoUtil.getMetricThreshold(metric_name, chipSetName);
				preferredRange[i] = CytoUtil.getPreferredRange(range,
						doNotCheckEquals.contains(metric_name));
				// getMetricThreshold's list needs at least two entries; they bound the value
				// through isValueInRange.
				r1 = range.get(0);
				r2 = range.get(1);
			}

			if (numberVal != null) {
				// An explicit "NaN" counts as in range, so the row is not marked red.
				if (numberVal.equals("NaN")) {
					values[i] = Double.NaN;
					isInRange[i] = true;
				} else {
					try {
						values[i] = Double.valueOf(numberVal);
						isInRange[i] = CytoUtil.isValueInRange(values[i], r1, r2,
								doNotCheckEquals.contains(metric_name));
					} catch (Exception e) {
						// Unparsable text becomes NaN and out of range, so the row is marked red,
						// e.g. "abc".
						e.printStackTrace();
						values[i] = Double.NaN;
						isInRange[i] = false;
					}
				}
			} else {
				// Missing data is shown as NA and treated as in range; "NA" is written only when
				// no range text was set.
				values[i] = Double.NaN;
				isInRange[i] = true;
				if (preferredRange[i] == null) {
					preferredRange[i] = "NA";
				}
			}
			// The shared map mirrors the row's flag under its metric name.
			CGHSNPAttributeMap.put(metrics[i], isInRange[i]);
		}

		/**
		 * It generates preferred range for a metric name and sets its value in metric view table model
		 * @param i
		 * @param metric_name
		 * @param numberVal
		 * @param chipSetName
		 */
		public void setValueAtIndexForSNPAnalysis(int i, String metric_name, String numberVal,
				String chipSetName) {
			ArrayList<Double> range = null;
			// Unlike setValueAtIndex, a metric with no range counts as in range instead of
			// reaching the range check.
			if (!"Dye Flip".equals(metric_name)) {
				range = CytoUtil.getMetricThreshold(metric_name, chipSetName);
				preferredRange[i] = CytoUtil.getPreferredRange(range,
						doNotCheckEquals.contains(metric_name));
			}

			if (numberVal != null) {
				// Here a missing or "NaN" value counts as out of range, so such rows are marked
				// red.
				if (numberVal.equals("NaN")) {
					values[i] = Double.NaN;
					isInRange[i] = false;
				} else {
					try {
						values[i] = Double.valueOf(numberVal);
						if (range == null) {
							isInRange[i] = true;
						} else {
							isInRange[i] = CytoUtil.isValueInRange(values[i], range.get(0),
									range.get(1), doNotCheckEquals.contains(metric_name));
						}
					} catch (Exception e) {
						e.printStackTrace();
						values[i] = Double.NaN;
						isInRange[i] = false;
					}
				}
			} else {
				values[i] = Double.NaN;
				isInRange[i] = false;
				if (preferredRange[i] == null) {
					preferredRange[i] = "NA";
				}
			}
			CGHSNPAttributeMap.put(metrics[i], isInRange[i]);
		}

	}

	/***********************************************
	 * INNER CLASS TO DO SPECIFIC RENDERING (SETTING JTable BACKGROUND & FOREGROUND COLOR TO JCOMPONENT) FOR QC METRIC
	 * TABLE *
	 ***********************************************/
	public static class QCMetricCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -3740251214531729319L;

		private boolean isMetricSetNameFound;

		public QCMetricCellRenderer(boolean isMetricSetNameFound) {
			this.isMetricSetNameFound = isMetricSetNameFound;

		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Only Double cells in the value column are reformatted. Zero is shown as "0.0" by
			// concatenation; other numbers go through the English NumberFormat, with at most three
			// fraction digits and grouping, e.g. 1234.5678 shows "1,234.568"; NaN shows NA.
			if (column == 1 && value instanceof Double) {
				Double numVal = (Double) value;
				if (!Double.isNaN(numVal)) {
					if (numVal == 0) {
						setText("" + numVal);
					} else {
						setText(numFormat.format(numVal));
					}

				} else {
					setText("NA");
				}
			}

			setHorizontalAlignment(SwingConstants.LEFT);
			Boolean[] isInRange = null;
			// The flag chosen at construction picks which model class the table is cast to; both
			// expose an isInRange array indexed by row.
			if (isMetricSetNameFound) {
				isInRange = ((com.telvizo.cgh.ui.components.QCMetricsTableModel) table.getModel()).isInRange;
			} else {
				isInRange = ((QCMetricsTableModel) table.getModel()).isInRange;
			}

			// The test is on the cell value, so only the name cell of the Dye Flip row takes the
			// plain striped branch; its other cells go through the isInRange check.
			if (!value.equals("Dye Flip")) {
				// A null flag is treated like in range and gets the striped background.
				if (isInRange[row] != null && isInRange[row] == false) {// out of range metric value then mark
					// the row in red
					if (!isSelected) {
						setBackground(RED_MARKED_CELL);
					}
				} else { // within range or not a number then use the
					// alternating row colors
					if (!isSelected) {
						// Even rows are white and odd rows use MainMenuTabs.Table_Row_Colored.
						setBackground((row % 2 == 0) ? Color.WHITE : MainMenuTabs.Table_Row_Colored);
					}
				}
				if (!isSelected) {
					setForeground(Color.BLACK);
				} else {
					setForeground(Color.WHITE);

				}

			} else {
				// Selected cells keep the selection background from the superclass and only switch
				// the text to white.
				if (!isSelected) {
					setBackground((row % 2 == 0) ? Color.WHITE : MainMenuTabs.Table_Row_Colored);
					setForeground(Color.BLACK);
				} else {
					setForeground(Color.WHITE);
				}
			}

			return this;
		}

	}

	public static class LabelCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -3740251214531729319L;

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Column 0 is centred, and column 4 is forced to white with black text when
			// CytoGenomics is enabled, even for a selected row.
			if (column == 0) {
				this.setHorizontalAlignment(SwingConstants.CENTER);
			}
			if (CGHUtil.isEnabled_CytoGenomics() && column == 4) {
				this.setBackground(Color.white);
				this.setForeground(Color.black);
			}
			return this;
		}
	}

	public static class SnpQCLabelCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -3740251214531729319L;

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (!isSelected) {
				// Unselected cells get a fixed light grey background; selected ones keep the
				// selection background with white text.
				this.setBackground(new Color(230, 230, 230));
				this.setForeground(Color.BLACK);
			} else {
				this.setForeground(Color.WHITE);
			}
			return this;
		}
	}

	class CheckBoxRenderer implements TableCellRenderer {

		/**
		 * One checkbox is reused to paint every cell, so its state is set anew on each call.
		 */
		JCheckBox box = new JCheckBox();

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// A null value returns the box unchanged, showing whatever state the previous cell
			// left.
			if (value != null) {
				box.setSelected(((Boolean) value).booleanValue());
				box.setHorizontalAlignment(SwingConstants.CENTER);
				// Reads the outer dialog's field, so the box is enabled only for a record checked
				// out by the current user.
				if (isRecordCheckOutByCurrentUser) {
					box.setEnabled(true);
				} else {
					box.setEnabled(false);
				}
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

		/*
		 * (non-Javadoc)
		 * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean,
		 * int, int)
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column) {
			// The value must be a non-null Boolean, otherwise the cast or unboxing throws.
			checkBox.setSelected(((Boolean) value).booleanValue());
			// Editing is allowed only while the record is checked out by the current user, checked
			// each time an edit starts.
			checkBox.setEnabled(isRecordCheckOutByCurrentUser);
			return checkBox;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.DefaultCellEditor#getCellEditorValue()
		 */
		public Object getCellEditorValue() {
			// Returns the box's state as a Boolean, which becomes the cell's new value when
			// editing stops.
			return checkBox.isSelected() ? true : false;
		}
	}
}
