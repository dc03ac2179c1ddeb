/*
 * Computes absolute copy-number models for each selected array in the workspace's SNP workflow. It
 * first empties every design cache of the selected experiment and clears a workspace status entry.
 * Then, for each wrapper array with a known genotype reference, it finds or creates the array's
 * ADTypeAberrationResult and its SNPResult. An existing SNPResult is recomputed, and its success
 * is recorded in a per-array map. A new one gets version settings from the experiment context.
 * Unless the computation is already done, a PloidyCNAssignerCancer is fitted on smoothed log
 * ratios, with sex inferred from green-channel signal. Its Gaussians and the assigner are stored
 * on the SNPResult, and the status map is written back to the workspace.
 */
package com.telvizo.snp.copynumber.workflow.steps;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.Experiment;
import com.telvizo.cgh.dal.entity.ExperimentalConditionCGH;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.dna.result.AbstractResults;
import com.telvizo.dna.result.Statistics;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.workflow.AbsoluteCNUtil;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.smoothing.workflow.NaNRemoveRefill;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class AbsoluteCN_ComputeStep implements Step {
    private static final long serialVersionUID = 242485061430415616L;
    private static Logger objLogger = Logger.getLogger(AbsoluteCN_ComputeStep.class.getName());

    @Override
    public Object processStep(Object results) throws CGHException {
        // Only the array-based overload below does work; this one returns null for any input.
        return null;
    }

    @Override
    public AbstractResults processStep(MicroArrayInfo[] arrays, AbstractResults aberrationResultList) throws CGHException {
        objLogger.debug("Starting AbsoluteCN_ComputeStep.processStep()");
        // With a null or empty array list nothing is touched, and the incoming result list is
        // returned as is.
        if (arrays != null && arrays.length > 0) {
            WorkSpace ws = WorkSpace.getInstance();
            IMicroArray array;
            Experiment experiment = ws.getSelectedExperiment();
            if (experiment != null) {
                Design listOfDesigns[] = experiment.getDesigns();
                if (listOfDesigns != null) {
                    // Emptying each design cache before the loop makes later per-array reads load
                    // fresh design data rather than cached values.
                    for (int i = 0; i < listOfDesigns.length; i++) {
                        Design design = listOfDesigns[i];
                        design.emptyCache();
                    }
                }
            }
            // The entry is cleared before any array is processed and replaced by the filled map
            // after the loop, so readers never see a map from an earlier run.
            ws.set(31712, null);//first reset the analysis status map
            // Maps array id to the Boolean outcome of an SNP recompute; only arrays that took the
            // reuse branch below get an entry.
            HashMap map = new HashMap();
            String genotypeReferenceID = null;

            // Each iteration runs inside its own try block, so a failure on one array is logged
            // and the loop moves on to the next.
            for (int index = 0; index < arrays.length; index++) {
                try {
                    array = arrays[index].getArray();

                    // Arrays that are not IMicroArrayWrapper instances are logged and skipped; the
                    // cast to MicroArrayBase below relies on this check having passed.
                    if (!(array instanceof IMicroArrayWrapper)) {
                        objLogger.warn("AbsoluteCN_Compute can't be run on normal array" + array.getName());
                        continue;
                    }

                    ((MicroArrayBase) array).clearCache();

                    //get the genotype reference for the microarray
                    genotypeReferenceID = array.getGenotypeReferenceName();
                    GenotypeReference genotypeRef = ws.getGenotypeReferences().getGenotypeReference(genotypeReferenceID);
                    // Without a genotype reference the array gets a user-facing progress message
                    // and is skipped, so it receives no result objects in this run.
                    if (genotypeRef == null) {
                        objLogger.error("GenotypeReference with name " + genotypeReferenceID + " was not found");
                        CGHUtil.setProgressMessage(array.getName() + " array does not have a valid genotype reference associated. SNP analysis will not run for this array.", 3);
                        continue;
                    }

                    // The result list is keyed by array id; when nothing is stored yet, a new
                    // ADTypeAberrationResult is created and added, so the returned list holds one
                    // for every array that gets this far.
                    AberrationResult aberrationResultADtyp = (AberrationResult) aberrationResultList.getResultById(array.getId());

                    if (aberrationResultADtyp == null) {
                        aberrationResultADtyp = new ADTypeAberrationResult();
                        aberrationResultADtyp.setArrayID(array.getId());
                        aberrationResultList.addResult(aberrationResultADtyp);
                    }

                    SNPResult snpResultAD = aberrationResultADtyp.getSnpResult();
                    RecordNormalization rToUse = CytoUtil.getRecordNormalizationForMicroArray();

                    // An SNPResult counts as reusable only if its id ends with the aberration
                    // result id, which matches the "SNP#" plus id naming used when one is created
                    // below.
                    if (snpResultAD != null && (snpResultAD.getResultId().endsWith(aberrationResultADtyp.getResultId()))) {
                        // The previous genotype reference id is captured before it is overwritten,
                        // so the recompute can compare the old reference with the new one.
                        String oldGenRefId = snpResultAD.getGenotypeReferenceId();
                        snpResultAD.setCurrentASCNVersion();

                        snpResultAD.setGenotypeReferenceId(genotypeRef.getId());


                        Object obj = ws.get(30590);

                        // The workspace value is unboxed and compared with true; the same test
                        // also supplies the LOH argument of the recompute call.
                        if ((obj != null) && ((Boolean) obj == true)) {
                            snpResultAD.setCurrentLOHVersion();
                        }

                        boolean isSNPAnalysisSuccess = SNPUtil.recumputeSNPAnalysis(ws.getSelectedExperiment(), snpResultAD, false, ((obj != null) && ((Boolean) obj == true)), oldGenRefId);
                        map.put(array.getId(), isSNPAnalysisSuccess);
                        // A failed recompute skips the absolute CN computation for this array; the
                        // failure is still recorded in the map above.
                        if (!isSNPAnalysisSuccess) {
                            continue;
                        }
                    }

                    // This is the negation of the reuse test, so a fresh SNPResult is built when
                    // there is none or it belongs to another result. For example, aberration id
                    // "A7" gives "SNP#A7", which passes the endsWith test on the next run.
                    if (snpResultAD == null || !(snpResultAD.getResultId().endsWith(aberrationResultADtyp.getResultId()))) {
                        snpResultAD = new SNPResult("SNP#" + aberrationResultADtyp.getResultId());
                        snpResultAD.setArrayID(array.getId());
                        snpResultAD.setDesignId(array.getDesignIdentifier());
                        snpResultAD.setGenotypeReferenceId(genotypeRef.getId());
                        snpResultAD.setCombinedArray(aberrationResultADtyp.isCombinedArray());

                        //deal with the experiment/context change
                        Integer applicationId = (Integer) ws.get(21185);
                        // With no selected experiment the context name stays null and the version
                        // setup below is skipped; the Integer from the workspace is unboxed here.
                        String selectedContextNmFoSNP = (experiment == null) ? null :
                                experiment.getExperimentResultList().getSelectedResultInContext(CGHUtil.getApplicationContextName(applicationId.intValue()));

                        if (selectedContextNmFoSNP != null) {
                            ExperimentalConditionCGH expSNP = (ExperimentalConditionCGH) experiment.getExperimentResultList().getExperimentalCondition(selectedContextNmFoSNP);
                            boolean expVaritionLinkedPref = false;
                            Object obj = ws.get(30590);

                            if ((obj != null) && ((Boolean) obj == true)) {
                                expVaritionLinkedPref = true;
                            }

                            boolean existFiltersAreConsistent = SNPUtil.checkExperimentCondition(expSNP,
                                    expVaritionLinkedPref, false, false);

                            // A version of -1 is treated as unset and is first assigned; the
                            // actual version is then copied from the current one, for ASCN always
                            // and for LOH only when the flag is on.
                            if (existFiltersAreConsistent) {
                                if (snpResultAD.getCurrentASCNVersion() == -1)
                                    snpResultAD.setCurrentASCNVersion();
                                snpResultAD.setActualASCNVersion(snpResultAD.getCurrentASCNVersion());
                                if (expVaritionLinkedPref) {
                                    if (snpResultAD.getCurrentLOHVersion() == -1)
                                        snpResultAD.setCurrentLOHVersion();
                                    snpResultAD.setActualLOHVersion(snpResultAD.getCurrentLOHVersion());
                                }
                            }

                        }
                        aberrationResultADtyp.setSnpResult(snpResultAD);
                    }
                    // The derivative-log-ratio standard deviation for the workspace's experimental
                    // condition is passed to every smoothing call below.
                    float dlrCorrectedStdDev = array.getStats(WorkSpace.getInstance().getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue();


                    // Arrays whose absolute CN is already computed for this aberration result are
                    // only logged, so re-running the step does not refit the model.
                    if (!AbsoluteCNUtil.isAbsCNcomputationDoneForArray(array, aberrationResultADtyp)) {
                        objLogger.info("AbsCN computation started for array: " + array.getName());

                        PloidyCNAssignerCancer cA = new PloidyCNAssignerCancer(PloidyCNAssignerCancer.REF_CORRECT, PloidyCNAssignerCancer.MAX_ITERATIONS, 0.7f);
                        // With useallChr false, the model is later fitted on the autosomal data
                        // alone; the merged array that includes non-autosomal chromosomes feeds
                        // only the other branch.
                        cA.useallChr = false;

                        String[] autosomalChr = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(array.getDesign(), true);
                        // Slot 0 holds autosomal smoothed log ratios with NaNs removed, slot 1
                        // holds chrX and slot 2 holds another non-autosomal chromosome.
                        float smoothedAuto[] = NaNRemoveRefill.onlyRemoveNaNs(array.getSmoothedLogRatio(autosomalChr, dlrCorrectedStdDev, rToUse));

                        String[] nonAutosomalChr = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(array.getDesign(), false);

                        float[][] smoothData = new float[3][];

                        smoothData[0] = smoothedAuto;

                        //detect the gender from the green channel comparision
                        for (String nonAuto : nonAutosomalChr) {
                            if (nonAuto.equalsIgnoreCase("chrX")) {

                                float smoothX[] = NaNRemoveRefill.onlyRemoveNaNs(array.getSmoothedLogRatio(nonAuto, dlrCorrectedStdDev, rToUse));

                                float medianX = FinderUtils.calcMedian(smoothX);
                                // offsetX is zero whenever medianX is at least -0.2. For medianX =
                                // -0.5 the offset clamps to -0.2 and the numerator is -0.3 before
                                // division by REF_CORRECT.
                                float offset = Math.max(medianX, -0.2f);
                                float offsetX = (medianX - offset) / IAssigner.REF_CORRECT;

                                smoothData[1] = smoothX;


                                float autoAllGreen[][] = new float[autosomalChr.length][];

                                for (int i = 0; i < autosomalChr.length; i++) {
                                    autoAllGreen[i] = array.getGreenSignalValue(autosomalChr[i], rToUse);
                                }
                                float[] autoGreenMerged = CGHUtil.merge2DTo1D(autoAllGreen);
                                float[] greenChrX = array.getGreenSignalValue(nonAuto, rToUse);
                                float median = FinderUtils.calcMedian(autoGreenMerged);
                                double autoLog2 = FinderUtils.log2(median);
                                float median_greenChrX = FinderUtils.calcMedian(greenChrX);
                                // gRatio compares chrX green intensity with the autosomal median
                                // on a log2 scale. At -0.8 the sample is set male. At 0.1 it is
                                // set male only if the genotype reference says male. Any other
                                // case takes the final branch.
                                double gRatio = FinderUtils.log2(median_greenChrX) - autoLog2;

                                if (gRatio < -0.5) {
                                    cA.setMaleSample(true);
                                    smoothData[1] = smoothX;

                                } else if (gRatio >= -0.5 && gRatio <= 0.5 && genotypeRef.isGenderMale()) {
                                    //we need trust the metadata

                                    if (genotypeRef.isGenderMale()) {
                                        cA.setMaleSample(true);
                                    }
                                    smoothData[1] = smoothX;


                                } else {

                                    // smoothData[1] already references smoothX from above, so if
                                    // this call changes the array in place, the change reaches the
                                    // merged data too.
                                    FinderUtils.scalarSubtract(smoothX, IAssigner.REF_CORRECT);
                                }
                            } else {

                                float smoothChrX[] = NaNRemoveRefill.onlyRemoveNaNs(array.getSmoothedLogRatio(nonAuto, dlrCorrectedStdDev, rToUse));  //TODO check for median of non-auto to subtract for ChrX
                                // Each non-chrX, non-autosomal chromosome overwrites slot 2, so
                                // only the last one in nonAutosomalChr remains there.
                                smoothData[2] = smoothChrX;
                            }
                        }


                        float[] smoothAll = CGHUtil.merge2DTo1D(smoothData);


                        if (cA.useallChr) {
                            cA.compute(smoothAll, IAssigner.MAX_NUM_PEAKS, IAssigner.MAX_PEAKFINDER_ITERATIONS, IAssigner.CLONE_LIMIT);

                        } else {
                            cA.compute(smoothedAuto, IAssigner.MAX_NUM_PEAKS, IAssigner.MAX_PEAKFINDER_ITERATIONS, IAssigner.CLONE_LIMIT);

                        }

                        // Both the fitted Gaussians, under the key "cgh", and the assigner are
                        // attached to the SNPResult held by the aberration result.
                        snpResultAD.set_GAUSS_PARAM("cgh", cA.getGaussians());
                        snpResultAD.setCNAssigner(cA);


                        objLogger.info("AbsCN computation completed for array: " + array.getName());
                    } else {
                        objLogger.info("Absolute CN Computation is done for array " + array.getName());
                    }

                } catch (Exception e) {
                    objLogger.error("Array AbsoluteCN_ComputeStep failed for array: " + arrays[index].getName());
                    objLogger.error(new CGHException(1000, e));
                    e.printStackTrace();
                } catch (Throwable e) {
                    objLogger.error("Array AbsoluteCN_ComputeStep failed for array: " + arrays[index].getName());
                    objLogger.error(new CGHException(1000, e));
                    e.printStackTrace();
                }
            }//for each array
            // The map written here holds entries only for arrays that reached the recompute
            // branch; arrays given a new SNPResult or skipped early do not appear.
            ws.set(31712, map);
            objLogger.debug("Finished AbsoluteCN_ComputeStep.processStep()");
        }
        return aberrationResultList;
    }
}
