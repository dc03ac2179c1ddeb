/*
 * Runs GC correction for each design of an experiment that has GC percent values for the requested
 * window size. For each array, residuals from a Residual run are trimmed to autosomes when
 * configured, paired with the design's GC percent values, stripped of NaN positions and fitted
 * with a robust regression. The fitted beta is written to the array's record normalization and to
 * persistence through saveGCCorrection, then into the GC metadata through the params object.
 * Arrays whose metadata already show the correction for the current params are skipped. Failures
 * are logged per array or per design and do not end the loop, and the method returns null on every
 * path.
 */
package com.telvizo.snp.gcCorrection.workflow.steps;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.Experiment;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.snp.gcCorrection.GCCorrectionParams;
import com.telvizo.snp.gcCorrection.GCCorrectionUtil;
import com.telvizo.snp.gcCorrection.Residual;
import com.telvizo.snp.gcCorrection.RobustRegression;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.smoothing.workflow.NaNRemoveRefill;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Step that performs GC correction on the arrays of an experiment.
 */

public class GCCorrectionStep implements Step {
	private static final long serialVersionUID = 1000783476L;

	// ** Obtain a suitable logger.
	private static Logger objLogger = Logger.getLogger(GCCorrectionStep.class.getName());

	/**
	 * Takes no experiment, so it does no work and returns null; the overload with an experiment
	 * and a window size does the correction.
	 */
	public Object processStep(Object input) throws CGHException {
		return null;
	}

	/**
	 * Process step for GC correction.
	 *
	 * @param experiment
	 *            experiment object
	 * @param windowSize
	 *            GC window size
	 * @return always null
	 * @throws CGHException
	 *             CGH exception
	 */
	public Object processStep(Experiment experiment, String windowSize) throws CGHException {
		objLogger.debug("Starting GCCorrectionStep.processStep()");

		// A null experiment, or an experiment with no designs, only logs a warning, and the method
		// still returns null.
		if (experiment != null) {
			// The metadata keeps the params object with the array's beta, so each array whose fit is
			// kept gets a new one for the next array.
			GCCorrectionParams objGCCorrectionParams = GCCorrectionUtil.createNewGCCorrectionParams(windowSize);
			// One Residual instance is reused for every array; setData and setResultId are called
			// for each array before calculateAberrations, so its state belongs to the array being
			// processed.
			Residual residual = new Residual(objGCCorrectionParams.getITER(),
				objGCCorrectionParams.getAlphaThreshold(),
				objGCCorrectionParams.getAberThreshold());
			Design[] designs = experiment.getDesigns();

			if (designs != null && designs.length > 0) {
				for (int designsCnt = 0; designsCnt < designs.length; designsCnt++) {
					String [] strAutoSomeChrNames = null,strNonAutoSomeChrNames = null,strChrNames=null;
					try {
						// The chromosome lookups, the window check and the array lookup sit inside
						// the design's try, so a failure in any of them skips only this design and
						// the loop goes on with the next one.
						strAutoSomeChrNames = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(designs[designsCnt], true);
						strNonAutoSomeChrNames = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(designs[designsCnt], false);
						strChrNames = designs[designsCnt].getChrNames();

						// Without GC values for this window size none of the design's arrays can
						// be regressed, so the whole design is skipped before any array work.
						if(!designs[designsCnt].isWindowSizeForGCAvailable(windowSize)) {
							CGHUtil.setProgressMessage(CGHMessages.getMessage(31936), 3);
							objLogger.warn("Design " + designs[designsCnt].getId() + " has no GCPercent value for windowSize " + windowSize + ". Skipping GC step for the design.");
							continue;
						}
						MicroArrayInfo[] microArrayInfoArray = experiment.getArraysForDesign(designs[designsCnt].getId());

						for (int arrayInfoArrayCnt = 0; arrayInfoArrayCnt < microArrayInfoArray.length; arrayInfoArrayCnt++) {
							IMicroArray microarray = microArrayInfoArray[arrayInfoArrayCnt].getArray();
							// Each array is wrapped in a one-element array, so the inner loop runs
							// once per array.
							IMicroArray[] microarrays = new IMicroArray[1];
							microarrays[0] = microarray;

							for(int arrayArrayCnt=0;arrayArrayCnt<microarrays.length;arrayArrayCnt++) {

								// Check whether the correction was already done for
								// the given array
								if(!GCCorrectionUtil.isGCCorrectionApplied(microarrays[arrayArrayCnt], objGCCorrectionParams)){
									WorkSpace objWorkSpace = WorkSpace.getInstance();
									// Workspace keys 30584 and 31749 are set false for the
									// per-array work; the prior value of 31749 is kept so that the
									// finally block can restore it, while 30584 is put back to
									// true.
									objWorkSpace.set(30584, false);
									Boolean initialFivePrime = (Boolean) objWorkSpace.get(31749);
									objWorkSpace.set(31749, false);
									try {
										AberrationResult aberrationResult = new ADTypeAberrationResult();
										aberrationResult.setArrayID(microarrays[arrayArrayCnt].getId());
										aberrationResult.setMicroArray(microarrays[arrayArrayCnt]);
										aberrationResult.setSamples(new String[] {microarrays[arrayArrayCnt].getName() });
										residual.setData(aberrationResult);
										residual.setResultId(aberrationResult.getResultId());
										residual.calculateAberrations(0);
										objWorkSpace.set(CytoWorkspaceKeys.ABERRATION_ID_FOR_REMOVE, aberrationResult.getResultId());

										float[] residualData = null;
										float[] gcPercentValues = null;
										boolean intraArrayFlag = experiment.getExperimentalCondition()
											.isIntraArrayFlag();

										try {
											// A failure here is only printed, and residualData
											// then stays null. The trimming call below then
											// throws, the per-array catch handles it, and the
											// array is skipped with its workspace keys restored.
											residualData = residual.getResidualData(0,
												microarrays[arrayArrayCnt]);
										} catch (Exception exception) {
											exception.printStackTrace();
										}

										// getAutosomalResidualData cuts probes from the end by
										// count. With the autosomal flag, the non-autosomal
										// chromosomes' probes are removed; with the flag off, the
										// empty name list makes it copy the whole array.
										if (objGCCorrectionParams.getAutosomalFlag()) {
											residualData = getAutosomalResidualData(residualData, designs[designsCnt],
												strNonAutoSomeChrNames, intraArrayFlag);
										} else {
											residualData = getAutosomalResidualData(residualData, designs[designsCnt],
												new String[0], intraArrayFlag);
										}

										// Autosomal mode takes GC values only for autosomal
										// chromosomes, matching the trimmed residuals; otherwise
										// every chromosome of the design is used.
										if(gcPercentValues==null || gcPercentValues.length==0) {
											if (objGCCorrectionParams.getAutosomalFlag()) {
												gcPercentValues = mergeAllGCvals(designs[designsCnt], strAutoSomeChrNames, windowSize, intraArrayFlag);
											} else {
												gcPercentValues = mergeAllGCvals(designs[designsCnt], strChrNames, windowSize, intraArrayFlag);
											}
											if(gcPercentValues==null || gcPercentValues.length<=0) {
												objLogger.warn("Design " + designs[designsCnt].getId() + " has no GCPercent value for windowSize " + windowSize + ". Skipping GC step for the design.");
												// This continue leaves only the current array, not
												// the design, and the finally block still restores
												// the workspace keys.
												continue;
											}
										}

										if (objGCCorrectionParams.getUnique()) {
											ArrayList uniqueValues = null;
											// getUniqueData returns a two-element list, with the
											// filtered residuals at index 0 and the matching GC
											// values at index 1; both are replaced together so
											// they stay aligned.
											uniqueValues = SNPUtil.getUniqueData(residualData, gcPercentValues, designs[designsCnt], strAutoSomeChrNames, intraArrayFlag);
											residualData = (float[]) uniqueValues.get(0);
											gcPercentValues = (float[]) uniqueValues.get(1);
										}

										// Residuals and GC values are paired by position, so when
										// the lengths differ the pairing cannot hold and the array
										// is skipped.
										if (residualData.length != gcPercentValues.length) {
											objLogger.error("Mismatch between LogRatios and GCPercent values for array " + microarrays[arrayArrayCnt].getName() + ". Skipping GC step for the array.");
											objLogger.error("residualData size: " + residualData.length + "    gcPercent size: " + gcPercentValues.length);
											continue;
										}

										NaNRemoveRefill objNaNRemoveRefill = new NaNRemoveRefill();
										// NaN positions are taken only from the residuals and
										// removed from both arrays at the same indices, so each
										// residual stays beside its probe's GC value; this depends
										// on the length check above.
										ArrayList alNaNPositions = objNaNRemoveRefill.obtainNaNPositions(residualData);
										float[] leastSquaresResidual = objNaNRemoveRefill.removeNaNPositions(residualData, alNaNPositions, false, null);
										float[] leastSquaresGCPercent = objNaNRemoveRefill.removeNaNPositions(gcPercentValues, alNaNPositions, false, null);

										// regression
										RobustRegression objRobustRegression = new RobustRegression();
										// GC percent values are passed first and residuals second.
										// The convergence threshold, regression type, tune and
										// base regression all come from the params, and entries 0
										// and 1 of the resulting beta are read below.
										objRobustRegression.doRegression(leastSquaresGCPercent, leastSquaresResidual, objGCCorrectionParams.getConvergenceThreshold(), objGCCorrectionParams.getRegressionType(), objGCCorrectionParams.getTune(), objGCCorrectionParams.getBaseRegression());
										float[] beta = objRobustRegression.getParameters();
										// Beta is saved to the record normalization first, then
										// set on the params object, which the metadata save below
										// keeps.
										saveGCCorrection(aberrationResult.getArrayID(), beta);
										objGCCorrectionParams.setBeta(beta);

										objLogger.debug(beta[0] + "  betas " + beta[1]);
										System.out.println(beta[0] + "  betas " + beta[1]);

										GCCorrectionUtil.saveGCCorrectionMetadata(microarrays[arrayArrayCnt],objGCCorrectionParams);
										// Arrays skipped before this point keep using the current
										// params object, because setBeta has not yet been called
										// on it.
										objGCCorrectionParams = GCCorrectionUtil.createNewGCCorrectionParams(windowSize);
										aberrationResult = null;
										objLogger.info("GC Correction completed for array: " + microarrays[arrayArrayCnt].getName());
									} catch (Exception exception) {
										exception.printStackTrace();
									} finally {
										objWorkSpace.set(31749,initialFivePrime);
										objWorkSpace.set(30584, true);
									}
								}else{
									objLogger.info("GC Correction already done for array: " + microarrays[arrayArrayCnt].getName());
								}
							}
						}
					} catch (IncompleteImportException exception) {
						// The design-level catches log the failure and move to the next design;
						// exceptions raised while processing an array are caught per array and do
						// not reach these catches.
						objLogger.error("GC correction failed for design: " + designs[designsCnt].getName());
						objLogger.error(new CGHException(1000, exception));
						continue;
					} catch (Exception exception) {
						objLogger.error("GC correction failed for design: " + designs[designsCnt].getName());
						objLogger.error(new CGHException(1000, exception));
						continue;
					}
				}
			} else {
				objLogger.warn("Experiment does not contain any design to run GC correction");
			}
		} else {
			objLogger.warn("Experiment object is NULL cannot run GC correction");
		}
		objLogger.debug("Finished GCCorrectionStep.processStep()");
		return null;
	}

	/**
	 * Method to obtain autosomal values
	 *
	 * @param residualData
	 *            residual data
	 * @param nonAutoSomeChrNames
	 *            nonautosome name
	 * @param intraArrayFlag
	 *            intra array flag
	 * @return residual data
	 */
	private float[] getAutosomalResidualData(float[] residualData, Design design, String[] nonAutoSomeChrNames, boolean intraArrayFlag) {
		// Subtracts the probe counts of the listed chromosomes from the residual length and copies
		// that many leading values, which assumes those chromosomes' probes sit at the end of the
		// array. Example: 1000 residuals with non-autosomal chromosomes of 40 and 10 probes keep
		// the first 950, and an empty name list copies all 1000. A null residual array, or counts
		// larger than its length, make it throw.
		float[] autoSomeChrValues = null;
		int noOfAutosomeProbes = 0;
		int totalProbes = residualData.length;

		for (int chromCnt = 0; chromCnt < nonAutoSomeChrNames.length; chromCnt++) {
			noOfAutosomeProbes = noOfAutosomeProbes + design.getNoOfProbesInChromosome(nonAutoSomeChrNames[chromCnt], intraArrayFlag);
		}

		autoSomeChrValues = new float[totalProbes - noOfAutosomeProbes];
		System.arraycopy (residualData, 0, autoSomeChrValues, 0, autoSomeChrValues.length);
		return autoSomeChrValues;
	}

	/**
	 * Method to merge GC values
	 *
	 * @param design
	 *            design
	 * @param chrnames
	 *            chr_names
	 * @param windowSize
	 *            window size
	 * @param intraArrayFlag
	 *            intra array flag
	 * @return gc values in a float array
	 */
	private float[] mergeAllGCvals(Design design, String[] chrnames, String windowSize, boolean intraArrayFlag) {
		// Any null argument yields null, which the caller treats like an empty result and so skips
		// the array.
		if (chrnames==null || design==null || windowSize==null) {
			return null;
		}
		return CGHUtil.arrayListToFloatArray(design.getGCPercentValue(windowSize, chrnames, intraArrayFlag));
	}

	/**
	 * Gets the residual data for the chromosome name being passed.
	 *
	 * @param residualData
	 *            - data of residuals for all probes in all chromosomes
	 * @param design
	 *            - design object
	 * @param chromosomeName
	 *            - chromosome name for which residuals need to be found
	 * @param intraArrayFlag
	 *            - true for intra array design
	 * @return - float containing residuals for the passed chromosome
	 */
	public float[] getResidualForChr(float[] residualData, Design design, String chromosomeName, boolean intraArrayFlag) {
		// Finds the chromosome's slice by summing the probe counts of the design's chromosomes in
		// order until a case-insensitive name match. Example: chr1 with 100 probes, chr2 with 80
		// and chr3 with 50, with chromosomeName "chr2", give start 100, end 180 and 80 values.
		int startIndex = 0;
		int endIndex = 0;
		String[] chrNames = null;

		try {
			chrNames = design.getChrNames();
		} catch (CGHException cghException) {
			cghException.printStackTrace();
		} catch (IncompleteImportException ie) {
			ie.printStackTrace();
		}
		if (chrNames != null) {
			for (int arrCntr = 0; arrCntr < chrNames.length; arrCntr++) {
				if (chromosomeName.equalsIgnoreCase(chrNames[arrCntr])) {
					endIndex = startIndex + design.getNoOfProbesInChromosome(chrNames[arrCntr], intraArrayFlag);
					break;
				}
				startIndex = startIndex + design.getNoOfProbesInChromosome(chrNames[arrCntr],intraArrayFlag);
			}
		}
		// If no name matches, endIndex stays 0 while startIndex holds the total, so the length is
		// negative and array creation throws NegativeArraySizeException.
		float[] chrData = new float[endIndex - startIndex];
		System.arraycopy(residualData, startIndex, chrData, 0, chrData.length);
		return chrData;
	}

	private void saveGCCorrection(String aberrationResultId, float[] beta) throws CGHException {
		// processStep passes the array ID here, not a result ID, and the window size is read from
		// workspace key 30585 rather than from the window size of the run.
		AberrationResult aberrationResult = (AberrationResult) CytoUtil.getCurrentAberrationResultByMicroArray(aberrationResultId);
		RecordNormalization recordNormalization = aberrationResult.getRecordNormalization();
		recordNormalization.setGcParamsBetaValues(beta);
		recordNormalization.setGCWindowSize((String) WorkSpace.getInstance().get(30585));
		aberrationResult.saveRecordNormalization(recordNormalization);
		// Beta is stored twice: once in the record normalization and once as the "GC Correction"
		// value of the aberration result in persistence.
		PersistenceManager.getReference().setValue("AberrationResult", aberrationResult.getResultId(), "GC Correction", beta, null);
	}

}
