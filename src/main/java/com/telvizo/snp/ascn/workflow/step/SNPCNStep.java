/*
 * Assigns allele-specific copy numbers to the SNP probes of each microarray whose earlier SNP
 * analysis left a copy-number assigner in its SNPResult. For each array, processStep gathers log
 * ratios and SNP ids one chromosome at a time. Along the way diploidonChr and diploidIdChr fill
 * per-interval index maps, a diploid mask, a male-sex mask and position lists held in instance
 * fields. It then fits an SNPCNAssigner on the diploid SNPs, assigns calls, merges the doubly cut
 * probes back in, and writes calls, ids, sex-chromosome copy numbers and QC metrics to the
 * SNPResult. Those fields are per-array scratch state, so reset() runs at the start of each array
 * and on most early exits. When a single-peak sample with a workspace flag on shows a best ploidy
 * above two, its result is replaced and workspace keys are set so the workflow re-runs from
 * diploid centralization.
 */
package com.telvizo.snp.ascn.workflow.step;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.application.worker.WBinarySearchForChrStartStop;
import com.telvizo.cgh.dal.entity.AbstractExperimentalCondition;
import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.DiploidCentralizer;
import com.telvizo.cgh.dal.entity.ExperimentalConditionCGH;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IDesignWrapper;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.entity.SNPDesign;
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
import com.telvizo.snp.ascn.SNPCNAssigner;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.peakfinder.Peaks;
import com.telvizo.snp.copynumber.reassign.PeakChangedInfo;
import com.telvizo.snp.misc.SNPQCmetrics;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.smoothing.workflow.NaNRemoveRefill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * 
 * SNP Copy Number step. This assigns copy number to microarray intervals.
 * 
 */

public class SNPCNStep implements Step {
	private static final long serialVersionUID = 5536842868946093843L;
	private static Logger objLogger = Logger.getLogger(SNPCNStep.class.getName());
	/**
	 * Assigner taken from the current array's SNPResult. diploidonChr and diploidIdChr read its
	 * male-sample flag, so it must be set before either of them runs.
	 */
	private IAssigner cnAssigner = null;
	
	/**
	 * SNP ids with the positions of NaN values dropped, used only for genotype lookups and set
	 * back to null right after.
	 */
	private ArrayList<String> snpIDsRemNanAvg = null;
	
	/**
	 * Largest call value per chromosome, handed to the SNPResult as the maximum of the display
	 * scale.
	 */
	private LinkedHashMap<String,Float>mapMaxCNVal = new LinkedHashMap<String,Float>();
	
	/**
	 * Count of log ratios per chromosome in design order. processStep uses these counts to slice
	 * the concatenated call arrays back into chromosomes, and the key order gives snpChrNames.
	 */
	private LinkedHashMap<String,Integer> chr_snplr_size = new LinkedHashMap<String, Integer>();
	/**
	 * Count of SNP ids per chromosome, filled by getSNPIDsAllChr in the same chromosome order as
	 * chr_snplr_size.
	 */
	private LinkedHashMap<String,Integer> chr_snpid_size = new LinkedHashMap<String, Integer>();
	
	/**
	 * For each copy-number interval, the global SNP indices that diploidonChr judged non-diploid;
	 * passed to the second Assign call.
	 */
	private LinkedHashMap<Interval,List<Integer>> intv_snplr = new LinkedHashMap<Interval, List<Integer>>();
	/**
	 * SNP ids grouped by the interval that contains them, filled by diploidIdChr.
	 */
	private LinkedHashMap<Interval,List<String>> intv_snpid = new LinkedHashMap<Interval, List<String>>();
	
	/**
	 * Intervals holding at least one SNP not marked diploid and carrying a usable copy number (not
	 * -1, NaN or 0), each added once.
	 */
	private List<Interval>nonDipInterval = new ArrayList<Interval>();
	/**
	 * Start positions of all SNPs across chromosomes, in the same global order as isDipSNP, so an
	 * index list from isDipSNP also picks positions here.
	 */
	private List<Integer>snpPositions = new ArrayList<Integer>();
	private float[] diploidLR = null; // diploid logratios
	/**
	 * Ids of the SNPs in diploidLR, index by index.
	 */
	private String[] diploidIds = null;
	/**
	 * One entry per SNP across all chromosomes: 1 marks a SNP whose interval has the expected copy
	 * number, 0 any other. It is sized from the log ratio count before diploidIdChr fills it.
	 */
	private float[] isDipSNP = null;
	/**
	 * 1 for SNPs in non-pseudoautosomal sex-chromosome intervals of a male sample, 0 otherwise;
	 * selects the SNPs fed to the XY model.
	 */
	private float[] MaleSex = null;
	/**
	 * Running global SNP index used by diploidIdChr across its per-chromosome calls; reset()
	 * zeroes it.
	 */
	private int dipCounter =0;
	/**
	 * Running global SNP index used by diploidonChr; getSNPLogRatiosAllChr zeroes it before the
	 * first chromosome.
	 */
	private int nonDipCounter = 0;
	// pseudoautosmal region information
	public int chrx_p_beg = 0;
	/**
	 * The _p_ fields hold the lower pseudoautosomal range and the _q_ fields the upper one.
	 * populate_PAR_Region sets them per genome build, and CheckPsuedoAutosmal compares interval
	 * start positions against them.
	 */
	public int chrx_p_end = 0;
	public int chrx_q_beg = 0;
	public int chrx_q_end = 0;
	
	public int chry_p_beg = 0;
	public int chry_p_end = 0;
	public int chry_q_beg = 0;
	public int chry_q_end = 0;

	/**
	 * The single-argument form of the Step contract does no work and always returns null;
	 * processing happens in the array form below.
	 */
	public Object processStep(Object arg0) throws CGHException {
		return null;
	}

	/**
	 * Runs every array through one pass: skip checks, collect log ratios and ids, fit or load the
	 * model, assign calls, merge doubly cut probes, then compute QC. Per-array failures are logged
	 * and the loop moves on. The method returns null only when a single-peak ploidy sample is
	 * failed by property. Otherwise it returns aggregateResult, after optionally requesting a
	 * re-run from diploid centralization.
	 */
	public AbstractResults processStep(MicroArrayInfo[] microArrayInfo,
			AbstractResults aggregateResult) throws CGHException {
		objLogger.debug("Starting SNPCNStep.processStep()");
			
		// Set once any array is flagged for a re-run; the workspace keys after the loop are
		// written only when it is true.
		boolean runDiploidCentralization=false;
		// Set to 1 while the virtual-diploid assigner is being built and cleared to 0 once it is
		// configured. The manual-reassign pass after the loop runs only when it is 1.
		int virtualDiploidRun = 0;
		// Declared outside the loop so the assigner of the last processed array is still available
		// to saveSNPIdsForManualReassignedWF.
		SNPCNAssigner assi=null;		
		// Holds one PeakChangedInfo per array that reaches the peak check; it is published to the
		// workspace only when a re-run is requested.
		ArrayList<PeakChangedInfo> peakChangedInfoList = new ArrayList<PeakChangedInfo>();
		if(microArrayInfo!=null && microArrayInfo.length>0){

			WorkSpace ws = WorkSpace.getInstance();
			
			for (int i = 0; i < microArrayInfo.length; i++) {
				// Clears the scratch state left by the previous array before anything is collected
				// for this one.
				reset();
				
				assi = null;
				// Passed to every SNPCNAssigner constructed for this array.
				float peak2corrCancer = 0.91f;
				
			try{
				
					IMicroArray microArray = microArrayInfo[i].getArray();
					// DLR standard deviation under the current experimental condition, later
					// passed to calculate_TCN_Non_Autosomes as its dlrs argument.
					float dlrs_gcfree=microArray.getStats(
							WorkSpace.getInstance().getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue();
					SNPResult snpResult=null;
					
					System.out.println(" SNP Step +  "+microArray.getName());
	
					// Only wrapper arrays offer the doubly cut data accessors used below; any
					// other array is skipped.
					if (!(microArray instanceof IMicroArrayWrapper)) {
						objLogger.warn("SNP Copy Number can't be run on normal array" + microArray.getName());
						reset();
						continue;
					}
					
					// get the required genotypereference
					GenotypeReference genoRef = ws.getGenotypeReferences().getGenotypeReference(microArray.getGenotypeReferenceName());
		
					if (genoRef == null) {
						objLogger.error("GenotypeReference with name " + microArray.getGenotypeReferenceName() + " was not found");
						reset();
						continue;
					}
					
					// The design must be a DesignWrapper. The pseudoautosomal bounds are set here
					// from its genome build, before any interval is checked.
					SNPDesign snpDesign = ((DesignWrapper)microArray.getDesign()).getSnpDesign();
					populate_PAR_Region(microArray);
	
					snpResult = null;
	
					// get the array result for i'th microarray
					AberrationResult aberrationResult = (AberrationResult) aggregateResult.getResultById(microArray.getId());
					
					if (aberrationResult != null) {
						snpResult = aberrationResult.getSnpResult();
					}
					
					// SNPUtil decides per array id whether SNP analysis applies at all.
					if (!SNPUtil.calculateSNPAnalysis(microArray.getId())) {
						reset();
						continue; // goto next microarray, no SNP analysis should be performed for this microarray
					}
		
					LinkedHashMap<String, float[]> chrLRValues = new LinkedHashMap<String, float[]>();
	
					Hashtable<String, float[]> snpAsmth_byChr_old = null;
					Hashtable<String, float[]> snpChlt_byChr_old = null;
					float pseudoautocutoff = 0.0f;
					float minCloneFrac = 0.85f;
					float cloneMaxUpperBound = 0.93f;
					
					if (aberrationResult != null) {
						// SNP result has been calculated, now time to calculate copynumber
						if (snpResult != null) {
							// SNP analysis is already performed, get the necessary parameters from SNPResult
							
							cnAssigner = snpResult.getCNAssigner();
							if(cnAssigner != null){
								CombinedPeaks peaks = cnAssigner.getPeaks();
								float peak2corr = cnAssigner.getPeak2correction();
								float bestslope = cnAssigner.getNetLRSlope();			
								GaussParams[] gaussOld = cnAssigner.getGaussians();
								
								// Copies the copy-number label of each combined peak into a float
								// array.
								float[] ampliLevels = new float[peaks.getCN().size()];
								for (int q = 0; q < ampliLevels.length; q++){
									ampliLevels[q] = peaks.getCN().get(q);
								}
								
								// get normalization selected by the user, for applying correction
								RecordNormalization recordNormalization = CytoUtil.getRecordNormalizationForMicroArray();
								
								// get the SNP_Id, SNP Natural Logratio for all chromosomes
								boolean isReplicateOn = recordNormalization.isReplicateOn();
								
								//get the snp_logratios list from microarray and snp id map
								// for copynumber calculation
								float[] snp_lr=null;
								// Must run before getSNPIDsAllChr. It fills chr_snplr_size and
								// intv_snplr, and its length sizes isDipSNP and MaleSex, which
								// diploidIdChr then writes into index by index.
								try {
									snp_lr = getSNPLogRatiosAllChr(microArray, snpDesign, snpResult, genoRef, recordNormalization);
								} catch (Throwable e) {
									e.printStackTrace();
								}
								
								
								// Both masks start as all zeros and get one entry per SNP across
								// all chromosomes.
								isDipSNP = new float[snp_lr.length];
								MaleSex = new float[snp_lr.length];
								String[] snp_ids = getSNPIDsAllChr(microArray, snpDesign, snpResult, genoRef, isReplicateOn);
								
								
								
								// Global indices of the SNPs lying in intervals with the expected
								// copy number, as marked by diploidIdChr.
								List dipIdx = FinderUtils.findIndices(isDipSNP,  1.0f, FinderUtils.CompareCondition.Equal);
								// LinkedHashMap keeps insertion order, so these names follow the
								// same order in which snp_lr was concatenated.
								List<String> snpChrNames = new ArrayList<String>(chr_snplr_size.keySet());
								
								NaNRemoveRefill valNaNRemoveRefil = new NaNRemoveRefill();
								float[] valNaNRemoved=null;
								
								ArrayList<String> cutPos_nanRemoved = null;
								int[] uncut = null;
								boolean maleSample=cnAssigner.getMaleSample();
								
								
								// fit the model on the diploid snps
								if(dipIdx.size()>0 && !((PloidyCNAssignerCancer)cnAssigner).isVirtualDiploid()){
									// Diploid log ratios and their ids are picked at the same
									// indices, so the two arrays stay aligned.
									valNaNRemoved = CGHUtil.arrayListToFloatArray(FinderUtils.getValueAtIndices(snp_lr,dipIdx));
									
									String[] snp_ids_remove=FinderUtils.arrayListToStringArray(FinderUtils.getValueAtIndices(snp_ids,dipIdx));
									diploidLR = valNaNRemoved;
									diploidIds = snp_ids_remove;
									
								    // NaN positions are found once and used to drop both values
								    // and ids. This keeps the genotype lookups aligned with the
								    // values handed to Compute.
								    ArrayList<Integer> nanProbePos = valNaNRemoveRefil.obtainNaNPositions(valNaNRemoved);
									valNaNRemoved = valNaNRemoveRefil.removeNaNPositions(valNaNRemoved, nanProbePos, false, null);
									snpIDsRemNanAvg = valNaNRemoveRefil.removeNaNPositions(CGHUtil.stringArrayToArrayList(diploidIds), nanProbePos);
									
									 ArrayList<Character> cutData = genoRef.getData("GENOTYPE", snpIDsRemNanAvg);
								     ArrayList<String> cutAllele = genoRef.getData("CUT_ALLELE", snpIDsRemNanAvg);
									 // Gives one uncut count per remaining SNP, computed from its
									 // genotype and cut allele.
									 uncut = genoRef.nUncut(cutData.size(), cutData.toArray(new String[0]), cutAllele.toArray(new String[0]));
									 
									
									if (snpIDsRemNanAvg != null) {
										snpIDsRemNanAvg = null;
									}				
									// Creates a new CN object
									assi =new SNPCNAssigner(genoRef.isGenderMale(), maleSample,
											peak2corrCancer, 2, cnAssigner
											.getPeaks().numPeaks());	
									assi.setQCmetrics(snpResult.getQcMetrics());
									objLogger.debug("compute");
									assi.peak2corr = 0.0f;
									
									
									
									// Compute fits only NaN-free values. The NaNs are then
									// refilled at the same positions, so diploidLR regains its
									// length and stays aligned with dipIdx before the correction.
									assi.Compute(valNaNRemoved, uncut);
									valNaNRemoved = valNaNRemoveRefil.refillNaNAtPositions(valNaNRemoved, nanProbePos, null);
									uncut = valNaNRemoveRefil.refillNaNAtPositions(uncut, nanProbePos);
									diploidLR = assi.correct(valNaNRemoved, uncut, assi.oldRefCorrection);
								}
								
								// Virtual-diploid path: the assigner is built with 0 instead of 2
								// and given the stored virtual-diploid Gaussians. peak2corr takes
								// the third Gaussian's mean while SetVirtualDiploid runs and is
								// zeroed after, so at least three Gaussians are required.
								if(((PloidyCNAssignerCancer)cnAssigner).isVirtualDiploid()){
									// re intantiate snpcaller object with peaks and correction
									
									virtualDiploidRun = 1;
									// instantiate caller
									assi = new SNPCNAssigner(genoRef.isGenderMale(), maleSample,
											peak2corrCancer, 0, cnAssigner
											.getPeaks().numPeaks());	
									
									// if virtual diploids, do a postmodel
									GaussParams[] virtualDiploidGaussians=((PloidyCNAssignerCancer)cnAssigner).getVirtualDiploid();
									
									
									assi.setGaussians(virtualDiploidGaussians);
									assi.peak2corr = virtualDiploidGaussians[2].getMean();
									
									assi.SetVirtualDiploid();
									assi.peak2corr = 0.0f;
									virtualDiploidRun =0;
									
								} 
								
								
								// assi stays null only when no diploid SNPs were found and the
								// assigner is not virtual-diploid.
								if(assi == null){
									objLogger.error("Cannot run SNP Copy Number step, as no diploid SNPs were found for array " + microArray.getName());
									reset();
									continue;
								}
								
								boolean triploidcheck = false;
								
								// Workspace flag read under a numeric key. Only Boolean.TRUE turns
								// the check on; null or false leave it off.
								Boolean triploid = (Boolean)ws.get(31749);
								
								if (triploid != null && triploid.equals(Boolean.TRUE))
									triploidcheck = true;
								else 
									triploidcheck = false;	
								
								int triplod=triploidcheck==true?1:0;
							
								boolean singlePeak = false;
								
								// The ploidy re-run path is considered only with the flag on and a
								// fitted best ploidy above 2.
								if(triplod==1 && assi.getBestPloidy()>2){
	
									// Applies only to a single-peak assigner when no peak-change
									// list is in the workspace yet, so an array already inside a
									// re-run is not flagged again.
									if(cnAssigner!=null && cnAssigner.getPeaks().numPeaks() == 1 && (ArrayList<PeakChangedInfo>)ws.get(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO)==null ){
										singlePeak = true; // cnval has only one peak
										
										GaussParams[] gau = assi.getGaussians();
										// change the peak and add a new model to recall with new peaks
										CombinedPeaks combpeaks = cnAssigner.getPeaks();
										
										List inds = combpeaks.getIndices();
										List heights = combpeaks.getHeights();
										List width = combpeaks.getWidth();
										List base = combpeaks.getBase();
										List cns = combpeaks.getCN();
							
										List newcns = new ArrayList();
										// Shifts every peak's copy-number label by bestPloidy
										// minus 2. For example, a single peak labelled 2 with best
										// ploidy 3 becomes 3.
										for(int t =0; t < combpeaks.numPeaks();t++){
											newcns.add((Float)cns.get(t) + assi.getBestPloidy()-2.0f);
										}
									
										Peaks pksnew = new Peaks(inds, heights, base, width);
										pksnew.setCN(newcns);
										
										// The relabelled peaks, the fitted Gaussians as
										// virtual-diploid parameters, the non-diploid fits and the
										// best ploidy all move to cnAssigner, so the re-run starts
										// from them.
										combpeaks.setPeaksInFlux( pksnew, true );		
										((PloidyCNAssignerCancer)cnAssigner).setPeaks(combpeaks);
										
										// change virtual diploid as well
										
										
										((PloidyCNAssignerCancer)cnAssigner).setVirtualDipParams(gau);
										
										// set triploid related information
										((PloidyCNAssignerCancer)cnAssigner).setVirtualDiploid(true);
										((PloidyCNAssignerCancer)cnAssigner).setNonDipSnpFits(assi.getNonDipSnpFit());
										((PloidyCNAssignerCancer)cnAssigner).setBestPloidy(assi.getBestPloidy());
									}
									
									// Flushes the old SNP and aberration results, clears the
									// analyzer and creates a fresh SNPResult to carry the modified
									// assigner.
									if(singlePeak){
										
										snpResult.flush(); // flush old result
										((ADTypeAberrationResult)aberrationResult).flush();
							
										
										AbstractExperimentalCondition experimentalCondition =ws.getExperimentalCondition();
										((ADTypeAberrationResult)aberrationResult).setAnalyzer(null,experimentalCondition);										
										
										SNPResult newsnpResult = SNPUtil.createNewSNPResult(aberrationResult.getResultId(), microArray, microArray.getGenotypeReference());
										
										// save in workspace
										PeakChangedInfo pkchangedifo = new PeakChangedInfo(microArray.getId(), newsnpResult.getResultId(), true, true);
										
										DiploidCentralizer diploidCentralizer=((MicroArrayBase)microArray).getDiploidCentralizersList()
										.getDiploidCentralizer((ExperimentalConditionCGH)aberrationResult.getExperimentalCondition());
										
										if(diploidCentralizer!=null){
											pkchangedifo.setLastCorrectionValue(diploidCentralizer.getCorrection());
										}else{
											pkchangedifo.setLastCorrectionValue(recordNormalization!=null?recordNormalization.getDiploidCentralizationCorrection():0);
										}
										
											peakChangedInfoList.add(pkchangedifo);  
											runDiploidCentralization=true;
											// Marking the aberration as not calculated makes the
											// re-run compute it again.
											aberrationResult.isAberrationCalculated = false;
											String anmsg = "Detected a triploidy or an unbalanced tetraploidy sample: " + microArray.getName();
											
											objLogger.debug(anmsg);
											System.out.println(anmsg);
											// If FAIL_TRIPLOIDY_SAMPLES_IN_DX is on (the default
											// is true), the return below exits processStep at
											// once, skipping the remaining arrays and the
											// post-loop workspace settings. Otherwise only a
											// warning is shown.
											if (cnAssigner.getPeaks().numPeaks()==1) {
												/* Check if it is need to be failed or not */
												if (CGHUtil.getProperty("FAIL_TRIPLOIDY_SAMPLES_IN_DX", true)) {
													// need fail
													String errorMsg = "<HTML><B>" 
														+ "<br><font color=\"red\">Analysis of this sample indicates a potential triploid "
														+ "or unbalanced tetraploid genome." 
														+ "Triploid syndrome analysis is outside of the intended use for the " 
														+ "GenetiSure Dx Postnatal Assay. Analysis of this sample cannot successfully complete " 
														+ "and the workflow status will be set to Failed.</font><br>"
														+ "Further analysis of this sample would require the use of orthogonal methods intended to identify "
														+ "triploid syndrome.<br>"
														+ "</B></HTML>";
													CGHUtil.setProgressMessage(errorMsg, 3);
													return null;
												
												} else {
													// need warning
													String warningMsg = "<HTML><B>" + anmsg + "</B></HTML>";
													CGHUtil.setProgressMessage(warningMsg, 3);
												}
												// Diagnose supplies the fit information stored on
												// the assigner for plotting.
												HashMap snpfit = assi
												.Diagnose(); // need to run
												// fit
												// information here
												((PloidyCNAssignerCancer) cnAssigner)
												.setSnpPlotMap(snpfit);
											}
											
		
											// The new result takes the modified assigner, and the
											// continue skips all call assignment for this array.
											newsnpResult.setCNAssigner(cnAssigner);
										
											
											aberrationResult.setSnpResult(newsnpResult);
											continue;
																
									}
								} 
								
								// pass peak information to DiploidCentralizationStep
								
															
								if(!singlePeak){
									
									// Normal path: the existing result id is used with both flags
									// false, and the last correction is chosen the same way as
									// above.
									PeakChangedInfo pkchangedifo =new PeakChangedInfo(microArray.getId(), snpResult.getResultId(), false, false);
									
									
									DiploidCentralizer diploidCentralizer=((MicroArrayBase)microArray).getDiploidCentralizersList()
									.getDiploidCentralizer((ExperimentalConditionCGH)aberrationResult.getExperimentalCondition());
									
									if(diploidCentralizer!=null){
										pkchangedifo.setLastCorrectionValue(diploidCentralizer.getCorrection());
									}else{
										pkchangedifo.setLastCorrectionValue(recordNormalization!=null?recordNormalization.getDiploidCentralizationCorrection():0);
									}
										peakChangedInfoList.add(pkchangedifo);  
								}
				
									NaNRemoveRefill valNaNRemoveRefil_cc;
									ArrayList<Integer> nanProbePos_cc;
									
									// Each SNP row gets one column per Gaussian minus one, plus
									// four, with the last two columns starting at -1. For example,
									// 5 Gaussians give 8 columns, and columns 6 and 7 are set to
									// -1.
									int sizecc =assi.getGaussians().length -1 + 4;			
			
									float[][] gfitParams = new float[snp_lr.length][];
									
									for (int g = 0; g < gfitParams.length; g++){
										gfitParams[g] = new float[sizecc];
										gfitParams[g][sizecc-1] = -1;
										gfitParams[g][sizecc-2] = -1;				
									}
									
										
									// set the refcorrectlr value in snpresult
									snpResult.set_refCorrectLRValue(assi.oldRefCorrection);
									// Factor is 2 minus 2^(1-refCorrect); refCorrect 1 gives 1.
									// The clone fraction is bestslope over the factor, capped at
									// 1: slope 0.8 gives 0.8, slope 1.2 gives 1. A zero factor
									// with a positive slope gives Infinity, which the cap turns
									// into 1.
									float TemplateNonDiploidFactor = 2-(float)Math.pow(2, 1-assi.refCorrect);
									float cloneFraction = Math.min(1,bestslope/TemplateNonDiploidFactor);
									assi.cloneFraction = cloneFraction;
									System.out.println("clone"+ cloneFraction);

									HashMap snpfit = null;
									
									// A fresh Diagnose runs only for non-virtual-diploid
									// assigners; otherwise the plot map already stored on the
									// assigner is reused as the SNP fit.
									if(!((PloidyCNAssignerCancer)cnAssigner).isVirtualDiploid()){								
									snpfit = assi.Diagnose();

									// we need to run fit diagnose here for fit informatio
									((PloidyCNAssignerCancer)cnAssigner).setSnpPlotMap(snpfit);
									snpResult.setCNAssigner(cnAssigner);
									snpResult.setSNPFit(snpfit);
									} else {
										snpResult.setSNPFit(((PloidyCNAssignerCancer)cnAssigner).getSnpPlotMap());
									}
									
									ArrayList<Character> cutData;
									ArrayList<String> cutAllele;
									
								    String[] autosomal_chrs = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(snpDesign, true);
									
									String[] non_autosmal_chrs = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(snpDesign, false);
									
									// set the best slope to cnassigner
									
									CombinedPeaks peaksx = cnAssigner.getPeaks();
									// The best slope is stored on the peaks before the result
									// receives the assigner.
									peaksx.setBestSlope(bestslope);
									cnAssigner.setPeaks(peaksx);
									
									snpResult.setCNAssigner(cnAssigner); // set cnassigener
									
									// calculate cn non autosmes regions ,like chrx, chry
									calculate_TCN_Non_Autosomes(microArray, TemplateNonDiploidFactor, snpResult, cloneFraction,dlrs_gcfree, assi.oldRefCorrection,recordNormalization);
									
									// The full id list, not the NaN-trimmed one, is used for the
									// genotype lookup, so uncut_cc lines up index by index with
									// snp_lr and corrval.
									cutPos_nanRemoved = CGHUtil.stringArrayToArrayList(snp_ids);	  
									
									valNaNRemoveRefil_cc = new NaNRemoveRefill();
									nanProbePos_cc = valNaNRemoveRefil_cc.obtainNaNPositions(snp_lr);
									
									
									snpIDsRemNanAvg = valNaNRemoveRefil_cc.removeNaNPositions(cutPos_nanRemoved, nanProbePos_cc);
									
									cutData = genoRef.getData("GENOTYPE", cutPos_nanRemoved);
									cutAllele = genoRef
									.getData("CUT_ALLELE", cutPos_nanRemoved);
									int[] uncut_cc = genoRef.nUncut(cutData.size(),cutData.toArray(new String[0]), cutAllele.toArray(new String[0]));
									
									if (snpIDsRemNanAvg != null) {
										snpIDsRemNanAvg = null;
									}
									
									
									float correctedvalues[] = new float[snp_lr.length];
									System.arraycopy(snp_lr, 0, correctedvalues, 0, correctedvalues.length);
									
									// All log ratios are corrected with the same reference
									// correction used for the diploid subset.
									float[] corrval =assi.correct(snp_lr, uncut_cc, assi.oldRefCorrection);
									
									List posassign = new ArrayList();
									List priorAssign = new ArrayList();
									List postAssign= new ArrayList();
									
									// The first Assign, on the diploid values, fills probs and the
									// three assignment lists that the second Assign reads.
									float probs[][] =assi.Assign(diploidLR,
										corrval.length, gfitParams,dipIdx,posassign,priorAssign,postAssign);
									
									if (cnAssigner.getMaleSample()){
									
										// For a male sample, the first two Gaussians' means,
										// sigmas and coefficients, plus the third Gaussian's mean,
										// feed AssignXY for the SNPs flagged in MaleSex. More than
										// five such SNPs are needed. If AssignXY fails, probs
										// keeps its earlier values.
										float gmeans[] = new float[2];
										float gvars[] = new float[2];
										float ggains[] = new float[2];
														
										 GaussParams[] gaussians = assi.getGaussians();
										 gmeans[0] = gaussians[0].getMean();
										 gmeans[1] =gaussians[1].getMean();
										 gvars[0] = gaussians[0].getSigma();
										 gvars[1] = gaussians[1].getSigma();
										 ggains[0]= gaussians[0].getCoeff();
										 ggains[1]= gaussians[1].getCoeff();
										
										float cloneChrx = gaussians[2].getMean();			
										
										
										if((MaleSex!= null) && (MaleSex.length > 5)){
											if(MaleSex.length != corrval.length)
												System.out.println("mismatch");
											
											
											
											List maleidx = null;
											
											try{
												maleidx = FinderUtils.findIndices(MaleSex,  1.0f, FinderUtils.CompareCondition.Equal);
											}catch(Exception e){
												maleidx = new ArrayList();
											}
											
											boolean runxymodel = false;
											
											if(maleidx!= null && maleidx.size() > 5){
												try{
													
													float[] malevalue =  CGHUtil.arrayListToFloatArray(FinderUtils.getValueAtIndices(corrval,maleidx));
													probs =assi.AssignXY(malevalue, gmeans, gvars, ggains, cloneChrx, corrval.length, probs, maleidx);
													runxymodel = true;
												}catch(Exception e){
													runxymodel = false;
													e.printStackTrace();
												}
											}
										}
									}
									

									float[] corrpy =null;						
									// get the indices of non diploid snps
									List nonDipIdx = FinderUtils.findIndices(isDipSNP,  0.0f, FinderUtils.CompareCondition.Equal);
									List nonDipPos = new ArrayList();						
									try{
									float[] picked =  FinderUtils.getfloatArrayAtIndices(corrval, nonDipIdx);
									 nonDipPos = FinderUtils.getIntValueAtIndices(snpPositions, nonDipIdx);
		
									corrpy = picked;
									}catch(Exception e){
										objLogger.debug("no  non diploids found");
										corrpy = new float[0];
									}
							
									// The second Assign covers all corrected values together with
									// the non-diploid data. findExpectationValue_poly then
									// produces the rows used below: row 0 as each SNP's call and
									// row 1 as its confidence.
									probs =SNPUtil.findExpectationValue_poly( corrval, assi.Assign(corrval, cloneFraction, nonDipPos, nonDipInterval, nonDipIdx, intv_snplr, corrval.length, probs,posassign,priorAssign,postAssign,corrpy.length), 3);
		
									int idx = 0;					
									List allchrs_vals = new ArrayList();
									List allchrs_genes = new ArrayList();
									
									List s1 = new ArrayList();
									List s2 = new ArrayList();
									List s3 = new ArrayList();
									
									List cntOne = new ArrayList();
									List cntTwo = new ArrayList();
									
									// Slices the concatenated rows by chromosome counts. With chr1
									// holding 100 and chr2 holding 80 SNPs, chr1 gets indices 0 to
									// 99 and chr2 gets 100 to 179.
									for (String chr : snpChrNames) {
										
										List singleCutAtChr = null;
										List doubleCutAtChr = null;
										List initCutAtChr = null;
										int chridx = idx + chr_snplr_size.get(chr);
										
										float[] chr_prob =new float[chridx-idx] ;
										float[] chr_conf= new float[chridx-idx] ;
										System.arraycopy(probs[0], idx, chr_prob, 0, chr_prob.length);
										System.arraycopy(probs[1], idx, chr_conf, 0, chr_conf.length);
		
										// Cut options 0, 1 and 2 fetch three red-signal sets per
										// chromosome. cntOne records the option-2 counts and
										// cntTwo the option-1 counts, used to split the flat
										// results per chromosome later.
										initCutAtChr = ((IMicroArrayWrapper)microArray).getDataWithDoublyCutOptions(
												microArray.getRedSignalColumnName(), chr,
												genoRef, 0, recordNormalization);
										
										singleCutAtChr = ((IMicroArrayWrapper)microArray).getDataWithDoublyCutOptions(
												microArray.getRedSignalColumnName(), chr,
												genoRef, 1, recordNormalization);
										
										doubleCutAtChr = ((IMicroArrayWrapper)microArray).getDataWithDoublyCutOptions(
												microArray.getRedSignalColumnName(), chr,
												genoRef, 2, recordNormalization);
										
										allchrs_genes.addAll(((IDesignWrapper)microArray.getDesign()).getDataWithDoublyCutOptions("GeneName", chr, genoRef,2, isReplicateOn));
										s1.addAll(initCutAtChr);
										s2.addAll(singleCutAtChr);
										s3.addAll(doubleCutAtChr);
										cntOne.add(doubleCutAtChr.size());
										cntTwo.add(singleCutAtChr.size());
										
										
										allchrs_vals.addAll(CGHUtil.floatArrayToArrayList(chr_prob));
										chrLRValues.put(chr, chr_prob);
										
										mapMaxCNVal.put(chr, FinderUtils.max(chr_prob));
	
										// Sex chromosomes and autosomes are stored in separate
										// SNPResult slots, and the merge loops below read from the
										// matching slot.
										if(chr.equalsIgnoreCase("chrX") || chr.equalsIgnoreCase("chrY")){
											snpResult.set_ASCN_CN_Sex_Chromosomes(chr_prob, chr);
											snpResult.set_ASCN_VALUE_Sex_Chromosomes(chr_conf, chr);
													
										}else{
											snpResult.set_ASCN_CN_Autosomomes(chr_prob, chr);
											snpResult.set_ASCN_VALUE_Autosomomes(chr_conf, chr);
										}
		
										idx = chridx;
	
									}
									
								// Always true, so the doubly cut merge below always runs.
								boolean runDC = true; // need to run the doubly cut region
	
									Hashtable<String,List<String>> snpids_perChr = new Hashtable<String, List<String>>();
									
									if(runDC){
										float[] val1 = CGHUtil.arrayListToFloatArray(s1);
										float[] val2 = CGHUtil.arrayListToFloatArray(s2);
										float[] val3= CGHUtil.arrayListToFloatArray(s3);
										
										float[] allchrs_probs = CGHUtil.arrayListToFloatArray(allchrs_vals);
										
										if(val3.length != allchrs_genes.size())
											objLogger.debug("Mismatch in cut signals and ids");
																			
										float[][] cutSignalClassification = null;
										float[][] cnvals =null;
										// Classifies from the three signal sets with the value 3,
										// the SNP calls and a workspace setting read as a Double
										// under a numeric key.
										cutSignalClassification = assi
										.CallFromSignalOnly(val1, val2, val3, 3, allchrs_probs, ((Double) WorkSpace.getInstance().get(30588)).floatValue());
										
										snpResult.set_GAUSS_PARAM("signal_0", assi.getZeroGaussians());
										snpResult.set_GAUSS_PARAM("signal_1", assi.getOnesGaussians());
										
										int npc =0;
										
										// Needs more than two rows; npc is the column count minus
										// 2. Anything smaller is replaced by an empty 2 by 0 array
										// before the expectation step.
										if(cutSignalClassification!=null && cutSignalClassification.length>2){
											npc = cutSignalClassification[0].length - 2;
										
										}else{
											cutSignalClassification = new float[2][0];
										}
										cnvals = SNPUtil.findExpectationValue_doublycut(cutSignalClassification, npc);
										
										// Splits the flat doubly cut calls and confidences back
										// into per-chromosome arrays using the option-2 counts.
										HashMap<String, float[]> cs_cn = SNPUtil
												.doublycutSignalsPerChr(cntOne, cnvals[0],
														snpChrNames);
										HashMap<String, float[]> cs_call = SNPUtil
										.doublycutSignalsPerChr(cntOne, cnvals[1],
														snpChrNames);
										
										HashMap<String, float[]> cs_actual = SNPUtil
										.doublycutSignalsPerChr(cntTwo, allchrs_probs,
														snpChrNames);
	
										// For each sex chromosome, the doubly cut calls and
										// confidences are interleaved back into the stored arrays
										// at their design positions, and the ids are rebuilt the
										// same way.
										for (String chrname : non_autosmal_chrs) {
	
											float[] correctedcn = mergeNormalAndDoublyCutData(
													snpResult
															.get_ASCN_CN_Sex_Chromosomes(chrname),
													cs_cn.get(chrname),
													(IDesignWrapper) microArray.getDesign(),
													chrname, genoRef, isReplicateOn);
											cutPos_nanRemoved = mergeNormalAndDoublyCutIds(((IDesignWrapper) microArray.getDesign())
													.getDataWithDoublyCutOptions("GeneName",
															chrname, genoRef, 1, isReplicateOn),
													(IDesignWrapper) microArray.getDesign(),
													chrname, genoRef, isReplicateOn);
											snpids_perChr.put(chrname, cutPos_nanRemoved);
											
											correctedvalues = mergeNormalAndDoublyCutData(
													snpResult.get_ASCN_VALUE_Sex_Chromosomes(chrname),
													cs_call.get(chrname),
													(IDesignWrapper) microArray.getDesign(),
													chrname, genoRef, isReplicateOn);
	
											snpResult.set_ASCN_CN_Sex_Chromosomes(correctedcn,
													chrname);
											snpResult.set_ASCN_VALUE_Sex_Chromosomes(correctedvalues,
													chrname);
										}
	
										// merge the diploid values 
										//double cut regions
										for (String chrname : autosomal_chrs) {

											float[] correctedcn = mergeNormalAndDoublyCutData(
													snpResult.get_ASCN_CN_Autosomes(chrname), cs_cn
													.get(chrname),
													(IDesignWrapper) microArray.getDesign(),
													chrname,genoRef, isReplicateOn);

											correctedvalues = mergeNormalAndDoublyCutData(
													snpResult.get_ASCN_VALUE_Autosomes(chrname), cs_call
											.get(chrname),
													(IDesignWrapper) microArray.getDesign(),
													chrname, genoRef, isReplicateOn);

											cutPos_nanRemoved = mergeNormalAndDoublyCutIds(((IDesignWrapper) microArray.getDesign())
													.getDataWithDoublyCutOptions("GeneName",
															chrname, genoRef, 1, isReplicateOn),
															(IDesignWrapper) microArray.getDesign(),
															chrname, genoRef, isReplicateOn);
											snpids_perChr.put(chrname, cutPos_nanRemoved);
											
											snpResult.set_ASCN_CN_Autosomomes(correctedcn,
													chrname);
											snpResult.set_ASCN_VALUE_Autosomomes(correctedvalues,
													chrname);
										}
									}
									snpResult.setSNPIdsPerChrMap(snpids_perChr);
									// need to calculate maximum value for all chromosomes
									
									snpResult.set_CN_Max_For_Scale(mapMaxCNVal);		
									
									float dlrs;
									// With statsType "0" or "3" the DLR comes from the result's
									// own array; otherwise it comes from the loop's array.
									if ("0".equals(AberrationResults.statsType)||"3".equals(AberrationResults.statsType) ){
										dlrs=aberrationResult.getMicroArray().getStats(
						    		        		WorkSpace.getInstance().getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue();
									}else{
										dlrs=microArray.getStats(
												WorkSpace.getInstance().getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue();
									}
									// Fit errors are read from the plot map under a fixed label; a
									// missing label yields null.
									assi.setFitErrors((List)((PloidyCNAssignerCancer)cnAssigner).getSnpPlotMap().get("Goodness of Fit (Triploid / Tetraploid Region)"));
									SNPQCmetrics met = assi.getQCMetrics();
									
									// uncut holds the diploid-only counts from the fit block, and
									// stays null on the virtual-diploid path.
									met.setRefUncut(uncut);
									met.setDlrs_gcfree(dlrs);

									List<String>allchrs = new ArrayList<String>(chrLRValues.keySet());
									List calls = new ArrayList();
									
									// Calls are concatenated in chromosome order for the call-rate
									// metric.
									for(String s:allchrs){
										calls.addAll(CGHUtil.floatArrayToArrayList(chrLRValues.get(s)));
									}	
									
									float[] callRate =new float[2];
									objLogger.debug("calculating qc");
									callRate =CalculateCallRate(uncut,CGHUtil.arrayListToFloatArray(calls));
									
									// Virtual-diploid samples had no fresh fit, so the fit and
									// separation metrics are set to NaN.
									if(((PloidyCNAssignerCancer)cnAssigner).isVirtualDiploid()){
										met.setfit(Float.NaN);
										met.setsep(Float.NaN);
									}
									objLogger.debug(callRate[0]+" "+callRate[1]);
									met.setCallRate(callRate[0]);
									met.setCallFraction(callRate[1]);
									met.setCloneFraction(cloneFraction);
		
									assi.setQCmetrics(met);
									snpResult.set_GAUSS_PARAM("snp", assi.getGaussians());
									snpResult.setQcMetrics(met);										
									
								}else{
									objLogger.error("Cannot run SNP Copy Number step, as CNAssigner object missing in snpResult "
															+ "for array " + microArray.getName());
									reset();
									continue;
								}
							}else {
								objLogger.error("Cannot run SNP Copy Number step, as SNPResult not found for "
														+ "array " + microArray.getName());
								reset();
								continue;
							}
						}else{
							objLogger.error("Cannot run SNP Copy Number step, as AberrationResult not found for "
													+ "array " + microArray.getName());
							reset();
							continue;
						}
										
					}catch(Exception e){
						// log the error for the microarray and continue instead of throwing error
						objLogger.error("SNPCNStep failed for array: " + microArrayInfo[i].getName());
						// Any failure is logged against this array, the state is reset and the
						// loop moves on to the next array.
						objLogger.error(new CGHException(1000, e));
						reset();
						e.printStackTrace();
					}catch(Throwable e){
						// log the error for the microarray and continue instead of throwing error
						objLogger.error("SNPCNStep failed for array: " + microArrayInfo[i].getName());
						objLogger.error(new CGHException(1000, e));
						reset();
						e.printStackTrace();
					}
				
										
			}// for loop of array

			//go to diploid centralization
			
			if(runDiploidCentralization){
				

				// Requests a re-run. The named keys route the workflow to the
				// DiploidCentralization step with the peak-change list; the numeric keys are set
				// as shown.
				ws.set(CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW, true);				
				ws.set(31794, true);
				ws.set(31795, true);
				ws.set(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO, peakChangedInfoList);
				ws.set(CytoWorkspaceKeys.MANUAL_REASSIGN_CALL_STEP, "DiploidCentralization");
				ws.set(31712,null);
				ws.set(31772, Calendar.getInstance(Locale.ENGLISH).getTimeInMillis());
				ws.set(31766, (String) ws.get(30152));
				ws.set(20131, false);
				CGHUtil.setProgressMessage("Analysis will re-run from Diploid Centralization step.", 3);
				
				
			}
			// must calculate snpids for doublycut regions, for manually reassigned workflow
			boolean manual_reassigned = false;
			
			// The flag may have just been set above, or it may come from an earlier run.
			Object mannual_reassign = ws.get(CytoWorkspaceKeys.IS_MANUAL_REASSIGN_WORKFLOW);
			
			if(mannual_reassign!=null && (Boolean)mannual_reassign)
				manual_reassigned = true;
			if(manual_reassigned){
			// Runs only when virtualDiploidRun is still 1, and uses the last array's assigner
			// pair.
			if(virtualDiploidRun ==1 && microArrayInfo!=null && microArrayInfo.length>0)
			saveSNPIdsForManualReassignedWF(microArrayInfo,aggregateResult,ws,cnAssigner,assi);
			}
		}// if microarray exists
		// Returned even when some arrays were skipped or failed.
		return aggregateResult;
	}

	/**
	 *  when ever we create a new manual reassigned workflow, we need to store the doublycut snpids.
	 *  
	 * */
	private void saveSNPIdsForManualReassignedWF(
			MicroArrayInfo[] microArrayInfo, AbstractResults aggregateResult,
			WorkSpace ws, IAssigner cnAssigner, SNPCNAssigner assi) throws CGHException{
		// A single map is created before the loop and handed to each result as it is processed.
		Hashtable<String,List<String>> snpids_perChr = new Hashtable<String, List<String>>();
		for (int i = 0; i < microArrayInfo.length; i++) {
			
			IMicroArray microArray = microArrayInfo[i].getArray();
			// get the array result for i'th microarray
			AberrationResult aberrationResult = (AberrationResult) aggregateResult.getResultById(microArray.getId());
			SNPResult snpResult = null;
			if (aberrationResult != null) {
				// Get the snpResult
				snpResult = aberrationResult.getSnpResult();
				// Needs a result plus both assigners; the same cnAssigner and assi (from the last
				// array processed) serve every array here.
				if(snpResult!=null && cnAssigner!=null && assi!=null){
					
					// calculate snpids for doublycut regions and set to snpresult
					ArrayList<String> cutPos_nanRemoved=new ArrayList<String>();
					
					SNPDesign snpDesign = ((DesignWrapper)microArray.getDesign()).getSnpDesign();
					GenotypeReference genoRef = ws.getGenotypeReferences().getGenotypeReference(microArray.getGenotypeReferenceName());
					RecordNormalization recordNormalization = CytoUtil.getRecordNormalizationForMicroArray();
					boolean isReplicateOn = recordNormalization.isReplicateOn();
					
					
						try {
							String[] autosomal_chrs = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(snpDesign, true);

							String[] non_autosmal_chrs = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(snpDesign, false);

						for (String chrname : autosomal_chrs) {

										// For each chromosome, the option-1 ids get their doubly
										// cut ids interleaved back at their design positions.
										cutPos_nanRemoved = mergeNormalAndDoublyCutIds(((IDesignWrapper) microArray.getDesign())
												.getDataWithDoublyCutOptions("GeneName",
														chrname, genoRef, 1, isReplicateOn),
														(IDesignWrapper) microArray.getDesign(),
														chrname, genoRef, isReplicateOn);
										snpids_perChr.put(chrname, cutPos_nanRemoved);
						}
										
										
										for (String chrname : non_autosmal_chrs) {
											cutPos_nanRemoved = mergeNormalAndDoublyCutIds(((IDesignWrapper) microArray.getDesign())
													.getDataWithDoublyCutOptions("GeneName",
															chrname, genoRef, 1, isReplicateOn),
															(IDesignWrapper) microArray.getDesign(),
															chrname, genoRef, isReplicateOn);
											snpids_perChr.put(chrname, cutPos_nanRemoved);
									}
	
										snpResult.setSNPIdsPerChrMap(snpids_perChr);
										
										// Same clone-fraction derivation as processStep: 2 minus
										// 2^(1-refCorrect), then slope over factor capped at 1.
										float netdiploidFactor = 2-(float)Math.pow(2, 1-assi.refCorrect);
										
										float bestslope = cnAssigner.getNetLRSlope();
										float cloneFraction = Math.min(1,bestslope/netdiploidFactor);
										
										calculate_TCN_Non_Autosomes(microArray, netdiploidFactor, snpResult, cloneFraction,microArray.getStats(WorkSpace.getInstance().getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue(),assi.oldRefCorrection,recordNormalization);
						} catch (IncompleteImportException e) {
							e.printStackTrace();
						}
				}
			}
		}
		}
	
	/**
	 * Returns 2 unless the assigner is a PloidyCNAssignerCancer flagged as virtual-diploid, in
	 * which case it returns that assigner's best ploidy. Any exception falls back to 2.
	 */
	private float getPloidyStatusFor(IAssigner iAssigner) {
		float bestPloidy = 2.0f;
		try{
		if(iAssigner instanceof PloidyCNAssignerCancer){
			if(((PloidyCNAssignerCancer)iAssigner).isVirtualDiploid()){
				bestPloidy =  ((PloidyCNAssignerCancer)iAssigner).getBestPloidy();
				
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return bestPloidy;
	}
	
	/**
	 * Concatenates option-1 log ratios for every design chromosome, calling diploidonChr with each
	 * chromosome's start positions and recording per-chromosome counts. On any exception it logs
	 * and returns an empty array, so the masks sized from it will be empty.
	 */
	public float[] getSNPLogRatiosAllChr(IMicroArray microArray, SNPDesign snpDesign,
			SNPResult snpResult, GenotypeReference genoRef,
			RecordNormalization recordNormalization) {
		float[][]val=null;
		if (microArray != null) {
			try {
								
				String[] autosomal_chrs = snpDesign.getChrNames();
				
				
				val = new float[autosomal_chrs.length][];
				// Zeroed here so the indices diploidonChr records are global across all
				// chromosomes.
				nonDipCounter = 0;
				
				boolean isReplicateOn = recordNormalization.isReplicateOn();
				
				for (int i = 0; i < autosomal_chrs.length; i++) {
				
				
				ArrayList<Float> val_lr = ((IMicroArrayWrapper)microArray)
				.getDataWithDoublyCutOptions("LogRatio",
						autosomal_chrs[i], genoRef, 1,
						recordNormalization);
				
				// Remove doubly cut signals
				val[i] = new float[val_lr.size()];
				val[i] = CGHUtil.arrayListToFloatArray(val_lr);
				
				ArrayList<String> bpeps = ((DesignWrapper)microArray.getDesign())
				.getDataWithDoublyCutOptions("Start",
						autosomal_chrs[i], genoRef, 1, isReplicateOn);
						
				// diploidonChr populates intv_snplr
				diploidonChr(val[i], snpResult,autosomal_chrs[i],bpeps,genoRef);
				
				chr_snplr_size.put(autosomal_chrs[i], val[i].length);
				
				}
				// Rows are joined in chromosome order, matching the key order of chr_snplr_size.
				return CGHUtil.merge2DTo1D(val);
				} catch (Exception e) {
					objLogger.error(new CGHException(1000, e));
					e.printStackTrace();
					nonDipCounter =0;
				}
			}
		return new float[0];
	}
	
	/**
	 * Collects option-1 SNP ids per chromosome in the same order as the log ratios, and calls
	 * diploidIdChr to fill the masks, positions and interval maps. On any exception it logs and
	 * returns an empty array.
	 */
	public String[] getSNPIDsAllChr(IMicroArray microArray,
			SNPDesign snpDesign, SNPResult snpResult,
			GenotypeReference genoRef, boolean isReplicateOn) {
		if (microArray != null) {
			try {
				String[] autosomal_chrs = snpDesign.getChrNames();
				String[][] val = new String[autosomal_chrs.length][];
	
				for (int i = 0; i < autosomal_chrs.length; i++) {
	
					// Calculate Probe Ids
					ArrayList<String> val_id = ((IDesignWrapper)microArray.getDesign())
							.getDataWithDoublyCutOptions("GeneName",
									autosomal_chrs[i], genoRef,
									1, isReplicateOn);
					
					// Remove doubly cut signals
					val[i] = new String[val_id.size()];
					val[i] = CGHUtil.arrayListToStringArray(val_id);
	
					ArrayList<String>bpeps = ((DesignWrapper)microArray.getDesign())
									.getDataWithDoublyCutOptions("Start",
											autosomal_chrs[i], genoRef, 1, isReplicateOn);
					
					// diploidIdChr marks the diploid snps
					System.out.println(autosomal_chrs[i]);
					// diploidIdChr writes into isDipSNP and MaleSex, so both must already be sized
					// to the total SNP count.
					diploidIdChr(val[i], snpResult,autosomal_chrs[i],bpeps,genoRef);
					
					chr_snpid_size.put(autosomal_chrs[i], val[i].length);
	
				}
	
				String[] mergedVal = CGHUtil.merge2DTo1D(val);
					return mergedVal;
			} catch (Exception e) {
				objLogger.error(new CGHException(1000, e));

				e.printStackTrace();
			}
		}
			return new String[0];
		}
	
	
	
	// collects, per interval, the indices of the snps which are not diploid
	public void diploidonChr(float[] val, SNPResult snpResult,String chName, ArrayList<String> bpeps, GenotypeReference genoRef ) throws Exception{
		
		// Records the non-diploid SNP indices per interval. A chromosome without intervals only
		// advances the counter by its SNP count, keeping later indices global. A size mismatch or
		// a SNP outside every interval throws.
		List interval = snpResult.get_AbsCN_IntervalWithCN(chName);
		
		if(interval ==null){
			nonDipCounter += val.length;
			return ;
		}
		
		boolean isMale = cnAssigner.getMaleSample();
		boolean isMaleRef = genoRef.isGenderMale();
		
		boolean found =false;
		
		if(bpeps.size()!=val.length){
			objLogger.debug(" positions and snp logratios does not match for "+chName);
			throw new Exception(" positions and snp logratios does not match");
		}
		for(int i=0;i<bpeps.size();i++){
			found = false;
			Integer pos = Integer.parseInt(bpeps.get(i));
			for(int j=0;j<interval.size();j++){
				Interval intv = (Interval)interval.get(j);
					// Interval bounds are inclusive at both ends. A SNP lying in several
					// overlapping intervals is recorded for each of them.
					if(intv.begPos <= pos  && intv.endPos>=pos){   
					found = true;
					List tmp = intv_snplr.get(intv);								
					if(tmp == null || tmp.isEmpty())
					tmp = new ArrayList();
					
					// Expected copy number on sex chromosomes outside pseudoautosomal regions:
					// male reference with male sample 2, female reference with female sample 2,
					// female reference with male sample 1. A male reference with a female sample
					// is skipped.
					if(chName.equalsIgnoreCase("chrX") || chName.equalsIgnoreCase("chrY")){
						boolean issexpsuedo = CheckPsuedoAutosmal(intv,chName);
						// if the interval is not in nonpsuedoautosmal regions.
						if(!issexpsuedo){
							if(isMaleRef){
												
									if(isMale){
										// only if the copy number is not 2, add the marker
										if(Math.round(intv.cn)!=2){
											tmp.add(nonDipCounter);
										}
									}else{
										// male reference and female sample, the interval is not recorded
										continue;
									}
									
								

							}
							else{ // reference is female
								if(!isMale){
									// only if the copy number is not 2, add the marker
									if(Math.round(intv.cn)!=2){
										tmp.add(nonDipCounter);
									}
								}else{
									// only if the copy number is not 1, add the marker
									if(Math.round(intv.cn)!=1){
										
										tmp.add(nonDipCounter);
									}
								}
							}
							
						}// end  psuedoautosmal region
						
						else{// is psuedo autosmal region, treated like autosmes
							// if cn ==2, its diploid, else non diploid
							if(Math.round(intv.cn)!=2){
								tmp.add(nonDipCounter);
							}
						
						}
						
						
					}else{ // for autosmes
						//only if the copy number is not 2, add the marker
							if(Math.round(intv.cn)!=2){
								tmp.add(nonDipCounter);
							}
							
					}
					intv_snplr.put(intv, tmp);
				}// if
					
			}// if for interval start and stop
			
			// The counter advances before the overlap check, so the throw below reports the SNP
			// after its index is used.
			nonDipCounter++;
			if(!found){
				objLogger.debug(" snp "+ i + "  did not overlap with any region on "+chName);
						throw new Exception("mismatch between regions and snps");
			}
			
		}// snp positions
	}
	
	
	// marks the diploid snps, collects the snp ids per interval and the non diploid intervals
	public void diploidIdChr(String[] val, SNPResult snpResult,String chName, ArrayList<String> bpeps, GenotypeReference genoRef ) throws Exception{
		
		// Marks each SNP as diploid or not and records its position, groups ids by interval, and
		// lists non-diploid intervals. A chromosome without intervals still appends positions and
		// advances the counter, leaving its mask entries at 0. A size mismatch throws; errors
		// inside the loop are caught and printed.
		List interval = snpResult.get_AbsCN_IntervalWithCN(chName);
		
		if(interval ==null){
			for(int i=0;i<bpeps.size();i++)
				snpPositions.add(Integer.parseInt(bpeps.get(i)));
			dipCounter += val.length;
			return ;
		}
		
		boolean isMale = cnAssigner.getMaleSample();
		boolean isMaleRef = genoRef.isGenderMale();
		
		boolean found =false;
		
		if(bpeps.size()!=val.length){
			objLogger.debug(" positions and snp logratios does not match for "+chName);
			throw new Exception(" positions and snp logratios does not match");
		}
		try{
			for(int i=0;i<bpeps.size();i++){
				found = false;
				Integer pos = Integer.parseInt(bpeps.get(i));
				snpPositions.add(pos);
				// Each SNP starts as non-diploid and non-male, so the first matching interval sets
				// its final mask values.
				isDipSNP[dipCounter] =0.0f; 
				MaleSex[dipCounter] = 0.0f;
				for(int j=0;j<interval.size();j++){
					boolean addCallRate = false;
					Interval intv = (Interval)interval.get(j);
						if(intv.begPos <= pos  && intv.endPos>=pos){   
						found = true;
						List tmp = intv_snpid.get(intv);								
						if(tmp == null || tmp.isEmpty())
						tmp = new ArrayList();
						
						tmp.add(val[i]);
						
						
						if(chName.equalsIgnoreCase("chrX") || chName.equalsIgnoreCase("chrY")){
							boolean issexpsuedo = CheckPsuedoAutosmal(intv,chName);
							// if the interval is not in nonpsuedoautosmal regions.
							if(!issexpsuedo){
								// Male reference with male sample needs cn 2. Male reference with
								// female sample is always marked diploid, whatever the cn. Female
								// reference with male sample needs cn 1, and female with female
								// needs cn 2. Only male samples get MaleSex set to 1.
								if(isMaleRef){
													
										if(isMale){
											if(Math.round(intv.cn)==2){
												isDipSNP[dipCounter] =1.0f;
												addCallRate = true;
											}else{
												isDipSNP[dipCounter] =0.0f;
											}
											MaleSex[dipCounter] = 1.0f;
										}
										// reference male and sample is female
											else{
												isDipSNP[dipCounter] =1.0f;
												addCallRate = true;
												boolean thiswas =true;
												MaleSex[dipCounter] = 0f;
											}
									
	
								}else{ // reference is female and sample is male or female
									if(isMale){
										if(Math.round(intv.cn)==1){
											
											isDipSNP[dipCounter] =1.0f;
											addCallRate = true;
										}else{
											isDipSNP[dipCounter] =0.0f;
										}
										MaleSex[dipCounter] = 1f;
									}
										else{
											
											if(Math.round(intv.cn)==2){
												isDipSNP[dipCounter] =1.0f;
												addCallRate = true;
											}else{
												isDipSNP[dipCounter] =0.0f;
											
											}
											MaleSex[dipCounter] = 0.0f;
										}
									
								}
								
							}// end  psuedoautosmal region
							
							else{// is psuedo autosmal region, treated like autosmes
								// if cn ==2, its diploid, else non diploid
								if(Math.round(intv.cn)==2){
									isDipSNP[dipCounter] =1.0f;
									addCallRate = true;
								}else{
									isDipSNP[dipCounter] =0.0f;
								}
								MaleSex[dipCounter] = 0.0f;
							}
							
							
						}
						else{ // for autosmes
								if(Math.round(intv.cn)==2){
									isDipSNP[dipCounter] =1.0f;
									addCallRate = true;
								}else{
									isDipSNP[dipCounter] =0.0f;
								}
								MaleSex[dipCounter] = 0.0f;
								}
						intv_snpid.put(intv, tmp);
						
						
						// An interval is listed as non-diploid when this SNP was not marked
						// diploid and the interval has a usable copy number other than -1, NaN or
						// 0.
						if(!addCallRate && !nonDipInterval.contains(intv) &&  intv.cn!=-1 && !Float.isNaN(intv.cn)&& intv.cn!=0){
							nonDipInterval.add(intv);
							if(chName.equalsIgnoreCase("chrx") ){
								System.out.println("Non diploid  sex interval");
								
							}
						}
					}// if
						
				}// if for interval start and stop
				
				if(!found){
					objLogger.debug(" snpid "+ val[i] + "  did not overlap with any region on "+chName);
							// Caught by the handler below, which stops the marking for this
							// chromosome and leaves dipCounter where it stopped.
							throw new ArrayIndexOutOfBoundsException("mismatch between regions and snps");
				}
				
				dipCounter++;
				
			}// snp positions
			} catch (Exception e) {
				e.printStackTrace();
			}
	}// method
	
	
	
	/**
	 * Interleaves doubly cut values into val at design indices. With val [a,b,c], indices [1,3]
	 * and values [x,y] the result is [a,x,b,y,c]. Empty val gives an empty array; no doubly cut
	 * values, or a count that differs from the index count, return val unchanged. Indices must be
	 * ascending.
	 */
	private float[] mergeNormalAndDoublyCutData(float[] val, float[] valDoubCut,IDesignWrapper delegateDesign, String chr, GenotypeReference genoRef, boolean isReplicateOn){
		
		if(val == null || val.length == 0)
		return new float[0];
		
		if(valDoubCut == null || valDoubCut.length == 0)
			return val;
		
		ArrayList<Integer> snpPosnsSkipped = delegateDesign.getDoublyCutIndexForDesign(genoRef,chr,isReplicateOn);
		
		int skippedSize = snpPosnsSkipped.size();
		try{
			if(valDoubCut.length==skippedSize){
				
				float[] valInclskipped = new float[val.length + valDoubCut.length];
				
				int k = 0;
				int j = 0;
				int next = -1;
				
				for(int i =0; i < valInclskipped.length; i++){
					
					// Once every index has been consumed, next keeps the last index, which i has
					// already passed, so all remaining slots take normal values.
					if(k < skippedSize)
					next = snpPosnsSkipped.get(k);
					
					if(i == next){
						valInclskipped[i] = valDoubCut[k];
						k++;
					}
					else{
						// If val runs out before the output is filled, the remaining normal slots
						// get 0.
						if(j >= val.length){
							System.out.println("wrong length"+j+" "+val.length);
							valInclskipped[i] = 0;
					        j++;
						}
						else{
			    				valInclskipped[i] = val[j];
			    				j++;
						}
					}
				}
				return valInclskipped;
			}
			}catch(Exception e){
			e.printStackTrace();			
		}

		objLogger.error("mergeNormalAndDoublyCutData api .... length of result"
				+ " and doublyCut index does not match for"+chr);
		System.out.println("mergeNormalAndDoublyCutData api .... length of result"
				+ " and doublyCut index does not match for"+chr);
		return val;
	}
	
	/**
	 * Same interleaving for ids, using the option-2 ids as the doubly cut entries. Null or empty
	 * index lists or ids return val as given. If val runs out, its last id fills the remaining
	 * normal slots.
	 */
	private ArrayList<String> mergeNormalAndDoublyCutIds(List<String> val, IDesignWrapper delegateDesign, String chr, GenotypeReference genoRef, boolean isReplicateOn){
		
		if(val == null || val.isEmpty())
		return new ArrayList<String>();
	
		ArrayList<Integer> snpPosnsSkipped = delegateDesign.getDoublyCutIndexForDesign(genoRef,chr,isReplicateOn);
		
		if(snpPosnsSkipped == null || snpPosnsSkipped.isEmpty())
			return (ArrayList<String>)val;
	
		// get doubly cut probe ids
		List<String> gnames = delegateDesign.getDataWithDoublyCutOptions("GeneName",chr,genoRef,2,isReplicateOn);
		
		if(gnames==null || gnames.isEmpty())
			return (ArrayList<String>)val;
		
		
		
		int skippedSize = snpPosnsSkipped.size();
		// the number of doubly cut ids must match the number of doubly cut positions
		if(gnames.size()==skippedSize){
			
			String[] valInclskipped = new String[val.size() + gnames.size()];
			
			int k = 0;
			int j = 0;
			int next = -1;
			
			for(int i =0; i < valInclskipped.length; i++){
				
				if(k < skippedSize)
				next = snpPosnsSkipped.get(k);
				
				if(i == next){
					valInclskipped[i] = gnames.get(k);
					k++;
				}
				else{
					if(j >= val.size()){
						System.out.println("wrong length"+j+" "+val.size());
						
						valInclskipped[i] = val.get(val.size()-1);
				        j++;
					}
					else{
		    				valInclskipped[i] = val.get(j);
		    				j++;
					}
				}
			}
			return CGHUtil.stringArrayToArrayList(valInclskipped);
		}
		else{
			objLogger.error("mergeNormalAndDoublyCutids api .... length of result"
					+ " and doublyCut index does not match");
			System.out.println("mergeNormalAndDoublyCutData api .... length of result"
					+ " and doublyCut index does not match for"+chr);
			return (ArrayList<String>)val;	
		}
	}
	
	/**
	 * Gives each map and list a new instance and clears the arrays and dipCounter. nonDipCounter
	 * is zeroed at the start of getSNPLogRatiosAllChr, and MaleSex is reallocated in processStep
	 * before use.
	 */
	public void reset(){
		mapMaxCNVal = new LinkedHashMap<String, Float>();
		chr_snplr_size = new LinkedHashMap<String, Integer>();
		chr_snpid_size = new LinkedHashMap<String, Integer>();
		intv_snplr = new LinkedHashMap<Interval, List<Integer>>();
		intv_snpid = new LinkedHashMap<Interval, List<String>>();
		diploidLR = null;
		diploidIds = null;
		snpIDsRemNanAvg = null;
		isDipSNP = null;
		nonDipInterval = new ArrayList<Interval>();
		dipCounter = 0;
		snpPositions = new ArrayList<Integer>();
	}
	
	/**
	 * Result [0] is the share of non-NaN calls within 0.05 of an integer; [1] subtracts the NaN
	 * count over the non-NaN count. With 100 calls, 10 NaN and 72 of 90 within 0.05: 0.8 and about
	 * 0.689. When every call is NaN, both entries come out NaN.
	 */
	private float[] CalculateCallRate(int[] uncut, float[] logRatios){
		float[] callRate = new float[2];
		NaNRemoveRefill valNaNRemoveRefil = new NaNRemoveRefill();
		ArrayList<Integer> nanProbePos = valNaNRemoveRefil.obtainNaNPositions(logRatios);
		boolean isgcCorrect = false;
		float[] valNaNRemoved = valNaNRemoveRefil.removeNaNPositions(logRatios,nanProbePos, isgcCorrect, null);
		
		double threshold = 0.05;
		int called = 0;
		
		for(int x=0;x<valNaNRemoved.length;x++){
			if(Math.abs(valNaNRemoved[x]-(Math.round(valNaNRemoved[x])))<=threshold){
				called++;
			}
		}
		float callR =(float)called/valNaNRemoved.length;
		
		float cF =callR-((float)nanProbePos.size()/valNaNRemoved.length);
		
		callRate[0] =callR;
		callRate[1] = cF;
		
		return callRate;
	}
	
	/**
	 * Concatenates the interval lists of the named chromosomes in order; each chromosome must have
	 * a non-null list.
	 */
	private List<Interval> getAllRegions(SNPResult snpResult, List<String> snpChrNames){
		List ret = new ArrayList();
		
		for(String s:snpChrNames){
			ret.addAll(snpResult.get_AbsCN_IntervalWithCN(s));
		}
	
		return ret;
	}	
	
	// sets the pseudoautosmal region bounds for the genome build of the design
	private void populate_PAR_Region(IMicroArray microArray){
		// check genome build version
		if(microArray!=null){		
			
			// Only Hg18 and Hg19 match (ignoring case); any other build leaves the fields as they
			// were, which is zero until a known build has been seen.
			String genome_buld = microArray.getDesign().getGenomeBuild();

			if(genome_buld.equalsIgnoreCase("Hg18")){
				this.chrx_p_beg=0;
				this.chrx_p_end=2709519;
	
				this.chrx_q_beg= 154584236;
				this.chrx_q_end =154913753;
	
				this.chry_p_beg=0;
				this.chry_p_end=2709519;
	
				this.chry_q_beg = 57443437;
				this.chry_q_end =57772953;
			}// if design is hg18
			else if(genome_buld.equalsIgnoreCase("Hg19")){
			
				this.chrx_p_beg=60000;
				this.chrx_p_end=2699519;
	
				this.chrx_q_beg= 154931043;
				this.chrx_q_end =155260559;
	
				this.chry_p_beg=10000;
				this.chry_p_end=2649519;
	
				this.chry_q_beg = 59034049;
				this.chry_q_end =59363565;
				
			}
			
		}else return ;		
	}
	
	
	
	/*
	 * Method to calculate cn for the non-autosomal regions like chrx, chry
	 */
	private void calculate_TCN_Non_Autosomes(IMicroArray microArray, float TemplateNonDiploidFactor, SNPResult snpResult, float cloneFraction,float dlrs,float correction,RecordNormalization recordNormalization){
		// For each sex chromosome, adjusts interval means, reassigns interval copy numbers, then
		// writes a per-probe copy-number array and the copy numbers of the pseudoautosomal probes.
		// The intervals are the SNPResult's own objects, so they change in place. Exceptions are
		// caught and logged.
		try{
		String[] non_autosmal_chrs = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(microArray.getDesign(), false);			

		IAssigner assi =snpResult.getCNAssigner();					
		boolean refGender = microArray.getGenotypeReference().isGenderMale();
		 
		boolean replicateOn=recordNormalization.isReplicateOn();
		for(String chr_name:non_autosmal_chrs){					
				List interval = snpResult.get_AbsCN_IntervalWithCN(chr_name);
				
				// get chrx and chry logratios 
				float[] logRatios = microArray.getLogRatios(chr_name,recordNormalization);		
				
				List newInterval = new ArrayList();
				if (interval!=null){		
					for(Iterator it=interval.iterator();it.hasNext();){
						Interval intv = (Interval) it.next();						
						List modifiedIntv = breakOnPseudoAutosomalRegion(chr_name, intv,microArray,logRatios);	
						for(Iterator it1=modifiedIntv.iterator();it1.hasNext();){
							Interval interv =(Interval) it1.next();
							
							// for a male reference the mean of a non pseudoautosmal interval is corrected,
							// pseudoautosmal intervals are not corrected
							if(assi.getMaleSample()){
								
																
								// Male reference: the reference correction is subtracted outside
								// pseudoautosomal regions. Female reference: non-pseudoautosomal
								// chrY means become NaN.
								if(refGender){
									if(!interv.isPseudoAutosomal()){
										interv.recentermean  -= correction; // adjust mean
									}
								}else{
									if(chr_name.equalsIgnoreCase("chrY") && !interv.isPseudoAutosomal()){
										
										interv.recentermean  = Float.NaN;
									}
								}
								
								
								// for a male sample, the interval is shifted by the template non diploid factor
								// scaled by (1 - clone fraction)
								float curval = (float)(Math.pow(2, interv.recentermean) + 0.5f *TemplateNonDiploidFactor*(1-cloneFraction));
								interv.recentermean = FinderUtils.log2(curval);
								interv.mean = FinderUtils.log2(curval);
							}else{
								if(refGender){
									// if the reference is male and the region is not pseudoautosmal										
										if(!interv.isPseudoAutosomal()){
										interv.recentermean  -= correction; // adjust mean
									}
								}else{
									if(chr_name.equalsIgnoreCase("chrY") && !interv.isPseudoAutosomal()){
										interv.recentermean  = Float.NaN;
									}
								}
								
							}
							newInterval.add(interv);				
						}
						
					}
					// assignCNforRegions gets the chromosome's probe count and the DLR set just
					// before it; its result replaces the stored intervals.
					int numProbesonchr = microArray.getDesign().getNoOfProbesInChromosome(chr_name, replicateOn);								
					assi.setDLR(dlrs);
					System.out.println("Nonautosome regions");
					snpResult.set_AbsCN_IntervalWithCN(assi.assignCNforRegions(newInterval,numProbesonchr),chr_name);					
				}		
				float[] result = new float[logRatios.length];
				
				// Defaults are 1 for a male reference and 2 for a female one. With no intervals,
				// the whole chromosome keeps the default.
				if(microArray.getGenotypeReference().isGenderMale()){
					// for male references, all the non autosmal regions are assigned copy number atvalue 1
					Arrays.fill(result, 1);
				}else{
					// for female references, all the non autosmal regions are assigned copy number atvalue 2				
					Arrays.fill(result, 2);
				}		
				for(int k=0;k< newInterval.size();k++){
					Interval intv = (Interval)newInterval.get(k);
					
					// Each interval fills its inclusive index range with its cn, clipped to the
					// last log ratio index.
					for (int j = intv.begInd; j <= Math.min(intv.endInd,logRatios.length-1); ++j) {						
						result[j] = intv.cn;							
					}
				}
			
				snpResult.set_AbsCN_Sex_Chromosomes(result, chr_name);
				
				// collect the pseudoautosmal intervals
				ArrayList<Interval> PseudoautosmalInterval = new ArrayList<Interval>();
				for(int c=0;c<newInterval.size();c++){
					if(((Interval)newInterval.get(c)).isPseudoAutosomal()){
						PseudoautosmalInterval.add((Interval)newInterval.get(c));
					}
				}
				// Pseudoautosomal pass: default 2, overwritten only by pseudoautosomal intervals.
				result = new float[logRatios.length];
				Arrays.fill(result, 2);
				
				for(int k=0;k< PseudoautosmalInterval.size();k++){
					Interval intv = PseudoautosmalInterval.get(k);
					for (int j = intv.begInd; j <=Math.min(intv.endInd,logRatios.length-1); ++j) {						
						result[j] = intv.cn;							
					}
				}
				
				// set the pseudoautosmal regions and the cn to snpResult
	
				ArrayList isPseudo = microArray.getDesign().getDesignData("IsPseudoautosomal", chr_name, recordNormalization.isReplicateOn());
				ArrayList<Float> cnpseudo = new ArrayList<Float>();
				// Keeps only the probes whose design flag is an Integer equal to 1, so the stored
				// array covers just the pseudoautosomal probes, in design order.
				for (int y=0;y<isPseudo.size();y++){
					Object obj = isPseudo.get(y);
					if(obj instanceof Integer){
						int n = (Integer) obj;
						if (n==1){
							cnpseudo.add(result[y]);
						}
					}
				}
				result = CGHUtil.arrayListToFloatArray(cnpseudo);
				snpResult.set_AbsCN_Pseudo_Autosomes(result, chr_name);
						
			}// end for non autosmal chromosomes
		}catch(Exception e){
			e.printStackTrace();
			objLogger.error(new CGHException(1000, e));
		}

	}
	
	/**
	 * Returns a one-element list holding the same interval object, so callers that modify list
	 * entries modify the original interval.
	 */
	private List<Interval> breakOnPseudoAutosomalRegion(String chr, Interval intv, IMicroArray microArray, float[] logRatios) {
		
		List<Interval> list = new ArrayList<Interval>();
		list.add(intv);
		return list;
		
	}
	
	
	/**
	 * Builds an interval over pos1..pos2 and locates its probe index range by binary search. The
	 * mean and recentermean are set to the median log ratio, and cn to -1. If the index search
	 * fails, the error is logged and both indices fall back to 0.
	 */
	private Interval createNewInterval(int pos1, int pos2, int chr, float[] logRatios, IMicroArray microArray, String chr_name,boolean isPseudoAutosomal){
		int[] indices = null;
		WBinarySearchForChrStartStop binSearchChrStartStop = new WBinarySearchForChrStartStop();
		RecordNormalization defaultRecordNorm = CytoUtil.getRecordNormalizationForMicroArray();
		try{
			indices = binSearchChrStartStop.getIndexes(microArray.getDesign(), chr_name, pos1, pos2, defaultRecordNorm.isReplicateOn());
			}catch(Exception e1){
			objLogger.error(CGHUtil.getDebugMsg(1010,"Error while calculating required indexes."));
			}
		float[] valNaNRemoved = ((MicroArrayBase)microArray).extractDataForStartStop(logRatios, indices);
		float medianmean = MathUtil.calcMedianfloatArray(valNaNRemoved);
		
        Interval interval = new AberrantInterval();
		
		interval.begPos = pos1;
		interval.endPos = pos2;
		interval.chr = chr;
		interval.cn = -1; // set as -1 for instable intervals
		interval.isAberrant = true;
		interval.isPseudoAutosomal = isPseudoAutosomal;
		
		// Counts the non-NaN probes: the extracted length minus its NaN count.
		interval.numOfNonNaNProbes = valNaNRemoved.length - NaNRemoveRefill.nanProbeSize(valNaNRemoved);
		
		interval.mean = medianmean;
		interval.recentermean = medianmean;
		
		interval.begInd = indices!=null?indices[0]:0;
		interval.endInd = indices!=null?indices[1]:0;
				
		return interval;	
	}
	// determine if a region starts within a pseudoautosmal region of chrx or chry
	
	private boolean CheckPsuedoAutosmal(Interval intv,String chName ){
		
		// Ranges are half-open: start at or above beg and below end. With Hg19 bounds, a chrX
		// interval starting at 100000 matches. A match also sets the interval's flag to true; this
		// method never sets it to false.
		boolean issexpsuedo = false;
		
		if(chName.equalsIgnoreCase("chrX"))
		{
			if( ( (intv.begPos>=chrx_p_beg) &&  (intv.begPos<chrx_p_end) ) 
					||( ((intv.begPos>=chrx_q_beg) &&  (intv.begPos<chrx_q_end) ) )){
				issexpsuedo = true;
				intv.isPseudoAutosomal = true;
			}
		}
		if(chName.equalsIgnoreCase("chrY")){
			if( ( (intv.begPos>=chry_p_beg) &&  (intv.begPos<chry_p_end) ) ||
					( ((intv.begPos>=chry_q_beg) &&  (intv.begPos<chry_q_end) ) )){
				issexpsuedo = true;
				intv.isPseudoAutosomal = true;
			}
		}
		
		return issexpsuedo;
	}
}
