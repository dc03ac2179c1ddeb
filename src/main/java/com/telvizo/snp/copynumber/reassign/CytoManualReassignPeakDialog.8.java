/*
 * Builds the rows of a QC metrics table for one record. The constructor picks a comma-separated
 * list of metric names from configuration, then gathers values from three sources: SNP QC metrics
 * taken from the record's aberration result or from its stored QC metrics, the microarray's sample
 * info map, and array attributes or CytoUtil calculations. Each metric's value is turned into a
 * string, or left null when unavailable, and handed to setValueAtIndex together with its index,
 * its name and the array's design name.
 */
package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArray;
import com.telvizo.cgh.dal.entity.MicroArraySampleInfo;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPQCmetrics;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.table.AbstractTableModel;

public class CytoManualReassignPeakDialog extends CGHDialog
{

	private Record record = null;

	/**
	 * Table model whose rows are filled once, in the constructor; the metrics, values, isInRange
	 * and preferredRange arrays are parallel and indexed by row.
	 */
	public static class QCMetricsTableModel extends AbstractTableModel
	{

		Record record = null;

		public String[] metrics = null;
		/**
		 * Replaced in the constructor by the configured list, so this initial empty list is only
		 * seen before construction finishes.
		 */
		public ArrayList<String> doNotCheckEquals = new ArrayList<String>();
		public Double[] values;
		public Boolean[] isInRange;
		public String[] preferredRange;

		public QCMetricsTableModel(Record record, boolean showMainQCMetrics)
		{
			this.record = record;

			String m = "";
			// The major list and the informational list are alternatives; the informational list
			// gains Dye Flip, StdDevLR, DerivativeLR_Spread_Norm and GC Correction Slope only when
			// SHOW_NEW_QC_METRICS is set.
			if (showMainQCMetrics)
			{
				m = CGHUtil.getProperty("MAJOR_METRICS_LIST",
						"IsGoodGrid,AnyColorPrcntFeatNonUnifOL,DerivativeLR_Spread,g_Signal2Noise,r_Signal2Noise,LogRatioImbalance,Reference Correct,SNP Call Rate,Call Ambiguity");
			}
			else
			{
				if (CGHUtil.getProperty("SHOW_NEW_QC_METRICS", false))
				{
					m = SNPConfig.getProperty("INFORMATIONAL_METRICS_LIST",
							"gRepro,g_BGNoise,g_SignalIntensity,rRepro,r_BGNoise,r_SignalIntensity,Dye Flip,StdDevLR,DerivativeLR_Spread_Norm,GC Correction Slope,RestrictionControl,Heterozygosity,Goodness of Fit (Diploid Region),Separability,Clonal Fraction,Call Accuracy,cnLOH Fraction");
				}
				else
				{
					m = SNPConfig
							.getProperty("INFORMATIONAL_METRICS_LIST",
									"gRepro,g_BGNoise,g_SignalIntensity,rRepro,r_BGNoise,r_SignalIntensity,RestrictionControl,Heterozygosity,Goodness of Fit (Diploid Region),Separability,Clonal Fraction,Call Accuracy,cnLOH Fraction");
				}
			}
			// Splitting happens only on commas, with no trimming, so names with spaces such as
			// "Goodness of Fit (Diploid Region)" stay whole, but a space after a comma would stop
			// that name from matching any branch below.
			metrics = m.split(",");

			// Metrics that skip the equality check.
			doNotCheckEquals = CGHUtil.stringArrayToArrayList(SNPConfig
					.getProperty("DO_NOT_CHECK_EQUALS",
							"IsGoodGrid,AnyColorPrcntFeatNonUnifOL,DerivativeLR_Spread,gRepro,g_BGNoise,g_Signal2Noise,g_SignalIntensity,rRepro,r_BGNoise,r_Signal2Noise,r_SignalIntensity,RestrictionControl,Reference Correct,SNP Call Rate,Heterozygosity,Goodness of Fit (Diploid Region),Separability,Call Ambiguity,Clonal Fraction,Call Accuracy").split(
							","));

			SNPQCmetrics q = null;
			RecordQCMetrics r = null;
			// Two routes set q. If an aberration result exists, q comes from its SNP result and r
			// stays null. Otherwise the stored RecordQCMetrics is loaded and copied field by field
			// into a new SNPQCmetrics, and r is kept for the GC slope and normalized spread rows.
			AberrationResult res = record.getAberrationResult();
			if (res != null)
			{
				SNPResult s = res.getSnpResult();
				if (s != null)
				{
					q = s.getQcMetrics();
				}
			}
			else if (record != null)
			{
				try
				{
					r = (RecordQCMetrics) PersistenceManager.getReference().getValue(
							"Record", record.getRecordId(),
							"RecordQCMetrics", null);
					if (r != null)
					{
						q = new SNPQCmetrics();
						q.setCallRate(r.getCallrate());
						q.setProbeHetrozygosity(r.getHetrozygosity());
						q.setsep(r.getSeperability());
						q.setfitError(r.getDiploidGOF());
						q.setFitErrorAbrReg(r.getAberrantGOF());
						q.setfit(r.getCalAmbiguity());
						q.setCloneFraction(r.getCloneFraction());
						q.setCallAccuracy(r.getCallAccuracy());
						q.setLohPercentage(r.getLohPercentage());
						q.setReferenceConcordance(r.getReferenceConcordance());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Map from sample info keys to MicroArraySampleInfo entries; the lookup is narrowed by
			// the array's file format and CGH version.
			HashMap dummyInfo = null;

			try
			{
				IMicroArray dummyMicroarray = record.getOriginalMicroArrayInstance();

				HashMap<String, Object> searchParams = new HashMap<String, Object>();
				searchParams.put("FileFormat",
						((MicroArray) dummyMicroarray).getFileFormat());
				searchParams
						.put("cghversion", ((MicroArray) dummyMicroarray).getCghVersion());

				dummyInfo = (HashMap) PersistenceManager.getReference().getValue(
						"MicroArray", dummyMicroarray.getId(),
						"SAMPLEINFO", searchParams);

			}
			catch (CGHException e)
			{
				e.printStackTrace();
			}
			catch (IncompleteImportException e)
			{
				e.printStackTrace();
			}

			// An empty map after a failed lookup makes every get below return null, so those rows
			// come out without values instead of throwing.
			if (dummyInfo == null)
			{
				dummyInfo = new HashMap();
			}

			// Sized to the metric count so that index i in each array matches metrics[i].
			values = new Double[metrics.length];
			isInRange = new Boolean[metrics.length];
			preferredRange = new String[metrics.length];

			// Display names and sample info keys differ, for example g_BGNoise reads
			// gNegCtrlSDevBGSubSig and gRepro reads gNonCtrlMedPrcntCVBGSubSig.
			MicroArraySampleInfo DerivativeLR_Spread = (MicroArraySampleInfo) dummyInfo
					.get("DerivativeOfLogRatioSD");
			MicroArraySampleInfo dummyGRed = (MicroArraySampleInfo) dummyInfo
					.get("gNegCtrlSDevBGSubSig");
			MicroArraySampleInfo dummyRRed = (MicroArraySampleInfo) dummyInfo
					.get("rNegCtrlSDevBGSubSig");

			MicroArraySampleInfo g_SignalIntensity = (MicroArraySampleInfo) dummyInfo
					.get("gNonCtrl50PrcntBGSubSig");
			MicroArraySampleInfo r_SignalIntensity = (MicroArraySampleInfo) dummyInfo
					.get("rNonCtrl50PrcntBGSubSig");

			MicroArraySampleInfo restrictionControl = (MicroArraySampleInfo) dummyInfo
					.get("RestrictionControl");

			MicroArraySampleInfo logRatioImbalance = (MicroArraySampleInfo) dummyInfo
					.get("LogRatioImbalance");

			MicroArraySampleInfo anyColorFeatNonUnifOL = (MicroArraySampleInfo) dummyInfo
					.get("AnyColorPrcntFeatNonUnifOL");
			MicroArraySampleInfo isGoodGrid = (MicroArraySampleInfo) dummyInfo.get("IsGoodGrid");
			MicroArraySampleInfo g_Repro = (MicroArraySampleInfo) dummyInfo
					.get("gNonCtrlMedPrcntCVBGSubSig");
			MicroArraySampleInfo r_Repro = (MicroArraySampleInfo) dummyInfo
					.get("rNonCtrlMedPrcntCVBGSubSig");

			// The workspace copy of the array supplies the design name and the StdDevLR and
			// Polarity attributes.
			MicroArray array = WorkSpace.getInstance().getMicroArrays().getMicroArrayByID(
					record.getArrayID());

			String design = array.getDesign().getName();

			for (int i = 0; i < metrics.length; i++)
			{
				String value = null;
				// Names are compared ignoring case; a name that matches no branch keeps value null
				// and is still passed on.
				if (metrics[i].equalsIgnoreCase("IsGoodGrid"))
				{
					if (isGoodGrid != null)
					{
						value = isGoodGrid.value + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("AnyColorPrcntFeatNonUnifOL"))
				{
					if (anyColorFeatNonUnifOL != null)
					{
						value = anyColorFeatNonUnifOL.value + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("gRepro"))
				{
					if (g_Repro != null)
					{
						// The stored value is a percentage and is shown as a fraction, for example
						// "12.5" becomes 0.125.
						value = (Double.parseDouble(g_Repro.value) / 100.0) + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("rRepro"))
				{
					if (r_Repro != null)
					{
						value = (Double.parseDouble(r_Repro.value) / 100.0) + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("g_SignalIntensity"))
				{
					if (g_SignalIntensity != null)
					{
						value = g_SignalIntensity.value + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("r_SignalIntensity"))
				{
					if (r_SignalIntensity != null)
					{
						value = r_SignalIntensity.value + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("DerivativeLR_Spread"))
				{
					if (DerivativeLR_Spread != null)
					{
						value = DerivativeLR_Spread.value + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("DerivativeLR_Spread_Norm"))
				{
					// A live aberration result takes priority; the stored value is used only when
					// there is none, and a stored NaN leaves the row empty.
					if (res != null)
					{
						value = res.getDlrSTDDeviation() + "";
					}
					else if (r != null)
					{
						double v = r.getDerivative_LRSpread_Norm();
						if (!Double.isNaN(v))
						{
							value = v + "";
						}
					}
				}
				else if (metrics[i].equalsIgnoreCase("g_BGNoise"))
				{
					if (dummyGRed != null)
					{
						value = dummyGRed.value + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("r_BGNoise"))
				{
					if (dummyRRed != null)
					{
						value = dummyRRed.value + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("g_Signal2Noise"))
				{
					// Signal to noise is the median signal divided by the negative-control spread,
					// for example 2000 / 40 gives 50.0. A parse failure leaves S2N null, and a
					// zero spread gives Infinity by Double division rather than an exception.
					Double S2N = null;
					if (g_SignalIntensity != null && dummyGRed != null)
					{
						try
						{
							Double g = Double.valueOf(g_SignalIntensity.value);
							Double sd = Double.valueOf(dummyGRed.value);

							S2N = g / sd;
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					if (S2N != null)
					{
						value = S2N + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("r_Signal2Noise"))
				{
					// Same calculation as g_Signal2Noise, using the red channel entries.
					Double S2N = null;
					if (r_SignalIntensity != null && dummyRRed != null)
					{
						try
						{
							Double g = Double.valueOf(r_SignalIntensity.value);
							Double sd = Double.valueOf(dummyRRed.value);

							S2N = g / sd;
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					if (S2N != null)
					{
						value = S2N + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("Reference Correct"))
				{
					// Starts as NaN so that a missing q falls through to the recomputation below.
					float corr = Float.NaN;

					if (q != null)
					{
						corr = q.getReferenceConcordance();
					}

					// A stored concordance of NaN or exactly 0 counts as absent, and the value is
					// then recomputed from the original microarray and the record's normalization.
					if (!Float.isNaN(corr) && corr != 0.0)
					{
						value = corr + "";
					}
					else
					{
						IMicroArray designFile = record.getOriginalMicroArrayInstance();

						value = CytoUtil.getReferenceConcordanceForArray(designFile,
								record.getRecordNormalization()) + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("RestrictionControl"))
				{
					if (restrictionControl != null)
					{
						value = restrictionControl.value + "";

						// A restriction control of -1 marks no measurement, so the row is shown
						// empty.
						if (value.equals("-1"))
						{
							value = null;
						}
					}
				}
				else if (metrics[i].equalsIgnoreCase("LogRatioImbalance"))
				{
					if (logRatioImbalance != null)
					{
						value = logRatioImbalance.value + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("StdDevLR"))
				{
					// Read directly from the array's attributes, with no conversion.
					value = array.getAttribute("StdDevLR");
				}
				else if (metrics[i].equalsIgnoreCase("GC Correction Slope"))
				{
					// When stored metrics exist, their GC slope is used and NaN gives an empty
					// row; without them the slope is computed from the array and the aberration
					// result.
					if (r != null)
					{
						double d = r.getGcCorrectionSlope();
						if (!Double.isNaN(d))
						{
							value = d + "";
						}
					}
					else
					{
						value = CytoUtil.getGCSlopeForArray(array, false, res) + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("SNP Call Rate"))
				{
					// All rows from here down to cnLOH Fraction read q and stay empty when no QC
					// metrics were found by either route.
					if (q != null)
					{
						value = q.getCallRate() + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("Heterozygosity"))
				{
					if (q != null)
					{
						value = q.getProbeHetrozygosity() + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("Separability"))
				{
					if (q != null)
					{
						value = q.getsep() + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("Goodness of Fit (Diploid Region)"))
				{
					if (q != null)
					{
						value = q.getfitError() + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("Goodness of Fit (Aberrant Region)"))
				{
					// Aberrant-region goodness of fit is in neither built-in list, so this row
					// appears only if a configured list names it.
					if (q != null)
					{
						value = q.getFitErrorAbrReg() + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("Call Ambiguity"))
				{
					if (q != null)
					{
						value = q.getfit() + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("Clonal Fraction"))
				{
					if (q != null)
					{
						value = q.getCloneFraction() + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("Call Accuracy"))
				{
					if (q != null)
					{
						value = q.getCallAccuracy() + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("cnLOH Fraction"))
				{
					if (q != null)
					{
						value = q.getLohPercentage() + "";
					}
				}
				else if (metrics[i].equalsIgnoreCase("Dye Flip"))
				{
					// Dye Flip shows the array's Polarity attribute as stored.
					value = array.getAttribute("Polarity");
				}

				// Called for every metric, including those whose value stayed null, so each index
				// from 0 to metrics.length - 1 is processed exactly once.
				setValueAtIndex(i, metrics[i], value, design);
			}
		}

	}
}
