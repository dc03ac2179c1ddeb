/*
 * Computes per-probe absolute copy number for the chromosomes of each array in a batch and stores
 * it, with QC metrics and the copy-number assigner, in each array's SNPResult. processStep walks
 * the arrays and uses workspace flags and a per-array peak-change list to decide whether to reuse
 * the stored PloidyCNAssignerCancer or fit a new one. AberrationResults.statsType then selects
 * per-probe assignment (assign_4_Array_Autosomes) or region assignment
 * (assignRegions_4_Array_Autosomes). The region path builds its segments with getIntervalList_new.
 * A map of array id to peak-changed flag is read from workspace key 31712 and written back there
 * after the loop.
 */
package com.telvizo.snp.copynumber.workflow.steps;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.GenomeBuild;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.util.MathUtil;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.dna.result.AbstractResults;
import com.telvizo.dna.result.Statistics;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.labs.cgh.analysis.AberrantInterval;
import com.telvizo.labs.cgh.analysis.AnalysisException;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.reassign.PeakChangedInfo;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPQCmetrics;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.smoothing.workflow.NaNRemoveRefill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Step that fills absolute copy number into existing SNP results; it keeps no per-run state of its
 * own beyond the workspace handle.
 */
public class AbsoluteCN_Chr_Autosomes
implements Step {
    private static final long serialVersionUID = -3675201576343415849L;
    private static Logger objLogger;
    /**
     * Captured once in the constructor; every workspace read and write in this class goes through
     * it.
     */
    WorkSpace ws;

    static {
        objLogger = Logger.getLogger(AbsoluteCN_Chr_Autosomes.class.getName());
    }

    public AbsoluteCN_Chr_Autosomes() {
        this.ws = WorkSpace.getInstance();
    }

    /**
     * The single-argument overload does no work and returns null; callers must use the
     * array/results overload.
     */
    public Object processStep(Object obj) throws CGHException {
        return null;
    }

    /**
     * Returns the same results object it was given, with an ADTypeAberrationResult added for any
     * array that had none. With null or empty arrays it returns results unchanged and leaves
     * workspace key 31712 alone.
     */
    public AbstractResults processStep(MicroArrayInfo[] arrays, AbstractResults results) throws CGHException {
        objLogger.debug("Starting AbsoluteCN_Chr_Autosomes.processStep()");
        if (arrays != null && arrays.length > 0) {
            boolean useCache = false;
            // Workspace key 31749 holds a Boolean that turns cache reuse on; when absent, reuse is
            // off.
            Object objCache = this.ws.get(31749);
            if (objCache != null) {
                useCache = (Boolean)objCache;
            }
            HashMap peakChangeMap = null;
            // Without reuse, the stored peak-change map is cleared so its old entries cannot make
            // arrays skip; with reuse it is read back, and a missing map becomes an empty one
            // below.
            if (!useCache) {
                this.ws.set(31712, null);
            } else {
                peakChangeMap = (HashMap)this.ws.get(31712);
            }
            if (peakChangeMap == null) {
                peakChangeMap = new HashMap();
            }
            ArrayList peakChangeList = null;
            // The peak-change list is read by array position, so when present it needs at least as
            // many entries as arrays, in the same order.
            Object objRecalculate = this.ws.get(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO);
            if (objRecalculate != null) {
                peakChangeList = (ArrayList)objRecalculate;
            }
            for (int i = 0; i < arrays.length; ++i) {
                IMicroArray array = arrays[i].getArray();
                // A fresh RecordNormalization per array; only a Float under the manual-step key
                // overrides its diploid centralization correction, and any other type is ignored.
                RecordNormalization recordNormalization = CytoUtil.getRecordNormalizationForMicroArray();
                Object objDC = this.ws.get(CytoWorkspaceKeys.DIPLOID_CORRECTION_FOR_MANUAL_STEP);
                if (objDC != null && objDC instanceof Float) {
                    recordNormalization.setDiploidCentralizationCorrection((Float)objDC);
                }
                // The log-ratio spread for the current experimental condition; it is handed to the
                // assigner and to the log-ratio smoothing.
                float dlrs = array.getStats(WorkSpace.getInstance().getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue();
                try {
                    GenotypeReference genotypeReference = this.ws.getGenotypeReferences().getGenotypeReference(array.getGenotypeReferenceName());
                    // microArrayCheck logs its own reason, so a rejected array is skipped here
                    // with nothing more reported.
                    if (!this.microArrayCheck(array, genotypeReference)) continue;
                    boolean aruploidicChr = false;
                    // With a peak-change list, an unchanged array is recorded as false and
                    // skipped; a changed one is recorded as true and forces reuse of its stored
                    // assigner.
                    if (peakChangeList != null) {
                        PeakChangedInfo peakChangeInfo = (PeakChangedInfo)peakChangeList.get(i);
                        if (!peakChangeInfo.isChange()) {
                            peakChangeMap.put(array.getId(), false);
                            continue;
                        }
                        aruploidicChr = true;
                        peakChangeMap.put(array.getId(), true);
                    }
                    // Arrays with no result yet get an empty ADTypeAberrationResult registered
                    // under their id before their SNP result is read.
                    AberrationResult aResult0 = (AberrationResult)results.getResultById(array.getId());
                    if (aResult0 == null) {
                        ADTypeAberrationResult aResult1 = new ADTypeAberrationResult();
                        aResult1.setArrayID(array.getId());
                        aResult0 = aResult1;
                        results.addResult(aResult0);
                    }
                    SNPResult snpResult = aResult0.getSnpResult();
                    boolean isPeakAssigned = false;
                    // The cast throws if the stored assigner is another type, and any exception
                    // here, including a null assigner reaching arePeaksAssignedCN in the reuse
                    // branch, falls to the catch, which marks peaks unassigned and rebuilds the
                    // SNP result.
                    try {
                        PloidyCNAssignerCancer temp = (PloidyCNAssignerCancer)snpResult.getCNAssigner();
                        if (!aruploidicChr) {
                            // Without reuse, checkSNPResult decides whether the array needs work;
                            // a null result means it does not and the array is skipped.
                            if (!useCache) {
                                snpResult = SNPUtil.checkSNPResult(snpResult, aResult0, genotypeReference, peakChangeMap, array);
                                if (snpResult == null) {
                                    objLogger.debug("Do not recompute snp result for array :" + array.getName());
                                    continue;
                                }
                                temp = (PloidyCNAssignerCancer)snpResult.getCNAssigner();
                                if (temp == null) {
                                    isPeakAssigned = false;
                                } else {
                                    isPeakAssigned = temp.arePeaksAssignedCN();
                                }
                            } else {
                                // With reuse, an array whose map entry is false is skipped; an
                                // array with no entry goes on.
                                Boolean isPeakChanged = (Boolean)peakChangeMap.get(array.getId());
                                if (isPeakChanged != null && !isPeakChanged.booleanValue()) continue;
                                isPeakAssigned = temp.arePeaksAssignedCN();
                            }
                        } else if (temp != null) {
                            isPeakAssigned = true;
                        }
                    }
                    catch (Exception e) {
                        isPeakAssigned = false;
                        snpResult = SNPUtil.checkSNPResult(snpResult, aResult0, genotypeReference, peakChangeMap, array);
                    }
                    // Stored even when null, so a failed rebuild in the catch leaves the result
                    // without an SNP result before the array is skipped.
                    aResult0.setSnpResult(snpResult);
                    if (snpResult == null) continue;
                    if (!isPeakAssigned) {
                        objLogger.debug("Starting computation for array " + array.getName());
                        // No usable assigner: a new one is built from the class's default
                        // constants, fitted by compute_4_Array_Autosomes, and its Gaussians and
                        // fit diagnosis are saved under the "cgh" key before assignment.
                        PloidyCNAssignerCancer lCNAssigner = new PloidyCNAssignerCancer(PloidyCNAssignerCancer.REF_CORRECT, PloidyCNAssignerCancer.MAX_ITERATIONS, PloidyCNAssignerCancer.MIN_ANEUPLOID_FRAC);
                        lCNAssigner.setDLRS(dlrs);
                        objLogger.debug("starting TCN_Autosomes_Compute");
                        SNPUtil.compute_4_Array_Autosomes(lCNAssigner, snpResult, array, genotypeReference, dlrs);
                        snpResult.set_GAUSS_PARAM("cgh", lCNAssigner.getGaussians());
                        snpResult.setCGHFit(lCNAssigner.diagnose());
                        // statsType "0" or "4" selects per-probe assignment; any other value
                        // selects region assignment.
                        boolean isOldMethod = "0".equals(AberrationResults.statsType) || "4".equals(AberrationResults.statsType);
                        if (isOldMethod) {
                            objLogger.debug("starting TCN_Autosomes_Assign");
                            this.assign_4_Array_Autosomes(lCNAssigner, snpResult, array, genotypeReference, dlrs, recordNormalization);
                        } else {
                            objLogger.debug("starting TCN_Autosomes_Region_Assign");
                            this.assignRegions_4_Array_Autosomes(lCNAssigner, snpResult, array, genotypeReference, aResult0, recordNormalization);
                        }
                        objLogger.debug("Finished computation for array " + array.getName());
                    } else {
                        // Reused assigner: only the spread is updated and no refit happens; the
                        // Gaussians and diagnosis are re-saved from the existing fit.
                        PloidyCNAssignerCancer temp = (PloidyCNAssignerCancer)snpResult.getCNAssigner();
                        temp.setDLRS(dlrs);
                        snpResult.set_GAUSS_PARAM("cgh", temp.getGaussians());
                        snpResult.setCGHFit(temp.diagnose());
                        boolean isOldMethod = "0".equals(AberrationResults.statsType) || "4".equals(AberrationResults.statsType);
                        if (isOldMethod) {
                            objLogger.debug("starting TCN_Autosomes_Assign");
                            this.assign_4_Array_Autosomes(temp, snpResult, array, genotypeReference, dlrs, recordNormalization);
                        } else {
                            objLogger.debug("starting TCN_Autosomes_Region_Assign");
                            this.assignRegions_4_Array_Autosomes(temp, snpResult, array, genotypeReference, aResult0, recordNormalization);
                        }
                        objLogger.debug("Finished computation for array " + array.getName());
                    }
                }
                catch (Throwable t) {
                    objLogger.error("Array AbsoluteCN_Chr_Autosomes failed for array: " + array.getName());
                    objLogger.error(new CGHException(1000, t));
                    t.printStackTrace();
                }
            }
            // Written after the loop, so entries added for arrays that later failed are kept too.
            this.ws.set(31712, peakChangeMap);
        }
        objLogger.debug("Finished AbsoluteCN_Chr_Autosomes.processStep()");
        return results;
    }

    /**
     * Does nothing unless the assigner exists and has assigned copy numbers to its peaks. For each
     * autosome it turns smoothed log ratios into one copy-number value per probe, fitting only the
     * finite values and putting removed positions back, so the output length matches the input. It
     * then saves QC metrics and the assigner for later reuse.
     */
    private void assign_4_Array_Autosomes(PloidyCNAssignerCancer lCNAssigner, SNPResult snpResult, IMicroArray array, GenotypeReference genRef, float dlrs, RecordNormalization recordNormalization) {
        try {
            String[] arrautoChroms;
            if (lCNAssigner != null && lCNAssigner.arePeaksAssignedCN()) {
                arrautoChroms = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(array.getDesign(), true);
                for (String chrName : arrautoChroms) {
                    float[] absCN;
                    // The clone gives the NaN helpers their own copy to work on instead of the
                    // array getSmoothedLogRatio returned.
                    float[] lr = array.getSmoothedLogRatio(chrName, dlrs, recordNormalization).clone();
                    // An empty chromosome gets an empty result; one with fewer than five values is
                    // set wholly to 2.0.
                    if (lr == null || lr.length == 0) {
                        absCN = new float[]{};
                    } else if (lr.length < 5) {
                        // too few probes: default to diploid
                        absCN = new float[lr.length];
                        for (int i = 0; i < lr.length; ++i) {
                            absCN[i] = 2.0f;
                        }
                    } else {
                        NaNRemoveRefill aNaNRemoveRefill = new NaNRemoveRefill();
                        ArrayList<Integer> lostIndices = aNaNRemoveRefill.obtainNaNPositions(lr);
                        float[] newlr = aNaNRemoveRefill.removeNaNPositions(lr, lostIndices, false, null);
                        // Fewer than five finite values also defaults to 2.0 at full length: for 8
                        // values with 4 NaN, newlr has 4, refill restores 8, and all 8 become 2.0.
                        if (newlr.length < 5) {
                            float[] refillNaN = aNaNRemoveRefill.refillNaNAtPositions(newlr, lostIndices, null);
                            absCN = new float[refillNaN.length];
                            for (int i = 0; i < refillNaN.length; ++i) {
                                absCN[i] = 2.0f;
                            }
                        } else {
                            // The assigner's output for the finite values is combined with the
                            // peak copy numbers into one expected value per value, and the refill
                            // reinserts entries at the NaN positions.
                            float[][] abcn = lCNAssigner.assignCNforAutosomes(newlr);
                            float[] ex = SNPUtil.findExpectationValue(abcn, lCNAssigner.getPeakCNs());
                            absCN = aNaNRemoveRefill.refillNaNAtPositions(ex, lostIndices, null);
                        }
                    }
                    snpResult.set_AbsCN_Autosomes(absCN, chrName);
                }
                SNPQCmetrics qcMetrics = new SNPQCmetrics();
                qcMetrics.setNetLRSlope(lCNAssigner.getNetLRSlope());
                try {
                    double refConc = CytoUtil.getReferenceConcordanceForArray(array, recordNormalization);
                    qcMetrics.setReferenceConcordance((float)refConc);
                    System.out.println("reference concordance: " + (float)refConc);
                }
                catch (Exception exc) {
                    // reference concordance stays unset on failure
                }
                snpResult.setQcMetrics(qcMetrics);
                // Saving the assigner here is what processStep later reads back through
                // getCNAssigner when it reuses a fit.
                snpResult.setCNAssigner(lCNAssigner);
            }
        }
        catch (Exception t) {
            objLogger.error("Array AbsoluteCN_Chr_Autosomes failed for array: " + array.getName());
            objLogger.error(new CGHException(1000, t));
            t.printStackTrace();
        }
    }

    /**
     * Covers every chromosome in the design. Intervals from getIntervalList_new are concatenated
     * in design order, copy numbers are assigned to all regions at once, the results are grouped
     * back by chromosome, and each chromosome's probes are filled from its regions over a default
     * of 2.0. Saves QC metrics and the assigner as the per-probe path does.
     */
    private void assignRegions_4_Array_Autosomes(PloidyCNAssignerCancer lCNAssigner, SNPResult snpResult, IMicroArray array, GenotypeReference genRef, AberrationResult aberResult, RecordNormalization recordNormalization) {
        try {
            String[] chroms = array.getDesign().getChrNames();
            // SNP_RESET_CN defaults to false; then every interval's cn is reset to -1 below, so
            // the assigner receives all regions as unassigned, while true keeps 2.0 on
            // non-aberrant filler intervals.
            boolean recenterDiploidPeak = SNPConfig.getProperty("SNP_RESET_CN", false);
            int tot_NoOfProbes = 0;
            ArrayList<Interval> intervalList = new ArrayList<Interval>();
            LinkedHashMap<String, List<Interval>> chr2intervals = new LinkedHashMap<String, List<Interval>>();
            for (String element : chroms) {
                chr2intervals.put(element, new ArrayList<Interval>());
                AberrantInterval[] intervalsPerChromosome = this.getIntervalList_new(element, array, aberResult, lCNAssigner.getPeak2correction(), recenterDiploidPeak, recordNormalization);
                for (AberrantInterval aberrantInterval : intervalsPerChromosome) {
                    if (!recenterDiploidPeak) {
                        aberrantInterval.cn = -1.0f;
                    }
                    intervalList.add(aberrantInterval);
                }
                // intervalList accumulates over all chromosomes, so once any chromosome has
                // produced an interval this test passes for every later one and its probes are
                // counted.
                if (intervalList == null || intervalList.size() <= 0) continue;
                tot_NoOfProbes += array.getDesign().getNoOfProbesInChromosome(element, recordNormalization.isReplicateOn());
            }
            List<Interval> peakCN = lCNAssigner.assignCNforRegions(intervalList, tot_NoOfProbes);
            List<Interval> newIntervalList = Collections.unmodifiableList(peakCN);
            String[] chrNamesFromGenomeBuild = GenomeBuild.getAllChromosomes(this.ws.getBuidName());
            // group the assigned regions by chromosome name
            for (Interval interval : newIntervalList) {
                List<Interval> chrIntervalList = new ArrayList<Interval>();
                // interval.chr is the zero-based index that getIntervalList_new derived from
                // getChrAsInt, so the genome build's chromosome list must follow the same
                // numbering for this lookup to find the right name.
                String chr = chrNamesFromGenomeBuild[interval.chr];
                chrIntervalList = chr2intervals.get(chr);
                chrIntervalList.add(interval);
                chr2intervals.put(chr, chrIntervalList);
            }
            int totalNoRegions = 0;
            for (String element : chroms) {
                int noOfCNprobes = array.getDesign().getNoOfProbesInChromosome(element, recordNormalization.isReplicateOn());
                List<Interval> newIntervalList2 = chr2intervals.get(element);
                totalNoRegions += newIntervalList2.size();
                snpResult.set_AbsCN_IntervalWithCN(newIntervalList2, element);
                // Probes covered by no written interval keep 2.0.
                float[] CN_INV_Autosomes_K_Means2 = new float[noOfCNprobes];
                Arrays.fill(CN_INV_Autosomes_K_Means2, 2.0f);
                // maxCN2 starts at 0, so with no assigned region on the chromosome it stays 0.
                float maxCN2 = 0.0f;
                float minCN2 = 2.0f;
                for (int jP2 = 0; jP2 < newIntervalList2.size(); ++jP2) {
                    // Example: chr1 has 3 regions and chr2 has 2; at chr2 totalNoRegions is 5, so
                    // jP2 0 and 1 read intervalList entries 3 and 4.
                    AberrantInterval aberrantInterval = (AberrantInterval)intervalList.get(totalNoRegions - newIntervalList2.size() + jP2);
                    Interval currentInterval = newIntervalList2.get(jP2);
                    float cnValue = currentInterval.cn;
                    // A negative cn (-1, unassigned) writes nothing and does not count toward
                    // maxCN2.
                    if (cnValue < 0.0) continue;
                    if (cnValue > maxCN2) {
                        maxCN2 = cnValue;
                    }
                    if (cnValue < minCN2) {
                        minCN2 = cnValue;
                    }
                    String mappedChr = chrNamesFromGenomeBuild[aberrantInterval.chr];
                    // Probe indices come from the input interval, and are used only when its
                    // chromosome matches the one being filled.
                    if (!mappedChr.equalsIgnoreCase(element)) continue;
                    int probeBegInd2 = aberrantInterval.begInd;
                    int probeEndInd2 = aberrantInterval.endInd;
                    // The end is clamped to the last valid index and the loop below excludes it:
                    // for begInd 0, endInd 9 and 10 probes, only probes 0 to 8 are written.
                    if (CN_INV_Autosomes_K_Means2 != null && CN_INV_Autosomes_K_Means2.length > 0) {
                        probeEndInd2 = Math.min(CN_INV_Autosomes_K_Means2.length - 1, aberrantInterval.endInd);
                    }
                    for (int jP = probeBegInd2; jP < probeEndInd2; ++jP) {
                        // Aberrant regions take the assigned copy number; non-aberrant ones get
                        // 2.0 when recentering is on, otherwise the assigned value.
                        if (aberrantInterval.isAberrant) {
                            CN_INV_Autosomes_K_Means2[jP] = cnValue;
                            continue;
                        }
                        if (recenterDiploidPeak) {
                            CN_INV_Autosomes_K_Means2[jP] = 2.0f;
                            continue;
                        }
                        CN_INV_Autosomes_K_Means2[jP] = cnValue;
                    }
                }
                // cap values above the maximum assigned CN
                List<Integer> indices = FinderUtils.findIndices(CN_INV_Autosomes_K_Means2, maxCN2, FinderUtils.CompareCondition.Greater);
                // Applied only with recentering on. Written values never exceed maxCN2, so only
                // default 2.0 probes can be caught: with maxCN2 at 1.0 they become 1.0, and with
                // no assigned region (maxCN2 0) every default probe becomes 0.
                if (recenterDiploidPeak && indices != null && !indices.isEmpty()) {
                    for (int index : indices) {
                        CN_INV_Autosomes_K_Means2[index] = maxCN2;
                    }
                }
                objLogger.debug("max CN  " + element + "  " + maxCN2);
                snpResult.set_AbsCN_Autosomes(CN_INV_Autosomes_K_Means2, element);
            }
            // Same QC metrics as the per-probe path: the assigner's net log-ratio slope plus
            // reference concordance when it can be computed.
            SNPQCmetrics qcMetrics = new SNPQCmetrics();
            qcMetrics.setNetLRSlope(lCNAssigner.getNetLRSlope());
            try {
                double refConc = CytoUtil.getReferenceConcordanceForArray(array, recordNormalization);
                qcMetrics.setReferenceConcordance((float)refConc);
                System.out.println("reference concordance: " + (float)refConc);
            }
            catch (Exception e) {
                // reference concordance stays unset on failure
            }
            snpResult.setQcMetrics(qcMetrics);
            snpResult.setCNAssigner(lCNAssigner);
        }
        catch (Exception t) {
            objLogger.error("Array AbsoluteCN_Chr_Autosomes failed for array: " + array.getName());
            objLogger.error(new CGHException(1000, t));
            t.printStackTrace();
        }
    }

    /**
     * Accepts only wrapper arrays that have a genotype reference. The cast before clearCache needs
     * the wrapper to also be a MicroArrayBase, and a failed cast surfaces in processStep's catch.
     */
    private boolean microArrayCheck(IMicroArray arrayRef, GenotypeReference genRef) {
        if (!(arrayRef instanceof IMicroArrayWrapper)) {
            objLogger.warn("AbsoluteCN_Chr_Autosomes can't be run on normal array" + arrayRef.getName());
            return false;
        }
        if (genRef == null) {
            objLogger.error("GenotypeReference with name " + arrayRef.getGenotypeReferenceName() + " was not found");
            CGHUtil.setProgressMessage(arrayRef.getName() + " array does not have a valid genotype reference associated. SNP analysis will not run for this array.", 3);
            return false;
        }
        CGHUtil.setProgressMessage("Array: " + arrayRef.getName() + "    Genotype Reference: " + arrayRef.getGenotypeReferenceName());
        ((MicroArrayBase)arrayRef).clearCache();
        return true;
    }

    /**
     * Tiles one chromosome from position 0 to its maximum stop into non-aberrant filler intervals
     * and the aberrations from gcnResult, giving each the median log ratio as mean and
     * recentermean and the zero-based chromosome index. Aberrations always get cn -1; filler gets
     * 2.0 when recentering is on, else -1. The aberration objects from gcnResult are modified in
     * place.
     */
    public AberrantInterval[] getIntervalList_new(String chromosome, IMicroArray array, AberrationResult gcnResult, float peak2correction, boolean recenterDiploidPeak, RecordNormalization recordNormalization) throws CGHException, IncompleteImportException, AnalysisException {
        ArrayList<AberrantInterval> newAbInts = new ArrayList<AberrantInterval>();
        boolean keepUnique = SNPConfig.getProperty("GC.keepUnique", true);
        double chrMax = GenomeBuild.getChrMaxStop(array.getDesign().getGenomeBuild(), chromosome);
        // Zero-based index, as expected by the genome-build lookup in
        // assignRegions_4_Array_Autosomes.
        int chrInt = CGHUtil.getChrAsInt(chromosome) - 1;
        AberrantInterval[] aberrantIntervals = gcnResult.getAberrantIntervals(chromosome);
        objLogger.debug("no of aberrant intervals for chr  " + chromosome + " = " + aberrantIntervals.length);
        LinkedHashMap<Integer, List<AberrantInterval>> intervalMap = new LinkedHashMap<Integer, List<AberrantInterval>>();
        int startPosition = 0;
        int startInd2 = 0;
        // begInd and endInd on every interval index into this log-ratio array.
        float[] rawLogRatio = array.getLogRatios(chromosome, true, true, recordNormalization);
        Design d = array.getDesign();
        boolean isMultiReplicateOn = recordNormalization.isReplicateOn();
        // This single interval's endInd is the array length, while the filler intervals below use
        // the last included index.
        if (aberrantIntervals.length == 0) {
            // no aberrations: one interval spanning the whole chromosome
            float mean = MathUtil.calcMedianfloatArray(rawLogRatio, true);
            AberrantInterval interv = new AberrantInterval();
            interv.begPos = startPosition;
            interv.endPos = (int)chrMax;
            interv.chr = chrInt;
            interv.mean = mean;
            interv.recentermean = mean;
            interv.isAberrant = false;
            if (recenterDiploidPeak) {
                interv.cn = 2.0f;
            } else {
                interv.cn = -1.0f;
            }
            interv.begInd = 0;
            if (rawLogRatio != null) {
                interv.endInd = rawLogRatio.length;
            } else {
                interv.endInd = 0;
            }
            newAbInts.add(interv);
        } else {
            for (int i = 0; i < aberrantIntervals.length; ++i) {
                AberrantInterval aberrantInterval = aberrantIntervals[i];
                // Aberrations whose mean is exactly 0 are dropped and never reach the output.
                if (aberrantInterval.mean == 0.0f) continue;
                // Keyed by start position: the first aberration at a position is kept, and a later
                // one with the same begPos only re-puts the existing list, so it is dropped.
                List<AberrantInterval> intervalList = intervalMap.get(aberrantInterval.begPos);
                if (intervalList == null || intervalList.isEmpty()) {
                    intervalList = new ArrayList<AberrantInterval>();
                    float[] uniqueData = null;
                    // Inclusive count; when keepUnique is off, begInd through endInd are copied
                    // directly, while getUniqueData chooses its own values and length.
                    int size1 = aberrantInterval.endInd - aberrantInterval.begInd + 1;
                    uniqueData = keepUnique ? SNPUtil.getUniqueData(rawLogRatio, d, chromosome, aberrantInterval.begInd, aberrantInterval.endInd, isMultiReplicateOn) : new float[size1];
                    if (!keepUnique) {
                        System.arraycopy(rawLogRatio, aberrantInterval.begInd, uniqueData, 0, uniqueData.length);
                    }
                    float mean = MathUtil.calcMedianfloatArray(uniqueData, true);
                    // The median replaces the interval's original mean.
                    aberrantInterval.cn = -1.0f;
                    aberrantInterval.mean = mean;
                    aberrantInterval.recentermean = mean;
                    aberrantInterval.chr = chrInt;
                    intervalList.add(aberrantInterval);
                    intervalMap.put(aberrantInterval.begPos, intervalList);
                    continue;
                }
                intervalMap.put(aberrantInterval.begPos, intervalList);
            }
            // Sorting the start positions makes the walk follow genome order instead of the input
            // order.
            ArrayList<Integer> positions = new ArrayList<Integer>(intervalMap.keySet());
            Collections.sort(positions);
            int endPosition = 0;
            for (Integer position : positions) {
                List<AberrantInterval> intervalList = intervalMap.get(position);
                AberrantInterval aberrantInterval2 = intervalList.get(0);
                // Only aberrations starting after the previous end are used; others are logged and
                // dropped, and since endPosition starts at 0 an aberration beginning at position 0
                // is dropped too.
                if (aberrantInterval2.begPos > endPosition) {
                    // fill the gap before this aberration with a non-aberrant interval
                    int size1 = aberrantInterval2.begInd - startInd2 + 1;
                    float[] uniqueData = null;
                    uniqueData = keepUnique ? SNPUtil.getUniqueData(rawLogRatio, d, chromosome, startInd2, aberrantInterval2.begInd, isMultiReplicateOn) : new float[size1];
                    if (!keepUnique) {
                        System.arraycopy(rawLogRatio, startInd2, uniqueData, 0, uniqueData.length);
                    }
                    float mean = MathUtil.calcMedianfloatArray(uniqueData, true);
                    AberrantInterval newInterval = new AberrantInterval();
                    newInterval.begPos = endPosition;
                    newInterval.endPos = aberrantInterval2.begPos - 1;
                    newInterval.chr = chrInt;
                    newInterval.mean = mean;
                    newInterval.recentermean = mean;
                    newInterval.begInd = startInd2;
                    newInterval.isAberrant = false;
                    if (recenterDiploidPeak) {
                        newInterval.cn = 2.0f;
                    } else {
                        newInterval.cn = -1.0f;
                    }
                    // With keepUnique the data can be shorter than the index span, so endInd
                    // follows the data length, not the aberration's begInd.
                    newInterval.endInd = uniqueData != null ? startInd2 + uniqueData.length - 1 : startInd2;
                    newAbInts.add(newInterval);
                    // The mean here is the median from the first loop, so only an exact zero
                    // median marks the aberration non-aberrant.
                    if (aberrantInterval2.mean != 0.0) {
                        aberrantInterval2.isAberrant = true;
                        aberrantInterval2.cn = -1.0f;
                    } else {
                        aberrantInterval2.isAberrant = false;
                        if (recenterDiploidPeak) {
                            aberrantInterval2.cn = 2.0f;
                        } else {
                            aberrantInterval2.cn = -1.0f;
                        }
                    }
                    newAbInts.add(aberrantInterval2);
                    // The next filler starts at this aberration's end position and end index.
                    endPosition = aberrantInterval2.endPos;
                    startInd2 = aberrantInterval2.endInd;
                    continue;
                }
                objLogger.warn("***--> Found intersecting / touching intervals. <--***");
            }
            if (endPosition < chrMax) {
                // trailing non-aberrant interval up to the chromosome end
                int endPos2 = Double.valueOf(chrMax).intValue();
                float[] uniqueData = null;
                // The tail always uses getUniqueData, whatever keepUnique says, and its endInd is
                // one past the last value taken.
                uniqueData = SNPUtil.getUniqueData(rawLogRatio, d, chromosome, startInd2, rawLogRatio.length - 1, isMultiReplicateOn);
                float mean = MathUtil.calcMedianfloatArray(uniqueData, true);
                AberrantInterval newInterval = new AberrantInterval();
                newInterval.begPos = endPosition;
                newInterval.endPos = endPos2;
                newInterval.chr = chrInt;
                newInterval.mean = mean;
                newInterval.recentermean = mean;
                newInterval.begInd = startInd2;
                newInterval.endInd = uniqueData != null ? startInd2 + uniqueData.length : startInd2;
                newInterval.isAberrant = false;
                if (recenterDiploidPeak) {
                    newInterval.cn = 2.0f;
                } else {
                    newInterval.cn = -1.0f;
                }
                newAbInts.add(newInterval);
            }
        }
        // Order is each filler followed by its aberration in position order, then the trailing
        // filler.
        return newAbInts.toArray(new AberrantInterval[0]);
    }
}
