/*
 * Splits per-probe values from two parallel arrays into a state per probe, and collects those
 * states and counters across chromosomes on one instance. For each chromosome it then scores
 * candidate stretches that start at runs in the probe lists, using a -log10 transform of a
 * FinderUtils binomial value. It keeps the best stretch per start, merges overlapping stretches
 * and can split a stretch at clusters of flagged probes. Call FindState once per chromosome first,
 * then updateCentPos when p/q splitting is wanted, then computeIntervals, then getIntervalsforChr.
 * Offsets into allStates come from chr_lengths taken in the order of the chrs array, so that order
 * must match the FindState calls.
 */
package com.telvizo.snp.loh;

import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils.CompareCondition;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils.JoinCondition;
import com.telvizo.snp.misc.SNPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LOHFinder {
	
	//**********************************
	//****** All variables needed ******
	//**********************************
	private float minPval = 0.95f;
	/**
	 * Lower bound on the probability passed to the run scoring: a measured fraction below 0.221 is
	 * raised to this value.
	 */
	private float minHeteroFrac = (float) 0.221;
	private float asPval = 0.95f;
	/**
	 * Score cut-off for keeping candidates, interval pieces and split clusters; the constructor
	 * never lets it drop below 2.0.
	 */
	private float minthresh = (float) SNPUtil.LOH_DEFAULT_VALUE;
	
	private int nProbesperRegion = 5;
	private boolean callMosaic = true;
	
	private boolean breakLOH = true;
	
	private float homthresh = (float) SNPUtil.LOH_DEFAULT_VALUE;
	/**
	 * These counters accumulate over every FindState call on this instance; computeIntervals and
	 * pHetchr divide hetCounter by allCounter.
	 */
	private float hetCounter = 0;
	private float homCounter = 0;
	private float allCounter = 0;
	
	/**
	 * Number of probes per chromosome that FindState did not mark -1; computeIntervals uses it to
	 * cut each chromosome's slice out of allStates.
	 */
	public HashMap<String,Integer> chr_lengths =new HashMap<String,Integer>();
	public HashMap<String,List<Float>> chr_states=new HashMap<String,List<Float>>();
	/**
	 * Final intervals per chromosome, filled by computeIntervals and read by getIntervalsforChr.
	 */
	private HashMap<String,List<LOHInterval>> chr_Intervals = new HashMap<String, List<LOHInterval>>();
	/**
	 * Concatenated FindState output for all chromosomes, in call order.
	 */
	private List<Float> allStates = new ArrayList<Float>();
	
	private float FPRate = 0.1f;
	
	/**
	 * Probability used to rescore whole intervals and split pieces in BreakLOH; computeIntervals
	 * overwrites it with the floored fraction before BreakLOH runs.
	 */
	public float probehetVal = 0.34f;
	private float pHetchr = 0.21f;
	/**
	 * Raw fraction from the last computeIntervals call, before the minHeteroFrac floor.
	 */
	private float calculatedProbeHet = 0.34f;
	
	private float dropfraction=0.95F;
	private int intervalExtend=50; //number of probes after score < minscore, after which do no longer search for lohinterval
	/**
	 * Per chromosome, index 0 bounds the p-arm stop search and index 1 marks the first q-arm
	 * start; both are offsets within the chromosome slice.
	 */
	private java.util.HashMap<java.lang.String,int[]> centPos = new java.util.HashMap<java.lang.String,int[]>();
	private boolean splitPQLOH = true;
	
	private static Logger objLogger = Logger.getLogger(LOHFinder.class.getName());
	
	
	
	/**
	 * Both minThreshold fields get the same value, and minScore becomes the score cut-off after
	 * clamping.
	 */
	public LOHFinder(float minThreshold, float minScore, float homthresh, int numberofprobesperregion, boolean callmosaic, boolean breakloh, float FPRate, float dropfraction, int intervalExtend){
		//constructor for a user friendly settings for the LOHFinder
			this.asPval = minThreshold;
			this.minPval = minThreshold;
			// For example, minScore 1.5 gives a cut-off of 2.0, and minScore 3.0 stays 3.0.
			this.minthresh = Math.max(minScore, 2.0F);

			this.nProbesperRegion = numberofprobesperregion;
			this.callMosaic = callmosaic;
			this.homthresh = homthresh;
			this.breakLOH = breakloh;
			this.allStates = new ArrayList<Float>();
			this.FPRate = FPRate;
			this.dropfraction = dropfraction;
			this.intervalExtend=intervalExtend;
	}
		
	public float getCalculatedProbeHet(){
			return calculatedProbeHet;
	}
	
	/**
	 * Scores and selects intervals on probe indices only; begPos and endPos are not filled here.
	 */
	public void computeIntervals(String[] chrs) throws Exception{
		
			// With allCounter at 0 this is 0/0 = NaN; NaN < minHeteroFrac is false, so the floor
			// does not replace it.
			float hetFrac = (hetCounter / allCounter); 
			calculatedProbeHet=hetFrac;		
			if(hetFrac < minHeteroFrac){
				hetFrac = minHeteroFrac;
			}
			probehetVal=hetFrac; 
			// The casts below show that both lists hold Integer values, one entry per element of
			// allStates.
			List heteroGeneousProbes = FinderUtils.logicalEqual(allStates, true);
			List HomoGeneousProbes = FinderUtils.logicalEqual(allStates, false);
			float[] heteroChromosome = new float[heteroGeneousProbes.size()];
			float[] HomoChromosome = new float[HomoGeneousProbes.size()];
			
			// Builds prefix sums, so for list values 0,1,1,0 the array becomes 0,1,2,2; index 0
			// requires a non-empty list.
			heteroChromosome[0] = (Integer) heteroGeneousProbes.get(0);
			HomoChromosome[0] = (Integer) HomoGeneousProbes.get(0);
		
		// Both arrays are filled in one loop bounded by the first length, so the two lists are
		// expected to have the same size.
		for (int i = 1; i < heteroChromosome.length; i++) {
			
			heteroChromosome[i] = ((Integer) heteroGeneousProbes.get(i)) + heteroChromosome[i-1];
			HomoChromosome[i] = ((Integer) HomoGeneousProbes.get(i)) + HomoChromosome[i-1];
			
			
		}
		
		// Offset of the current chromosome inside the global lists; it advances only for
		// chromosomes that are not skipped.
		int chrStart = 0 ;
		
		for (int t = 0 ; t < chrs.length ; t++ ) {
			
			String chr = chrs[t];
			objLogger.debug(chr);
					
			// Chromosomes with no recorded length are skipped without moving chrStart.
			if (chr_lengths.get(chr) == null || chr_lengths.get(chr)==0){
				continue;								
			}
			
			int chrEnd = chrStart + chr_lengths.get(chr);
			
			int medLength = Math.min(chrEnd-chrStart,HomoChromosome.length);
	
			// Copies this chromosome's part of the global prefix sums, so the difference of two
			// entries is a sum inside the chromosome.
			float[] Hom_cum = new float[medLength];
			System.arraycopy(HomoChromosome, chrStart, Hom_cum, 0, Hom_cum.length);
			
			// For each start index, p_Val and p_length hold parallel lists: the i-th score belongs
			// to the i-th length.
			HashMap<Integer,List<Float>> p_Val=new HashMap<Integer,List<Float>>();
			HashMap<Integer,List<Float>> p_length=new HashMap<Integer,List<Float>>();
			List<Integer> chromstate=HomoGeneousProbes.subList(chrStart, chrEnd);
			List<Integer> Hetchromstate=heteroGeneousProbes.subList(chrStart, chrEnd);
			objLogger.debug(chromstate.size());
			for(int start = 0; start<chromstate.size(); start++){
				
				if(chromstate.get(start) == 0){
					// Only the first zero of a run of zeros is used as a start.
					if(start <= 0 || chromstate.get(start-1) != 0){
						for(int stop = start+1 ; stop < Hom_cum.length; stop++){
							
							// A stop is tried only where the next entry is not 0 or where the
							// slice ends, so candidates end just before the next zero run.
							if((chromstate.get(stop) != 1 || Hetchromstate.get(stop) == 1)   && (stop >= Hom_cum.length-1 || chromstate.get(stop+1) != 0)){
								float Maxscore=0;
								// Sum of the list over (start, stop]; for Hom_cum[3]=2 and
								// Hom_cum[8]=6 that gives 4 successes over 5 probes.
								float scoreRegion = (Hom_cum[stop] - Hom_cum[start]);
								float score;
								// Maxscore is taken before the current score is added, so it is
								// the best score of earlier stops for this start.
								List<Float> pvalForStart=p_Val.get(start);								
								if (null!=pvalForStart && !pvalForStart.isEmpty()){
									 Maxscore=FinderUtils.max_Float(pvalForStart);
								}
								score=calcScore((int)scoreRegion, stop-start,hetFrac);
								if (score>minthresh){
									List<Float> localPval=p_Val.get(start);
										List<Float> pVal_length=p_length.get(start);
										if ((localPval==null || pVal_length==null)){
											localPval=new ArrayList<Float>();
											pVal_length=new ArrayList<Float>();
										}
										
										
										localPval.add(score);
										pVal_length.add(new Float(stop-start));
										p_Val.put(start, localPval);
										p_length.put(start, pVal_length);
								}
								// Stops the scan once stretches get long and weak: with Maxscore
								// 10, a score of 4 at length 41 ends it, while the same score at
								// length 40 does not.
								if((score < minthresh || score< 0.5*Maxscore)&& (stop-start) > 40){
									break;	
								}
							}	 // end of "bp length".
						}  //end of "for loop" through the End bp.	
					} //end of Start bp's previous bp'		
				}  //end of if condition for homogeneous probes.
			}		
			
			
			// FindBest reduces each start to one stretch and drops starts covered by a
			// higher-scoring earlier start.
			HashMap<Integer, LOHInterval> bestIntervals =  FindBest(p_length,p_Val,t);
			
		
			List<Integer> clobberedIntervals=new ArrayList<Integer>();

			if (null!=bestIntervals && !bestIntervals.isEmpty()){
				clobberedIntervals=ClobberIntervals(bestIntervals);
			}
			//housekeep clobbered intervals, removing them from allIntervals
			if (!bestIntervals.keySet().isEmpty()){
				List<Integer> keyset= new ArrayList<Integer>(bestIntervals.keySet());
				for(Integer bhKey: keyset){
					// Removes both the keys reported as absorbed and any interval whose mean was
					// zeroed during merging.
					if(clobberedIntervals.contains(bhKey) || bestIntervals.get(bhKey).mean==0){
						bestIntervals.remove(bhKey);
					}
				}
			}
			List<LOHInterval> homInervals1 = new ArrayList<LOHInterval>();
			if (null!=bestIntervals && !bestIntervals.isEmpty()){
				 // With breakLOH set, intervals may be cut into pieces around clusters; otherwise
				 // they are stored unchanged.
				 if(breakLOH){
					 homInervals1 = BreakLOH(bestIntervals, chromstate, t);
				 }else{
					 //add previous best intervals into homInervals1
					Iterator<Map.Entry<Integer, LOHInterval>> itLOI = bestIntervals.entrySet().iterator();
					while(itLOI.hasNext()){
						Map.Entry<Integer, LOHInterval> pair = itLOI.next();
						homInervals1.add(pair.getValue());
					}	 
				 }
				 // A chromosome is stored only when at least one interval is left.
				 chr_Intervals.put(chr, homInervals1);					
			}
			
			chrStart = chrEnd;
		} //end of "t" that is chromsome.
		
	}

	/**
	 * Same scan as the first variant, with three differences: stops can be capped at the p/q
	 * boundary, the long-stretch cut-off uses dropfraction and intervalExtend, and
	 * ClobberIntervals also fills begPos and endPos from this chromosome's probe positions.
	 */
	public void computeIntervals(String[] chrs, HashMap<String,List<Integer>> probePositions) throws Exception{
		
		float hetFrac = (hetCounter / allCounter); 
		calculatedProbeHet=hetFrac;		
		if(hetFrac < minHeteroFrac){
			hetFrac = minHeteroFrac;
		}
		probehetVal=hetFrac; 
		List heteroGeneousProbes = FinderUtils.logicalEqual(allStates, true);
		List HomoGeneousProbes = FinderUtils.logicalEqual(allStates, false);
		float[] heteroChromosome = new float[heteroGeneousProbes.size()];
		float[] HomoChromosome = new float[HomoGeneousProbes.size()];
		
		heteroChromosome[0] = (Integer) heteroGeneousProbes.get(0);
		HomoChromosome[0] = (Integer) HomoGeneousProbes.get(0);
	
		for (int i = 1; i < heteroChromosome.length; i++) {
		
			heteroChromosome[i] = ((Integer) heteroGeneousProbes.get(i)) + heteroChromosome[i-1];
			HomoChromosome[i] = ((Integer) HomoGeneousProbes.get(i)) + HomoChromosome[i-1];
		}
		
		int chrStart = 0 ;
		
		for (int t = 0 ; t < chrs.length ; t++ ) {
			
			String chr = chrs[t];
			List<Integer> positions = probePositions.get(chr);
			objLogger.debug(chr);
					
			if (chr_lengths.get(chr) == null || chr_lengths.get(chr)==0){
				continue;								
			}
			
			int chrEnd = chrStart + chr_lengths.get(chr);
			
			int medLength = Math.min(chrEnd-chrStart,HomoChromosome.length);
	
			float[] Hom_cum = new float[medLength];
			System.arraycopy(HomoChromosome, chrStart, Hom_cum, 0, Hom_cum.length);
			
			HashMap<Integer,List<Float>> p_Val=new HashMap<Integer,List<Float>>();
			HashMap<Integer,List<Float>> p_length=new HashMap<Integer,List<Float>>();
			List<Integer> chromstate=HomoGeneousProbes.subList(chrStart, chrEnd);
			List<Integer> Hetchromstate=heteroGeneousProbes.subList(chrStart, chrEnd);
			objLogger.debug(chromstate.size());
			
			// Looked up for every chromosome; the index-1 entry is read at the centromere check
			// whenever a start falls inside a zero run.
			int[] pqCoord = centPos.get(chr);
			
			boolean passPCentromere = false;
			for(int start = 0; start<chromstate.size(); start++){
				
				// A start before pqCoord[1] may only stop below pqCoord[0]-1, so p-arm candidates
				// do not reach the q-arm; later starts may run to the slice end.
				if(splitPQLOH){
					if(start<pqCoord[1]){
						//p-arm
						medLength = pqCoord[0]-1;
					}else{
						//q-arm
						medLength = Hom_cum.length;
					}				
				}
				if(chromstate.get(start) == 0){
					// Inside a zero run a start is normally skipped; at pqCoord[1] it jumps to
					// pqCoord[1]+1, and the next loop pass then continues at pqCoord[1]+2.
					if(start > 0 && chromstate.get(start-1) == 0){
						if(start == pqCoord[1] && splitPQLOH){//the position at the centromere's start.
							start = pqCoord[1] + 1; //move start past the centromere's start and process it as a "Start" bp.
							passPCentromere = true;
						}
						// a start inside a homozygous run is only taken right after the centromere
						if(!passPCentromere){
							continue;
						}
					}
						
						// medLength here may be the p-arm cap set above rather than the slice
						// length.
						for(int stop = start+1 ; stop < medLength; stop++){
							if((chromstate.get(stop) != 1 || Hetchromstate.get(stop) == 1) && (stop >= medLength-1 || chromstate.get(stop+1) != 0)){
								float Maxscore=0;
								float scoreRegion = (Hom_cum[stop] - Hom_cum[start]);
								float score;
								List<Float> pvalForStart=p_Val.get(start);								
								if (null!=pvalForStart && !pvalForStart.isEmpty()){
									 Maxscore=FinderUtils.max_Float(pvalForStart);
								}
								score=calcScore((int)scoreRegion, stop-start,hetFrac);
								if (score>minthresh){
									List<Float> localPval=p_Val.get(start);
										List<Float> pVal_length=p_length.get(start);
										if ((localPval==null || pVal_length==null)){
											localPval=new ArrayList<Float>();
											pVal_length=new ArrayList<Float>();
										}
										
										
										localPval.add(score);
										pVal_length.add(new Float(stop-start));
										p_Val.put(start, localPval);
										p_length.put(start, pVal_length);
										// The flag stays set until some start records a score, so
										// starts after the centromere keep being scanned until one
										// does.
										passPCentromere = false;
								}
								// With the default dropfraction of 0.95, Maxscore 10 and score 9.4
								// end the scan once the length passes intervalExtend.
								if((score < minthresh || score< dropfraction*Maxscore)&& (stop-start) > intervalExtend){
									break;	
								}
							}//if((((Integer) chromstate.get(stop)) != 1 || ((Integer) Hetchromstate.get(stop)) == 1) &&...
						}  //end of "for loop" through the End bp.	
				}  //end of if condition for homogeneous probes.
			}		
			
			
			HashMap<Integer, LOHInterval> bestIntervals =  FindBest(p_length,p_Val,t);
			
		
			List<Integer> clobberedIntervals=new ArrayList<Integer>();

			if (null!=bestIntervals && !bestIntervals.isEmpty()){
				// The positions list is indexed by probe offsets within this chromosome.
				clobberedIntervals=ClobberIntervals(bestIntervals, positions);
			}
			//housekeep clobbered intervals, removing them from allIntervals
			if (!bestIntervals.keySet().isEmpty()){
				List<Integer> keyset= new ArrayList<Integer>(bestIntervals.keySet());
				for(Integer bhKey: keyset){
					if(clobberedIntervals.contains(bhKey) || bestIntervals.get(bhKey).mean==0){
						bestIntervals.remove(bhKey);
					}
				}
			}
			List<LOHInterval> homInervals1 = new ArrayList<LOHInterval>();
			if (null!=bestIntervals && !bestIntervals.isEmpty()){
				 if(breakLOH){
					 homInervals1 = BreakLOH(bestIntervals, chromstate, t);
				 }else{
					 //add previous best intervals into homInervals1
					Iterator<Map.Entry<Integer, LOHInterval>> itLOI = bestIntervals.entrySet().iterator();
					while(itLOI.hasNext()){
						Map.Entry<Integer, LOHInterval> pair = itLOI.next();
						homInervals1.add(pair.getValue());
					}	 
				 }
				 chr_Intervals.put(chr, homInervals1);					
			}
			
			chrStart = chrEnd;
		} //end of "t" that is chromsome.
		
	}

	
	public void setState(float[] cgState) {
		 // Replaces the collected states with a list built from the array.
		 allStates =CGHUtil.floatArrayToArrayList(cgState);
	}
	
	public void setState(List<Float> cgState) {
		 // Keeps the caller's list itself, so later FindState calls append to that same list.
		 allStates =cgState;
	}

	/**
	 * Resolves overlaps in key order: the interval with the higher mean absorbs the other's span,
	 * and on equal means the wider one wins. The loser's mean is set to 0 and its key is added to
	 * the returned list, possibly more than once.
	 */
	private List<Integer> ClobberIntervals(HashMap<Integer, LOHInterval> allIntervals){
		List<Integer> clearedIntervals=new ArrayList<Integer>();
		List<Integer> keyset= new ArrayList<Integer>(allIntervals.keySet());
		Collections.sort(keyset);
		
		for (int i=0; i<keyset.size(); i++){
			Integer li= keyset.get(i);
			LOHInterval ilo = allIntervals.get(li);
			int lob=ilo.begInd;
			int loe=ilo.endInd;
			// lob and loe stay fixed for the whole inner loop, so later overlap tests use interval
			// i's bounds from before any widening.
			float avgscore=ilo.mean;
			for (int j=0; j<keyset.size(); j++){
				Integer lii= keyset.get(j);
				LOHInterval iio = allIntervals.get(lii);
				if (!li.equals(lii)){
					int iob=iio.begInd;
					int ioe=iio.endInd;
					float meano=iio.mean;
					// Example: A [10,30] mean 5 and B [25,50] mean 8 overlap; B becomes [10,50],
					// A's mean goes to 0 and A's key is returned. An interval already zeroed still
					// takes part as i, and with mean 0 it loses to every overlapping live
					// interval.
					if (lob<=ioe && loe>=iob && meano!=0){
						//let smaller avg_score intervals give way to larger avg_score ones, if equal let the larger probe coverage take over
						if (avgscore>meano){
							ilo.begInd=Math.min(lob, iob);
							ilo.endInd=Math.max(loe, ioe);
							ilo.mean=avgscore;
							iio.mean=0;
							clearedIntervals.add(lii);
							allIntervals.put(li, ilo);
							allIntervals.put(lii, iio);
						}else if (meano >avgscore){
							iio.begInd=Math.min(lob, iob);
							iio.endInd=Math.max(loe, ioe);
							ilo.mean=0;
							clearedIntervals.add(li);
							allIntervals.put(li, ilo);
							allIntervals.put(lii, iio);
							break;	//after this we dont need to check the status of intervals[i,]
						}else if (meano==avgscore){
							if ((loe-lob)<(ioe-iob)){
								iio.begInd=iob;
								iio.endInd=ioe;
								ilo.mean=0;
								clearedIntervals.add(li);
								allIntervals.put(li, ilo);
								allIntervals.put(lii, iio);
								break;
							}else{	//same or bigger range would then take priority
								ilo.begInd=lob;
								ilo.endInd=loe;
								iio.mean=0;
								clearedIntervals.add(lii);
								allIntervals.put(li, ilo);
								allIntervals.put(lii, iio);
							}
						}
					}
				}
			}
		}
		return clearedIntervals;
	}
	
	
	/**
	 * Same merging rules, but every winner also gets begPos and endPos looked up from its current
	 * indices.
	 */
	private List<Integer> ClobberIntervals(HashMap<Integer, LOHInterval> allIntervals, List<Integer> positions){
		List<Integer> clearedIntervals=new ArrayList<Integer>();
		List<Integer> keyset= new ArrayList<Integer>(allIntervals.keySet());
		Collections.sort(keyset);
		
		for (int i=0; i<keyset.size(); i++){
			Integer li= keyset.get(i);
			LOHInterval ilo = allIntervals.get(li);
			// Positions are set before the overlap checks, so intervals that never overlap still
			// receive them.
			ilo.begPos = positions.get(ilo.begInd);
			ilo.endPos = positions.get(ilo.endInd);
			// A lone interval only needs its positions and is returned with an empty cleared list.
			if(keyset.size()==1){
				allIntervals.put(li, ilo);
				break;
			}
			int lob=ilo.begInd;
			int loe=ilo.endInd;
			float avgscore=ilo.mean;
			for (int j=0; j<keyset.size(); j++){
				Integer lii= keyset.get(j);
				LOHInterval iio = allIntervals.get(lii);
				if (!li.equals(lii)){
					int iob=iio.begInd;
					int ioe=iio.endInd;
					float meano=iio.mean;
					if (lob<=ioe && loe>=iob && meano!=0){
						//let smaller avg_score intervals give way to larger avg_score ones, if equal let the larger probe coverage take over
						if (avgscore>meano){
							ilo.begInd=Math.min(lob, iob);
							ilo.endInd=Math.max(loe, ioe);
							ilo.begPos = positions.get(ilo.begInd);
							ilo.endPos = positions.get(ilo.endInd);
							ilo.mean=avgscore;
							iio.mean=0;
							clearedIntervals.add(lii);
							allIntervals.put(li, ilo);
							allIntervals.put(lii, iio);
						}else if (meano >avgscore){
							iio.begInd=Math.min(lob, iob);
							iio.endInd=Math.max(loe, ioe);
							iio.begPos = positions.get(iio.begInd);
							iio.endPos = positions.get(iio.endInd);
							ilo.mean=0;
							clearedIntervals.add(li);
							allIntervals.put(li, ilo);
							allIntervals.put(lii, iio);
							break;	//after this we dont need to check the status of intervals[i,]
						}else if (meano==avgscore){
							if ((loe-lob)<(ioe-iob)){
								iio.begInd=iob;
								iio.endInd=ioe;
								iio.begPos = positions.get(iio.begInd);
								iio.endPos = positions.get(iio.endInd);
								ilo.mean=0;
								clearedIntervals.add(li);
								allIntervals.put(li, ilo);
								allIntervals.put(lii, iio);
								break;
							}else{	//same or bigger range would then take priority
								ilo.begInd=lob;
								ilo.endInd=loe;
								ilo.begPos = positions.get(ilo.begInd);
								ilo.endPos = positions.get(ilo.endInd);
								iio.mean=0;
								clearedIntervals.add(lii);
								allIntervals.put(li, ilo);
								allIntervals.put(lii, iio);
							}
						}
					}
				}
		    }
		}
		return clearedIntervals;
	}
	

	/**
	 * Returns a new list holding this chromosome's stored intervals, or an empty list if none were
	 * stored.
	 */
	public List<Interval> getIntervalsforChr(String chr) {
		
		List<Interval> LohIntervals = new ArrayList<Interval>();
		List<LOHInterval> Lo = chr_Intervals.get(chr);
		if (null==Lo || Lo.size()==0)return LohIntervals;
		for (int i = 0; i < Lo.size(); i++){
			LohIntervals.add(Lo.get(i));					
		}

		return LohIntervals;
	}
	
	
	// Returns states for tcn and ascn data.
	
	public float[] FindState(float[] tcnPlus1Array, float[] ascnArray, String chrName){

		int validProbes = 0;	
		// Empty, null or length-mismatched input records length 0 and appends nothing, so
		// computeIntervals skips the chromosome.
		if(null==tcnPlus1Array||tcnPlus1Array.length==0 || null==ascnArray||ascnArray.length==0 ){
			chr_lengths.put(chrName, 0);
			return new float[0];
		}
		if (ascnArray.length!=tcnPlus1Array.length){
			objLogger.debug("tcn and ascn do not match, state of LOH cant be determined");
			chr_lengths.put(chrName, 0);
			return new float[0];
		}
		float[] state = new float[ascnArray.length];
		
		for(int i = 0; i < state.length; i++  ){
				float ascn = ascnArray[i];
				float tcn = tcnPlus1Array[i];
			
				if(Float.isNaN(ascn) || Float.isNaN(tcn) || tcn <=0 || ascn<0){				
					state[i]=-1;
				}else{
					// Clamping writes into the caller's array; the rounding test below still uses
					// the unclamped local tcn.
					if(tcnPlus1Array[i] > 12){
						tcnPlus1Array[i] = 12;
					}
					// This branch counts a probe as valid and homozygous but does not raise
					// allCounter, and it leaves the state at 0.
					if(Math.round(ascn) > Math.round(tcn)){
						validProbes = validProbes+1;
						homCounter = homCounter + 1;
					}else{
						// With tcnPlus1 3.0, ascn 1.2 lies in [0.5, 2.5] and is heterozygous,
						// while ascn 0.3 is not.
						if(ascn >= 0.5f && ascn <= (tcnPlus1Array[i] - 0.5)){
							state[i] = 1;					//Heterozygous
							validProbes = validProbes+1;
							hetCounter = hetCounter + 1;
						}
						else{
							validProbes = validProbes+1;
							homCounter = homCounter + 1;
						}
						allCounter = allCounter + 1;
					}
				}
		}
		
		ArrayList<Float> st = CGHUtil.floatArrayToArrayList(state);
		allStates.addAll(st);
		
		// Counts only probes not marked -1, while allStates has just received every entry of
		// state, including the -1 ones.
		chr_lengths.put(chrName, validProbes);
		// Ratio over all chromosomes processed so far, not just this one.
		pHetchr = hetCounter/allCounter;
		
		
		return state;
	}

	
	/**
	 * Turns the FinderUtils.binomial value into -log10, so 0.001 gives 3. Zero, NaN, infinite and
	 * exactly 1 results use the negated binomialLowerBound instead, and a non-finite final score
	 * becomes 0.
	 */
	private float calcScore(int successProbes, int numProbes, float probability){
		
		float logPvalue=0;
		double pvalue= FinderUtils.binomial(successProbes, numProbes, probability);
		if(pvalue<=0 || Double.isNaN(pvalue) || Double.isInfinite(pvalue)) pvalue=1;
		
			
	       if (pvalue != 1.0){
	           logPvalue = (float)(-1 * (Math.log10(pvalue)));
	          
	       }else{
	    	   pvalue = -1 * FinderUtils.binomialLowerBound(successProbes, numProbes, probability); 
	    	   logPvalue = (float)pvalue;
	    	   
	       }
	       if(Float.isInfinite(logPvalue) || Float.isNaN(logPvalue)){
	    	   logPvalue=0;
	       }
	      
	       return logPvalue;	
	}
	
	
	
	/**
	 * For each start it picks the highest score, with ties resolved through the lengths, and
	 * builds an interval from the start to start plus that length. Higher-scoring starts empty the
	 * lists of weaker starts inside their span. This clears entries in both maps passed in.
	 */
	private HashMap<Integer, LOHInterval> FindBest(HashMap<Integer, List<Float>> chr_lengths2, HashMap<Integer, List<Float>> pp, int chromno){
		HashMap<Integer, LOHInterval> bhi =new HashMap<Integer, LOHInterval>();		//best hit intervals
		
		List<Integer> bi=new ArrayList<Integer>(pp.keySet());
		if (null==bi || bi.isEmpty())return bhi;
		
		try {	
			if (bi.size()==1){
				int spb=bi.get(0);
				List<Float> scores=pp.get(spb);
				if (null==scores || scores.isEmpty())return bhi;
				float maxscore=FinderUtils.max_Float(scores);
				List<Integer> indxi=FinderUtils.findIndices(scores, maxscore, CompareCondition.Equal);
				int indx_maxscr=indxi.get(0);
				List<Float> lengths=chr_lengths2.get(spb);
				// When several entries share the top score, findIndexFirst over the lengths at
				// those positions gives the index that then selects maxlen.
				if (indxi.size()>1){
					 List<Float> value_index=FinderUtils.getValueAtIndices(lengths,indxi);
					 indx_maxscr =FinderUtils.findIndexFirst(value_index, FinderUtils.max_Float(value_index), CompareCondition.Equal);
				}
				int maxlen= lengths.get(indx_maxscr).intValue();
				
				LOHInterval iv ;
				iv = new LOHInterval(chromno, spb, spb+maxlen, maxscore);
				bhi.put(spb,iv);
				
				return bhi;
			}else Collections.sort(bi);
			for (int k=0; k<bi.size(); k++){
				int startpos=bi.get(k);
				boolean okToEnter=true;
				List<Float> zscores=pp.get(startpos);
				if (null==zscores || zscores.isEmpty())continue;
				float maxscore=FinderUtils.max_Float(zscores);
				List<Integer> indxi=FinderUtils.findIndices(zscores, maxscore, CompareCondition.Equal);
				int indx_maxscr=indxi.get(0);
				
				List<Float> lengths=chr_lengths2.get(startpos);
				if (indxi.size()>1){
					 List<Float> value_index=FinderUtils.getValueAtIndices(lengths,indxi);
					 indx_maxscr =FinderUtils.findIndexFirst(value_index, FinderUtils.max_Float(value_index), CompareCondition.Equal);
				}
				int maxlen= lengths.get(indx_maxscr).intValue();
				
				//since its sorted, we only need to scan from the startpos < maxlen
				List<Integer> iindxi=FinderUtils.findIndices(bi, startpos, CompareCondition.Greater, startpos+maxlen, CompareCondition.LesserEqualTo, JoinCondition.AND);
				if (null!=iindxi && !iindxi.isEmpty()){
					List<Integer> collide_startpos=new ArrayList<Integer>();
					for (Integer l : iindxi){
						collide_startpos.add(bi.get(l));
					}
					for (Integer s : collide_startpos){
						List<Float> zzscores=pp.get(s);
						if (null==zzscores || zzscores.isEmpty())continue;
						float zmaxscore=FinderUtils.max_Float(zzscores);
						List<Integer> zindxi=FinderUtils.findIndices(zzscores, zmaxscore, CompareCondition.Equal);
						int zindx_maxscr=zindxi.get(0);
						
						List<Float> zlengths=chr_lengths2.get(s);
						if (zindxi.size()>1){
							 List<Float> value_index=FinderUtils.getValueAtIndices(zlengths,zindxi);
							 zindx_maxscr =FinderUtils.findIndexFirst(value_index, FinderUtils.max_Float(value_index), CompareCondition.Equal);
						}
						int zmaxlen=zlengths.get(zindx_maxscr).intValue();
						// A weaker colliding start is emptied so its own iteration skips it; a
						// stronger one empties this start instead. On equal scores both are kept.
						if (zmaxscore<maxscore){
							pp.put(s, new ArrayList<Float>());
							chr_lengths2.put(s,  new ArrayList<Float>());
						}else if (zmaxscore>maxscore){
							pp.put(startpos, new ArrayList<Float>());
							chr_lengths2.put(startpos,  new ArrayList<Float>());
							okToEnter=false;	//dont enter this one as there are bigger score intervals in here, let it go to the next iteration
							break;	
						}
					}
						if (okToEnter){
							LOHInterval iv=new LOHInterval(chromno, startpos, startpos+maxlen, maxscore);
							bhi.put(startpos, iv);
						}
				}else{
					LOHInterval iv=new LOHInterval(chromno, startpos, startpos+maxlen, maxscore);
					bhi.put(startpos, iv);
				}
				
			}
		}  catch (Exception e){
			e.printStackTrace();
		}
		
		return bhi;
	}
		
	/**
	 * Each interval is kept whole unless it holds at least 5 entries equal to 1, still scores
	 * above the cut-off and has a cluster of such entries that scores above the cut-off. Each
	 * passing cluster adds a left and a right piece, each measured from the whole interval's ends,
	 * so pieces from different clusters can overlap.
	 */
	private List<LOHInterval> BreakLOH(HashMap<Integer,LOHInterval> IntervalstoBreak, List<Integer> clst,int chromno) {
		List<Integer> IntervalKey = new ArrayList<Integer>(IntervalstoBreak.keySet());		//allIntervals best
		Collections.sort(IntervalKey);
		
		
		List<LOHInterval> BreakIntervals = new ArrayList<LOHInterval>();
		
		Iterator<Integer> BItr = IntervalKey.iterator();
		 
	    while(BItr.hasNext()){
	    	int p = BItr.next();
	    	LOHInterval BInterval = IntervalstoBreak.get(p);
	    			
			int examine_pos = BInterval.begInd;
			int end_pos = BInterval.endInd;
			// subList's end is exclusive, so end_pos+1 includes the interval's last probe.
			List test_cl = clst.subList(examine_pos, end_pos+1);
			List ind_test_cl = FinderUtils.findIndices(test_cl, 1, CompareCondition.Equal);
			BInterval.numOfNonNaNProbes = test_cl.size();
			BInterval.setFracHeteroProbes((double)ind_test_cl.size()/test_cl.size());
			
	    	if (ind_test_cl.size() < 5 ){
					BreakIntervals.add(BInterval);
					continue;
			}
	    	
	    	int probesinInterval=BInterval.endInd-BInterval.begInd+1;
	    	// The successes here are the probes not equal to 1 among all probes of the interval.
	    	float intervalscore= calcScore(probesinInterval-ind_test_cl.size(), probesinInterval, probehetVal);
	    	
	    	if(intervalscore<minthresh){
	    		BreakIntervals.add(BInterval);		//given region already scores low
				continue;
	    	}
	    	
			int startind =0;
			int ind = (Integer) ind_test_cl.get(startind);
			List topstart = new ArrayList();
			List bottomend = new ArrayList();
			
			// For offsets 2,4,5,20,22,40 this yields clusters over list indices 0..2 and 3..4; a
			// lone offset with gaps above 3 on both sides forms no cluster.
			for (int k = 1; k < ind_test_cl.size(); k++ ) {
				
				int baf_diff = (Integer) ind_test_cl.get(k)- (Integer)ind_test_cl.get(k-1);	
				
				if(baf_diff <= 3){				// heterozygous probes at most 3 apart form one cluster
					ind = k;
					if (startind ==0){
						topstart.add(k-1);
						startind =1;
					}
				}
			
				else{
				
					if (startind ==1){
						bottomend.add(ind);
						startind =0;
					}
				}
			}
			
			// Closes a cluster that runs to the last offset.
			if (startind ==1){
				bottomend.add(ind_test_cl.size()-1);
				startind =0;
			}
	
			if(!topstart.isEmpty() && !bottomend.isEmpty()){
	    		
	    		boolean splitDone = false;
	    		for( int tC = 0 ; tC < topstart.size()  ; tC++){
	    			int c = (Integer) topstart.get(tC);
	    			int d = (Integer) bottomend.get(tC);
	    			int SuccessProbes=d-c;
	    			 
	    			// Successes are the gaps inside the cluster (d-c), out of all flagged offsets
	    			// in the interval.
	    			float Intervalscore=calcScore(SuccessProbes, ind_test_cl.size(), (float) 1-FPRate);
	    			if(Intervalscore>minthresh){
	    				splitDone = true;
	    				int segStart=BInterval.begInd;
	    				// The left piece runs from the interval start to the cluster's first
	    				// flagged probe, capped at the interval end.
	    				int segEnd=BInterval.begInd+(Integer) ind_test_cl.get(c);
	    				if(segEnd > BInterval.endInd){
	    					segEnd = BInterval.endInd;
	    				}
	    				// The count uses an exclusive end, while the probe total below adds 1 to
	    				// include segEnd.
	    				SuccessProbes=FinderUtils.findIndices(clst.subList(segStart,segEnd), 1, CompareCondition.Equal).size();
	    				float pvv = calcScore(SuccessProbes,segEnd-segStart+1,probehetVal);
	    			 
	    				if(pvv > minthresh){
	    					LOHInterval intv = new LOHInterval(chromno, segStart, segEnd, pvv);
	    					BreakIntervals.add(intv);
	    				}
	    				// The right piece runs from the cluster's last flagged probe to the
	    				// interval end.
	    				segStart=BInterval.begInd+(Integer) ind_test_cl.get(d);
	    				segEnd=BInterval.endInd;
	    			
	    				SuccessProbes=FinderUtils.findIndices(clst.subList(segStart,segEnd), 1, CompareCondition.Equal).size();
	    				float pqq = calcScore(SuccessProbes, segEnd-segStart+1, probehetVal);
	    			
	    				if(pqq > minthresh){
	    					LOHInterval intv = new LOHInterval(chromno, segStart, segEnd, pqq);
	    					BreakIntervals.add(intv);
	    				}
	    			}else if(!splitDone && tC == topstart.size()-1){
	    				BreakIntervals.add(BInterval);
	    			}
	    		}
	    	}else{
	    		BreakIntervals.add(BInterval);
	    	}
	}
	
	
	// Every returned interval goes through the begPos/endPos filter.
	return removeLOHWithNoStartStop(BreakIntervals);
}
	
	/**
	 * Drops null entries and intervals whose begPos and endPos are both 0; a null or empty input
	 * is returned unchanged.
	 */
	private List<LOHInterval> removeLOHWithNoStartStop(List<LOHInterval> intervals){
		if(intervals!=null && intervals.size()>0){			
			List<LOHInterval> intervalsClean = new ArrayList<LOHInterval>();
			for(int i=0;i<intervals.size();i++){
				LOHInterval loh = intervals.get(i);
				if(loh==null)continue;
				if(loh.begPos==0 && loh.endPos==0){				
					objLogger.warn("LOH interval skipped as start-stop positions are 0-0. : "+loh.chr);				
				}else{
					intervalsClean.add(loh);
				}
			}
			return intervalsClean;			
		}else{
			return intervals;			
		}
		
	}
	
	
	/**
	 * Stores the array reference; computeIntervals with positions reads indices 0 and 1 from it.
	 */
	public void updateCentPos(String chr, int[] ppqq){
		centPos.put(chr, ppqq);
	}
	

	public boolean isSplitPQLOH() {
		return splitPQLOH;
	}

	/**
	 * When false, the positional computeIntervals neither caps p-arm stops nor jumps past the
	 * centromere start.
	 */
	public void setSplitPQLOH(boolean splitPQLOH) {
		this.splitPQLOH = splitPQLOH;
	}
	
}
