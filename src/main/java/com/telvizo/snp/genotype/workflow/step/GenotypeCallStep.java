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
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.dna.result.AbstractResults;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.misc.CallAccuracy;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPQCmetrics;
import com.telvizo.snp.misc.SNPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes allele-specific genotype strings per chromosome into each array's SNPResult.
 */
public class GenotypeCallStep implements Step {

	private static Logger objLogger = Logger.getLogger(GenotypeCallStep.class
			.getName());

	/**
	 * used to process a single step
	 * 
	 * @param obj
	 *            Object
	 * @return null
	 * @throws CGHException
	 */
	public Object processStep(Object obj) throws CGHException {

		// Always returns null. The work is done by the three-argument overload.
		return null;
	}

	/**
	 * Computes the allele specific genotype calls for the snp arrays.
	 * 
	 * @param maInformationList
	 *            MicroArrayInfo[]
	 * @param result
	 *            AbstractResults
	 * @param thresholdScore
	 *            Double
	 * @throws CGHException
	 * @return AbstractResults
	 */
	public AbstractResults processStep(MicroArrayInfo[] maInformationList,
			AbstractResults result, Double thresholdScore) throws CGHException {

		objLogger.debug("Starting GenotypeCallStep.processStep()");

		// For a null or empty list, result is returned untouched.
		if (maInformationList != null && maInformationList.length > 0) {

			// Get the workspace object
			WorkSpace objWorkspace = WorkSpace.getInstance();

			for (int i = 0; i < maInformationList.length; i++) {
				// Each array has its own try, so one failure is logged and the remaining arrays
				// still run.
				try {

					IMicroArray ma = maInformationList[i].getArray();

					// check if the array is a snp array, if not skip to next
					// one
					if (!(ma instanceof IMicroArrayWrapper)) {
						objLogger
								.warn("Genotype call can't be run on normal array"
										+ ma.getName());
						continue;
					}

					// get snp related info of array
					SNPDesign snpDesign = ((DesignWrapper) ma.getDesign())
							.getSnpDesign();

					// get snpresult
					SNPResult snpResult = null;
					AberrationResult abResult = (AberrationResult) result
							.getResultById(ma.getId());

					if (abResult != null) {
						snpResult = abResult.getSnpResult();
					}

					// skip arrays without snp result
					if (snpResult == null) {
						objLogger.warn("Genotype call can't be "
								+ "as snp result is null" + ma.getName());
						continue;
					}

					// Checking FORCE_COMPUTATION flag to analyze
					// flagged experiments which does not have good log ratio SD
					int arrayForce_SNP_Computation = 0;
					Object forceSetting = objWorkspace.get(31795);
					// Forcing is on only when the setting is non-blank and Boolean.valueOf reads
					// it as true. Any other text leaves it off.
					if (forceSetting != null
							&& forceSetting.toString().trim().length() > 0
							&& Boolean.valueOf(forceSetting.toString())) {
						arrayForce_SNP_Computation = 1;
					}

					// Perform Genotype call only if the SD check has passed or
					// FORCE_COMPUTATION is chosen
					boolean snp_Status = SNPUtil.calculateSNPAnalysis(ma
							.getId());

					// Arrays whose SD check fails are skipped unless forcing is on.
					if (!snp_Status && arrayForce_SNP_Computation == 0) {
						continue;
					}

					// Retrieve the Genotype Reference and get ref values
					GenotypeReference gr = objWorkspace.getGenotypeReferences()
							.getGenotypeReference(ma.getGenotypeReferenceName());

					// Without its genotype reference the array gets no calls at all.
					if (gr == null) {
						objLogger.error("GenotypeReference with name "
								+ ma.getGenotypeReferenceName()
								+ " was not found");
						continue;
					}

					String[] chrssToConsider;
					Hashtable snpIdMap = null;
					chrssToConsider = snpDesign.getChrNames();

					boolean isRecordNormalization = CytoUtil
							.getRecordNormalizationForMicroArray()
							.isReplicateOn();

					for (int ik = 0; ik < chrssToConsider.length; ik++) {
						// iterate through the chromosomes
						String chromosomeName = chrssToConsider[ik];

						boolean considerDuplicateEntries = SNPConfig
								.getProperty("GET_ALL_DATA_WITH_DOUBLY_CUT",
										true);
						float[] cnArray = snpResult
								.get_CN_ForChromosomes(chromosomeName, true);

						// Chromosomes with no total copy number values get no genotype call.
						if (cnArray == null || cnArray.length == 0) {
							continue;
						}

						List<String> positions = null;

						// get the data with doubly cut spots for genotype call
						if (considerDuplicateEntries) {
							positions = ((DesignWrapper) ma.getDesign())
									.getDataWithDoublyCutOptions("Start",
											chromosomeName, gr, 0,
											isRecordNormalization);
						} else { // get unique entries
							positions = ((DesignWrapper) ma.getDesign())
									.getDataWithDoublyCutOptions("Start",
											chromosomeName, gr, 1,
											isRecordNormalization);
						}// end of considerduplicates

						ArrayList<String> snpIds = null;

						// If loading the map fails, snpIds stays null and this chromosome is
						// skipped. The map is loaded once per array and reused for its other
						// chromosomes.
						try {
							// For loading the snps for processing if not
							// already loaded.
							if (snpIdMap == null)
								snpIdMap = snpResult.getSNPIdsPerChrMap();

							// load the ids from map
							snpIds = (ArrayList<String>) snpIdMap
									.get(chromosomeName);

						} catch (Exception ex) {
							objLogger.error("snpMap null, "
									+ "genotypes not set for all chr");
							ex.printStackTrace();
						}

						// run calls for spots on chromosome
						if (snpIds != null && !snpIds.isEmpty()) {
							objLogger.debug("calling snps for"
									+ chromosomeName);
							// get the design positions for the chromosome
							ArrayList ratios = ma.getDesign().getDesignData(
									"Start", chromosomeName,
									isRecordNormalization);

							// get loh indicators for the array
							Hashtable<String, List<Integer>> lohIndicatorHt = snpResult
									.get_LOH_perSNPid(chromosomeName);

							// A count mismatch aborts the rest of this array through the outer
							// catch. Chromosomes already called keep their genotypes.
							if (positions.size() != snpIds.size()) {
								objLogger.debug("pos= " + positions.size()
										+ "  ids   =   " + snpIds.size());
								throw (new CGHException());
							}

							// if there are no loh indicators , use neighbouring
							// spots
							if (lohIndicatorHt == null
									|| lohIndicatorHt.isEmpty()) {
								// When no LOH indicators exist, up to LOH.PROBES_PER_REGION
								// neighbouring probes on each side stand in for them, 5 by
								// default.
								lohIndicatorHt = this
										.getNearestCGHPerSNPidArray(
												positions,
												snpIds,
												ratios,
												chromosomeName,
												SNPConfig
														.getProperty(
																"LOH.PROBES_PER_REGION",
																5));
							}

							if (lohIndicatorHt != null
									&& !lohIndicatorHt.isEmpty()) {

								// The fallback map is stored back so that later readers of the
								// SNPResult see the same indicators used for the calls.
								snpResult.set_LOH_perSNPid(chromosomeName,
										lohIndicatorHt);

								float thresh = thresholdScore.floatValue();

								float[] ascnArray = snpResult
										.get_CN_ForChromosomes(chromosomeName,
												false);

								// This also ends the array through the outer catch.
								if (ascnArray.length != cnArray.length) {
									throw new Exception(
											"total copy number and ascn lengths dont match");
								}

								ArrayList<String> genotypeCall = getGenotypeCall(
										ascnArray, cnArray, lohIndicatorHt, gr,
										snpIds, thresh);

								// set genotypes back into snpresult
								snpResult.set_ASCN_Genotypes(genotypeCall,
										chromosomeName);
							}
						}
					}

					// set callaccuracy
					SNPQCmetrics qc = snpResult.getQcMetrics();
					if (qc != null) {
						float pvalue = Float.NaN;
						// A failed call accuracy computation is only logged as a warning and does
						// not fail the array.
						try {
							CallAccuracy ca = new CallAccuracy();
							qc.setCallAccuracy(ca.computeCallAccuracy(abResult,
									maInformationList[i]));
							snpResult.setQcMetrics(qc);
						} catch (Exception ex) {
							objLogger.warn(new CGHException(1000, ex));
						}
					}

				} catch (Exception ex) {
					objLogger.error("Genotype failed for array: "
							+ maInformationList[i].getName());
					objLogger.error(new CGHException(1000, ex));
					ex.printStackTrace();
				}
			}

			objLogger.debug("Finished LOHStep.processStep()");
			objLogger.debug("Assigning genotypes");
		}

		return (result);
	}

	/**
	 * @param snpPositions
	 *            List<String>: positions of the snps
	 * @param snpIds
	 *            List<String>: List of ids of spots with doubly cut
	 *            positions
	 * @param cghPositions
	 *            List<Integer>: Copy number CGH gene position values
	 * @param chromosomeName
	 *            String
	 ** @return Hashtable<String,List<Integer>>
	 * @throws Exception
	 */
	public Hashtable<String, List<Integer>> getNearestCGHPerSNPid(
			List<String> snpPositions, List<String> snpIds,
			List<Integer> cghPositions, String chromosomeName) throws Exception {

		// Mismatched sizes throw here, while getNearestCGHPerSNPPos returns null instead.
		if (snpPositions.size() != snpIds.size()) {
			throw (new Exception("ids and positions dont match"));
		}

		Hashtable<String, List<Integer>> snpIdToLogRatioIdxMap = new Hashtable<String, List<Integer>>();
		// For each snp id

		for (int snpCount = 0; snpCount < snpIds.size(); snpCount++) {
			String snpId = snpIds.get(snpCount);

			// A non-numeric position throws NumberFormatException and ends the whole lookup.
			int snpPos = Integer.parseInt(snpPositions.get(snpCount));

			List<Integer> greaterOrEqualToNearestIndices = FinderUtils
					.findIndices(cghPositions, snpPos,
							FinderUtils.CompareCondition.GreaterEqualTo);

			List<Integer> lesserOrEqualToNearestIndices = FinderUtils
					.findIndices(cghPositions, snpPos,
							FinderUtils.CompareCondition.LesserEqualTo);

			boolean gt = false, le = false, anyGtOrLeFound = false;

			List<Integer> nearestIndices = new ArrayList<Integer>();

			if ((greaterOrEqualToNearestIndices != null)
					&& (!greaterOrEqualToNearestIndices.isEmpty())) {
				gt = true;
				anyGtOrLeFound = true;
			}
			if ((lesserOrEqualToNearestIndices != null)
					&& (!lesserOrEqualToNearestIndices.isEmpty())) {
				le = true;
				anyGtOrLeFound = true;
			}

			// A SNP with no probe on either side still gets an entry, with an empty list.
			if (!anyGtOrLeFound) {
				snpIdToLogRatioIdxMap.put(snpId, nearestIndices);
				continue;
			}

			// This yields at most two indices: the first greater-or-equal one and the last
			// lesser-or-equal one.
			if (gt) {
				nearestIndices.add(greaterOrEqualToNearestIndices.get(0));
			}

			if (le) {
				nearestIndices.add(lesserOrEqualToNearestIndices
						.get(lesserOrEqualToNearestIndices.size() - 1));
			}

			// store the nearest indices for this snp id
			snpIdToLogRatioIdxMap.put(snpId, nearestIndices);
		} // End of for each snp pos loop.
		return snpIdToLogRatioIdxMap;
	}

	/**
	 * 
	 * @param snpPositions
	 *            positions of the snps
	 * @param snpIds
	 *            ids of the snps
	 * @param cghPositions
	 *            positions of the cgh probes
	 * @param chromosomeName
	 *            name of the chromosome
	 * @param k
	 *            number of neighbouring indices looked up on each side
	 * @return map of snp id to the nearest cgh indices
	 * @throws Exception
	 */
	public Hashtable<String, List<Integer>> getNearestCGHPerSNPidArray(
			List<String> snpPositions, List<String> snpIds,
			List<Integer> cghPositions, String chromosomeName, int k)
			throws Exception {

		if (snpPositions.size() != snpIds.size()) {
			throw (new Exception("ids and positions dont match"));
		}

		Hashtable<String, List<Integer>> snpIdToLogRatioIdxMap = new Hashtable<String, List<Integer>>();
		// For each snp id
		for (int snpCount = 0; snpCount < snpIds.size(); snpCount++) {
			String snpId = snpIds.get(snpCount);

			int snpPos = Integer.parseInt(snpPositions.get(snpCount));

			List<Integer> greaterOrEqualToNearestIndices = FinderUtils
					.findNIndices(cghPositions, snpPos,
							FinderUtils.CompareCondition.GreaterEqualTo, k);

			List<Integer> lesserOrEqualToNearestIndices = FinderUtils
					.findNIndices(cghPositions, snpPos,
							FinderUtils.CompareCondition.LesserEqualTo, k);

			boolean gt = false, le = false, anyGtOrLeFound = false;

			List<Integer> nearestIndices = new ArrayList<Integer>();

			if ((greaterOrEqualToNearestIndices != null)
					&& (!greaterOrEqualToNearestIndices.isEmpty())) {
				gt = true;
				anyGtOrLeFound = true;
			}
			if ((lesserOrEqualToNearestIndices != null)
					&& (!lesserOrEqualToNearestIndices.isEmpty())) {
				le = true;
				anyGtOrLeFound = true;
			}

			if (!anyGtOrLeFound) {
				snpIdToLogRatioIdxMap.put(snpId, nearestIndices);
				continue;
			}
			// process le elements in descending order even though they are
			// ascending order.
			if (le) {
				for (int i = Math.min(k,
						lesserOrEqualToNearestIndices.size()) - 1; i >= 0; i--) {
					nearestIndices.add(lesserOrEqualToNearestIndices.get(i));
				}
			}

			if (gt) {
				for (int i = 0, count = Math.min(k,
						greaterOrEqualToNearestIndices.size()); i < count; i++) {
					nearestIndices.add(greaterOrEqualToNearestIndices.get(i));
				}
			}

			// sort indices in ascending order
			Collections.sort(nearestIndices);
			snpIdToLogRatioIdxMap.put(snpId, nearestIndices);

		}
		return snpIdToLogRatioIdxMap;
	}

	/**
	 * @param snpPositions
	 *            List<Integer>: positions of the snps
	 * @param snpIds
	 *            List<String>: list of snpids
	 * @param cghPositions
	 *            List<Integer>
	 * @param chromosomeName
	 *            String
	 * @return Hashtable<String,List<Integer>>
	 * @throws Exception
	 */

	public Hashtable<String, List<Integer>> getNearestCGHPerSNPPos(
			List<Integer> snpPositions, List<String> snpIds,
			List<Integer> cghPositions, String chromosomeName) throws Exception {

		if (snpPositions.size() != snpIds.size()) {
			return null;
		}
		Hashtable<String, List<Integer>> snpIdToLogRatioIdxMap = new Hashtable<String, List<Integer>>();
		// For each snp id

		for (int snpCount = 0; snpCount < snpIds.size(); snpCount++) {
			String snpId = snpIds.get(snpCount);

			int snpPos = snpPositions.get(snpCount);

			List<Integer> greaterOrEqualToNearestIndices = FinderUtils
					.findIndices(cghPositions, snpPos,
							FinderUtils.CompareCondition.GreaterEqualTo);

			List<Integer> lesserOrEqualToNearestIndices = FinderUtils
					.findIndices(cghPositions, snpPos,
							FinderUtils.CompareCondition.LesserEqualTo);

			boolean gt = false, le = false, anyGtOrLeFound = false;

			List<Integer> nearestIndices = new ArrayList<Integer>();

			if ((greaterOrEqualToNearestIndices != null)
					&& (!greaterOrEqualToNearestIndices.isEmpty())) {
				gt = true;
				anyGtOrLeFound = true;
			}
			if ((lesserOrEqualToNearestIndices != null)
					&& (!lesserOrEqualToNearestIndices.isEmpty())) {
				le = true;
				anyGtOrLeFound = true;
			}

			if (!anyGtOrLeFound) {
				snpIdToLogRatioIdxMap.put(snpId, nearestIndices);
				continue;
			}

			// The greater-or-equal side wins. The lesser side is used only when nothing is found
			// at or beyond the position, so at most one index is stored.
			if (gt) {
				nearestIndices.add(greaterOrEqualToNearestIndices.get(0));
				// store the nearest index for this snp id
				snpIdToLogRatioIdxMap.put(snpId, nearestIndices);
				continue;
			}

			if (le) {
				nearestIndices.add(lesserOrEqualToNearestIndices
						.get(lesserOrEqualToNearestIndices.size() - 1));
			}

			// store the nearest index for this snp id
			snpIdToLogRatioIdxMap.put(snpId, nearestIndices);
		}
		return snpIdToLogRatioIdxMap;
	}

	/**
	 * @param totalCn
	 *            float[]
	 * @param alleleASCN
	 *            float[]
	 * @param snpLohMap
	 *            Hashtable<String,List<Integer>>
	 * @param genotypeReference
	 *            GenotypeReference
	 * @param snpIds
	 *            ArrayList<String>
	 * @param loh
	 *            float
	 * @return ArrayList<String>
	 * @throws Exception
	 */

	private ArrayList<String> getGenotypeCall(float totalCn[],
			float alleleASCN[], Hashtable<String, List<Integer>> snpLohMap,
			GenotypeReference genotypeReference, ArrayList<String> snpIds,
			float loh) throws Exception {

		ArrayList<String> genotypes = new ArrayList<String>();
		ArrayList<String> alleleANotationsuncut = genotypeReference.getData(
				"CUT_ALLELE", snpIds);
		ArrayList<String> alleleBNotationsuncut = genotypeReference.getData(
				"UNCUT_ALLELE", snpIds);

		// Every id starts as "NN" and keeps it when its value is NaN, off-integer, has a
		// non-positive total, or is never reached.
		for (int i = 0; i < alleleANotationsuncut.size(); i++) {
			genotypes.add("NN");
		}
		int jThSnp = 0;

		int count = 0;
		int count1 = 0;
		// This is for snpidtable for finding positions
		String spotsWithSnpPositions[] = snpLohMap.keySet().toArray(
				new String[0]);
		// An exception part way through returns the genotypes filled so far, with the rest left as
		// "NN".
		try {
			float lohThresh = 1 - loh;

			// Only the key count of snpLohMap is used here, as a bound. The loop stops at the
			// shortest of that count, the allele list and alleleASCN, and any id past that point
			// keeps "NN".
			while (jThSnp < spotsWithSnpPositions.length
					&& count < alleleANotationsuncut.size()
					&& count < alleleASCN.length) {

				// The repeated letter is read from the UNCUT_ALLELE data and the filler letter
				// from the CUT_ALLELE data.
				String alleleAletteruncut = alleleBNotationsuncut.get(count);
				String alleleBletteruncut = alleleANotationsuncut.get(count);

				float minAsDouble = alleleASCN[count];

				if (Float.isNaN(minAsDouble)) {
					jThSnp++;
					count++;
					continue;
				}
				int asRound = Math.round(minAsDouble);

				// A value is called only if it lies within 1 - loh of a whole number. With loh 0.8
				// the margin is about 0.2, so 1.15 rounds to 1 and is called, while 1.3 stays
				// "NN".
				if ((Math.abs(minAsDouble - asRound)) < lohThresh) {

					// jThSnp and count always advance together, so both arrays are read at the
					// same index. The caller checked that their lengths match.
					float tcRound = totalCn[jThSnp];
					if (tcRound <= 0) {
						jThSnp++;
						count++;
						continue;
					}

					if (minAsDouble > tcRound) {
						minAsDouble = tcRound;
					}

					String calls = "";

					// tcRound is compared unrounded with the rounded allele count. For example,
					// 2.3 against 2 falls into the next branch and yields two allele letters
					// followed by zero filler letters.
					if (tcRound == asRound && asRound > 0) {
						count1++;
						for (int qq = 0; qq < Math.round(tcRound); qq++) {
							calls = calls + alleleAletteruncut;
						}
						genotypes.set(count, calls);

					} else {
						// The rounded allele count gives the number of repeated letters, and the
						// rest up to the rounded total gives filler letters. For example, total 3
						// with allele 1 gives one of each letter, then two filler letters.
						if (tcRound > asRound && asRound > 0) {
							count1++;
							for (int qq = 0; qq < asRound; qq++) {
								calls = calls + alleleAletteruncut;
							}

							for (int qq = asRound; qq < Math.round(tcRound); qq++) {
								calls = calls + alleleBletteruncut;
							}

						} else if (tcRound < asRound && asRound > 0) {
							count1++;
							for (int qq = 0; qq < Math.round(tcRound); qq++) {
								calls = calls + alleleAletteruncut;
							}

						} else if (asRound <= 0) {
							count1++;
							for (int qq = asRound; qq < Math.round(tcRound); qq++) {
								calls = calls + alleleBletteruncut;
							}
						}
						genotypes.set(count, calls);
					}
				}
				count++;
				jThSnp++;
			}

			objLogger.debug(count1);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return genotypes;
	}

} // End of GenotypeCallStep
