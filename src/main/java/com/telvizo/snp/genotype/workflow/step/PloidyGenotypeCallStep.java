/*
 * Calls per-SNP genotypes and five ploidy category scores for each microarray that has an
 * aberration result with SNP data, writing them back into the given results. The three-argument
 * processStep walks the arrays and each array's chromosomes. It maps every SNP to nearby CGH probe
 * indices, building the map with getNearestCGHPerSNPidArray when none is stored, then calls
 * getGenotypeCall. For autosomes under a PloidyCNAssignerCancer with a nonzero best ploidy, it
 * also calls getPloidyCall and adds that call's first and third arrays to running totals. After
 * the chromosome loop the totals are normalized, possibly overridden from the clone fraction,
 * turned into a keyed map by convertScorePerPloidy and getPScores, and stored before call accuracy
 * goes into the QC metrics. The instance field hyperploidadjusted carries the assigner's flag from
 * processStep into getGenotypeCall.
 */
package com.telvizo.snp.genotype.workflow.step;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.SNPDesign;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.dna.result.AbstractResults;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.misc.CallAccuracy;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPQCmetrics;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The <code>PloidyGenotypeCallStep</code> is the step
 * used for calling genotypes and ploidy scores
 */
public class PloidyGenotypeCallStep implements Step {
    /**
     * Log4j object
     */
    private static Logger objLogger = Logger.getLogger(PloidyGenotypeCallStep.class.getName());
    /**
     * Set by processStep from the current result's copy-number assigner just before each
     * getGenotypeCall, which reads it to decide whether to double the allele-specific scores;
     * false when the assigner is not a PloidyCNAssignerCancer.
     */
    private boolean hyperploidadjusted = false;


    /**
     * <p>Default Constructor
     */
    public PloidyGenotypeCallStep() {

    }

    @Override
    public Object processStep(Object input) throws CGHException {


        // Does no work and returns null; all genotype and ploidy logic sits in the three-argument
        // overload.
        return null;
    }

    /**
     * Process this step with the given parameters.
     *
     * @param arrays  - microarrays for which this step is executed
     * @param results - results holding the aberration result per array
     * @param thres   - threshold used for genotype calling
     * @return the given results
     * @throws CGHException exception thrown by the application frame work
     */
    public AbstractResults processStep(MicroArrayInfo[] arrays, AbstractResults results, Double thres) throws CGHException {
        objLogger.debug("Starting PloidyGenotypeCallStep.processStep()");

        // A null or empty array list returns the results untouched, so nothing is logged or
        // computed.
        if (arrays == null || arrays.length <= 0) {
            return results;
        }
        //Check genotype calling variable if set then use it as is
        WorkSpace wspace = WorkSpace.getInstance();
        // Arrays are handled one by one; any exception thrown for an array is caught by the outer
        // catch, logged, and the loop goes on with the next array.
        for (int i = 0; i < arrays.length; i++) {
            try {
                IMicroArray array = arrays[i].getArray();
                // Only wrapper arrays are processed, because the SNP design and doubly-cut probe
                // data come from casting the array's design to DesignWrapper below.
                if (!(array instanceof IMicroArrayWrapper)) {
                    objLogger.warn("Genotype call can't be run on normal array" + array.getName());
                    continue;
                }
                //Get the SNP design of the array
                SNPDesign snpDesign = ((DesignWrapper) array.getDesign()).getSnpDesign();
                // Get the SNP result from the aberration result
                SNPResult result = null;
                // Results are looked up by array id; an array with no aberration result, or with
                // one whose SNP result is null, is skipped with a warning.
                AberrationResult aberration = (AberrationResult) results.getResultById(array.getId());
                if (aberration != null) {
                    result = aberration.getSnpResult();
                }
                if (result == null) {
                    objLogger.warn("Genotype call can't be as snp result is null" + array.getName());
                    continue;
                }
                // The workspace value is read again for every array; only text that
                // Boolean.valueOf accepts as true forces calling, while null, blank or any other
                // text leaves the decision to SNPUtil.calculateSNPAnalysis.
                boolean GENOTYPE_CALLING = false;
                Object callGenotype = wspace.get(31795);
                if (callGenotype != null && callGenotype.toString().trim().length() > 0) {
                    if (Boolean.valueOf(callGenotype.toString())) {
                        GENOTYPE_CALLING = true;
                    }
                }

                if (SNPUtil.calculateSNPAnalysis(array.getId()) || GENOTYPE_CALLING) {
                    //get reference design from SRD
                    String referenceId = array.getGenotypeReferenceName();
                    // Get reference design for this array
                    GenotypeReference reference = wspace.getGenotypeReferences().getGenotypeReference(referenceId);
                    // Without a genotype reference no cut or uncut alleles can be looked up, so
                    // the whole array is skipped.
                    if (reference == null) {
                        objLogger.error("GenotypeReference with name " + array.getGenotypeReferenceName() + " was not found");
                        // continue to next array
                        continue;
                    }
                    // Filled lazily from the SNP result on the first chromosome that has copy
                    // numbers, then reused for every later chromosome of this array.
                    Hashtable snpIDsPerChrom = null;
                    //calculate probe positions per chrid
                    String[] chrnames = snpDesign.getChrNames();
                    // Five slots, indexed in the order convertScorePerPloidy reads them: 0 UND, 1
                    // HAP, 2 HYPER, 3 HYPO, 4 M_HYPO. abScores sums each chromosome's raw
                    // fractions from getPloidyCall and avgScores sums its distance totals.
                    float[] totalScores = new float[5];
                    float[] abScores = new float[5];
                    float[] avgScores = new float[5];
                    // The same replicate flag is passed to both design lookups so that SNP
                    // positions and probe start positions come from the same data set.
                    boolean refFlag = CytoUtil.getRecordNormalizationForMicroArray().isReplicateOn();
                    for (int i1 = 0; i1 < chrnames.length; i1++) {
                        String chrName = chrnames[i1];
                        // Read for each chromosome; true passes 0 and false passes 1 to
                        // getDataWithDoublyCutOptions.
                        boolean doAllProbes = SNPConfig.getProperty("GET_ALL_DATA_WITH_DOUBLY_CUT", true);
                        // The true flag selects total copy numbers; a chromosome without them is
                        // skipped before any other work.
                        float[] totalDataScores = result.get_CN_ForChromosomes(chrName, true);
                        if (totalDataScores == null || totalDataScores.length == 0) continue;
                        List<String> pos = new ArrayList<String>();
                        if (doAllProbes)
                            pos = ((DesignWrapper) array.getDesign()).getDataWithDoublyCutOptions("Start", chrName, reference, 0, refFlag);
                        else
                            pos = ((DesignWrapper) array.getDesign()).getDataWithDoublyCutOptions("Start", chrName, reference, 1, refFlag);
                        ArrayList<String> snpIDsPerChr = null;
                        // If fetching the map throws, the error is logged and the loop carries on
                        // with snpIDsPerChr still null.
                        try {
                            if (snpIDsPerChrom == null)
                                snpIDsPerChrom = result.getSNPIdsPerChrMap();
                            snpIDsPerChr = (ArrayList<String>) snpIDsPerChrom.get(chrName);
                            // Chromosomes without SNP ids have nothing to call and are skipped.
                            if (snpIDsPerChr == null || snpIDsPerChr.isEmpty()) continue;
                        } catch (Exception ex) {
                            objLogger.error("snpMap null, genotypes not set for all chr");
                            ex.printStackTrace();
                        }


                        objLogger.debug("calling snps for" + chrName);

                        // Probe start positions; the indices returned by the nearest-probe search
                        // are positions in this list.
                        ArrayList<Integer> probeIDs = array.getDesign().getDesignData("Start", chrName, refFlag);
                        Hashtable<String, List<Integer>> allCrossReference = result.get_LOH_perSNPid(chrName);
                        // SNP positions and SNP ids must pair one to one. A mismatch throws
                        // outside the per-chromosome try, so it abandons the remaining chromosomes
                        // of this array.
                        if (pos.size() != snpIDsPerChr.size()) {
                            objLogger.debug("pos= " + pos.size() + "  ids   =   " + snpIDsPerChr.size());
                            throw new CGHException();
                        }
                        // A probe map already stored on the result is reused; otherwise one is
                        // built with up to N probes on each side, N read from configuration with a
                        // default of 5, and stored back below.
                        if (allCrossReference == null || allCrossReference.isEmpty()) {
                            allCrossReference = getNearestCGHPerSNPidArray(pos, snpIDsPerChr, probeIDs, chrName, SNPConfig.getProperty("LOH.PROBES_PER_REGION", 5));
                        }
                        if (allCrossReference == null || allCrossReference.isEmpty()) continue;
                        result.set_LOH_perSNPid(chrName, allCrossReference);
                        // Both callers turn this into a closeness limit of 1 minus the threshold.
                        float threshold = thres.floatValue();
                        // The false flag selects allele-specific copy numbers. They are read by
                        // the same index as the total copy numbers, so a length mismatch throws
                        // and, being outside the inner try, ends this array.
                        float[] ascnScores = result.get_CN_ForChromosomes(chrName, false);
                        if (ascnScores.length != totalDataScores.length) {
                            throw new Exception("total copy number and ascn lengths dont match");
                        }

                        try {
                            if (ascnScores != null && ascnScores.length > 0 && totalDataScores != null && totalDataScores.length > 0 && !snpIDsPerChr.isEmpty()) {
                                // Must be set before getGenotypeCall, which reads the field rather
                                // than a parameter.
                                hyperploidadjusted = result.getCNAssigner() instanceof PloidyCNAssignerCancer && ((PloidyCNAssignerCancer) result.getCNAssigner()).isIshyperploidCloneAdjusted();
                                ArrayList<String> genotypes = getGenotypeCall(ascnScores, totalDataScores, allCrossReference, reference, snpIDsPerChr, threshold);

                                // Genotypes are stored per chromosome; positions that were not
                                // called hold "NN".
                                result.set_ASCN_Genotypes(genotypes, chrName);

                                IAssigner ass = result.getCNAssigner();
                                List<Integer> hmmIndices = new ArrayList<Integer>();
                                if (ass instanceof PloidyCNAssignerCancer) {
                                    // Sex chromosomes are left out of the ploidy scores, matched
                                    // without regard to case.
                                    if (!chrName.equalsIgnoreCase("chrx") && !chrName.equalsIgnoreCase("chry")) {
                                        int ploidy = ((PloidyCNAssignerCancer) ass).getBestPloidy();


                                        hyperploidadjusted = ((PloidyCNAssignerCancer) ass).isIshyperploidCloneAdjusted();

                                        // A best ploidy of 0 adds nothing, so this chromosome's
                                        // genotypes are kept but it does not weigh on the scores.
                                        if (ploidy != 0) {
                                            // The list holds raw fractions, normalized fractions
                                            // and summed distances in that order; only the first
                                            // and third are summed here. A null return makes the
                                            // get fail, and the inner catch logs that chromosome.
                                            List<float[]> ploidyScores = getPloidyCall(ascnScores, totalDataScores, allCrossReference, reference, snpIDsPerChr, threshold);
                                            float[] prop = ploidyScores.get(0);
                                            float[] p = ploidyScores.get(2);
                                            for (int i2 = 0; i2 < prop.length; i2++) {
                                                abScores[i2] += prop[i2];
                                                avgScores[i2] += p[i2];
                                            }

                                        }
                                        System.out.println("called ploidy  for " + chrName);
                                    }


                                }
                            }

                        } catch (Exception e) {
                            // A failure here loses only this chromosome; the loop continues with
                            // the next one.
                            objLogger.error("Genotype failed for chr: " + chrName);
                            objLogger.error(new CGHException(1000, e));
                            e.printStackTrace();
                        }
                    }
                    // Scales abScores to sum 1 and avgScores to sum 1, then multiplies them slot
                    // by slot. For example abScores {0,0,2,1,1} becomes {0,0,0.5,0.25,0.25},
                    // avgScores {0,0,3,1,0} becomes {0,0,0.75,0.25,0}, and totalScores is
                    // {0,0,0.375,0.0625,0}.
                    if (FinderUtils.sum(abScores) != 0) {
                        abScores = FinderUtils.scalarDivide(abScores, FinderUtils.sum(abScores));
                        avgScores = FinderUtils.scalarDivide(avgScores, FinderUtils.sum(avgScores));
                        totalScores = FinderUtils.scalarDivide(FinderUtils.arrayMultiply(avgScores, abScores), FinderUtils.sum(abScores));
                    } else {
                        // When no chromosome contributed, all weight goes to slot 2 and the other
                        // slots stay 0.
                        abScores[2] = 1.0f;
                        avgScores[2] = 1.0f;
                        totalScores[2] = 1.0f;
                    }

                    //******************HYPO*************************************
                    if (result.getCNAssigner() instanceof PloidyCNAssignerCancer) {
                        PloidyCNAssignerCancer cnAss = (PloidyCNAssignerCancer) result.getCNAssigner();
                        // Only applies when the assigner reports hyperdiploidy while choosing
                        // ploidy 1; the clone fraction then rewrites some slots.
                        if (cnAss.isHyperdiploidy() && cnAss.getBestPloidy() == 1) {
                            float maxFract = result.getQcMetrics().getCloneFraction();
                            // A clone fraction below 1 splits slots 1 and 0 as fraction and
                            // remainder, each averaged at 0.5. For example 0.8 gives
                            // abScores[1]=0.8 and abScores[0]=0.2. Slots 2 to 4 keep their
                            // normalized values and still enter the sum used to scale totalScores.
                            if (!Float.isNaN(maxFract) && maxFract < 1f) {
                                abScores[1] = maxFract;
                                avgScores[1] = 0.5f;
                                abScores[0] = 1 - maxFract;
                                avgScores[0] = 0.5f;
                                totalScores = FinderUtils.scalarDivide(FinderUtils.arrayMultiply(avgScores, abScores), FinderUtils.sum(abScores));
                            } else if (!Float.isNaN(maxFract) && maxFract == 1f) {
                                abScores[3] = maxFract;
                                avgScores[3] = 0.5f;
                                abScores[4] = 1 - maxFract;
                                avgScores[4] = 0.5f;
                                totalScores = FinderUtils.scalarDivide(FinderUtils.arrayMultiply(avgScores, abScores), FinderUtils.sum(abScores));

                            } else {
                                // A NaN fraction or one above 1 only sets slot 2 to 1; the other
                                // slots keep their earlier values.
                                abScores[2] = 1.0f;
                                avgScores[2] = 1.0f;
                                totalScores[2] = 1.0f;
                            }

                        }
                        try {
                            // Scores are logged at warn level and also shown as progress messages,
                            // so they appear without debug logging.
                            objLogger.warn("NormScore: " + Arrays.toString(totalScores));
                            objLogger.warn("WeightAvg: " + Arrays.toString(avgScores));
                            objLogger.warn("AbsScores: " + Arrays.toString(abScores));
                            CGHUtil.setProgressMessage("NormScore: " + Arrays.toString(totalScores), 3);
                            CGHUtil.setProgressMessage("WeightAvg: " + Arrays.toString(avgScores), 3);
                            CGHUtil.setProgressMessage("AbsScores: " + Arrays.toString(abScores), 3);
                            // The length check guards the five fixed indices that
                            // convertScorePerPloidy reads; a failure while storing is only logged.
                            if (totalScores.length == 5 && avgScores.length == 5 && abScores.length == 5)
                                aberration.setPloidyScores(convertScorePerPloidy(totalScores, avgScores, abScores));
                        } catch (Exception ae) {
                            objLogger.error(ae);
                        }
                    }
                    // Call accuracy is computed for every array that reached genotype calling,
                    // whether or not ploidy scores were set; a failure only logs a warning and
                    // leaves the metric unset.
                    SNPQCmetrics qc = result.getQcMetrics();

                    if (qc != null) {
                        float qcAccuracy = Float.NaN;
                        try {
                            CallAccuracy qcAcc = new CallAccuracy();
                            qcAccuracy = qcAcc.computeCallAccuracy(aberration, arrays[i]);
                            qc.setCallAccuracy(qcAccuracy);
                            result.setQcMetrics(qc);
                        } catch (Exception e11) {
                            objLogger.warn(new CGHException(1000, e11));
                        }
                    }
                }


            } catch (Exception e) {
                // The outer catch logs the failing array by name so that the remaining arrays
                // still run.
                objLogger.error("Genotype failed for array: " + arrays[i].getName());
                objLogger.error(new CGHException(1000, e));
                e.printStackTrace();
            }
        }
        objLogger.debug("Finished LOHStep.processStep()");
        objLogger.debug("Assigning genotypes");
        return results;


    }

    /**
     * Builds one map entry per slot, keyed by the slot order processStep uses, with the four
     * numbers from getPScores for that slot.
     */
    private Map<String, Double[]> convertScorePerPloidy(float[] totalScores, float[] avgScores, float[] abScores) {

        Map<String, Double[]> scoreMap = new HashMap<String, Double[]>();
        // The index is reassigned before each put, so the key and slot pairing rests only on the
        // order of these lines.
        int ad = 0;
        scoreMap.put("UND", getPScores(totalScores[ad], avgScores[ad], abScores[ad]));
        ad = 1;
        scoreMap.put("HAP", getPScores(totalScores[ad], avgScores[ad], abScores[ad]));
        ad = 2;
        scoreMap.put("HYPER", getPScores(totalScores[ad], avgScores[ad], abScores[ad]));
        ad = 3;
        scoreMap.put("HYPO", getPScores(totalScores[ad], avgScores[ad], abScores[ad]));
        ad = 4;
        scoreMap.put("M_HYPO", getPScores(totalScores[ad], avgScores[ad], abScores[ad]));
        return scoreMap;
    }

    /**
     * Returns the score, the score times (1 - average), the score times (1 + average), and the
     * absolute fraction. For example a score of 0.375 with average 0.75 gives 0.375, 0.09375,
     * 0.65625 and then the absolute value.
     */
    private Double[] getPScores(float totalScore, float avgScore, float absScore) {
        Double[] scores = new Double[4];
        // Going through the float's string form makes each Double take the short decimal text, so
        // 0.1f becomes 0.1 rather than its wider binary value.
        scores[0] = Double.valueOf("" + totalScore);
        scores[1] = Double.valueOf("" + (totalScore - avgScore * totalScore));
        scores[2] = Double.valueOf("" + (totalScore + avgScore * totalScore));
        scores[3] = Double.valueOf("" + absScore);
        return scores;
    }

    /**
     * Get the probe indices nearest to the snp Ids
     *
     * @param snpPositions The snp positions
     * @param ids          The snp ids
     * @param cghPositions The positions of the CGH probes
     * @param chrName      The chromosome name, not used
     * @return the probe indices per snp id
     * @throws Exception if ids and positions don't match
     */
    public Hashtable<String, List<Integer>> getNearestCGHPerSNPid(List<String> snpPositions, List<String> ids, List<Integer> cghPositions, String chrName) throws Exception {

        // Positions and ids are paired by index, so their counts must match.
        if (snpPositions.size() != ids.size()) throw new Exception("ids and positions dont match");

        Hashtable<String, List<Integer>> snpIDVSprobeID = new Hashtable<String, List<Integer>>();


        for (int i = 0; i < ids.size(); i++) {
            String snpid = ids.get(i);
            // Positions come in as text; a non-numeric entry throws NumberFormatException out of
            // the method.
            int pos = Integer.parseInt(snpPositions.get(i));

            // Indices of probes at or after the SNP position and at or before it; taking the first
            // of one list and the last of the other gives the neighbours on each side when probe
            // positions ascend.
            List<Integer> greaterIndices = FinderUtils.findIndices(cghPositions, pos, FinderUtils.CompareCondition.GreaterEqualTo);
            List<Integer> lowerIndices = FinderUtils.findIndices(cghPositions, pos, FinderUtils.CompareCondition.LesserEqualTo);

            boolean greaterFound = false;
            boolean lowerFound = false;
            boolean found = false;


            List<Integer> expandedProbeIds = new ArrayList<Integer>();
            if (greaterIndices != null && !greaterIndices.isEmpty()) {
                found = true;
                greaterFound = true;
            }
            if (lowerIndices != null && !lowerIndices.isEmpty()) {
                found = true;
                lowerFound = true;
            }

            // An SNP with no probe on either side still gets an empty list, so every id ends up as
            // a key.
            if (!found) {
                snpIDVSprobeID.put(snpid, expandedProbeIds);
                continue;
            }

            // A probe exactly at the SNP position is in both lists and is added twice. For
            // example, position 100 with probes at 50, 100 and 150 gives [1, 1].
            if (greaterFound) {
                expandedProbeIds.add(greaterIndices.get(0));

            }

            if (lowerFound) {
                expandedProbeIds.add(lowerIndices.get(lowerIndices.size() - 1));

            }

            snpIDVSprobeID.put(snpid, expandedProbeIds);


        }
        return snpIDVSprobeID;

    }

    /**
     * Get up to N probe indices on each side of the snp Ids
     *
     * @param snpPositions The snp positions
     * @param ids          The snp ids
     * @param cghPositions The positions of the CGH probes
     * @param chrName      The chromosome name, not used
     * @param N            The number of probes to look for on each side
     * @return the sorted probe indices per snp id
     * @throws Exception if ids and positions don't match
     */
    public Hashtable<String, List<Integer>> getNearestCGHPerSNPidArray(List<String> snpPositions, List<String> ids, List<Integer> cghPositions, String chrName, int N) throws Exception {

        // Same pairing rule as getNearestCGHPerSNPid.
        if (snpPositions.size() != ids.size()) throw new Exception("ids and positions dont match");

        Hashtable<String, List<Integer>> snpIDVSprobeID = new Hashtable<String, List<Integer>>();


        for (int i = 0; i < ids.size(); i++) {
            String snpid = ids.get(i);
            int pos = Integer.parseInt(snpPositions.get(i));

            // Up to N candidate indices on each side of the SNP, using the at-or-after and
            // at-or-before conditions.
            List<Integer> greaterIndices = FinderUtils.findNIndices(cghPositions, pos, FinderUtils.CompareCondition.GreaterEqualTo, N);
            List<Integer> lowerIndices = FinderUtils.findNIndices(cghPositions, pos, FinderUtils.CompareCondition.LesserEqualTo, N);

            boolean greaterFound = false;
            boolean lowerFound = false;
            boolean found = false;


            List<Integer> expandedProbeIds = new ArrayList<Integer>();
            if (greaterIndices != null && !greaterIndices.isEmpty()) {
                found = true;
                greaterFound = true;
            }
            if (lowerIndices != null && !lowerIndices.isEmpty()) {
                found = true;
                lowerFound = true;
            }

            // Empty lists are still stored so that every SNP id is a key of the map.
            if (!found) {
                snpIDVSprobeID.put(snpid, expandedProbeIds);
                continue;
            }

            // Takes at most N indices from each side, with lower ones first; a probe exactly at
            // the SNP position can qualify for both sides and then appear twice.
            if (lowerFound) {
                int stopIndex = Math.min(N, lowerIndices.size()) - 1;
                for (int in = stopIndex; in >= 0; in--)
                    expandedProbeIds.add(lowerIndices.get(in));
            }

            if (greaterFound) {
                int stopIndex = Math.min(N, greaterIndices.size());
                for (int in = 0; in < stopIndex; in++)
                    expandedProbeIds.add(greaterIndices.get(in));

            }

            // Sorting makes the result independent of the order in which findNIndices returned the
            // indices.
            Collections.sort(expandedProbeIds);

            snpIDVSprobeID.put(snpid, expandedProbeIds);


        }
        return snpIDVSprobeID;

    }


    /**
     * Get the probe index nearest to each snp position
     *
     * @param snpPositions The snp positions
     * @param ids          The snp ids
     * @param cghPositions The positions of the CGH probes
     * @param chrName      The chromosome name, not used
     * @return the probe indices per snp id, or null if ids and positions don't match
     * @throws Exception
     */
    public Hashtable<String, List<Integer>> getNearestCGHPerSNPPos(List<Integer> snpPositions, List<String> ids, List<Integer> cghPositions, String chrName) throws Exception {

        // Unlike the id-based variants, a count mismatch returns null instead of throwing.
        if (snpPositions.size() != ids.size()) return null;

        Hashtable<String, List<Integer>> snpIDVSprobeID = new Hashtable<String, List<Integer>>();


        for (int i = 0; i < ids.size(); i++) {
            String snpid = ids.get(i);
            // Positions are already integers here, so no parsing is needed; a null element fails
            // on unboxing.
            int pos = snpPositions.get(i);

            List<Integer> greaterIndices = FinderUtils.findIndices(cghPositions, pos, FinderUtils.CompareCondition.GreaterEqualTo);
            List<Integer> lowerIndices = FinderUtils.findIndices(cghPositions, pos, FinderUtils.CompareCondition.LesserEqualTo);

            boolean greaterFound = false;
            boolean lowerFound = false;
            boolean found = false;

            List<Integer> expandedProbeIds = new ArrayList<Integer>();

            if (greaterIndices != null && !greaterIndices.isEmpty()) {
                found = true;
                greaterFound = true;
            }
            if (lowerIndices != null && !lowerIndices.isEmpty()) {
                found = true;
                lowerFound = true;
            }

            if (!found) {
                snpIDVSprobeID.put(snpid, expandedProbeIds);

                continue;
            }

            // The probe at or after the SNP wins whenever there is one. The probe before it is
            // used only when nothing lies at or after, so each list holds at most one index.
            if (greaterFound) {
                expandedProbeIds.add(greaterIndices.get(0));
                snpIDVSprobeID.put(snpid, expandedProbeIds);
                continue;
            }

            if (lowerFound) {
                expandedProbeIds.add(lowerIndices.get(lowerIndices.size() - 1));

            }

            snpIDVSprobeID.put(snpid, expandedProbeIds);


        }
        return snpIDVSprobeID;

    }

    /**
     * Compute the ploidy scores of a chromosome from its allele specific and total copy numbers
     *
     * @param ascnScores        The allele specific copy numbers
     * @param totalCNScores     The total copy numbers
     * @param allCrossReference The probe indices per snp id
     * @param reference         The genotype reference
     * @param snpIDsPerChr      The snp ids of the chromosome
     * @param threshold         The calling threshold
     * @return the raw scores, the normalized scores and the weights, or null on failure
     * @throws Exception
     */
    private List<float[]> getPloidyCall(float[] ascnScores, float[] totalCNScores, Hashtable<String, List<Integer>> allCrossReference, GenotypeReference reference, ArrayList<String> snpIDsPerChr, float threshold) throws Exception {


        List<float[]> retList = new ArrayList<float[]>();


        ArrayList<String> total = new ArrayList<String>();
        // Alleles are fetched in the order of snpIDsPerChr, which is the same order as the
        // copy-number arrays indexed by id.
        ArrayList<String> cuts = reference.getData("CUT_ALLELE", snpIDsPerChr);
        ArrayList<String> uncuts = reference.getData("UNCUT_ALLELE", snpIDsPerChr);

        // Five count arrays (h, h0, hM1, hI, hD), each paired with an array that records the
        // distance to the nearest integer at each position where the count was set.
        float[] h = new float[ascnScores.length];
        float[] h1 = new float[ascnScores.length];

        float[] h0 = new float[ascnScores.length];
        float[] h01 = new float[ascnScores.length];

        float[] hM1 = new float[ascnScores.length];
        float[] hM11 = new float[ascnScores.length];

        float[] hI = new float[ascnScores.length];
        float[] hI1 = new float[ascnScores.length];

        float[] hD = new float[ascnScores.length];
        float[] hD1 = new float[ascnScores.length];

        for (int i = 0; i < cuts.size(); i++)
            total.add("NN");

        int i = 0;
        int id = 0;

        // Only the size of the probe map is used, as the loop bound; i and id advance together, so
        // the loop stops at the smallest of that size, the allele count and the number of total
        // copy numbers.
        List<String> snpids = Arrays.asList(allCrossReference.keySet().toArray(new String[0]));


        int count = 0;

        try {
            // The closeness limit: with a threshold of 0.7, a total of 2.2 lies 0.2 from 2 and is
            // scored, while 2.4 lies 0.4 away and is not.
            float t = 1 - threshold;

            while (i < snpids.size()) {
                if (id >= cuts.size())
                    break;
                if (id >= totalCNScores.length)
                    break;

                String uncut = uncuts.get(id);
                String cut = cuts.get(id);
                float score = totalCNScores[id];
                // NaN totals are skipped, but both indices still advance so that positions stay
                // aligned.
                if (Float.isNaN(score)) {
                    i++;
                    id++;
                    continue;
                }
                int integralTot = Math.round(score);

                //get dist to nearest abs score
                float dtp = Math.abs(score - integralTot);
                if (dtp < t) {

                    float dtafbs = ascnScores[i];

                    // Any allele-specific value that rounds to 2 is counted in h first; the
                    // branches below take the count back only when the value is exactly 2 and
                    // differs from the rounded total.
                    if (Math.round(dtafbs) == 2) {
                        h[i] = h[i] + 1;

                        h1[i] = dtp;
                    }


                    // Zero or negative allele-specific values count in both h0 and hM1 and skip
                    // the rest of the scoring for that position.
                    if (dtafbs <= 0) {
                        h0[i] = h0[i] + 1;
                        h01[i] = dtp;

                        hM1[i] = hM1[i] + 1;
                        hM11[i] = dtp;
                        i++;
                        id++;

                        continue;
                    } else {

                        // A total above the allele-specific value also counts in hM1.
                        if (score > dtafbs) {

                            hM1[i] = hM1[i] + 1;
                            hM11[i] = dtp;

                        }

                    }


                    // A match with the rounded total counts in hI only above 2. A larger value
                    // counts in both hD and hI. For example a total of 1.1 with an allele value of
                    // 2.0 goes to hD and hI, and h returns to 0.
                    if (dtafbs == integralTot && integralTot > 0) {
                        count++;
                        if (dtafbs > 2) {
                            hI[i] = hI[i] + 1;
                            hI1[i] = dtp;
                        }

                    } else if (dtafbs > integralTot && integralTot > 0) {
                        count++;

                        hD[i] = hD[i] + 1;
                        hD1[i] = dtp;

                        hI[i] = hI[i] + 1;
                        hI1[i] = dtp;

                        if (dtafbs == 2)
                            h[i] = h[i] - 1;

                    } else if (dtafbs < integralTot && integralTot > 0) {
                        // A smaller allele-specific value counts in hD only.
                        count++;
                        hD[i] = hD[i] + 1;
                        hD1[i] = dtp;

                        if (dtafbs == 2)
                            h[i] = h[i] - 1;

                    } else if (integralTot <= 0) {
                        count++;

                    }
                }
                id++;
                i++;

            }


            // Count sums are divided by the full array length, skipped positions included. The
            // order h0, hM1, h, hD, hI becomes slots 0 to 4 in processStep.
            float[] p = {FinderUtils.sum(h0) / ascnScores.length, FinderUtils.sum(hM1) / ascnScores.length, FinderUtils.sum(h) / ascnScores.length, FinderUtils.sum(hD) / ascnScores.length, FinderUtils.sum(hI) / ascnScores.length};
            float[] pNorm = FinderUtils.scalarDivide(p, FinderUtils.sum(p));

            // Sums of the stored distances per category; processStep adds these into avgScores.
            float[] pz = {FinderUtils.sum(h01), FinderUtils.sum(hM11), FinderUtils.sum(h1), FinderUtils.sum(hD1), FinderUtils.sum(hI1)};
            // Order matters: processStep reads index 0 as raw fractions and index 2 as summed
            // distances.
            retList.add(p);
            retList.add(pNorm);
            //wtAvgFrac
            retList.add(pz);


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null rather than a partial list.
            return null;
        }
        return retList;
    }

    /**
     * Call the genotypes of a chromosome from its allele specific and total copy numbers
     *
     * @param ascnScores        The allele specific copy numbers
     * @param totalCNScores     The total copy numbers
     * @param allCrossReference The probe indices per snp id
     * @param reference         The genotype reference
     * @param snpIDsPerChr      The snp ids of the chromosome
     * @param threshold         The calling threshold
     * @return the genotype per snp, "NN" where not called
     * @throws Exception
     */
    private ArrayList<String> getGenotypeCall(float[] ascnScores, float[] totalCNScores, Hashtable<String, List<Integer>> allCrossReference, GenotypeReference reference, ArrayList<String> snpIDsPerChr, float threshold) throws Exception {


        ArrayList<String> total = new ArrayList<String>();
        ArrayList<String> cuts = reference.getData("CUT_ALLELE", snpIDsPerChr);
        ArrayList<String> uncuts = reference.getData("UNCUT_ALLELE", snpIDsPerChr);


        float[] ascnScoresT = ascnScores;
        // The flag is an instance field that processStep sets from this array's assigner just
        // before this chromosome's genotypes are called.
        if (hyperploidadjusted) {
            // When the assigner reports a hyperploid clone adjustment, allele-specific values are
            // doubled before calling, so 1.0 is treated as 2.0.
            ascnScoresT = FinderUtils.scalarMultiply(ascnScores, 2);
        }


        // Every SNP starts as "NN", so positions skipped or never reached keep that value.
        for (int i = 0; i < cuts.size(); i++)
            total.add("NN");

        int i = 0;
        int id = 0;

        List<String> snpids = Arrays.asList(allCrossReference.keySet().toArray(new String[0]));


        String genotype = "";
        int count = 0;

        try {
            float t = 1 - threshold;


            // The same aligned walk as getPloidyCall; i and id stay equal.
            while (i < snpids.size()) {
                if (id >= cuts.size() || id >= totalCNScores.length) {
                    break;
                }

                genotype = "";

                String uncut = uncuts.get(id);
                String cut = cuts.get(id);
                float score = totalCNScores[id];
                if (Float.isNaN(score)) {
                    i++;
                    id++;
                    continue;
                }
                int integralTot = Math.round(score);
                float dtp = Math.abs(score - integralTot);
                // Only totals within 1 minus the threshold of an integer are called; the others
                // keep "NN".
                if (dtp < t) {
                    //get dist to nearest abs score
                    float dtafbs = ascnScoresT[i];

                    // Zero or negative allele-specific values leave "NN".
                    if (dtafbs <= 0) {
                        i++;
                        id++;
                        continue;
                    }

                    // The value equals the rounded total: round(value) copies of the uncut allele.
                    // For example, uncut A with total 2.0 and value 2.0 gives "AA".
                    if (dtafbs == integralTot && integralTot > 0) {
                        count++;
                        for (int cn = 0; cn < Math.round(dtafbs); cn++) genotype = genotype + uncut;
                        total.set(id, genotype);
                    } else if (dtafbs > integralTot && integralTot > 0) {
                        count++;
                        for (int cn = 0; cn < Math.round(integralTot); cn++) genotype = genotype + uncut;
                        for (int cn = integralTot; cn < Math.round(dtafbs); cn++) genotype = genotype + cut;
                        total.set(id, genotype);
                    } else if (dtafbs < integralTot && integralTot > 0) {
                        count++;
                        for (int cn = 0; cn < Math.round(dtafbs); cn++) genotype = genotype + uncut;
                        total.set(id, genotype);
                    } else if (integralTot <= 0) {
                        count++;
                        for (int cn = 0; cn < Math.round(integralTot); cn++) genotype = genotype + "N";
                        for (int cn = integralTot; cn < Math.round(dtafbs); cn++) genotype = genotype + cut;
                        total.set(id, genotype);
                    } else {
                        // Reached when the allele-specific value is NaN with a positive total,
                        // since every comparison fails; the position then holds an empty string
                        // instead of "NN".
                        total.set(id, genotype);
                    }

                }
                id++;
                i++;

            }
            objLogger.debug(count);


        } catch (
                Exception e) {
            // An exception ends the walk but the partly filled list is still returned, with later
            // positions left as "NN".
            e.printStackTrace();

        }
        return total;


    }


}
