/*
 * Derives absolute copy numbers for the sex chromosomes of SNP arrays and writes per-SNP
 * copy-number arrays into each array's SNPResult. processStep walks the arrays. It loads the
 * pseudo-autosomal boundaries into the instance fields from the first array's genome build. For
 * each array that qualifies for SNP analysis and has an SNPResult, it calls resolveTCN. resolveTCN
 * maps each SNP start position onto the copy number of the interval covering it, first for
 * autosomes and then for non-autosomes. calculate_TCN_Non_Autosomes adjusts the sex-chromosome
 * intervals, has the assigner give them copy numbers, builds the probe arrays and then calls
 * resolveTCN itself.
 */
package com.telvizo.snp.copynumber.workflow.steps;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.application.worker.WBinarySearchForChrStartStop;
import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.entity.SNPDesign;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.util.MathUtil;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.dna.result.AbstractResults;
import com.telvizo.dna.result.Statistics;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.labs.cgh.analysis.AberrantInterval;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPUtil;
import com.telvizo.snp.smoothing.workflow.NaNRemoveRefill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class AbsoluteCN_Chr_NonAutosomes implements Step {

	private static final long serialVersionUID = 242485061430415666L;
	private static Logger objLogger = Logger.getLogger(AbsoluteCN_Chr_NonAutosomes.class.getName());

	/**
	 * Pseudo-autosomal boundaries for chrX and chrY. They stay 0 until populate_PAR_Region matches
	 * a known genome build, and they are shared by every array processed by this instance.
	 */
	public int chrx_p_beg = 0, chrx_p_end = 0, chrx_q_beg = 0, chrx_q_end = 0, chry_p_beg = 0, 
	chry_p_end = 0, chry_q_beg = 0, chry_q_end = 0;
	
	/**
	 * This overload does no work and returns null for any target.
	 */
	public Object processStep(Object target) throws CGHException 
	{
		return null;
	}

	/**
	 * Each array is handled in its own try block, so a failure is logged and the loop goes on to
	 * the next array. The same results object is returned, changed in place, including when maInfo
	 * is null or empty.
	 */
	public AbstractResults processStep(MicroArrayInfo[] maInfo,
			AbstractResults results) throws CGHException {
		
		objLogger.debug("Starting AbsoluteCN_Chr_NonAutosomes.processStep()");
		if (maInfo == null || maInfo.length <= 0)
		{
			objLogger.debug("Finished AbsoluteCN_Chr_NonAutosomes.processStep()");
			return results;
		}
		
		final WorkSpace workSpace = WorkSpace.getInstance();
		for (int arrayIndex = 0; arrayIndex < maInfo.length; arrayIndex++) 
		{
			try {
				final IMicroArray array = maInfo[arrayIndex].getArray();
				// Boundaries come from the first array's design only; later arrays reuse them, so
				// all arrays are assumed to share one genome build.
				if (arrayIndex == 0)
					populate_PAR_Region(array); 

				// A result that is not an AberrationResult throws ClassCastException here, which
				// the catch below logs for this array alone.
				final AberrationResult aberrationResult = (AberrationResult) (results.getResultById(array.getId()));
				final boolean replicateOn = CytoUtil.getRecordNormalizationForMicroArray().isReplicateOn();
				SNPResult snpResult = null;
				
				if( aberrationResult != null )
					snpResult = aberrationResult.getSnpResult();

				boolean forceSnpAnalysis = false;
				// A workspace value whose text parses as true via Boolean.valueOf
				// (case-insensitive "true") forces SNP analysis; blank, missing or any other text
				// leaves it off.
				final Object arrObj = workSpace.get(31795);
				
				if(arrObj != null && arrObj.toString().trim().length() > 0)
				{
					if(Boolean.valueOf(arrObj.toString()))
						forceSnpAnalysis = true;
				}
								
				// check if the array should be run through SNP assigned algorithm
				if ( (SNPUtil.calculateSNPAnalysis(array.getId()) || forceSnpAnalysis) && snpResult != null) {
					// The genotype reference is looked up by the array's reference name and passed
					// on so resolveTCN can read the design columns against it.
					final GenotypeReference gRef = workSpace.getGenotypeReferences().getGenotypeReference(array.getGenotypeReferenceName());
					resolveTCN(array, snpResult, gRef, replicateOn);
				}
			} catch (Exception e) {
				// Both checked exceptions and Errors are caught, wrapped in a CGHException with
				// code 1000 and logged, so processStep itself does not throw for a failing array.
				objLogger.error("Array AbsoluteCN_Chr_NonAutosomes failed for array: "
						+ maInfo[arrayIndex].getName());
				objLogger.error(new CGHException(1000, e));
				e.printStackTrace();
			} catch (Throwable e) {
				objLogger.error("Array AbsoluteCN_Chr_NonAutosomes failed for array: "
						+ maInfo[arrayIndex].getName());
				objLogger.error(new CGHException(1000, e));
				e.printStackTrace();
			}
			
		}
		
		objLogger.debug("Finished AbsoluteCN_Chr_NonAutosomes.processStep()");
		return results;
	}
	
	private void populate_PAR_Region(IMicroArray array)
	{
		if(array != null)
		{
			final String genomeBuild= array.getDesign().getGenomeBuild();
			
			// Only the strings Hg18 and Hg19, in any case, set the fields; any other build leaves
			// them at their earlier values, which start at 0.
			if (genomeBuild.equalsIgnoreCase("Hg18"))
			{
				chrx_p_beg 	= 0;
				chrx_p_end 	= 2709519;
				chrx_q_beg 	= 154584236;
				chrx_q_end 	= 154913753;

				chry_p_beg 	= 0;
				chry_p_end 	= 2709519;
				chry_q_beg 	= 57443437;
				chry_q_end 	= 57772953;
			}
			else if (genomeBuild.equalsIgnoreCase("Hg19"))
			{
				chrx_p_beg 	= 60000;
				chrx_p_end 	= 2699519;
				chrx_q_beg 	= 154931043;
				chrx_q_end 	= 155260559;

				chry_p_beg 	= 10000;
				chry_p_end 	= 2649519;
				chry_q_beg 	= 59034049;
				chry_q_end 	= 59363565;
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void calculate_TCN_Non_Autosomes(IMicroArray array, SNPResult snpResult) {
		try {
			// The false argument selects the non-autosomal chromosome list; resolveTCN passes true
			// for the autosomes.
			final String[] nonAutosomalChromosomes = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(array.getDesign(), false);
			final IAssigner assigner = snpResult.getCNAssigner();
			
			final float refCorrectLRValue = snpResult.get_refCorrectLRValue();
			final float DLR = array.getStats(WorkSpace.getInstance().getExperimentalCondition())
					.getStat(Statistics.DLR_STD_DEV).floatValue();
			final boolean resetCN = SNPConfig.getProperty("SNP_RESET_CN", false);
			
			final boolean isSexMale = array.getGenotypeReference().isGenderMale();
			final float netLRSlope = assigner.getNetLRSlope();
			final float callFraction = snpResult.getQcMetrics().getCallFraction();
			final RecordNormalization recNorm = CytoUtil.getRecordNormalizationForMicroArray();
			final boolean replicateOn = recNorm.isReplicateOn();
			
			for (String chr : nonAutosomalChromosomes) 
			{
				final List<Interval> intervalAbsCNList = snpResult.get_AbsCN_IntervalWithCN(chr);
				
				final float[] chrLRs = array.getLogRatios(chr, recNorm);
				final List<Interval> inputIntervals = new ArrayList<Interval>();
				
				if (intervalAbsCNList != null) 
				{
					Iterator<Interval> it = intervalAbsCNList.iterator();
					while (it.hasNext()) 
					{
						final Interval currentInterval = it.next();
						
						final List<Interval> newIntervals = breakOnPseudoAutosomalRegion(chr, currentInterval, array, chrLRs);
			
						for (Interval ir : newIntervals) 
						{
							int intervalLength = ir.endInd - ir.begInd;

							// When SNP_RESET_CN is false, which is the default, each interval's cn
							// is cleared to -1 before the assigner runs.
							if (!resetCN) 
							{
								ir.cn = -1f;
							}
							
							// In both branches a male reference subtracts refCorrectLRValue
							// outside pseudo-autosomal intervals, and a non-male reference blanks
							// non-pseudo-autosomal chrY intervals to NaN. The male-sample branch
							// then also adds the slope correction to the linear ratio.
							if(assigner.getMaleSample())
							{
								if (isSexMale)
								{
									if(!ir.isPseudoAutosomal())
										ir.recentermean -= refCorrectLRValue;
								}
								else
								{
									if(chr.equalsIgnoreCase("chrY") && !ir.isPseudoAutosomal())
										ir.recentermean = Float.NaN;
								}
								// Example: with recentermean 0, netLRSlope 0.2 and callFraction
								// 0.9, ratio = 1 + 0.5*0.2*0.1 = 1.01, so both means become
								// log2(1.01), about 0.0144. A NaN recentermean stays NaN.
								float ratio = (float) (Math.pow(2, ir.recentermean) + 0.5F * netLRSlope * (1-callFraction));
								ir.recentermean = FinderUtils.log2(ratio);
								ir.mean = FinderUtils.log2(ratio);
							}
							else
							{
								if (isSexMale)
								{
									if(!ir.isPseudoAutosomal())
										ir.recentermean -= refCorrectLRValue;
								}
								else
								{
									if(chr.equalsIgnoreCase("chrY") && !ir.isPseudoAutosomal())
										ir.recentermean = Float.NaN;
								}
							}
											
							inputIntervals.add(ir);
						}
			
					}
					
					int noOfProbes = array.getDesign().getNoOfProbesInChromosome(chr, recNorm.isReplicateOn());
					
					// The DLR spread must be set on the assigner before assignCNforRegions, which
					// receives the intervals and the chromosome's probe count.
					assigner.setDLR(DLR);
					
					final List<Interval> absCNIntervals = assigner.assignCNforRegions(inputIntervals, noOfProbes);
					
					snpResult.set_AbsCN_IntervalWithCN(absCNIntervals, chr);
				}

				// Probes outside every interval keep the default: 1 for a male genotype reference,
				// 2 otherwise.
				float cn[] = new float[chrLRs.length];
				if (array.getGenotypeReference().isGenderMale()) 
					Arrays.fill(cn, 1f);
				else
					Arrays.fill(cn, 2f);
				
				for (int indIntervalCount = 0; indIntervalCount < inputIntervals.size(); indIntervalCount++) 
				{
					final Interval indInterval = inputIntervals.get(indIntervalCount);
					// The end index is clamped to the last probe. For example, an interval with
					// begInd 95 and endInd 120 on a 100-probe chromosome fills indexes 95 to 99.
					for (int indIndex = indInterval.begInd; indIndex <= Math.min(indInterval.endInd, chrLRs.length - 1); indIndex++)
					{
						cn[indIndex] = indInterval.cn;
					}
				}

				snpResult.set_AbsCN_Sex_Chromosomes(cn, chr);

				// This array defaults to 2 and is overwritten only where an interval is flagged
				// pseudo-autosomal.
				float pseudoAutosomalCN[] = new float[chrLRs.length];
				Arrays.fill(pseudoAutosomalCN, 2F);
				
				for(int indIntervalCount = 0; indIntervalCount < inputIntervals.size(); indIntervalCount++) 
				{
					final Interval indInterval = inputIntervals.get(indIntervalCount);
					if(indInterval.isPseudoAutosomal())
					{
						for (int indIndex = indInterval.begInd; indIndex <= Math.min(indInterval.endInd, chrLRs.length - 1); indIndex++)
						{
							pseudoAutosomalCN[indIndex] = indInterval.cn;
						}								
					}

				}
				
				// The IsPseudoautosomal column is read position by position against
				// pseudoAutosomalCN, so it must follow the same probe order and not be longer than
				// chrLRs. Only Integer values equal to 1 are kept; other values or types are
				// skipped.
				final ArrayList<Object> isPseudoAutosomal =	 array.getDesign().getDesignData("IsPseudoautosomal", chr, recNorm.isReplicateOn());
				final ArrayList<Float> pseudoAutoCN = new ArrayList<Float>();
				
				for(int ii = 0; ii < isPseudoAutosomal.size(); ii++)
				{
					Object val = isPseudoAutosomal.get(ii);
					if(val instanceof Integer)
					{
						if(((Integer)val).intValue() == 1)
							pseudoAutoCN.add(pseudoAutosomalCN[ii]);
					}
				}

				cn = CGHUtil.arrayListToFloatArray(pseudoAutoCN);
				snpResult.set_AbsCN_Pseudo_Autosomes(cn, chr);
			}
			
			// Runs after every non-autosome has new intervals, so resolveTCN maps SNPs onto the
			// freshly assigned copy numbers.
			final GenotypeReference gRef = WorkSpace.getInstance().getGenotypeReferences().getGenotypeReference(array.getGenotypeReferenceName());
			resolveTCN(array, snpResult, gRef, replicateOn);
			
		} catch (Exception e) {
			e.printStackTrace();
			objLogger.error(new CGHException(1000, e));
		}
	}
		
	private List<Interval> breakOnPseudoAutosomalRegion(String chr,
			Interval segment, IMicroArray array, float[] chrLRs) 
	{
		// Returns a new list that holds only the given segment, so each interval passes through
		// unsplit.
		List<Interval> newInterValList = new ArrayList<Interval>();
		newInterValList.add(segment);
		return newInterValList;
	}

	private Interval createNewInterval(int start, int end, int chr, float[] chrLRs, IMicroArray array, String chrName, boolean isPseudoAutosomal) {
		int indexes[] = new int[0];
		WBinarySearchForChrStartStop bw = new WBinarySearchForChrStartStop();
		// Indexes are searched with the current replicate setting so they line up with the log
		// ratios extracted below.
		final boolean replicateOn = CytoUtil.getRecordNormalizationForMicroArray().isReplicateOn();
		
		try 
		{
			// If the search throws, the error is only logged and indexes stays an empty array.
			indexes = bw.getIndexes(array.getDesign(), chrName, start, end, replicateOn);
		} 
		catch (Exception e) 
		{
			objLogger
					.error(CGHUtil.getDebugMsg(1010,
							"Error while calculating required indexes."));
		}
		float[] actualLRs = ((MicroArrayBase) array).extractDataForStartStop(chrLRs, indexes);
		// Both mean and recentermean get the median of the log ratios between the found start and
		// stop indexes.
		float mean = MathUtil.calcMedianfloatArray(actualLRs);

		Interval iInterval = new AberrantInterval();
		iInterval.begPos 	= start;
		iInterval.endPos 	= end;
		iInterval.chr 		= chr;
		iInterval.cn 		= -1f;
		iInterval.isAberrant 			= true;
		iInterval.isPseudoAutosomal 	= isPseudoAutosomal;
		// The count of probes that are not NaN is the length of the extracted slice minus its NaN
		// count.
		iInterval.numOfNonNaNProbes 	= actualLRs.length - NaNRemoveRefill.nanProbeSize(actualLRs);
		iInterval.mean 		= mean;
		iInterval.recentermean = mean;
		iInterval.begInd 	= indexes[0];
		iInterval.endInd 	= indexes[1];
		
		return iInterval;
	}


	/**
	 * Assigns AbsoluteCN to SNPs
	 * 
	 * @param array
	 * @param snpResult
	 * @param gRef
	 * @param replicateOn
	 * @throws Exception
	 */
	public void resolveTCN(IMicroArray array,SNPResult snpResult,GenotypeReference gRef, boolean replicateOn) throws Exception 
    {
		
		// The design must be a DesignWrapper; any other design throws ClassCastException out of
		// resolveTCN.
		final Object design = array.getDesign();
		final SNPDesign snpDesign = ((DesignWrapper) design).getSnpDesign();
		
		final String[] autosomeChrs = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(snpDesign, true);
	
	    for(String chr: autosomeChrs)
	    {
	    	Integer startPos;
	    	final List<Interval> tempAbsCNList = snpResult.get_AbsCN_IntervalWithCN(chr);
			// Start positions come back as strings, one per SNP, in the same order as the CN
			// values from get_CN_ForChromosomes.
			final ArrayList<Object> ar = ((DesignWrapper) design).getDataWithDoublyCutOptions("Start", chr, gRef, 0, replicateOn);
			((DesignWrapper) design).getDataWithDoublyCutOptions("GeneName", chr, gRef, 0, replicateOn);
			
			final float[] snpCNValsofChromosome = snpResult.get_CN_ForChromosomes(chr, true);
			
			// Each SNP needs both a CN value and a position; a length mismatch aborts the whole
			// method, not just this chromosome.
			if (snpCNValsofChromosome.length != ar.size()) 
			{
				throw new Exception("SNP CN and poitions do not match");
			}
			
			final float[] tcn = new float[snpCNValsofChromosome.length];
			if ((tempAbsCNList == null) || (tempAbsCNList.size() == 0)) 
			{
			    throw new Exception("No  regions found on chr" + chr);
			}
			
			try
			{
		    	for (int i = 0; i < ar.size(); i++) 
		    	{
					String start = (String) ar.get(i);
					startPos = Integer.parseInt(start);
					boolean snpAffected = false;
					
					// the last interval containing the SNP position provides its CN
					for (Interval interval: tempAbsCNList) 
					{
						// Example: with intervals [100,500] cn 2 and [400,900] cn 3, a SNP at 450
						// gets 3 because the later match overwrites. A SNP at 950 matches none and
						// throws.
						if(interval.begPos <= startPos.intValue() && interval.endPos >= startPos.intValue())
						{
							tcn[i] = interval.cn;
							snpAffected = true;
						}
					}
					
					if (!snpAffected) 
					{
						objLogger.debug(" SNP position " + startPos +  "  did not overlap with any region on " + chr);
						throw new Exception("mismatch between regions and snps");
					}
				}
	
		    }
			catch (Exception e) 
			{
				// The stack trace is printed and the same exception is rethrown, so processStep's
				// handler logs it for the array.
				e.printStackTrace();
				throw e;
			}
	
	        // Stored per chromosome only once every SNP on it has been matched.
	        snpResult.set_AbsCN_Autosomes(tcn, chr);
	    }
	
	    final String[] nonAutosomalChromosomes = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(snpDesign, false);
	    
	    for(String chr: nonAutosomalChromosomes)
	    {
	    	final List<Interval> tempAbsCNList = snpResult.get_AbsCN_IntervalWithCN(chr);
			((DesignWrapper) design).getDataWithDoublyCutOptions("GeneName", chr, gRef, 0, replicateOn);
			final ArrayList<Object> ar = ((DesignWrapper) design).getDataWithDoublyCutOptions("Start", chr, gRef, 0, replicateOn);
			Integer startPos = 0;
			
			final float[] snpCNValsofChromosome = snpResult.get_CN_ForChromosomes(chr,true);
			
			// A chromosome with no SNP CN values gets an empty array and is skipped, so the
			// position and interval checks below never run for it.
			if (snpCNValsofChromosome == null || snpCNValsofChromosome.length == 0)
			{
				final float[] tcn = new float[0];
		        snpResult.set_AbsCN_Sex_Chromosomes(tcn, chr);
				continue;
			}
			
			if (snpCNValsofChromosome.length != ar.size()) {
				throw new Exception("SNP CN and poitions do not match");
			}
			
			final float[] tcn = new float[snpCNValsofChromosome.length];
			if ((tempAbsCNList == null) || (tempAbsCNList.size() == 0)) 
			{
			    throw new Exception("No  regions found on chr" + chr);
			}
			
			try
			{
		    	for (int i = 0; i < ar.size(); i++) 
		    	{
					String start = (String) ar.get(i);
					startPos = Integer.parseInt(start);
					boolean snpAffected = false;
					
					for (Interval interval: tempAbsCNList) 
					{
						if(interval.begPos <= startPos.intValue() && interval.endPos >= startPos.intValue())
						{
							tcn[i] = interval.cn;
							snpAffected = true;
						}
					}
					
					if (!snpAffected) 
					{
						objLogger.debug(" SNP position " + startPos +  "  did not overlap with any region on " + chr);
						throw new Exception("mismatch between regions and snps");
					}
				}
		    }
			catch (Exception e) 
			{
				e.printStackTrace();
				throw e;
			}
			
	        // Unlike the autosome pass, the results go to the sex-chromosome slot of the
	        // SNPResult.
	        snpResult.set_AbsCN_Sex_Chromosomes(tcn, chr);
	    }
	        
    }	
}
