/*
 * Computes allele-specific copy-number (ASCN) calls for SNP microarrays and stores them per
 * chromosome in each array's SNPResult. It builds on peaks, Gaussians and a peak-2 correction left
 * by an earlier copy-number step. For each eligible array, processStep fits an ASCNAssigner on
 * genome-wide log ratios and cut-allele counts. It then calls autosomes, pseudo-autosomal regions
 * and sex chromosomes one chromosome at a time, keeping doubly-cut SNPs apart. The doubly-cut SNPs
 * are called from signal alone and merged back into their design positions. Finally it records
 * gene IDs, per-chromosome maximum CN and QC metrics (call rate and call fraction) on the result.
 */
package com.telvizo.snp.ascn.workflow.step;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IDesignWrapper;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.MicroArrayWrapper;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.entity.SNPDesign;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.dna.result.AbstractResults;
import com.telvizo.dna.result.Statistics;
import com.telvizo.snp.DebugDump;
import com.telvizo.snp.ascn.ASCNAssigner;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPQCmetrics;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.smoothing.workflow.NaNRemoveRefill;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Workflow step that holds per-call state in two instance fields, so one instance processes its
 * arrays one after another and the fields carry values from one array to the next.
 */
public class ASCNStep implements Step {

	private static final long serialVersionUID = 5536842868946093843L;
	private static Logger objLogger = Logger.getLogger(ASCNStep.class.getName());

	/**
	 * Working list of SNP IDs with the log-ratio NaN positions removed; processStep sets it only
	 * long enough to look up genotypes and clears it right after.
	 */
	private ArrayList<String> snpIDsRemNanAvg = null;

	/**
	 * Maximum CN per chromosome name, filled by the three assign methods and handed to each
	 * array's SNPResult; the same map object is reused for every array, so a later array
	 * overwrites earlier entries with the same chromosome key.
	 */
	private LinkedHashMap<String, Float> mapMaxCNVal = new LinkedHashMap<String, Float>();

	/**
	 * The untyped overload does no work and always returns null; only the array-based overload
	 * below runs the step.
	 */
	@Override
	public Object processStep(Object arg0) throws CGHException {
		return null;
	}

	/**
	 * Returns the same results object it received; the SNPResults inside it are updated in place
	 * through their setters, and an array that is skipped or fails leaves its result untouched.
	 */
	@Override
	public AbstractResults processStep(MicroArrayInfo[] microArrayInfoArr, AbstractResults results) throws CGHException {

		objLogger.debug("Starting ASCNStep.processStep()");

		// A null or empty array list skips all work, and results comes back unchanged.
		if ((microArrayInfoArr != null) && (microArrayInfoArr.length > 0)) {
			WorkSpace ws = WorkSpace.getInstance();
			Hashtable gaussParams = null;
			for (int i = 0; i < microArrayInfoArr.length; i++) {
				try {
					IMicroArray ma = microArrayInfoArr[i].getArray();
					RecordNormalization normalizationOption = CytoUtil.getRecordNormalizationForMicroArray();
					// Only wrapped arrays carry SNP data and expose the doubly-cut accessors cast
					// to below, so any other array is skipped with a warning.
					if (!(ma instanceof IMicroArrayWrapper)) {
						objLogger.warn("SNP Copy Number can't be run on normal array" + ma.getName());
						continue;
					}

					GenotypeReference genotypeReference = ws.getGenotypeReferences().getGenotypeReference(ma.getGenotypeReferenceName());
					if (genotypeReference == null) {
						objLogger.error("GenotypeReference with name " + ma.getGenotypeReferenceName() + " was not found");
						continue;
					}
					// The design is cast through Object to DesignWrapper to reach the SNP design;
					// a design of any other type throws a ClassCastException, which the per-array
					// catch logs.
					SNPDesign snpDesign = ((DesignWrapper) (Object) ma.getDesign()).getSnpDesign();

					SNPResult snpResult = null;
					// The prior AberrationResult for this array id is the only source of the
					// SNPResult and of the peak model this step needs.
					AberrationResult aberrationResult = (AberrationResult) results.getResultById(ma.getId());
					if (aberrationResult != null) {
						snpResult = aberrationResult.getSnpResult();
					}

					// Arrays for which SNPUtil does not request SNP analysis are passed over
					// silently, with no log entry.
					boolean calculateSNPAnalysis = SNPUtil.calculateSNPAnalysis(ma.getId());

					if (calculateSNPAnalysis) {
						CombinedPeaks peaks = null;
						GaussParams[] gaussians = null;
						float[] cns = null;
						Hashtable geneIDsPerChr = null;
						float peak2corr = 0;

						// The three nested checks stop at the first missing link
						// (AberrationResult, then SNPResult, then CN assigner), log which one it
						// was and move on to the next array.
						if (aberrationResult != null) {
							if (snpResult != null) {
								IAssigner cnAssigner = snpResult.getCNAssigner();
								if (cnAssigner != null) {
									peak2corr = cnAssigner.getPeak2correction();
									peaks = cnAssigner.getPeaks();
									gaussians = cnAssigner.getGaussians();
								} else {
									objLogger.error(
											"Cannot run SNP Copy Number step, as CNAssigner object missing in snpResult for array " + ma.getName());
									continue;
								}
							} else {
								objLogger.error("Cannot run SNP Copy Number step, as SNPResult not found for array " + ma.getName());
								continue;
							}
						} else {
							objLogger.error("Cannot run SNP Copy Number step, as AberrationResult not found for array " + ma.getName());
							continue;
						}
						if (peaks == null) {
							objLogger.error("Peak object null");
							continue;
						}
						// The candidate copy-number levels are copied out of the peaks into a
						// plain float array, which every per-chromosome assign call receives as
						// cns.
						cns = new float[peaks.getCN().size()];
						for (int k = 0; k < cns.length; k++) {
							cns[k] = peaks.getCN().get(k).floatValue();
						}

						geneIDsPerChr = new Hashtable();
						// Sample sex comes from the earlier CN assigner, while reference sex comes
						// from the genotype reference; the new assigner is given both.
						boolean isSampleMale = snpResult.getCNAssigner().getMaleSample();
						float probSafeForAberrant = 0.91F;
						int aCNma = 2;
						ASCNAssigner cnAssigner = new ASCNAssigner(genotypeReference.isGenderMale(), isSampleMale, probSafeForAberrant,
								aCNma);
						cnAssigner.peak2corr = peak2corr;

						// Log ratios and SNP IDs are both read at doubly-cut level 1 and in
						// snpDesign.getChrNames() order, so lrs[k] and snpids[k] refer to the same
						// probe.
						float[] lrs = getSNPLogRatiosAllChr(ma, snpDesign, genotypeReference, normalizationOption);
						objLogger.debug("logratios = " + lrs.length);

						String[] snpids = getSNPIDsAllChr(ma, snpDesign, genotypeReference, normalizationOption.isReplicateOn());

						ArrayList<String> snpIDs = CGHUtil.stringArrayToArrayList(snpids);

						// When DEBUG_INFO.WRITE is set, each SNP id, its log ratio and its
						// genome-wide index are written tab-separated to a fixed text file.
						if (SNPConfig.getProperty("DEBUG_INFO.WRITE", false)) {

							System.out.println("snpids = " + snpIDs.size());
							String delimiter = "\t";
							String logRatioFileName = "C:\\Temp\\" + "snplr" + ".txt";

							try (FileWriter fw2 = new FileWriter(logRatioFileName, StandardCharsets.UTF_8)) {
								for (int i_1 = 0; i_1 < snpids.length; i_1++) {
									fw2.write(snpids[i_1] + delimiter + lrs[i_1] + delimiter + i_1 + "\n");

								}
							}

						}

						// NaN positions are taken from the log ratios and the same positions are
						// dropped from the ID list, so the genotype and cut-allele lookups stay
						// index-aligned with the cleaned lrs.
						NaNRemoveRefill nRN = new NaNRemoveRefill();
						ArrayList<Integer> nanPos = nRN.obtainNaNPositions(lrs);
						lrs = nRN.removeNaNPositions(lrs, nanPos, false, null);
						objLogger.debug("logratios after Nan rem= " + lrs.length);
						snpIDsRemNanAvg = nRN.removeNaNPositions(snpIDs, nanPos);

						ArrayList<String> genotype = genotypeReference.getData("GENOTYPE", snpIDsRemNanAvg);
						ArrayList<String> cutAllele = genotypeReference.getData("CUT_ALLELE", snpIDsRemNanAvg);

						snpIDsRemNanAvg = null; // long ref to memory

						// cutAlleles is aligned with the NaN-free lrs and goes into Compute;
						// refUncut is the same data spread back to the original genome-wide
						// positions and is kept for the QC call rate.
						int[] cutAlleles = cnAssigner.nUncut(genotype.size(), genotype.toArray(new String[0]),
								cutAllele.toArray(new String[0]));
						int[] refUncut = nRN.refillNaNAtPositions(cutAlleles, nanPos);

						// Compute is driven by the first element of the hint list, which is cast
						// to float[]; a hint list with a different first element type would throw
						// a ClassCastException here.
						List allResults = cnAssigner.generateAlleleSpecificHints(peaks, gaussians);
						objLogger.debug("compute");
						cnAssigner.Compute(lrs, peaks, (float[]) allResults.get(0), cutAlleles);

						float[][] allValidCallsWithBothVals = (float[][]) null;
						float[][] doublyCutValidCallsWithBothVals = (float[][]) null;

						float[] cnAll = (float[]) null;
						float[] cnDoublyCut = (float[]) null;
						float[] cnAutosome = (float[]) null;
						LinkedHashMap<String, float[]> mapChrCN = new LinkedHashMap<String, float[]>();

						// listCNVals gathers every chromosome's CN calls in processing order, and
						// the three DoublyCut lists gather the doubly-cut data read at levels 0, 1
						// and 2, all in the same chromosome order.
						List<Float> listCNVals = new ArrayList<Float>();
						List<Float> cnValsDoublyCut0 = new ArrayList<Float>();
						List<Float> cnValsDoublyCut1 = new ArrayList<Float>();
						List<Float> cnValsDoublyCut2 = new ArrayList<Float>();

						// Passed unchanged as the aCN argument of CallFromSignalOnly.
						int aCNdoublyCut = 4;

						boolean useForDoublyCut = true;
						// One entry per processed chromosome with the size of its level-2 (and
						// level-1) doubly-cut list; these sizes are what let the combined
						// doubly-cut calls be split back per chromosome later.
						List<Integer> doublyCutIndexSizeForNoCorrection2 = new ArrayList<Integer>();
						List<Integer> doublyCutIndexSizeForNoCorrection1 = new ArrayList<Integer>();

						// true selects the autosomes and false (further down) the remaining
						// chromosomes, which this step treats as the sex chromosomes.
						String[] autosomes = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(snpDesign, true);

						for (String chr : autosomes) {

							// The assign methods return the same SNPResult they were passed, so
							// the reassignment keeps one object; the CN array is read back at once
							// so it can be both pooled and remembered per chromosome.
							snpResult = assignNonDoublyCutLR(ma, snpDesign, genotypeReference, cnAssigner, snpResult, chr, cns,
									normalizationOption);
							cnAutosome = snpResult.get_ASCN_CN_Autosomes(chr);

							listCNVals.addAll(CGHUtil.floatArrayToArrayList(cnAutosome));

							mapChrCN.put(chr, cnAutosome);

							if (useForDoublyCut) {

								ArrayList doublyCutIDs0Percent = null;
								ArrayList doublyCutIDs1Percent = null;
								ArrayList doublyCutIDs2Percent = null;

								// Both polarity branches read the same three doubly-cut levels
								// from the red signal column and record the same two sizes.
								if (microArrayInfoArr[i].getPolarity() == -1) {

									doublyCutIDs0Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 0, normalizationOption);
									doublyCutIDs1Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 1, normalizationOption);
									doublyCutIDs2Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 2, normalizationOption);

									// Sizes are appended in autosome-then-sex-chromosome order,
									// and later go to SNPUtil.doublycutSignalsPerChr together with
									// snpDesign.getChrNames(), which receives no other chromosome
									// boundaries.
									doublyCutIndexSizeForNoCorrection2.add(Integer.valueOf(doublyCutIDs2Percent.size()));
									doublyCutIndexSizeForNoCorrection1.add(Integer.valueOf(doublyCutIDs1Percent.size()));

								} else {

									doublyCutIDs0Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 0, normalizationOption);
									doublyCutIDs1Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 1, normalizationOption);
									doublyCutIDs2Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 2, normalizationOption);

									doublyCutIndexSizeForNoCorrection2.add(Integer.valueOf(doublyCutIDs2Percent.size()));
									doublyCutIndexSizeForNoCorrection1.add(Integer.valueOf(doublyCutIDs1Percent.size()));
								}

								cnValsDoublyCut0.addAll(doublyCutIDs0Percent);
								cnValsDoublyCut1.addAll(doublyCutIDs1Percent);
								cnValsDoublyCut2.addAll(doublyCutIDs2Percent);

								// Clearing the per-chromosome lists after they have been appended
								// lets them be collected before the next chromosome is read.
								doublyCutIDs0Percent = null;
								doublyCutIDs1Percent = null;
								doublyCutIDs2Percent = null;

							}

						}

						String[] sexChromosomes = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(snpDesign, false);

						// Every sex chromosome first gets a pseudo-autosomal pass and then a full
						// pass; both write mapMaxCNVal for the same key, so the value from
						// assignNonAutosomeLR is the one that stays.
						for (String chr : sexChromosomes) {
							snpResult = assignPseudoAustosomalLR(ma, snpDesign, genotypeReference, cnAssigner, snpResult, chr, cns,
									normalizationOption);
						}

						for (String chr : sexChromosomes) {

							snpResult = assignNonAutosomeLR(ma, snpDesign, genotypeReference, cnAssigner, snpResult, chr, cns,
									normalizationOption);
							// The CN array is read back after the call; if assignNonAutosomeLR
							// caught an exception, this is whatever the result held before.
							cnAutosome = snpResult.get_ASCN_CN_Sex_Chromosomes(chr);

							listCNVals.addAll(CGHUtil.floatArrayToArrayList(cnAutosome));

							mapChrCN.put(chr, cnAutosome);

							if (useForDoublyCut) {

								ArrayList doublyCutIDs0Percent = null;
								ArrayList doublyCutIDs1Percent = null;
								ArrayList doublyCutIDs2Percent = null;

								if (microArrayInfoArr[i].getPolarity() == -1) {

									doublyCutIDs0Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 0, normalizationOption);
									doublyCutIDs1Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 1, normalizationOption);
									doublyCutIDs2Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 2, normalizationOption);

									doublyCutIndexSizeForNoCorrection2.add(Integer.valueOf(doublyCutIDs2Percent.size()));
									doublyCutIndexSizeForNoCorrection1.add(Integer.valueOf(doublyCutIDs1Percent.size()));

								} else {

									doublyCutIDs0Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 0, normalizationOption);
									doublyCutIDs1Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 1, normalizationOption);
									doublyCutIDs2Percent = ((IMicroArrayWrapper) ma).getDataWithDoublyCutOptions(
											ma.getRedSignalColumnName(), chr, genotypeReference, 2, normalizationOption);

									doublyCutIndexSizeForNoCorrection2.add(Integer.valueOf(doublyCutIDs2Percent.size()));
									doublyCutIndexSizeForNoCorrection1.add(Integer.valueOf(doublyCutIDs1Percent.size()));
								}

								cnValsDoublyCut0.addAll(doublyCutIDs0Percent);
								cnValsDoublyCut1.addAll(doublyCutIDs1Percent);
								cnValsDoublyCut2.addAll(doublyCutIDs2Percent);

								doublyCutIDs0Percent = null;
								doublyCutIDs1Percent = null;
								doublyCutIDs2Percent = null;

							}

						}

						List<String> geneNameList;

						if (useForDoublyCut) {
							// Level 0 goes in as the doubly-cut signal, level 1 as the corrected
							// signal and level 2 as the uncorrected signal; lrsAll holds the
							// pooled CN calls, not raw log ratios.
							float[] lrsDoublyCut = CGHUtil.arrayListToFloatArray(cnValsDoublyCut0);
							float[] lrsDoublyCutCorr = CGHUtil.arrayListToFloatArray(cnValsDoublyCut1);
							float[] lrsDoublyCutNoCorr = CGHUtil.arrayListToFloatArray(cnValsDoublyCut2);

							float[] lrsAll = CGHUtil.arrayListToFloatArray(listCNVals);

							// The last argument is a numeric workspace setting stored under key
							// 30588; it must be a Double, or the cast throws.
							allValidCallsWithBothVals = cnAssigner.CallFromSignalOnly(lrsDoublyCut, lrsDoublyCutCorr, lrsDoublyCutNoCorr, aCNdoublyCut,
									lrsAll,
									((Double) WorkSpace.getInstance().get(30588)).floatValue());

							int doublyCutcnCount = 0;
							// The calls must have more than two rows to be used; the CN-level
							// count is the column count minus two, so seven columns give five
							// levels. Anything shorter is replaced by an empty 2x0 matrix with a
							// count of zero.
							if ((allValidCallsWithBothVals != null) && (allValidCallsWithBothVals.length > 2)) {
								doublyCutcnCount = allValidCallsWithBothVals[0].length - 2;
							} else {
								allValidCallsWithBothVals = new float[2][0];
							}

							// Row 0 of the expectations is split per chromosome as CN and row 1 as
							// balance, both using the level-2 sizes so that each chromosome gets
							// exactly its own doubly-cut SNPs.
							float[][] expectValues = SNPUtil.findExpectationValue_doublycut(allValidCallsWithBothVals, doublyCutcnCount);

							List<String> chr = Arrays.asList(snpDesign.getChrNames());

							HashMap doublycutPerChrCN = SNPUtil.doublycutSignalsPerChr(doublyCutIndexSizeForNoCorrection2, expectValues[0], chr);
							HashMap doublycutPerChrBalance = SNPUtil.doublycutSignalsPerChr(doublyCutIndexSizeForNoCorrection2, expectValues[1], chr);
							SNPUtil.doublycutSignalsPerChr(doublyCutIndexSizeForNoCorrection1, lrsAll, chr);

							boolean replicateOn = normalizationOption.isReplicateOn();
							float[] cnNew;
							float[] balanceDataNew;
							// For each chromosome the non-doubly-cut CN and balance arrays have
							// their doubly-cut values slotted back in at their design positions,
							// and the gene-name list is rebuilt in the same layout so names and
							// values line up.
							for (String autosome : autosomes) {

								cnNew = mergeNormalAndDoublyCutData(snpResult.get_ASCN_CN_Autosomes(autosome),
										(float[]) doublycutPerChrCN.get(autosome), (IDesignWrapper) ma.getDesign(), autosome,
										genotypeReference, replicateOn);
								balanceDataNew = mergeNormalAndDoublyCutData(snpResult.get_ASCN_VALUE_Autosomes(autosome),
										(float[]) doublycutPerChrBalance.get(autosome), (IDesignWrapper) ma.getDesign(), autosome,
										genotypeReference, replicateOn);

								// Level-1 gene names are the non-doubly-cut IDs;
								// mergeNormalAndDoublyCutIds adds the level-2 doubly-cut IDs at
								// the same index positions used for the values.
								geneNameList = ((IDesignWrapper) ((MicroArrayWrapper) ma).getDesign()).getDataWithDoublyCutOptions("GeneName",
										autosome, genotypeReference, 1, replicateOn);
								geneNameList = mergeNormalAndDoublyCutIds(geneNameList, (IDesignWrapper) ma.getDesign(), autosome,
										genotypeReference, replicateOn);
								geneIDsPerChr.put(autosome, geneNameList);

								snpResult.set_ASCN_CN_Autosomomes(cnNew, autosome);
								snpResult.set_ASCN_VALUE_Autosomomes(balanceDataNew, autosome);

							}

							for (String chr1 : sexChromosomes) {

								cnNew = mergeNormalAndDoublyCutData(snpResult.get_ASCN_CN_Sex_Chromosomes(chr1),
										(float[]) doublycutPerChrCN.get(chr1), (IDesignWrapper) ma.getDesign(), chr1, genotypeReference, replicateOn);
								balanceDataNew = mergeNormalAndDoublyCutData(snpResult.get_ASCN_VALUE_Sex_Chromosomes(chr1),
										(float[]) doublycutPerChrBalance.get(chr1), (IDesignWrapper) ma.getDesign(), chr1, genotypeReference,
										replicateOn);

								geneNameList = ((IDesignWrapper) ((MicroArrayWrapper) ma).getDesign()).getDataWithDoublyCutOptions("GeneName", chr1,
										genotypeReference, 1, replicateOn);
								geneNameList = mergeNormalAndDoublyCutIds(geneNameList, (IDesignWrapper) ma.getDesign(), chr1, genotypeReference,
										replicateOn);
								geneIDsPerChr.put(chr1, geneNameList);

								snpResult.set_ASCN_CN_Sex_Chromosomes(cnNew, chr1);
								snpResult.set_ASCN_VALUE_Sex_Chromosomes(balanceDataNew, chr1);

							}

						}

						// geneIDsPerChr is filled only inside the doubly-cut block; without that
						// block an empty table would be stored here.
						snpResult.setSNPIdsPerChrMap(geneIDsPerChr);
						snpResult.set_CN_Max_For_Scale(mapMaxCNVal);

						float dlrSTDDeviation = 0.0F;

						// With statsType "0" or "3", the DLR standard deviation is read from the
						// microarray statistics for the current experimental condition; otherwise
						// the value already held on the AberrationResult is used.
						if (("0".equals(AberrationResults.statsType)) || ("3".equals(AberrationResults.statsType))) {
							dlrSTDDeviation = aberrationResult.getMicroArray().getStats(ws.getExperimentalCondition())
									.getStat(Statistics.DLR_STD_DEV).floatValue();
						} else {
							dlrSTDDeviation = (float) aberrationResult.getDlrSTDDeviation();
						}

						SNPQCmetrics qcMetrics = cnAssigner.getQCMetrics();
						qcMetrics.setRefUncut(refUncut);
						qcMetrics.setDlrs_gcfree(dlrSTDDeviation);

						// Call rate is measured on the CN arrays stored in mapChrCN, which were
						// captured before the doubly-cut merge, pooled in
						// autosome-then-sex-chromosome order.
						List<String> allChromosomes = new ArrayList(mapChrCN.keySet());
						List<Float> allCNs = new ArrayList<Float>();
						for (String chromosome : allChromosomes) {
							allCNs.addAll(CGHUtil.floatArrayToArrayList(mapChrCN.get(chromosome)));
						}
						objLogger.debug("calculating qc");
						float[] callRate = CalculateCallRate(refUncut, CGHUtil.arrayListToFloatArray(allCNs));
						objLogger.debug(callRate[0] + " " + callRate[1]);
						qcMetrics.setCallRate(callRate[0]);
						qcMetrics.setCallFraction(callRate[1]);
						cnAssigner.setQCmetrics(qcMetrics);
						snpResult.setQcMetrics(qcMetrics);

					}

				} catch (Exception e) {
					objLogger.error("ASCNStep failed for array: " + microArrayInfoArr[i].getName());
					objLogger.error(new CGHException(1000, e));
					e.printStackTrace();
				} catch (Throwable e) {
					objLogger.error("ASCNStep failed for array: " + microArrayInfoArr[i].getName());
					objLogger.error(new CGHException(1000, e));
					e.printStackTrace();
				}
			}

			objLogger.debug("Finished ASCNStep.processStep()");
		}

		return results;
	}

	/**
	 * callRate[0] is the share of non-NaN CN values within 0.05 of an integer; callRate[1]
	 * subtracts the NaN count divided by the non-NaN count. With CN values {2.02, 1.5, 3.0, NaN},
	 * clr has 3 values, two are near an integer, so the rate is about 0.667 and the fraction is
	 * 0.667 - 1/3, about 0.333.
	 */
	private float[] CalculateCallRate(int[] uncut, float[] lrs_1) {
		float[] clr;
		float[] retVal = new float[2];
		NaNRemoveRefill nano = new NaNRemoveRefill();
		ArrayList<Integer> nanIdx = nano.obtainNaNPositions(lrs_1);
		clr = nano.removeNaNPositions(lrs_1, nanIdx, false, null);
		// The same NaN positions are dropped from the uncut counts so that refUncutRemNaN[i] lines
		// up with clr[i].
		int[] refUncutRemNaN = nano.removeNaNPositions(uncut, nanIdx);
		int intRef = 0;
		for (int i = 0; i < clr.length; i++) {
			if (Math.abs(clr[i] - Math.round(clr[i])) <= 0.05D) {
				intRef++;
			}
		}

		// If every CN value is NaN, clr is empty and the float division yields NaN instead of
		// throwing.
		float callRatePerc = (float) intRef / clr.length;
		int equalCN = 0;
		for (int i = 0; i < clr.length; i++) {
			if (Math.abs(clr[i] - refUncutRemNaN[i]) < 0.5F) {
				equalCN++;
			}
		}

		float callFraction = callRatePerc - (float) nanIdx.size() / clr.length;
		retVal[0] = callRatePerc;
		retVal[1] = callFraction;

		return retVal;
	}

	/**
	 * Rebuilds a full per-chromosome array by placing doubly-cut values at the positions listed in
	 * the design's doubly-cut index and filling the other slots from the normal array in order.
	 * Example: normal {a,b,c}, doubly-cut {x,y}, index {1,3} gives {a,x,b,y,c}. The index has to
	 * be ascending, because only its next unused entry is compared with the current slot.
	 */
	private float[] mergeNormalAndDoublyCutData(float[] resultArray_noDoublyCutSNPs, float[] doublyCutResultArray,
			IDesignWrapper designWrapper, String om2c, GenotypeReference citingReference,
			boolean isReplicateforintensityandLogRatio) {
		
		float[] resultArrays_woDoublyCut;
		// An empty or null normal array yields an empty array, even when doubly-cut values exist.
		if ((resultArray_noDoublyCutSNPs == null) || (resultArray_noDoublyCutSNPs.length == 0)) {
			resultArrays_woDoublyCut = new float[0];
			return resultArrays_woDoublyCut;
		}
		// No doubly-cut values means no merge, and the normal array is returned as it is.
		if ((doublyCutResultArray == null) || (doublyCutResultArray.length == 0)) {
			return resultArray_noDoublyCutSNPs;
		}

		ArrayList doublyCutIndex = designWrapper.getDoublyCutIndexForDesign(citingReference, om2c, isReplicateforintensityandLogRatio);

		int doublyCutIndexSize = doublyCutIndex.size();
		try {
			// Merging happens only when there is exactly one doubly-cut value per index entry;
			// otherwise the mismatch is logged and the normal array is returned unmerged.
			if (doublyCutResultArray.length == doublyCutIndexSize) {
				float[] resultArray = new float[resultArray_noDoublyCutSNPs.length + doublyCutResultArray.length];

				int doublyindex = 0;
				int nondoublyindex = 0;
				for (int i = 0; i < resultArray.length; i++) {
					int log = -1;
					if (doublyindex < doublyCutIndexSize) {
						log = ((Integer) doublyCutIndex.get(doublyindex)).intValue();
					}

					if (i == log) {
						resultArray[i] = doublyCutResultArray[doublyindex];
						doublyindex++;
					} else if (nondoublyindex >= resultArray_noDoublyCutSNPs.length) {
						System.out.println("wrong length" + nondoublyindex + " " + resultArray_noDoublyCutSNPs.length);
						resultArray[i] = 0;
						nondoublyindex++;
					} else {
						resultArray[i] = resultArray_noDoublyCutSNPs[nondoublyindex];
						nondoublyindex++;
					}
				}

				return resultArray;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		objLogger.error(
				"mergeNormalAndDoublyCutData api .... length of result and doublyCut index does not match");
		return resultArray_noDoublyCutSNPs;
	}

	/**
	 * Same slotting as mergeNormalAndDoublyCutData, but for gene IDs: resultIds_doublyCutSNPs
	 * holds the level-1 IDs and the doubly-cut IDs are read here at level 2. Early returns cast
	 * the input list to ArrayList, so any other List type throws a ClassCastException.
	 */
	private ArrayList<String> mergeNormalAndDoublyCutIds(List<String> resultIds_doublyCutSNPs,
	                                                     IDesignWrapper designWrapper, String om2c, GenotypeReference citingReference,
	                                                     boolean isReplicateforintensityandLogRatio) {
		if ((resultIds_doublyCutSNPs == null) || (resultIds_doublyCutSNPs.isEmpty())) {
			return new ArrayList();
		}

		ArrayList doublyCutIndex = designWrapper.getDoublyCutIndexForDesign(citingReference, om2c,
				isReplicateforintensityandLogRatio);
		if ((doublyCutIndex == null) || (doublyCutIndex.isEmpty())) {
			return (ArrayList) resultIds_doublyCutSNPs;
		}

		List doublyCutResultIds = designWrapper.getDataWithDoublyCutOptions("GeneName", om2c, citingReference, 2,
				isReplicateforintensityandLogRatio);		
		if ((doublyCutResultIds == null) || (doublyCutResultIds.isEmpty())) {
			return (ArrayList) resultIds_doublyCutSNPs;
		}
		int doublyCutIndexSize = doublyCutIndex.size();
		// A count mismatch between level-2 IDs and index entries logs an error and leaves the IDs
		// unmerged.
		if (doublyCutResultIds.size() != doublyCutIndexSize) {
			objLogger.error(
					"mergeNormalAndDoublyCutids api .... length of result and doublyCut index does not match");
			return (ArrayList) resultIds_doublyCutSNPs;
		}
		String[] resultArray = new String[resultIds_doublyCutSNPs.size() + doublyCutResultIds.size()];

		int doublyindex = 0;
		int nondoublyindex = 0;
		for (int i = 0; i < resultArray.length; i++) {
			int log = -1;
			if (doublyindex < doublyCutIndexSize) {
				log = ((Integer) doublyCutIndex.get(doublyindex)).intValue();
			}

			if (i == log) {
				resultArray[i] = ((String) doublyCutResultIds.get(doublyindex));
				doublyindex++;
			} else if (nondoublyindex >= resultIds_doublyCutSNPs.size()) {
				System.out.println("wrong length" + nondoublyindex + " " + resultIds_doublyCutSNPs.size());
				resultArray[i] = resultIds_doublyCutSNPs.get(resultIds_doublyCutSNPs.size() - 1);
				nondoublyindex++;
			} else {
				resultArray[i] = resultIds_doublyCutSNPs.get(nondoublyindex);
				nondoublyindex++;
			}
		}

		return CGHUtil.stringArrayToArrayList(resultArray);
	}

	/**
	 * Keeps only the values whose IsPseudoautosomal flag at the given doubly-cut level is the
	 * Integer 0; non-Integer flags are skipped. On an exception the stack trace is printed and the
	 * values collected so far are returned.
	 */
	private float[] getNonPseudoAutosomalLogRatio(IMicroArray ma, SNPDesign snpDesign, GenotypeReference genotypeReference, String chr,
			Hashtable<String, ArrayList<String>> geneIdsPerChr, int percentdoublyCutSelected, RecordNormalization normalizationOption) {
		ArrayList lrs = new ArrayList();
		try {
			float[] lr = getSnpLRForArray(((IMicroArrayWrapper) ma).getSnpArray(), snpDesign, genotypeReference, chr, geneIdsPerChr,
					normalizationOption);

			// The flags are indexed with the same i as lr, so this relies on the flag list and the
			// averaged log-ratio array having the same order and length.
			List isPesudoAuto = ((DesignWrapper) (Object) ma.getDesign()).getDataWithDoublyCutOptions("IsPseudoautosomal", chr, genotypeReference,
					percentdoublyCutSelected, normalizationOption.isReplicateOn());

			for (int i = 0; i < isPesudoAuto.size(); i++) {
				Object pseudo = isPesudoAuto.get(i);
				if ((pseudo instanceof Integer)) {
					int pseudoInt = ((Integer) pseudo).intValue();
					if (pseudoInt == 0) {
						lrs.add(Float.valueOf(lr[i]));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		float[] lr = CGHUtil.arrayListToFloatArray(lrs);
		return lr;
	}

	/**
	 * Mirror of the method above that keeps values flagged 1 instead of 0, and always reads the
	 * flags at level 1.
	 */
	private float[] getPseudoAutosomalLogRatio(IMicroArray ma, SNPDesign snpDesign, GenotypeReference genotypeReference, String chr,
			Hashtable<String, ArrayList<String>> geneIdsPerChr, RecordNormalization normalizationOption) {
		ArrayList lrs = new ArrayList();
		try {
			float[] lr = getSnpLRForArray(((IMicroArrayWrapper) ma).getSnpArray(), snpDesign, genotypeReference, chr, geneIdsPerChr,
					normalizationOption);

			List isPesudoAuto = ((DesignWrapper) (Object) ma.getDesign()).getDataWithDoublyCutOptions("IsPseudoautosomal", chr, genotypeReference, 1,
					normalizationOption.isReplicateOn());

			for (int i = 0; i < isPesudoAuto.size(); i++) {
				Object pseudo = isPesudoAuto.get(i);
				if ((pseudo instanceof Integer)) {
					int pseudoInt = ((Integer) pseudo).intValue();
					if (pseudoInt == 1) {
						lrs.add(Float.valueOf(lr[i]));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		float[] lr = CGHUtil.arrayListToFloatArray(lrs);
		return lr;
	}

	/**
	 * Returns one chromosome's log ratios for SNPs whose IS_DOUBLY_CUT entry is "0", with NaNs
	 * removed and probes sharing an ID averaged, in first-seen ID order. As a side effect it
	 * stores that ID list in geneIdsPerChr. It returns an empty array for a null array, a missing
	 * lookup, or a CGHException or IncompleteImportException; other exceptions reach the caller.
	 */
	private float[] getSnpLRForArray(IMicroArray ma, SNPDesign snpDesign, GenotypeReference genotypeReference, String chr,
			Hashtable<String, ArrayList<String>> geneIdsPerChr, RecordNormalization normalizationOption) {
		if (ma != null) {
			try {
				String[] omChromosmes = { chr };
				ArrayList omIds = snpDesign.getData("GeneName", omChromosmes, normalizationOption.isReplicateOn());
				List doublyCutResultGenotypeTable = genotypeReference.getData("IS_DOUBLY_CUT", omIds);
				if (doublyCutResultGenotypeTable != null) {
					float[] lr = (float[]) null;
					float[][] result = new float[omChromosmes.length][];
					// omChromosmes always holds the single requested chromosome, so this loop runs
					// once and the merge gives that chromosome's log ratios.
					for (int i = 0; i < omChromosmes.length; i++) {
						lr = ma.getLogRatios(chr, true, true, normalizationOption);
						result[i] = lr;
					}
					lr = CGHUtil.merge2DTo1D(result);
					ArrayList lrNew = new ArrayList();
					ArrayList omIdsNew = new ArrayList();
					for (int i = 0; i < doublyCutResultGenotypeTable.size(); i++) {
						String doublyCutGenotype = (String) doublyCutResultGenotypeTable.get(i);
						// lr[i] is paired with the i-th lookup row, so the log ratios and the
						// genotype lookup must follow the same probe order.
						if ((doublyCutGenotype != null) && (doublyCutGenotype.equalsIgnoreCase("0"))) {
							lrNew.add(Float.valueOf(lr[i]));
							omIdsNew.add((String) omIds.get(i));
						}
					}

					lr = (float[]) null;
					result = (float[][]) null;
					NaNRemoveRefill nRN = new NaNRemoveRefill();
					float[] clr = CGHUtil.arrayListToFloatArray(lrNew);
					ArrayList<Integer> nanIdx = nRN.obtainNaNPositions(clr);
					clr = nRN.removeNaNPositions(clr, nanIdx, false, null);
					ArrayList<String> omIdsRemNaN = nRN.removeNaNPositions(omIdsNew, nanIdx);
					LinkedHashSet<String> omId = new LinkedHashSet();
					HashMap<String, Float> hashForaverage = new HashMap<String, Float>();
					String omi = null;
					// replicate probes of the same SNP are averaged
					for (int i = 0; i < omIdsRemNaN.size(); i++) {
						omi = omIdsRemNaN.get(i);
						omId.add(omi);
						// Repeated IDs are folded by a running pairwise average, not a true mean:
						// values 1, 2, 3 for one ID give (1+2)/2 = 1.5 and then (1.5+3)/2 = 2.25.
						if (hashForaverage.containsKey(omi)) {
							float averaged_lr = (hashForaverage.get(omi).floatValue() + clr[i]) / 2.0F;
							hashForaverage.put(omi, Float.valueOf(averaged_lr));
						} else {
							hashForaverage.put(omi, Float.valueOf(clr[i]));
						}
					}

					clr = new float[omId.size()];
					ArrayList omIdsremRedund = new ArrayList();
					int i = 0;
					for (String s : omId) {
						omIdsremRedund.add(s);
						clr[i] = hashForaverage.get(s).floatValue();
						i++;
					}

					// The caller's ID list for this chromosome is replaced only when it is absent,
					// null, empty or a different length from the averaged IDs, so an existing list
					// of the right size is kept.
					if ((!geneIdsPerChr.containsKey(chr)) || (geneIdsPerChr.get(chr) == null)
							|| (((ArrayList) geneIdsPerChr.get(chr)).isEmpty())
							|| (((ArrayList) geneIdsPerChr.get(chr)).size() != omIdsremRedund.size())) {
						geneIdsPerChr.put(chr, omIdsremRedund);
					}

					return clr;
				}
			} catch (CGHException cghe) {
				objLogger.error(cghe);
			} catch (IncompleteImportException iie) {
				objLogger.error(new CGHException(1000, iie));
			}
		}
		return new float[0];
	}

	/**
	 * Keeps SNPs whose IS_DOUBLY_CUT entry is null or "1", averages repeated IDs in the same
	 * pairwise way, and returns the values in first-seen ID order. It skips NaN removal and does
	 * not update any gene-ID table.
	 */
	private float[] getSnpLRForArray_FOR_DOUBLY_CUT(IMicroArray ma, SNPDesign snpDesign, GenotypeReference genotypeReference, String chr,
			RecordNormalization normalizationOption) {
		if (ma != null) {
			try {
				String[] omChromosmes = { chr };
				ArrayList omIds = snpDesign.getData("GeneName", omChromosmes, normalizationOption.isReplicateOn());
				List doublyCutResultGenotypeTable = genotypeReference.getData("IS_DOUBLY_CUT", omIds);
				if (doublyCutResultGenotypeTable != null) {
					float[] lr = ma.getLogRatios(omChromosmes, normalizationOption);
					ArrayList lrNew = new ArrayList();
					ArrayList omIdsNew = new ArrayList();
					for (int i = 0; i < doublyCutResultGenotypeTable.size(); i++) {
						String doublyCutGenotype = (String) doublyCutResultGenotypeTable.get(i);
						if ((doublyCutGenotype == null) || (doublyCutGenotype.equalsIgnoreCase("1"))) {
							lrNew.add(Float.valueOf(lr[i]));
							omIdsNew.add((String) omIds.get(i));
						}
					}

					LinkedHashSet<String> omId = new LinkedHashSet();
					HashMap<String, Float> hashForaverage = new HashMap<String, Float>();
					String omi = null;
					if ((omIdsNew != null) && (!omIdsNew.isEmpty())) {
						for (int i = 0; i < omIdsNew.size(); i++) {
							omi = (String) omIdsNew.get(i);
							omId.add(omi);
							if (hashForaverage.containsKey(omi)) {
								float averaged_lr = (hashForaverage.get(omi).floatValue() + lr[i]) / 2.0F;
								hashForaverage.put(omi, Float.valueOf(averaged_lr));
							} else {
								hashForaverage.put(omi, Float.valueOf(lr[i]));
							}
						}
					}

					lr = new float[omId.size()];
					ArrayList omIdsremRedund = new ArrayList();
					int i = 0;
					for (String s : omId) {
						omIdsremRedund.add(s);
						lr[i] = hashForaverage.get(s).floatValue();
						i++;
					}

					return lr;
				}
			} catch (CGHException cghe) {
				objLogger.error(cghe);
			} catch (IncompleteImportException iie) {
				objLogger.error(new CGHException(1000, iie));
			}
		}
		return new float[0];
	}

	/**
	 * Concatenates the level-1 log ratios of every design chromosome in snpDesign.getChrNames()
	 * order; getSNPIDsAllChr builds its IDs the same way, and processStep relies on the two lining
	 * up. Any exception is logged and gives an empty array.
	 */
	public float[] getSNPLogRatiosAllChr(IMicroArray ma, SNPDesign snpDesign, GenotypeReference genotypeReference,
			RecordNormalization normalizationOption) {
		if (ma != null) {
			try {
				String[] omChromosmes = snpDesign.getChrNames();
				float[][] result = new float[omChromosmes.length][];
				for (int i = 0; i < omChromosmes.length; i++) {
					List lrs = ((MicroArrayWrapper) ma).getDataWithDoublyCutOptions("LogRatio", omChromosmes[i], genotypeReference, 1,
							normalizationOption);
					result[i] = new float[lrs.size()];
					result[i] = CGHUtil.arrayListToFloatArray((ArrayList) lrs);
				}
				return CGHUtil.merge2DTo1D(result);
			} catch (Exception e) {
				objLogger.error(new CGHException(1000, e));
			}
		}
		return new float[0];
	}

	/**
	 * Calls CN on one sex chromosome and stores it through the pseudo-autosomal setters. Log
	 * ratios, IDs, start positions and flags are all read at level 1 so they share one index. Only
	 * rows whose IsPseudoautosomal flag is the Integer 0 go into the call. Any exception is logged
	 * and the SNPResult comes back without these setters having run.
	 */
	public SNPResult assignPseudoAustosomalLR(IMicroArray ma, SNPDesign snpDesign, GenotypeReference genotypeReference, ASCNAssigner cnAssigner,
			SNPResult snpResult, String chr, float[] cns, RecordNormalization normalizationOption) {
		if (ma != null) {
			try {
				int percentdoublyCutSelected = 1;

				boolean isreplicateforintensityandLogRatio = normalizationOption.isReplicateOn();

				float[] lr = CGHUtil.arrayListToFloatArray(((MicroArrayWrapper) ma).getDataWithDoublyCutOptions("LogRatio", chr, genotypeReference,
						percentdoublyCutSelected, normalizationOption));
				ArrayList isPsudo = ((DesignWrapper) (Object) ma.getDesign()).getDataWithDoublyCutOptions("IsPseudoautosomal", chr, genotypeReference, 1,
						isreplicateforintensityandLogRatio);

				ArrayList geneIdsArrList = ((IDesignWrapper) ma.getDesign()).getDataWithDoublyCutOptions("GeneName", chr, genotypeReference,
						percentdoublyCutSelected, isreplicateforintensityandLogRatio);

				// The largest autosome absolute-CN value for this chromosome is passed on as the
				// large-CN argument to the assigner.
				float marginalProbForLargeCN = FinderUtils.max(snpResult.get_AbsCN_Autosomes(chr));

				ArrayList geneStartPositions = ((DesignWrapper) (Object) ma.getDesign()).getDataWithDoublyCutOptions("Start", chr, genotypeReference, 1,
						isreplicateforintensityandLogRatio);

				float[][] floatarrCNAuto = new float[3][lr.length];
				// With five or fewer SNPs no model is fitted: CN is set to NaN, balance to 0, and
				// a maximum CN of 2 is recorded for scaling.
				if (lr.length <= 5) {
					for (int j = 0; j < lr.length; j++) {
						floatarrCNAuto[0][j] = (0.0F / 0.0F);
						floatarrCNAuto[1][j] = 0.0F;
					}
					mapMaxCNVal.put(chr, Float.valueOf(2.0F));
				} else {
					ArrayList cuttingAlleles = genotypeReference.getData("CUT_ALLELE", geneIdsArrList);
					ArrayList geneNamesGenotype = genotypeReference.getData("GENOTYPE", geneIdsArrList);

					String[] geneIds = CGHUtil.arrayListToStringArray(geneIdsArrList);
					String[] cutAllele = CGHUtil.arrayListToStringArray(cuttingAlleles);
					String[] genotype = CGHUtil.arrayListToStringArray(geneNamesGenotype);

					// Uncut counts are computed over all level-1 IDs before the flag filter, and
					// the same index i then selects them, so they stay aligned with lr.
					int[] Uncut = cnAssigner.nUncut(geneIds.length, genotype, cutAllele);

					ArrayList lrArrLst = new ArrayList();
					ArrayList uncutArrLst = new ArrayList();
					ArrayList startPos_arrLst = new ArrayList();

					for (int i = 0; i < isPsudo.size(); i++) {
						Object psudo = isPsudo.get(i);
						if ((psudo instanceof Integer)) {
							int pseudoInt = ((Integer) psudo).intValue();
							if (pseudoInt == 0) {
								lrArrLst.add(Float.valueOf(lr[i]));
								uncutArrLst.add(Integer.valueOf(Uncut[i]));
								startPos_arrLst.add(geneStartPositions.get(i));
							}
						}
					}

					float[] lr_filtered = CGHUtil.arrayListToFloatArray(lrArrLst);

					Uncut = CGHUtil.arrayListToIntArray(uncutArrLst);

					NaNRemoveRefill nRN = new NaNRemoveRefill();
					ArrayList<Integer> nanIdx = nRN.obtainNaNPositions(lr_filtered);
					lr_filtered = nRN.removeNaNPositions(lr_filtered, nanIdx, false, null);
					startPos_arrLst = nRN.removeNaNPositions(new ArrayList(startPos_arrLst), nanIdx);

					Uncut = nRN.removeNaNPositions(Uncut, nanIdx);
					if (startPos_arrLst.size() != lr_filtered.length) {
						System.out.println(" wrong positions");
					}
					// The start positions have their NaN entries removed in step with the log
					// ratios and uncut counts, so all three inputs to the assigner share one
					// index.
					float[][] allValidCallsWithBothVals = cnAssigner.AssignCNforAutosomes(lr_filtered, cns, Uncut, marginalProbForLargeCN,
							snpResult, chr, startPos_arrLst);

					// Row 0 of the expectation result is CN, row 1 is balance, and element [2][0]
					// is the maximum CN recorded for scaling.
					floatarrCNAuto = SNPUtil.findExpectationValue_poly(lr_filtered, allValidCallsWithBothVals,
							allValidCallsWithBothVals[0].length - 2);

					// Refilling restores the NaN positions of the filtered list only, so the
					// stored arrays have the length of the flagged subset, not of the whole
					// chromosome.
					floatarrCNAuto[0] = nRN.refillNaNAtPositions(floatarrCNAuto[0], nanIdx, null);
					floatarrCNAuto[1] = nRN.refillNaNAtPositions(floatarrCNAuto[1], nanIdx, null);
					if (geneStartPositions.size() != floatarrCNAuto.length) {
						System.out.println(" wrong positions after NaN refill for  " + chr);
					}
					mapMaxCNVal.put(chr, Float.valueOf(floatarrCNAuto[2][0]));
					allValidCallsWithBothVals = (float[][]) null;
				}
				snpResult.set_ASCN_CN_Pseudo_Autosomes(floatarrCNAuto[0], chr);
				snpResult.set_ASCN_VALUE_Pseudo_Autosomes(floatarrCNAuto[1], chr);
			} catch (Exception e) {
				objLogger.error(new CGHException(1000, e));
			}
		}
		return snpResult;
	}

	/**
	 * Calls allele-specific CN for one autosome from its level-1 (non-doubly-cut) log ratios. It
	 * drops NaNs, looks up cut alleles and genotypes for the remaining IDs, runs
	 * AssignCNforAutosomes and reduces the calls to expectations. It then refills NaN positions so
	 * the stored arrays match the full level-1 probe list. Any exception is logged, and the
	 * chromosome keeps whatever arrays it held before.
	 */
	public SNPResult assignNonDoublyCutLR(IMicroArray ma, SNPDesign snpDesign, GenotypeReference genotypeReference, ASCNAssigner cnAssigner,
			SNPResult snpResult, String chr, float[] cns, RecordNormalization normalizationOption) {
		if (ma != null) {
			try {
				List lrs = null;
				int percentdoublyCutSelected = 1;
				lrs = ((MicroArrayWrapper) ma).getDataWithDoublyCutOptions("LogRatio", chr, genotypeReference, percentdoublyCutSelected,
						normalizationOption);

				boolean isreplicateforintensityandLogRatio = normalizationOption.isReplicateOn();
				float[] lr = CGHUtil.arrayListToFloatArray((ArrayList) lrs);
				ArrayList geneIdsArrList = ((IDesignWrapper) ma.getDesign()).getDataWithDoublyCutOptions("GeneName", chr, genotypeReference,
						percentdoublyCutSelected, isreplicateforintensityandLogRatio);

				float marginalProbForLargeCN = FinderUtils.max(snpResult.get_AbsCN_Autosomes(chr));

				ArrayList geneStartPositions = ((DesignWrapper) (Object) ma.getDesign()).getDataWithDoublyCutOptions("Start", chr, genotypeReference,
						percentdoublyCutSelected, isreplicateforintensityandLogRatio);

				float[][] floatarrCNAuto = new float[3][lr.length];

				// When DEBUG_INFO.WRITE is set, this chromosome's IDs and raw log ratios are
				// written to a per-chromosome text file before any filtering.
				if (SNPConfig.getProperty("DEBUG_INFO.WRITE", false)) {
					String delimiter = "\t";
					String logRatioFileName = "C:\\Temp\\" + "snplr_" + chr + ".txt";
					try (FileWriter fw2 = new FileWriter(CytoUtil.getCanonicalizedFile(null, logRatioFileName, false),
							StandardCharsets.UTF_8)) {
						for (int i = 0; i < geneIdsArrList.size(); i++) {
							fw2.write((String) geneIdsArrList.get(i) + delimiter + lr[i] + delimiter + i + "\n");
						}
					}
				}

				// Fewer than six log ratios give NaN CN, zero balance and a maximum CN of 2
				// without calling the assigner.
				if (lr.length <= 5) {
					for (int j = 0; j < lr.length; j++) {
						floatarrCNAuto[0][j] = (0.0F / 0.0F);
						floatarrCNAuto[1][j] = 0.0F;
					}
					mapMaxCNVal.put(chr, Float.valueOf(2.0F));
				} else {
					NaNRemoveRefill nRN = new NaNRemoveRefill();
					ArrayList<Integer> nanIdx = nRN.obtainNaNPositions(lr);
					float[] clr = nRN.removeNaNPositions(lr, nanIdx, false, null);

					// IDs and start positions are copied and cleaned with the same NaN indices as
					// the log ratios, so the genotype lookup and the assigner see one aligned
					// index.
					ArrayList<String> clrGeneIds = new ArrayList<String>(geneIdsArrList);
					ArrayList<String> clrGeneStartPositions = new ArrayList<String>(geneStartPositions);
					clrGeneIds = nRN.removeNaNPositions(clrGeneIds, nanIdx);
					clrGeneStartPositions = nRN.removeNaNPositions(clrGeneStartPositions, nanIdx);
					if (clrGeneStartPositions.size() != clr.length) {
						System.out.println(" wrong positions");
					}

					ArrayList cuttingAlleles = genotypeReference.getData("CUT_ALLELE", clrGeneIds);
					ArrayList geneNamesGenotype = genotypeReference.getData("GENOTYPE", clrGeneIds);
					String[] geneIds = CGHUtil.arrayListToStringArray(clrGeneIds);
					String[] cutAllele = CGHUtil.arrayListToStringArray(cuttingAlleles);
					String[] genotype = CGHUtil.arrayListToStringArray(geneNamesGenotype);
					int[] Uncut = cnAssigner.nUncut(geneIds.length, genotype, cutAllele);

					float[][] allValidCallsWithBothVals = cnAssigner.AssignCNforAutosomes(clr, cns, Uncut, marginalProbForLargeCN, snpResult,
							chr, clrGeneStartPositions);
					floatarrCNAuto = SNPUtil.findExpectationValue_poly(clr, allValidCallsWithBothVals,
							allValidCallsWithBothVals[0].length - 2);

					// After the refill, the CN and balance arrays have the original level-1 length
					// again, with NaN slots restored where log ratios were missing.
					floatarrCNAuto[0] = nRN.refillNaNAtPositions(floatarrCNAuto[0], nanIdx, null);
					floatarrCNAuto[1] = nRN.refillNaNAtPositions(floatarrCNAuto[1], nanIdx, null);
					if (geneStartPositions.size() != floatarrCNAuto[0].length) {
						System.out.println(" wrong positions after NaN refill for  " + chr);
					}
					mapMaxCNVal.put(chr, Float.valueOf(floatarrCNAuto[2][0]));
					allValidCallsWithBothVals = (float[][]) null;
				}
				snpResult.set_ASCN_CN_Autosomomes(floatarrCNAuto[0], chr);
				snpResult.set_ASCN_VALUE_Autosomomes(floatarrCNAuto[1], chr);
			} catch (Exception e) {
				objLogger.error(new CGHException(1000, e));
			}
		}
		return snpResult;
	}

	/**
	 * Sex-chromosome counterpart of assignNonDoublyCutLR: it uses the sex-chromosome absolute CN,
	 * AssignCNforSexChromosome and the sex-chromosome setters. When DUMP_DATA is set it also
	 * records each raw log ratio in DebugDump under its gene ID.
	 */
	public SNPResult assignNonAutosomeLR(IMicroArray ma, SNPDesign snpDesign, GenotypeReference genotypeReference, ASCNAssigner cnAssigner,
			SNPResult snpResult, String chr, float[] cns, RecordNormalization normalizationOption) {
		boolean writeLR = SNPConfig.getProperty("DUMP_DATA", false);
		if (ma != null) {
			try {
				int percentdoublyCutSelected = 1;

				List lrs = ((MicroArrayWrapper) ma).getDataWithDoublyCutOptions("LogRatio", chr, genotypeReference, percentdoublyCutSelected,
						normalizationOption);
				boolean isreplicateforintensityandLogRatio = normalizationOption.isReplicateOn();
				float[] lr = CGHUtil.arrayListToFloatArray((ArrayList) lrs);
				ArrayList geneIdsArrList = ((IDesignWrapper) ma.getDesign()).getDataWithDoublyCutOptions("GeneName", chr, genotypeReference,
						percentdoublyCutSelected, isreplicateforintensityandLogRatio);

				float marginalProbForLargeCN = FinderUtils.max(snpResult.get_AbsCN_Sex_Chromosomes(chr));
				ArrayList geneStartPositions = ((DesignWrapper) (Object) ma.getDesign()).getDataWithDoublyCutOptions("Start", chr, genotypeReference,
						percentdoublyCutSelected, isreplicateforintensityandLogRatio);

				float[][] floatarrCNAuto = new float[3][lr.length];

				if (writeLR) {
					DebugDump dd = DebugDump.getInstance();
					for (int i = 0; i < geneIdsArrList.size(); i++) {
						dd.add((String) geneIdsArrList.get(i), DebugDump.LR, lr[i]);
					}
				}

				// Short chromosomes of five or fewer SNPs get the same NaN/zero/maximum-2 fallback
				// as autosomes.
				if (lr.length <= 5) {
					for (int j = 0; j < lr.length; j++) {
						floatarrCNAuto[0][j] = (0.0F / 0.0F);
						floatarrCNAuto[1][j] = 0.0F;
					}
					mapMaxCNVal.put(chr, Float.valueOf(2.0F));
				} else {
					NaNRemoveRefill nRN = new NaNRemoveRefill();
					ArrayList<Integer> nanIdx = nRN.obtainNaNPositions(lr);
					float[] clr = nRN.removeNaNPositions(lr, nanIdx, false, null);

					ArrayList<String> clrGeneIds = new ArrayList<String>(geneIdsArrList);
					ArrayList<String> clrGeneStartPositions = new ArrayList<String>(geneStartPositions);
					clrGeneIds = nRN.removeNaNPositions(clrGeneIds, nanIdx);
					clrGeneStartPositions = nRN.removeNaNPositions(clrGeneStartPositions, nanIdx);
					if (clrGeneStartPositions.size() != clr.length) {
						System.out.println(" wrong positions");
					}

					ArrayList cuttingAlleles = genotypeReference.getData("CUT_ALLELE", clrGeneIds);
					ArrayList geneNamesGenotype = genotypeReference.getData("GENOTYPE", clrGeneIds);
					String[] geneIds = CGHUtil.arrayListToStringArray(clrGeneIds);
					String[] cutAllele = CGHUtil.arrayListToStringArray(cuttingAlleles);
					String[] genotype = CGHUtil.arrayListToStringArray(geneNamesGenotype);
					int[] Uncut = cnAssigner.nUncut(geneIds.length, genotype, cutAllele);

					// The assigner receives the NaN-free log ratios together with cut-allele
					// counts and start positions aligned to them.
					float[][] allValidCallsWithBothVals = cnAssigner.AssignCNforSexChromosome(clr, cns, Uncut, marginalProbForLargeCN, snpResult,
							chr, clrGeneStartPositions);

					floatarrCNAuto = SNPUtil.findExpectationValue_poly(clr, allValidCallsWithBothVals,
							allValidCallsWithBothVals[0].length - 2);

					floatarrCNAuto[0] = nRN.refillNaNAtPositions(floatarrCNAuto[0], nanIdx, null);
					floatarrCNAuto[1] = nRN.refillNaNAtPositions(floatarrCNAuto[1], nanIdx, null);
					if (geneStartPositions.size() != floatarrCNAuto[0].length) {
						System.out.println(" wrong positions after NaN refill for  " + chr);
					}
					mapMaxCNVal.put(chr, Float.valueOf(floatarrCNAuto[2][0]));
					allValidCallsWithBothVals = (float[][]) null;
				}
				snpResult.set_ASCN_CN_Sex_Chromosomes(floatarrCNAuto[0], chr);
				snpResult.set_ASCN_VALUE_Sex_Chromosomes(floatarrCNAuto[1], chr);
			} catch (Exception e) {
				objLogger.error(new CGHException(1000, e));
			}
		}
		return snpResult;
	}

	/**
	 * Returns the level-1 gene IDs of all design chromosomes in snpDesign.getChrNames() order,
	 * matching getSNPLogRatiosAllChr index for index. A null array or any exception yields null,
	 * whereas the log-ratio getter yields an empty array.
	 */
	public String[] getSNPIDsAllChr(IMicroArray ma, SNPDesign snpDesign, GenotypeReference genotypeReference, boolean isreplicateforintensityandLogRatio) {
		if (ma != null) {
			try {
				String[] omChromosmes = snpDesign.getChrNames();
				String[][] result = new String[omChromosmes.length][];
				for (int i = 0; i < omChromosmes.length; i++) {
					List ids = ((IDesignWrapper) ((MicroArrayWrapper) ma).getDesign()).getDataWithDoublyCutOptions("GeneName", omChromosmes[i],
							genotypeReference, 1, isreplicateforintensityandLogRatio);

					result[i] = new String[ids.size()];
					result[i] = CGHUtil.arrayListToStringArray((ArrayList) ids);
				}
				return CGHUtil.merge2DTo1D(result);
			} catch (Exception e) {
				objLogger.error(new CGHException(1000, e));
				return null;
			}
		}
		return null;
	}

}
