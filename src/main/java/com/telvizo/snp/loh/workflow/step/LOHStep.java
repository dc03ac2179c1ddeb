/*
 * Finds loss-of-heterozygosity (LOH) intervals for each SNP-capable microarray, cleans their probe
 * indices, measures copy-neutral LOH length and stores the intervals and QC metrics back into each
 * array's SNP result. processStep makes two passes over the chromosomes. The first masks invalid
 * copy-number pairs, drops NaN probes, runs LOHFinder.FindState per chromosome and fills maps
 * keyed by chromosome. After setState and computeIntervals have run on the concatenated states,
 * the second pass reads those maps to map finder indices back to probe coordinates, subtract
 * top-level aberrations, add maxStart/maxStop bounds, count NN genotypes and flag deletion LOH.
 * The static helpers widen interval bounds to the neighbouring probes and can also be called from
 * outside.
 */
package com.telvizo.snp.loh.workflow.step;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.DesignInfo;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.application.worker.WBinarySearchForChrStartStop;
import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.GenomeBuild;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.SNPDesign;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.ui.components.LightTriageInterval;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.dna.result.AbstractResults;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.labs.cgh.analysis.AberrantInterval;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.loh.LOHAssigner;
import com.telvizo.snp.loh.LOHFinder;
import com.telvizo.snp.loh.LOHInterval;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPQCmetrics;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.smoothing.workflow.NaNRemoveRefill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Workflow step whose real entry point is the five-argument processStep. Every other member is a
 * helper that works on the Interval lists that entry point produces.
 */
public class LOHStep implements Step {
	private static Logger objLogger = Logger.getLogger(LOHStep.class.getName());

	/**
	 * Meets the Step contract but does no work and always returns null, so callers must use the
	 * overload that takes arrays and thresholds.
	 */
	public Object processStep(Object arg0) throws CGHException {
		return null;
	}

	private static final long serialVersionUID = 3344450720300869728L;

	/**
	 * Updates SNP results held inside the given results object and returns that same object.
	 * Arrays that are not wrappers, that have no SNP result, or that fail are skipped. The three
	 * thresholds are unboxed with floatValue, so they must be non-null whenever at least one array
	 * is passed.
	 */
	public AbstractResults processStep(MicroArrayInfo microArrays[],
			AbstractResults results, Double associatedCallThreshold,
			Double homLossCallThreshold, Double heteroLossCallThreshold)
			throws CGHException {

		objLogger.debug("Starting LOHStep.processStep()");

		// A null or empty array list returns before the thresholds are unboxed, so null thresholds
		// are tolerated only in this case.
		if (null == microArrays || microArrays.length <= 0)
			return results;

		WorkSpace objWS = WorkSpace.getInstance();

		float fltAssociatd = associatedCallThreshold.floatValue();
		float fltHomDel = homLossCallThreshold.floatValue();
		float fltHetDel = heteroLossCallThreshold.floatValue();

		GenomeBuild objSelectedGB = null;
		// The build name is read once and reused for every chromosome's GenomeBuild lookup below.
		String strGenomeBuildName = WorkSpace.getInstance().getBuidName();

		// Iterate through all micro-arrays
		for (int i = 0; i < microArrays.length; i++) {
			// Each array gets its own try block, so an exception ends work on that array only and
			// the loop moves on to the next one.
			try {
				IMicroArray objMicroArray = microArrays[i].getArray();
				// Only wrapper arrays carry a DesignWrapper with an SNP design. Plain arrays are
				// logged and skipped.
				if (!(objMicroArray instanceof IMicroArrayWrapper)) {
					objLogger
							.warn("LOH can't be run on normal array"
									+ objMicroArray.getName());
					continue; // LOH can't be run on normal arrays
				}

				// If the design is not a DesignWrapper, the ClassCastException is caught by the
				// per-array catch and the array is skipped.
				DesignWrapper designWrapper = (DesignWrapper) objMicroArray
						.getDesign();
				SNPDesign objSNPDesign = designWrapper.getSnpDesign();

				// Get SNP result
				SNPResult objSNPResult = null;
				AberrationResult objAberrationResult = (AberrationResult) results
						.getResultById(objMicroArray.getId());

				// Default minimum quality for the finder, kept when the SNP QC metrics are
				// missing.
				float fQualityFactor = 0.1f;
				if (objAberrationResult != null) {
					objSNPResult = objAberrationResult.getSnpResult();
				}

				if (objSNPResult == null) {
					objLogger.warn("LOH can't be as snp result is null"
							+ objMicroArray.getName());
					continue;
				}

				boolean isRecalcSNP = false;
				// The workspace value at key 31795 forces the LOH pass only when its text parses
				// as true. Boolean.valueOf accepts only "true", ignoring case, so any other
				// non-empty text leaves recalculation off.
				Object retVal = objWS.get(31795);
				if (retVal != null && retVal.toString().trim().length() > 0
						&& Boolean.valueOf(retVal.toString())) {
					isRecalcSNP = true;
				}

				// Do it only for arrays that have had SNP call True or are
				// set for recalculation
				if (SNPUtil.calculateSNPAnalysis(objMicroArray.getId())
						|| isRecalcSNP) {
					// Now update quality factor to LOH minimum threshold
					SNPQCmetrics objMetrics = objSNPResult.getQcMetrics();
					// The finder's quality threshold is fit plus fit error. For example, fit 0.12
					// and fitError 0.03 give 0.15.
					if (objMetrics != null) {
						fQualityFactor = objMetrics.getfit()
								+ objMetrics.getfitError();
					} else {
						objLogger
								.error("SNP QC Metrics Object is NULL for array: "
										+ objMicroArray.getName());
					}

					Hashtable objSNPIdsPerChr = objSNPResult
							.getSNPIdsPerChrMap();
					GenotypeReference objReference = objWS
							.getGenotypeReferences().getGenotypeReference(
									objMicroArray.getGenotypeReferenceName());
					// The assigner gets the three call thresholds and the configured
					// probes-per-region, which defaults to 5. It is used below both for
					// nearest-probe matching and for mosaic calls.
					LOHAssigner objAssigner = new LOHAssigner(fltAssociatd,
							fltHomDel, fltHetDel, SNPConfig.getProperty(
									"LOH.PROBES_PER_REGION", 5));
					String strCurrentChr = "";
					int k = 0;
					// For male samples, chrX is left out of the first pass, so no maps are filled
					// for it and the second pass skips it.
					boolean bMale = objSNPResult.getCNAssigner().getMaleSample();

					// Both arrays are filled from getChrNames, so index c names the same
					// chromosome in each.
					String astrChrs2[] = objSNPDesign.getChrNames();
					String astrPositions[] = objSNPDesign.getChrNames();

					// Defaults used when the configuration has no entry: drop fraction 0.95,
					// interval extend step 50, and P/Q arm splitting on.
					float fLOHDropFraction = SNPConfig.getProperty(
							"LOH.DROPFraction", 0.95f);
					int iExtendStep = SNPConfig.getProperty(
							"LOH.IntervalExtend", 50);
					boolean bSplitPQ = SNPConfig.getProperty("LOH.SplitPQ",
							true);
					/* Fetch the setting for split P & Q loh arm from up */
					try {
						// A Boolean true under CALL_LOH_ACROSS_PQ_ARM turns P/Q splitting off. Any
						// exception, such as a value that is not a Boolean, turns splitting back
						// on.
						Boolean callLohAcrossPQArm = (Boolean) (WorkSpace
								.getInstance()
								.get(CytoWorkspaceKeys.CALL_LOH_ACROSS_PQ_ARM));
						if (callLohAcrossPQArm != null
								&& (callLohAcrossPQArm.booleanValue()))
							bSplitPQ = false;
					} catch (Exception e) {
						bSplitPQ = true;
					}

					// The finder carries the thresholds, probes-per-region, quality factor, drop
					// fraction and extend step. It also accumulates per-chromosome centromere
					// indices through updateCentPos before setState and computeIntervals run.
					LOHFinder objLOHFinder = new LOHFinder(fltHomDel,
							fltHetDel, fltHetDel, SNPConfig.getProperty(
									"LOH.PROBES_PER_REGION", 5), false, true,
							fQualityFactor, fLOHDropFraction, iExtendStep);
					objLOHFinder.setSplitPQLOH(bSplitPQ);
					// These maps are keyed by chromosome name and filled in the first pass, then
					// read in the second. A chromosome skipped in the first pass has no entry, and
					// the second pass treats the missing entry as "nothing to do".
					HashMap objGLProbPos = new HashMap();
					HashMap objGLnanposA = new HashMap();
					HashMap objGLnanposB = new HashMap();
					HashMap objNotnanFlag = new HashMap();
					// Valid LOH states for all chromosomes, appended in chromosome order. setState
					// and computeIntervals need this order to match astrChrs2.
					List LOHlist = new ArrayList();
					HashMap objCNfalseProbsUpdated = new HashMap();
					HashMap objGLProbPosNotNaN = new HashMap();
					HashMap objCNdataValuesWONAN = new HashMap();

					// The replicate flag from the current normalization record decides whether
					// replicate probes are included in every probe-position lookup below.
					boolean m_isReplicateOn = (CytoUtil
							.getRecordNormalizationForMicroArray())
							.isReplicateOn();
					for (int c = 0; c < astrPositions.length; c++) {
						strCurrentChr = astrPositions[c];
						// The comparison is exact, so only a chromosome named "chrX" is skipped
						// for male samples.
						if (!(bMale && strCurrentChr.equals("chrX")))
						{
							float[] fltCN;
							float[] fltCNAlt;
							// Probe start positions come back as strings. They are converted to an
							// integer list that is kept as the full-resolution coordinate system
							// for this chromosome.
							ArrayList objProbesForSNP = ((DesignWrapper)objMicroArray.getDesign()).getDataWithDoublyCutOptions("Start",
									astrChrs2[c], objReference, 0, m_isReplicateOn);
							ArrayList objAllSNPids = (ArrayList) objSNPIdsPerChr
									.get(astrChrs2[c]);
							List objGLProbPosUint = CGHUtil
									.stringArrayListToIntArrayList(objProbesForSNP);
							objGLProbPos.put(astrChrs2[c], objGLProbPosUint);
							ArrayList objCNProbe = objMicroArray.getDesign()
									.getDesignData("Start",
											astrChrs2[c], m_isReplicateOn);
							// A per-SNP LOH table already cached in the result is reused. Only
							// when it is missing or empty does the assigner rebuild it by matching
							// each SNP to its nearest CGH probe. The table is then stored back so
							// later runs can reuse it.
							Hashtable objLOHsnplist = objSNPResult.get_LOH_perSNPid(astrChrs2[c]);

							boolean bGet_LOH_perSNPid_HasNNALT = (objLOHsnplist == null || objLOHsnplist.keySet().isEmpty());
							if (bGet_LOH_perSNPid_HasNNALT) {
								objLOHsnplist = objAssigner
										.getNearestCGHPerSNPPos(
												objGLProbPosUint, objAllSNPids,
												objCNProbe, astrChrs2[c]);
							}

							// A null table leaves this chromosome out of every map, so the second
							// pass skips it.
							if (objLOHsnplist == null) {
								// LOH not calculated becuase no data points are
								// present ineither array or reference
								objLogger
										.debug("no matching cgh probes for chromosome "
												+ astrChrs2[c]
												+ " continuing for next chr");
							} else {

								objSNPResult.set_LOH_perSNPid(astrChrs2[c],
										objLOHsnplist);
								String Chr = astrPositions[c];
								// Copy number and alternate copy number for the chromosome. The
								// masking below works only on the copies, so the arrays returned
								// by the result are not written here.
								fltCN = objSNPResult.get_CN_ForChromosomes(Chr,
										false);
								fltCNAlt = objSNPResult.get_CN_ForChromosomes(
										Chr, true);
								objLogger.debug(fltCNAlt.length + "  " + Chr);
								float[] fltCNDub = new float[fltCN.length];
								float[] fltCNAltDub = new float[fltCNAlt.length];
								System.arraycopy(fltCN, 0, fltCNDub, 0,
										fltCNDub.length);
								System.arraycopy(fltCNAlt, 0, fltCNAltDub, 0,
										fltCNAltDub.length);

								objLogger.debug("computing " + Chr);

								if (fltCNDub.length != fltCNAltDub.length) {
									objLogger.debug("unequal lengths");
								}

								if (fltCNDub != null && fltCNAltDub != null
										&& fltCNDub.length != 0
										&& fltCNAltDub.length != 0) {
									// A probe is invalid when either value is NaN or negative.
									// Both values are then set to NaN so the two arrays stay
									// aligned. Example: CN [1.2,-0.1,0.8] and alt [0.4,0.3,NaN]
									// become [1.2,NaN,NaN] and [0.4,NaN,NaN].
									for (int x = 0; x < fltCNAltDub.length; x++) {
										boolean bNANflag = true;

										if (Float.isNaN(fltCNAltDub[x])
												|| Float.isNaN(fltCNDub[x])
												|| fltCNDub[x] < 0
												|| fltCNAltDub[x] < 0) {
											bNANflag = false;
										}

										if (bNANflag == false) {
											fltCNDub[x] = Float.NaN;
											fltCNAltDub[x] = Float.NaN;
										}
									}

									// Reset for each chromosome so a build found for the previous
									// chromosome is never reused. If the lookup fails, the
									// continue below skips this chromosome and stores nothing for
									// it.
									objSelectedGB = null;
									try {
										objSelectedGB = GenomeBuild
												.getGenomeBuild(
														strGenomeBuildName,
														Chr);
									} catch (CGHException e) {
										e.printStackTrace();
									} catch (IncompleteImportException e) {
										e.printStackTrace();
									}
									// Skip the chromosome when its genome build is not available.
									if (objSelectedGB == null) {
										continue;
									}

									// Centromere start and stop positions of
									// the chromosome

									int iStart = (int) objSelectedGB
											.getCentStart();
									int iStop = (int) objSelectedGB
											.getCentStop();

									WBinarySearchForChrStartStop objBinaryWorker = new WBinarySearchForChrStartStop();
									int intRequiredSNPIndexes[];
									intRequiredSNPIndexes = null;
									try {
										intRequiredSNPIndexes = objBinaryWorker
												.getIndexes(objSNPDesign, Chr,
														iStart, iStop,
														m_isReplicateOn);
									} catch (Exception e) {
										objLogger
												.warn(CGHUtil
														.getDebugMsg(
																1010,
																"Error while calculating required indexes."));
									}
									// iMax is the larger centromere index. Every dropped probe at
									// or before it moves both centromere indices one step left.
									int iMax = Math
											.max(intRequiredSNPIndexes[0],
													intRequiredSNPIndexes[1]);

									NaNRemoveRefill objNanRemoveRefillA = new NaNRemoveRefill();
									NaNRemoveRefill objNanRemoveRefillB = new NaNRemoveRefill();

									ArrayList arrNANdataA = objNanRemoveRefillA
											.obtainNaNPositions(fltCNDub);
									ArrayList arrNANdataB = objNanRemoveRefillB
											.obtainNaNPositions(fltCNAltDub);

									ArrayList<Integer> objGLProbPosUint2 = new ArrayList<Integer>();

									// Keeps the positions of probes whose alternate value is not
									// NaN and shifts the centromere indices into NaN-free
									// coordinates. Example: centromere indices [10,12] with NaN at
									// 3 and 20 become [9,11], and positions 3 and 20 are dropped.
									for (int x = 0; x < objGLProbPosUint.size(); x++) {
										if (arrNANdataB.contains(x)) {
											if (x <= iMax) {
												intRequiredSNPIndexes[0] -= 1;
												intRequiredSNPIndexes[1] -= 1;
											}
										} else {
											objGLProbPosUint2
													.add((Integer) objGLProbPosUint
															.get(x));
										}
									}
									objGLProbPosNotNaN
											.put(astrChrs2[c], objGLProbPosUint2);
									// After masking, both arrays are NaN at the same indices, so
									// the two NaN-free arrays stay pairwise aligned with
									// objGLProbPosUint2.
									float[] fltCNNoNaN = objNanRemoveRefillA
											.removeNaNPositions(fltCNDub,
													arrNANdataA, false, null);
									float[] fltCNAltNoNaN = objNanRemoveRefillB
											.removeNaNPositions(fltCNAltDub,
													arrNANdataB, false, null);

									// Indices in full, unremoved coordinates where masked copy
									// number is at least 0 and below 1.05. markDeletionLOH counts
									// them as low-copy probes.
									objCNfalseProbsUpdated
											.put(Chr, FinderUtils
													.findIndices(
															fltCNDub,
															1.05f,
															FinderUtils.CompareCondition.Lesser,
															0f,
															FinderUtils.CompareCondition.GreaterEqualTo,
															FinderUtils.JoinCondition.AND));

									// The centromere indices are already shifted to NaN-free
									// coordinates here, matching the arrays handed to FindState.
									objLOHFinder.updateCentPos(Chr,
											intRequiredSNPIndexes);
									float[] fltStateDub;

									// Returns one state per NaN-free probe. Values of 0 or more
									// count as called and negative values as not called. The two
									// index lists split the states along this line.
									fltStateDub = objLOHFinder.FindState(fltCNNoNaN, fltCNAltNoNaN, Chr);

									// objGFalseNotNAN is stored below as objNotnanFlag. The second
									// pass uses it to push interval indices past uncalled states.
									List objGTrueNotNAN = FinderUtils.findIndices(fltStateDub, 0f, FinderUtils.CompareCondition.GreaterEqualTo);
									List objGFalseNotNAN = FinderUtils.findIndices(fltStateDub, 0f, FinderUtils.CompareCondition.Lesser);

									if (objGTrueNotNAN != null && !objGTrueNotNAN.isEmpty())
									{
										// Only called states go into LOHlist, so the finder's
										// combined state list leaves out both NaN probes and
										// uncalled probes.
										List LOHStateChr = FinderUtils.getValueAtIndices(fltStateDub, objGTrueNotNAN);
										float[] LOHstatearrindex = CGHUtil.arrayListToFloatArray(LOHStateChr);
										List objTrue = FinderUtils.logicalEqual(LOHStateChr, true);
										List objFalse = FinderUtils.logicalEqual(LOHStateChr, false);
										objCNdataValuesWONAN.put(Chr, objFalse);
										float[] indextruepos = new float[objTrue.size()];
										float[] indexfalsepos = new float[objFalse.size()];
										indextruepos[0] = (Integer) objTrue.get(0);
										indexfalsepos[0] = (Integer) objFalse.get(0);
										for (int x = 1; x < indextruepos.length; x++) {
											indextruepos[x] = (Integer) objTrue.get(x) + indextruepos[x - 1];
											indexfalsepos[x] = (Integer) objFalse.get(x) + indexfalsepos[x - 1];
										}
										LOHlist.addAll(CGHUtil.floatArrayToArrayList(LOHstatearrindex));

										objGLnanposA.put(Chr, arrNANdataA);
										objGLnanposB.put(Chr, arrNANdataB);
										objNotnanFlag.put(Chr, objGFalseNotNAN);
										// The finder sees only the valid states, so its positions must too.
										objGLProbPosNotNaN.put(Chr, FinderUtils.getValueAtIndices(objGLProbPosUint2, objGTrueNotNAN));

									}
								}
							}
						}
					}

					// setState must come before computeIntervals, and both must come before
					// getIntervalsforChr in the second pass. Intervals are computed from the
					// concatenated states against the NaN-free positions per chromosome.
					objLOHFinder.setState(LOHlist);
					objLOHFinder.computeIntervals(astrChrs2, objGLProbPosNotNaN);

					// Probe heterozygosity is available only after computeIntervals has run.
					if (objMetrics != null) {
						objMetrics.setProbeHetrozygosity(objLOHFinder
								.getCalculatedProbeHet());
						objSNPResult.setQcMetrics(objMetrics);
					}
					int flag = 0;
					float genomelohlength = 0;
					// The second pass visits every chromosome name, including those skipped
					// earlier, and relies on missing map entries to skip them.
					for (k = 0; k < astrChrs2.length; k++) {
						strCurrentChr = astrChrs2[k];
						List lohpos = (List) objCNdataValuesWONAN
								.get(strCurrentChr);
						int datalength = 0;
						try {
							// A chromosome with no stored positions makes the cast-and-size throw,
							// which is caught to skip it. An empty position list is skipped just
							// below.
							datalength = ((List) objGLProbPos
									.get(astrChrs2[k])).size();
						} catch (Exception e) {
							continue;
						}

						if (datalength == 0) {
							continue;
						}

						List<Interval> objCurretChrLOHInts;
						objCurretChrLOHInts = objLOHFinder
								.getIntervalsforChr(strCurrentChr);

						if (objCurretChrLOHInts != null
								&& !objCurretChrLOHInts.isEmpty()) {

							// Finder indices count only called, non-NaN probes. The two
							// adjustments below add back the uncalled and NaN probes to reach full
							// probe coordinates, clamping to the last probe.
							List GLRemoveNanProbPosAlt = (List) objGLnanposB
									.get(strCurrentChr);

							List CNdataValues = (List) objNotnanFlag
									.get(strCurrentChr);

							List GLProbPosUint = (List) objGLProbPos
									.get(strCurrentChr);

							for (Interval interval : objCurretChrLOHInts) {
								// First adjustment. begInd moves right by the number of uncalled
								// entries at or below it, and endInd by that count plus those
								// inside the interval. Example: begInd 10, endInd 20, uncalled
								// {2,5,15} gives begInd 12 and endInd 23, unless clamped.
								if (CNdataValues != null
										&& !CNdataValues.isEmpty()) {
									List indexAssociatedCall = FinderUtils
											.findIndices(
													CNdataValues,
													interval.begInd,
													FinderUtils.CompareCondition.LesserEqualTo);
									List indexLOHpresent = FinderUtils
											.findIndices(
													CNdataValues,
													interval.begInd,
													FinderUtils.CompareCondition.GreaterEqualTo,
													interval.endInd,
													FinderUtils.CompareCondition.LesserEqualTo,
													FinderUtils.JoinCondition.AND);

									int updatedendPos = interval.begInd
											+ indexAssociatedCall.size();
									int probePosSize = GLProbPosUint.size();
									int updatedEnd = Math.min(updatedendPos,
											probePosSize - 1);
									interval.begInd = updatedEnd;
									int enValFirstChunk = (interval.endInd
											+ indexAssociatedCall.size() + indexLOHpresent
											.size());

									// An end already at or beyond the last probe is pinned to
									// datalength-1 instead of being shifted.
									if (interval.endInd >= (datalength - 1)) {
										interval.endInd = datalength - 1;
									} else {
										int enVal = Math.min(enValFirstChunk,
												GLProbPosUint.size() - 1);
										interval.endInd = enVal;
									}
								}

								// Adjust the indexes for the non-called
								// positions
								if (GLRemoveNanProbPosAlt != null
										&& !GLRemoveNanProbPosAlt.isEmpty()) {
									// Add the noncall positions before start
									// position
									List indexBeforeStart1 = FinderUtils
											.findIndices(
													GLRemoveNanProbPosAlt,
													interval.begInd,
													FinderUtils.CompareCondition.LesserEqualTo);
									// Second adjustment. The same counting is repeated against the
									// removed NaN positions: those before the start, those inside,
									// and those after the end.
									List indexLOHpresent1 = FinderUtils
											.findIndices(
													GLRemoveNanProbPosAlt,
													interval.begInd,
													FinderUtils.CompareCondition.GreaterEqualTo,
													interval.endInd,
													FinderUtils.CompareCondition.LesserEqualTo,
													FinderUtils.JoinCondition.AND);

									List indexLOHpresentAfterEnd1 = FinderUtils
											.findIndices(
													GLRemoveNanProbPosAlt,
													interval.endInd,
													FinderUtils.CompareCondition.GreaterEqualTo);

									// If the NaN positions after the end would carry it to the
									// last probe or beyond, the end snaps to the last probe index.
									// Otherwise it grows by the before and inside counts, clamped
									// to the list size.
									if ((indexLOHpresentAfterEnd1.size() + interval.endInd) >= (datalength - 1)) {
										interval.endInd = datalength - 1;
									} else {
										int endPos1 = interval.endInd
												+ indexLOHpresent1.size()
												+ indexBeforeStart1.size();
										interval.endInd = Math.min(endPos1,
												GLProbPosUint.size() - 1);
									}

									// Add the noncall positions before start
									// position
									int begPos1 = interval.begInd
											+ indexBeforeStart1.size();
									// begInd is clamped so it never goes past the last probe
									// index. The check after it repeats the end snap using the
									// updated values.
									interval.begInd = Math.min(begPos1,
											GLProbPosUint.size() - 1);
									// If only non-call positions inside LOH
									// interval
									if ((indexLOHpresentAfterEnd1.size() + interval.endInd) >= (datalength - 1)) {
										interval.endInd = datalength - 1;
									}
								}
							}

							// When flag is 1, mosaic LOH intervals from the assigner are appended
							// before sorting, using raw CN, raw alternate CN, the finder's probe
							// heterozygosity and the chromosome index.
							if (flag == 1) {
								List mosaicList = objAssigner
										.mosaicLOH(
												objSNPResult
														.get_CN_ForChromosomes(
																strCurrentChr, false),
												objSNPResult
														.get_CN_ForChromosomes(
																strCurrentChr, true),
												objLOHFinder.probehetVal, k, 6f);

								for (int p = 0; p < mosaicList.size(); p++) {
									objCurretChrLOHInts
											.add((Interval) mosaicList.get(p));
								}
							}

							// Sorting by start position fixes the order used both for the cnLOH
							// length and for the list stored in the result.
							if (objCurretChrLOHInts != null) {
								Collections.sort(objCurretChrLOHInts,
										new IntervalSorter());

								// Only top-level aberrations, those with a null parent, are
								// subtracted, so nested aberrations are not removed twice.
								AberrantInterval[] objOverlappingIntervalsInChr = objAberrationResult
										.getNestedAberrantIntervals(strCurrentChr);
								List<AberrantInterval> objRemaingIntervals = new ArrayList<AberrantInterval>();

								if (objOverlappingIntervalsInChr != null) {
									for (int i6 = 0; i6 < objOverlappingIntervalsInChr.length; i6++) {
										if (objOverlappingIntervalsInChr[i6].parent == null) {
											objRemaingIntervals
													.add(objOverlappingIntervalsInChr[i6]);
										}
									}
								}

								float tempChrLOHLength = 0;
								for (int i6 = 0; i6 < objCurretChrLOHInts.size(); i6++) {

									Interval interval = objCurretChrLOHInts
											.get(i6);
									// Only the part of the LOH interval not
									// covered by a top-level aberration counts
									// as cnLOH
									if (strCurrentChr.toLowerCase().endsWith("x")
											|| strCurrentChr.toLowerCase().endsWith(
													"y")) {
										continue; // Skip X and Y chromosome
													// interval
									}
									// Each autosomal interval adds only the part not covered by
									// top-level aberrations. Names ending in x or y, in any case,
									// add nothing to the chromosome or genome totals.
									float tempIntervalLOHLength = calculateLengthOfcnLOHInChromosome(
											objRemaingIntervals, (LOHInterval) interval);
									tempChrLOHLength += tempIntervalLOHLength;
								}
								System.out.println("cnLOH length for "
										+ strCurrentChr + "= " + tempChrLOHLength);
								// The genome total feeds the LOH percentage set on the metrics
								// after all chromosomes are done.
								genomelohlength = genomelohlength + tempChrLOHLength;

							}

							// Fills maxStart and maxStop from the chromosome's full probe
							// positions. Only the bounds are set; begPos and endPos are not
							// changed.
							objCurretChrLOHInts = addMin_StartStop_Positions(
									objCurretChrLOHInts, strCurrentChr,
									CGHUtil.arrayListToIntArray((Collection) objGLProbPos.get(strCurrentChr)));

							// Indices are recomputed from positions by exact binary search over
							// the full probe list. A position that is not a probe start gives a
							// negative insertion value.
							int posPerChr[] = CGHUtil
									.arrayListToIntArray(GLProbPosUint);
							for (Interval interval : objCurretChrLOHInts) {
								interval.begInd = java.util.Arrays.binarySearch(posPerChr, interval.begPos);
								interval.endInd = java.util.Arrays.binarySearch(posPerChr, interval.endPos);
								// numOfNonNaNProbes becomes the inclusive span minus NN genotypes,
								// e.g. begInd 5, endInd 14 with 3 NN gives 7. A result of -1
								// leaves the finder's count in place.
								int iCommonNNProbesCount = probesNot2Bconsidered(objSNPResult, strCurrentChr, interval.begInd, interval.endInd);
								if (iCommonNNProbesCount != -1)
									interval.numOfNonNaNProbes = interval.endInd - interval.begInd + 1 - iCommonNNProbesCount;
							}
							// Deletion LOH is judged against low-copy indices and NaN indices in
							// full coordinates. A missing list is treated as empty.
							markDeletionLOH((List) objCNfalseProbsUpdated.get(strCurrentChr), (List) objGLnanposA.get(strCurrentChr), objCurretChrLOHInts);
							System.out.println("LOH on chr" + strCurrentChr + " :"
									+ objCurretChrLOHInts.size());
							// Replaces the chromosome's stored intervals with this processed list.
							objSNPResult.set_LOH_Interval(strCurrentChr,
									objCurretChrLOHInts);
						}

					}

					// The genome fraction is computed from the summed cnLOH length and the current
					// build, then written back with the metrics.
					if (objMetrics != null) {
						objMetrics
								.setLohPercentage(CytoUtil
										.calculateFractionCnLOHinGenome(
												genomelohlength,
												objWS.getBuidName()));
						objSNPResult.setQcMetrics(objMetrics);
					}

				}
			} catch (Exception e) {
				objLogger.error("LOH failed for array: "
						+ microArrays[i].getName());
				objLogger.error(new CGHException(1000, e));
				e.printStackTrace();
			}
		} // End of array count loop

		objLogger.debug("Finished LOHStep.processStep()");

		return results;
	}

	/**
	 * Marks an interval as deletion LOH when low-copy probes strictly inside it, over its span
	 * minus NaN probes strictly inside, exceed the threshold (default 0.70). Example: indices 10
	 * to 30 give 20, minus 2 NaN gives 18, and 14 low-copy probes give 0.78, so it is marked. The
	 * caller's lists are sorted in place.
	 */
	private void markDeletionLOH(List<Integer> homozygousDeletion, List<Integer> GLP2BNonCalled, List<Interval> objCurretChrLOHInts){
		double threshold = SNPConfig.getProperty("LOH.DeletionLOH_Threshold", 0.70);
		if(homozygousDeletion == null) homozygousDeletion = new ArrayList<Integer>();
		else Collections.sort(homozygousDeletion);
		if(GLP2BNonCalled == null) GLP2BNonCalled = new ArrayList<Integer>();
		else Collections.sort(GLP2BNonCalled);
		for(int i=0; i<objCurretChrLOHInts.size();i++){
			LOHInterval interval = (LOHInterval)objCurretChrLOHInts.get(i);
			int startInd = interval.begInd;
			int stopInd = interval.endInd;

			// Both counts use strict bounds, so probes at begInd and endInd never count. A zero
			// remaining total skips the interval instead of dividing.
			long nHomoZygousDel = homozygousDeletion.stream()
					.filter(probeInd->probeInd > startInd && probeInd < stopInd).count();
			int nTotProbes = stopInd - startInd;
			int nProbesNotConsidered = (int)GLP2BNonCalled.stream()
					.filter(probeInd->probeInd > startInd && probeInd < stopInd).count();
			nTotProbes = nTotProbes - nProbesNotConsidered;
			if(nTotProbes != 0 && nHomoZygousDel * 1.0f/ nTotProbes > threshold){
				interval.setDeletionLOH(true);
				objCurretChrLOHInts.set(i, interval);
			}
		}
	}

	/**
	 * Counts "NN" genotypes, ignoring case, over the inclusive index range of the chromosome's
	 * allele-specific genotype list. Returns -1 when there is no list or any exception occurs,
	 * such as a negative or out-of-range index.
	 */
	private int probesNot2Bconsidered(SNPResult objSNPResult,String strCurrentChr,int startInd, int stopInd)
	{
		ArrayList objASCNData=null;
		try
		{
			if(objSNPResult!=null)
				objASCNData=objSNPResult.get_ASCN_Genotypes(strCurrentChr);
			if(objASCNData==null)
				return -1;
			int iNNCount =0;
			for(int i=startInd;i<=stopInd;i++)
			{
				String strGenotype=(String)objASCNData.get(i);
				if("NN".equalsIgnoreCase(strGenotype))
				{
					iNNCount++;
				}
			}
			return iNNCount;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Orders intervals by ascending begPos. Equal starts compare as equal, and Collections.sort is
	 * stable, so they keep their list order.
	 */
	public class IntervalSorter implements Comparator<Interval>{

		@Override
		public int compare(Interval o1, Interval o2) {
			return Integer.valueOf(o1.begPos).compareTo(Integer.valueOf(o2.begPos));
		}

	}


	/**
	 * Recursive: subtracts the first aberration from the LOH interval, then subtracts the
	 * remaining aberrations from each piece, counting inclusive length endPos-begPos+1. Example:
	 * LOH 100-200 minus 140-160 gives pieces 100-140 and 160-200, so 41+41=82. Any exception logs
	 * and yields 0 for that branch.
	 */
	private float calculateLengthOfcnLOHInChromosome(List<AberrantInterval> intervalsInChromosome,LOHInterval lohInterval) {
		try{
			if(null==intervalsInChromosome || intervalsInChromosome.size()==0)
			 return lohInterval.endPos - lohInterval.begPos + 1;
			//Remove Interval from LOHInterval and get the resultant intervals
			ArrayList<LOHInterval> alReturn = removeIntervalFromLOH(intervalsInChromosome.get(0),lohInterval);
			if(alReturn.size()==0){
				return 0f;
			}
			else if(alReturn.size()==1){
				return calculateLengthOfcnLOHInChromosome(intervalsInChromosome.subList(1, intervalsInChromosome.size()), alReturn.get(0));
			}
			else{
				return (calculateLengthOfcnLOHInChromosome(intervalsInChromosome.subList(1, intervalsInChromosome.size()), alReturn.get(0)) +
						calculateLengthOfcnLOHInChromosome(intervalsInChromosome.subList(1, intervalsInChromosome.size()), alReturn.get(1)));
			}
		}catch(Exception e){
					objLogger.error(new CGHException(1000,e));
		}
		return 0;
	}

	/**
	 * Splits an LOH interval around one aberration. Full cover returns an empty list, no overlap
	 * returns the interval itself, containment returns two pieces, and a one-sided overlap returns
	 * one piece. Pieces reuse the aberration's boundary positions and carry only positions set by
	 * setPos.
	 */
	private ArrayList<LOHInterval> removeIntervalFromLOH(AberrantInterval aInterval,LOHInterval lohInterval) {
		//Check the start position and end position of both intervals and remove the common elements
			int iLOHBegPos = lohInterval.begPos;
		    int iLOHEndPos = lohInterval.endPos;
		    int iAberBegPos =aInterval.begPos;
		    int iAberEndPos = aInterval.endPos;
		    ArrayList<LOHInterval> alReturn = new ArrayList<LOHInterval>();
		    // False only when the aberration starts at or before the LOH start and ends at or
		    // after its end. That means full cover, so the list stays empty and the length counts
		    // as 0.
		    if(iAberBegPos> iLOHBegPos || iAberEndPos < iLOHEndPos){

		    	if((iAberBegPos> iLOHBegPos && iAberBegPos>=iLOHEndPos) ||(iAberBegPos< iLOHBegPos && iAberEndPos<=iLOHBegPos)){
		    		//Aberration interval is outside LOH interval
		    		alReturn.add(lohInterval);
		    	}
		    	else if(iAberBegPos>=iLOHBegPos && iAberEndPos<=iLOHEndPos){
		    		//Aberration is subset of LOH interval
		    		//Break LOH interval in two parts
		    		LOHInterval lInterval = new LOHInterval();
		    		lInterval.setPos(iLOHBegPos, iAberBegPos);
		    		alReturn.add(lInterval);
		    		LOHInterval rInterval = new LOHInterval();
		    		rInterval.setPos(iAberEndPos, iLOHEndPos);
		    		alReturn.add(rInterval);
		    	}
		    	else if(iAberBegPos<=iLOHBegPos && iAberEndPos<=iLOHEndPos){
		    		//Left overlap Aberration and LOH
		    		LOHInterval rInterval = new LOHInterval();
		    		rInterval.setPos(iAberEndPos, iLOHEndPos);
		    		alReturn.add(rInterval);
		    	}
		    	else if(iAberBegPos>=iLOHBegPos && iAberEndPos>=iLOHEndPos){
		    		//Right overlap Aberration and LOH
		    		LOHInterval lInterval = new LOHInterval();
		    		lInterval.setPos(iLOHBegPos, iAberBegPos);
		    		alReturn.add(lInterval);
		    	}
		    	else{
		    		alReturn.add(lohInterval);
		    	}
		    }
		    return alReturn;
	 }

	/**
	 * Reads the chromosome's probe starts from the design as strings, parses them to ints and
	 * delegates. A null argument returns the list untouched. A parse or lookup failure is logged
	 * and the list returned without bounds.
	 */
	public static List<Interval> addMin_StartStop_Positions(
			List<Interval> objLength, String strChromosome,
			DesignWrapper designWrapper, GenotypeReference genoTypeRef,
			boolean m_isReplicateOn) {
		if (null != objLength && strChromosome != null && designWrapper != null && genoTypeRef != null) {
			try {
				// Data structure to keep all start positions
				int[] intAllSTartPositions;

				// First fetch chromosome data from micro-array
				ArrayList<String> arrDownLoadedChromoProbeStart = designWrapper
						.getDataWithDoublyCutOptions("Start", strChromosome,
								genoTypeRef, 0, m_isReplicateOn);

				// Extract start positions
				intAllSTartPositions = new int[arrDownLoadedChromoProbeStart
						.size()];

				for (int i = 0; i < arrDownLoadedChromoProbeStart.size(); i++) {
					intAllSTartPositions[i] = Integer
							.parseInt(arrDownLoadedChromoProbeStart.get(i)
									.toString());
				}
				return addMin_StartStop_Positions(objLength, strChromosome,
						intAllSTartPositions);
			} catch (Exception e) {
				objLogger
						.error(new CGHException(
								1000, e));
			}
		}
		return objLength;
	}
	
	/**
	 * Same as the Interval version, but for triage intervals. It delegates to the triage list
	 * variant.
	 */
	public static List<LightTriageInterval> addMin_StartStop_Positions_To_Triage_Interval(
			List<LightTriageInterval> objLength, String strChromosome,
			DesignWrapper designWrapper, GenotypeReference genoTypeRef,
			boolean m_isReplicateOn) {
		if (null != objLength && strChromosome != null && designWrapper != null && genoTypeRef != null) {
			try {
				// Data structure to keep all start positions
				int[] intAllSTartPositions;

				// First fetch chromosome data from micro-array
				ArrayList<String> arrDownLoadedChromoProbeStart = designWrapper
						.getDataWithDoublyCutOptions("Start", strChromosome,
								genoTypeRef, 0, m_isReplicateOn);

				// Extract start positions
				intAllSTartPositions = new int[arrDownLoadedChromoProbeStart
						.size()];

				for (int i = 0; i < arrDownLoadedChromoProbeStart.size(); i++) {
					intAllSTartPositions[i] = Integer
							.parseInt(arrDownLoadedChromoProbeStart.get(i)
									.toString());
				}
				return addMin_StartStop_Positions_To_Triage_Interval_List(objLength, strChromosome,
						intAllSTartPositions);
			} catch (Exception e) {
				objLogger
						.error(new CGHException(
								1000, e));
			}
		}
		return objLength;
	}

	/**
	 * Sets maxStart and maxStop for each interval from sorted probe start positions. The start may
	 * extend down to one past the previous probe and the stop up to one before the next probe, but
	 * never across the centromere edges or past the list ends. Example: starts [100,200,300] and
	 * interval 200-200 give maxStart 101 and maxStop 299.
	 */
	public static List<Interval> addMin_StartStop_Positions(
			List<Interval> objLength, String strChromosome,
			int[] intAllSTartPositions) {
		if (null != objLength && strChromosome != null && intAllSTartPositions != null) {
			try {
				// Data structure to keep chromosome wide centromere positions
				int[] intCentomereStartStopPositions = DesignInfo
						.getCentomereStartStopPosition(strChromosome);

				for (int interval = 0; interval < objLength.size(); interval++) {
					Interval Interval = objLength.get(interval);
					int iStartWholeChromIndex = 0;
					int iStopWholeChromIndex = 0;

					// Updating MinStart Positions
					iStartWholeChromIndex = Arrays.binarySearch(
							intAllSTartPositions, Interval.begPos);
					// If start position is first point or start position is
					// centromere stop position
					if ((iStartWholeChromIndex != 0)
							&& (Interval.begPos != intCentomereStartStopPositions[1])) {
						// Extend start position to one more than previous
						// probe position
						if (iStartWholeChromIndex < 0) {
							iStartWholeChromIndex = -iStartWholeChromIndex;
						}
						Interval.maxStart = intAllSTartPositions[iStartWholeChromIndex - 1] + 1;
					} else // As we cannot extend to left as it is first
							// position, set Start position as min Start
							// position
					{
						Interval.maxStart = Interval.begPos;
					}
					// Updating MaxStop Positions
					iStopWholeChromIndex = Arrays.binarySearch(
							intAllSTartPositions, Interval.endPos);
					// If stop index is first probe, centromere start or out of
					// range, set stop position itself as max stop
					if (iStopWholeChromIndex == 0
							|| (Interval.endPos == intCentomereStartStopPositions[0])
							|| (iStopWholeChromIndex >= intAllSTartPositions.length))
							Interval.maxStop = Interval.endPos;
					else {
						if (iStopWholeChromIndex < 0) {
							// Value not found: convert to the insertion point
							iStopWholeChromIndex = (-iStopWholeChromIndex) - 1;
						}
						// Example: with starts [100,200,300], an end at 300 is index 2 and has no
						// next probe, so maxStop stays 300.
						if (iStopWholeChromIndex + 1 >= intAllSTartPositions.length) {
							// If we are at last element in array set Stop
							// position as maxStop.
							Interval.maxStop = Interval.endPos;
						} else {
							// If more SNP start Positions available , extend
							// maxstop to one position before next start
							// position
							Interval.maxStop = intAllSTartPositions[iStopWholeChromIndex + 1] - 1;
						}
					}
				}
			} catch (Exception e) {
				objLogger
						.error(new CGHException(
								1000, e));
			}

		}
		return objLength;
	}

	/**
	 * Copy of the Interval variant for LightTriageInterval, with the same rules for centromere
	 * edges and list ends.
	 */
	public static List<LightTriageInterval> addMin_StartStop_Positions_To_Triage_Interval_List(
			List<LightTriageInterval> objLength, String strChromosome,
			int[] intAllSTartPositions) {
		if (null != objLength && strChromosome != null && intAllSTartPositions != null) {
			try {
				// Data structure to keep chromosome wide centromere positions
				int[] intCentomereStartStopPositions = DesignInfo
						.getCentomereStartStopPosition(strChromosome);

				for (int interval = 0; interval < objLength.size(); interval++) {
					LightTriageInterval Interval = objLength.get(interval);
					int iStartWholeChromIndex = 0;
					int iStopWholeChromIndex = 0;

					// Updating MinStart Positions
					iStartWholeChromIndex = Arrays.binarySearch(
							intAllSTartPositions, Interval.begPos);
					// If start position is first point or start position is
					// centromere stop position
					if ((iStartWholeChromIndex != 0)
							&& (Interval.begPos != intCentomereStartStopPositions[1])) {
						// Extend start position to one more than previous
						// probe position
						if (iStartWholeChromIndex < 0) {
							iStartWholeChromIndex = -iStartWholeChromIndex;
						}
						Interval.maxStart = intAllSTartPositions[iStartWholeChromIndex - 1] + 1;
					} else // As we cannot extend to left as it is first
							// position, set Start position as min Start
							// position
					{
						Interval.maxStart = Interval.begPos;
					}
					// Updating MaxStop Positions
					iStopWholeChromIndex = Arrays.binarySearch(
							intAllSTartPositions, Interval.endPos);
					// If stop index is first probe, centromere start or out of
					// range, set stop position itself as max stop
					if (iStopWholeChromIndex == 0
							|| (Interval.endPos == intCentomereStartStopPositions[0])
							|| (iStopWholeChromIndex >= intAllSTartPositions.length))
							Interval.maxStop = Interval.endPos;
					else {
						if (iStopWholeChromIndex < 0) {
							// Value not found: convert to the insertion point
							iStopWholeChromIndex = (-iStopWholeChromIndex) - 1;
						}
						if (iStopWholeChromIndex + 1 >= intAllSTartPositions.length) {
							// If we are at last element in array set Stop
							// position as maxStop.
							Interval.maxStop = Interval.endPos;
						} else {
							// If more SNP start Positions available , extend
							// maxstop to one position before next start
							// position
							Interval.maxStop = intAllSTartPositions[iStopWholeChromIndex + 1] - 1;
						}
					}
				}
			} catch (Exception e) {
				objLogger
						.error(new CGHException(
								1000, e));
			}

		}
		return objLength;
	}

	/**
	 *
	 * When there is a LOH segment crossing the Centromere,LOHStep will split
	 * them into two segments and this function is used to add StartInd and
	 * EndInd for LOHs of splitted segments
	 *
	 * @throws IncompleteImportException
	 * @throws CGHException
	 */
	private List<Interval> breakIfPassingOverPQArm(List<Interval> result,
			String currentChr, IMicroArray array, List<Integer> probePos,
			SNPDesign snpDesign, GenotypeReference genoRef, List<Integer> dataFlag)
			throws CGHException, IncompleteImportException {
		// We should break only if LOH segment crosses P to Q arm
		if (result == null || result.size() == 0) {
			objLogger.debug("LoH Interval size    0    for " + currentChr);
			return result;
		}

		objLogger.debug("LoH Interval size   " + result.size() + "   for "
				+ currentChr);
		// if disabled return original list
		if (!CGHUtil.getProperty("SPLIT_P_Q_ARM", true))
			return result;

		int[] centromerePosition = DesignInfo
				.getCentomereStartStopPosition(currentChr);
		int[] startPositions = CGHUtil.arrayListToIntArray(probePos);
		List<Interval> finalresult = new ArrayList<Interval>();
		for (int i = 0; i < result.size(); i++) {
			Interval interval = result.get(i);
			int start = interval.begPos;
			int end = interval.endPos;
			// Reversed bounds are swapped locally only, so the interval object keeps its own
			// order.
			if (start > end) { // check if the start position and end
				// position are in order
				int temp = start;
				start = end;
				end = temp;
			}
			// Splits only intervals that start before the centromere start and end after the
			// centromere stop. An interval touching or inside the centromere is not split.
			if (start < centromerePosition[0]
					&& end > centromerePosition[1]) {
				// Copy left part;
				Interval breakedInterval = new LOHInterval();
				breakedInterval.begPos = start;
				breakedInterval.mean = interval.mean;
				breakedInterval.chr = interval.chr;
				// Find start index in startPositions
				int index = Arrays.binarySearch(startPositions, start);
				if (0 > index)
					index = -index - 1;
				breakedInterval.begInd = index;
				// Find end position index:
				// the last probe index before centromere of chromosome
				int endInd = Arrays.binarySearch(startPositions,
						centromerePosition[0]);
				// A missing centromere start gives -insertion-1, and -index-2 then points to the
				// probe just below it. Example: starts [100,200,300,400] with centromere start 250
				// gives index 1, so the end is 200.
				if (0 > endInd)
					endInd = -endInd - 2;
				breakedInterval.endInd = endInd;
				breakedInterval.endPos = startPositions[endInd];
				List Inrange = dataFlag.subList(
						breakedInterval.begInd, breakedInterval.endInd + 1);
				List flags = FinderUtils.findIndices(Inrange, 1,
						FinderUtils.CompareCondition.Equal);
				// Every probe in the range counts as non-NaN, and the hetero fraction is the share
				// of dataFlag entries equal to 1.
				breakedInterval.numOfNonNaNProbes = Inrange.size();
				breakedInterval.setFracHeteroProbes((double) flags.size()
						/ Inrange.size());
				finalresult.add(breakedInterval);

				// Copy Right part
				breakedInterval = new LOHInterval();
				breakedInterval.endPos = end;
				breakedInterval.mean = interval.mean;
				breakedInterval.chr = interval.chr;
				index = Arrays.binarySearch(startPositions,
						centromerePosition[1]);
				// The right piece starts at the first probe at or after the centromere stop, e.g.
				// 260 gives index 2, position 300, in the example above.
				if (0 > index)
					index = -index - 1;
				breakedInterval.begPos = startPositions[index];
				breakedInterval.begInd = index;

				index = Arrays.binarySearch(startPositions, end);
				if (0 > index)
					index = -index - 1;
				breakedInterval.endInd = index;
				Inrange = dataFlag.subList(
						breakedInterval.begInd, breakedInterval.endInd + 1);
				flags = FinderUtils.findIndices(Inrange, 1,
						FinderUtils.CompareCondition.Equal);
				breakedInterval.numOfNonNaNProbes = Inrange.size();
				breakedInterval.setFracHeteroProbes((double) flags.size()
						/ Inrange.size());
				finalresult.add(breakedInterval);
			} else {
				// For unsplit intervals, missing positions take the insertion point, so begInd and
				// endInd point at the next probe at or above each bound.
				int index = Arrays.binarySearch(startPositions, start);
				if (0 > index)
					index = -index - 1;
				int endInd = Arrays.binarySearch(startPositions, end);
				if (0 > endInd)
					endInd = -endInd - 1;
				interval.begInd = index;
				interval.endInd = endInd;
				finalresult.add(interval);
			}
		}

		return finalresult;
	}

	/**
	 * For each original probe id, searches the other id list case-insensitively, starting at i
	 * plus the offset of the last match, and collects the parsed orgPos value at the matched
	 * index. Example: ids [a,b] against [x,a,b] match at 1 and 2 with offset 1. A miss resets the
	 * offset to 0 and adds nothing.
	 */
	private List<Integer> getUniquePositions(List<String> orgPos,
			List<String> orgProbeId, List<String> aceProbeId) {
		List<Integer> uniquePositions = new ArrayList<Integer>();
		int orgSize = orgProbeId.size();
		int jMin = 0;
		for (int i = 0; i < orgSize; i++) {
			int j;
			for (j = i + jMin; // search in rest of the original probe list
					!(orgProbeId.get(i)).equalsIgnoreCase(aceProbeId.get(j));) {
				if (j < orgSize) {
					j++;
					continue;
				}
				break;
			}

			if (j < orgSize) {
				int pos = Integer.parseInt(orgPos.get(j));
				uniquePositions.add(pos);
				jMin = j - i;
			} else {
				jMin = 0;
				j = i;
			}
		}
		return uniquePositions;
	}

}
