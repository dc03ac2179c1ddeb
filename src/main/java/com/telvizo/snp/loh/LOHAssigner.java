/*
 * Finds loss-of-heterozygosity intervals on one chromosome from per-probe total copy numbers (tcn)
 * and allele-specific copy numbers (ascn). It keeps calls whose total copy number sits just above
 * an integer and marks each as heterozygous or not. It scores runs with few heterozygous calls by
 * the negative log10 of FinderUtils.binomial, keeps only locally best runs and turns them into
 * LOHInterval objects. compute, Compute_old and mosaicLOH are three separate scoring paths. The
 * nearest-probe lookups build the SNP-to-probe index maps that Compute_old uses when the two
 * arrays differ in length. Every method reads thresholds set in the constructor and keeps no other
 * state between calls.
 */
package com.telvizo.snp.loh;

import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.peakfinder.Percentile;
import com.telvizo.snp.misc.SNPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LOHAssigner {

	/**
	 * A copy number passes only if its fractional part is at most 1 - minPval. With 0.99 the limit
	 * is 0.01, so 2.005 passes and 1.98 (fraction 0.98) does not.
	 */
	private float minPval = 0.99f;
	/**
	 * Bounds the expected heterozygous fraction: compute clamps it to [0.22, 0.78], while
	 * Compute_old only raises it to 0.22.
	 */
	float minHeteroFrac = 0.22f;
	float asPval= 0.99f;
	/**
	 * Cutoff on -log10 scores for keeping a candidate end; the constructor never lets it fall
	 * below SNPUtil.LOH_DEFAULT_VALUE.
	 */
	float minthresh = (float)SNPUtil.LOH_DEFAULT_VALUE;
	/**
	 * Sets window sizes in getCGHPerSNPid: 4 * nProbesperRegion entries around a position, or the
	 * last 2 * nProbesperRegion entries.
	 */
	int nProbesperRegion = 5;

	public LOHAssigner(float p, float ascnp,float minLength, int nProbesperRegion){
		this.minPval = p;
		asPval = ascnp;
		// A minLength below LOH_DEFAULT_VALUE has no effect.
		minthresh = Math.max(minLength,(float)SNPUtil.LOH_DEFAULT_VALUE);
		this.nProbesperRegion = nProbesperRegion;
	}

	private static Logger objLogger = Logger.getLogger(LOHAssigner.class.getName());


	/** 
	 * 
	 * @param tcn the total copynumber
	 * @param ascn the allelespecific callset
	 * @param chromosome the chromosomeid
	 * @param nearestProbes the nearest probes per SNP id
	 * @return the LOH intervals, or null if no copy number passes the threshold or the computation fails
	 * @throws Exception
	 */
	public List<Interval> compute(float[] tcn,float[] ascn, int chromosome, Hashtable<String,List<Integer>> nearestProbes) throws Exception{

		List<Interval>loh = new ArrayList<Interval>();

		List<Interval>mosaic = new ArrayList<Interval>();

		// Empty input yields an empty list, whereas no passing copy number yields null.
		if(tcn==null  || tcn.length==0 || ascn==null || ascn.length==0)
			return loh;

		float[] ascn_used  = ascn;

		// A mismatch is only logged; later steps index ascn with positions found in tcn.
		if(tcn.length!=ascn.length)
			objLogger.debug("tcn and ascn do not match");

		List<Float> ct_rI = CGHUtil.floatArrayToArrayList(tcn);

		try{
			float[]f = new float[ct_rI.size()];

			for(int i = 0; i < ct_rI.size();i++){
				// The fraction is taken before clamping, so 4.0 has fraction 0 and is then stored
				// as 3.
				f[i] = Math.abs(ct_rI.get(i)-(float)Math.floor(ct_rI.get(i)));
				if(ct_rI.get(i) > 3)
					ct_rI.set(i, (float) 3.0);
			}

			List<Float> pCN = CGHUtil.floatArrayToArrayList(f);

			// Ia holds tcn indices. het_hom, cH_plus_nA and the possible_* keys are all positions
			// in Ia, mapped back to tcn only when an interval is built.
			List<Integer> Ia = FinderUtils.findIndices(pCN, 1-minPval ,FinderUtils.CompareCondition.LesserEqualTo);

			if(Ia ==  null || Ia.isEmpty()){
				objLogger.debug("no copy numbers pass threshold");
				return null;
			}

			List<Float> ascn_atIa = FinderUtils.getValueAtIndices(ascn_used, Ia);

			float[] het_hom = new float[ascn_atIa.size()];

			int nOut = 0;
			int nHet = 0;
			int numInformativeCalls=0;

			for(int i = 0; i < het_hom.length ; i++){

				float ascn_ = ascn_atIa.get(i);

				// NaN calls stay NaN: the start scan does not skip them, and the running count
				// carries over them. Calls with tcn at or below 0.5 stay 0 and are not counted as
				// informative.
				if(Float.isNaN(ascn_)){

					het_hom[i] = Float.NaN;

				}else if(ct_rI.get(Ia.get(i))>0.5f){
					// heterozygous if the allele specific copy number is near half of the total, or balanced
					if(ascn_ >= 0.5*ct_rI.get(Ia.get(i)) - 0.5 && ascn_ <= 0.5*ct_rI.get(Ia.get(i)) + 0.5){
						// Example: tcn 2 gives the window [0.5, 1.5], so ascn 1.2 is heterozygous.
						// For tcn 3 the window is [1, 2]; ascn 0.7 fails it but passes the [0.5,
						// 1.5] test, while ascn 0.2 is counted out.
						het_hom[i] = 1;
						nHet++;
					}else if(ascn_ >= 0.5 && ascn_ <= 1.5f){
						het_hom[i] = 1;
						nHet++;
					}else{
						nOut++;
					}
					numInformativeCalls++;
				}
			}

			// Example: 1 het of 10 informative calls gives 0.1, raised to 0.22. 9 of 10 gives 0.9,
			// lowered to 0.78. No informative calls gives 0, raised to 0.22.
			float f_hetCalls =  (numInformativeCalls!=0)?((float)nHet/(float)numInformativeCalls):0.0f;
			if(f_hetCalls < minHeteroFrac){
				f_hetCalls = minHeteroFrac;
			}

			float f_outCalls = (numInformativeCalls!=0)?((float)nOut/(float)numInformativeCalls):0.0f;
			if(f_hetCalls > 1.0f - minHeteroFrac){
				f_hetCalls = 1.0f - minHeteroFrac;
			}

			// running count of heterozygous calls, NaN calls are carried over
			float[]cH_plus_nA = new float[het_hom.length];
			// A NaN first call counts as 0.
			cH_plus_nA[0] = (het_hom[0] == 1)? 1:0;
			for(int i = 1; i < het_hom.length ; i++){
				if(Float.isNaN(het_hom[i])){
					cH_plus_nA[i] = cH_plus_nA[i-1];
				}else{
					cH_plus_nA[i] = cH_plus_nA[i-1] + het_hom[i] ;
				}
			}
			// Position of the previously scanned start; its best stored score is the reference
			// mval for the stopping rule.
			int startIndex = 0;

			boolean startIs_outCall = false;
			HashMap<Integer,List<Float>> possible_begins = new HashMap<Integer,List<Float>>();
			HashMap<Integer,List<Float>> possible_ends = new HashMap<Integer,List<Float>>();

			HashMap<Integer,List<Float>> possible_begins_length = new HashMap<Integer,List<Float>>();
			HashMap<Integer,List<Float>> possible_ends_length = new HashMap<Integer,List<Float>>();


			float maxLengthForInvalidIntervals = 40.f;
			// With startIs_outCall false, calls equal to 0 are skipped, and so is any call whose
			// next call is heterozygous. Scans therefore start at the last heterozygous (or NaN)
			// call before a non-heterozygous one.
			for(int i = 0; i < het_hom.length; i++){

				if(het_hom[i] == 0 && !startIs_outCall)
					continue;

				if((i < het_hom.length - 1) && het_hom[i+1] == 1 )
					continue;

				boolean checkOutCalls = false;

				for(int n = i + 1 ; n < het_hom.length ; n++){

					// Counts heterozygous calls in (i, n]; NaN calls add nothing.
					int n_het_states = (int)(cH_plus_nA[n] - cH_plus_nA[i]);

					// Treated as the chance of n_het_states heterozygous calls among n - i at rate
					// f_hetCalls; few heterozygous calls give a small value and a high score.
					double log_p_call = FinderUtils.binomial(n_het_states,n - i,f_hetCalls);

					// catches any numerical problems, set p_call =1
					if(log_p_call <= 0 || Double.isNaN(log_p_call) ||Double.isInfinite(log_p_call))
						log_p_call = 1.0;

					// take the negative log of p value
					float p_call_oldm = -1.0f*(float)Math.log10(log_p_call);
					if(Float.isInfinite(p_call_oldm) || Float.isNaN(p_call_oldm) ){
						p_call_oldm = 0.0f;
					}

					// Lengths are appended in increasing order, so each start's lists pair scores
					// with lengths n - i.
					if(p_call_oldm > minthresh){

						List<Float> v_ends = possible_ends.get(i);
						List<Float> v_ends_lengths = possible_ends_length.get(i);

						if(v_ends == null || v_ends_lengths == null){
							v_ends = new ArrayList<Float>();
							v_ends_lengths = new ArrayList<Float>();
						}

						v_ends.add(p_call_oldm);
						v_ends_lengths.add((float)(n-i)); // indicates the length where the score was found

						possible_ends.put(i, v_ends);
						possible_ends_length.put(i, v_ends_lengths);

					}

					float mval = 0.0f;

					// For the first start, startIndex is 0 and usually has no list yet, so mval is
					// 0 and only minthresh can stop the scan.
					List<Float> vPreviousBest = possible_ends.get(startIndex);
					if(vPreviousBest!=null){
						mval = FinderUtils.max_Float(vPreviousBest);
					}

					// stop extending once the score is weak compared to the previous region and the interval is long
					if((p_call_oldm < minthresh || p_call_oldm < 0.5*mval)&& n - i > maxLengthForInvalidIntervals) break;

					if(checkOutCalls){
						float nOut_ = (i + n - cH_plus_nA[i + n]) - (i - cH_plus_nA[i]);
						
						float log_p_out_Call = -1.0f * (float)Math.log10(FinderUtils.binomial((int)(nOut_),(n),f_outCalls));

						if(log_p_out_Call > minthresh){
							List<Float> v_begins_ = possible_begins.get(i);
							List<Float> v_begins_lengths_ = possible_begins_length.get(i);

							if(v_begins_ == null || v_begins_lengths_ ==null){
								v_begins_ = new ArrayList<Float>();
								v_begins_lengths_ = new ArrayList<Float>();
							}

							v_begins_.add(log_p_out_Call);
							v_begins_lengths_.add((float)(n));
							
							possible_begins.put(i, v_begins_);
							possible_begins_length.put(i, v_begins_lengths_);

						}

						float mval_ = 0.0f;

						List<Float> vPreviousBest_o = possible_begins.get(startIndex);
						if(vPreviousBest_o!=null)
							mval_ = FinderUtils.max_Float(vPreviousBest_o); 

						if((log_p_out_Call < minthresh || log_p_out_Call < 0.5*mval_)&& n - i > maxLengthForInvalidIntervals)
							break;

					}
				}
				// The score of the start just scanned becomes the reference for the next start.
				startIndex = i;
				startIs_outCall = false;
			} // end for loop
			//=============================CALL==========================


			List<Integer> startKeys = new ArrayList<Integer>(possible_ends.keySet()) ;

			// Keys are Ia positions of starts with at least one score above minthresh; ascending
			// order lets each start look ahead.
			Collections.sort(startKeys);

			// Non-maximum suppression: compares each start with the following keys inside its best
			// length. Example: a start at key position i with best length 12 is compared with key
			// positions i+1 to i+11, capped at the list end. The window counts keys, not calls.
			for(int i = 0; i < startKeys.size(); i++){

				int key = startKeys.get(i);
				List<Float> values = possible_ends.get(key);
				if(values ==  null || values.isEmpty()) continue;
				float score  = FinderUtils.max_Float(values); // the current max
				// Taking the first maximum picks the shortest length among equal scores.
				int bestInterval = FinderUtils.findIndexFirst(values, score, FinderUtils.CompareCondition.Equal);
				List<Float> values_length = possible_ends_length.get(key);
				int endIndex = Math.min(i+(int)(float)(values_length.get(bestInterval)),startKeys.size());

				float maximum = score;
				int offset = i;

				int startSrch = Math.min((i+1),startKeys.size());

				// The strict comparison lets ties keep the current start.
				for(int j = startSrch ; j < endIndex ; j++){
					float max = 0.0f;
					int t_pos = startKeys.get(j);

					try{
						List<Float> vc = possible_ends.get(t_pos);
						max = FinderUtils.max_Float(vc);
					}catch (Exception e) {
						// missing or emptied candidates count as zero
						max = 0.0f;
					}

					if(max > maximum){
						maximum =  max;
						offset = j;
					}
				}

				// keep only the best scoring start within the interval
				List<Float> zeroV = new ArrayList<Float>();
				// A single empty list marks every suppressed key in both maps, so later passes
				// skip them.
				if( offset == i ){
					for(int j =startSrch ; j < endIndex;j++){
						int t_pos_2 = startKeys.get(j);
						possible_ends.put(t_pos_2, zeroV);
						possible_ends_length.put(t_pos_2, zeroV);
					}
				}else{
					int t_pos_2 = startKeys.get(i);
					possible_ends.put(t_pos_2, zeroV);
					possible_ends_length.put(t_pos_2, zeroV);
				}
			} // end for loop
			
			// Builds intervals from the starts that survived suppression, using each start's best
			// score and length.
			for(int i = 0; i <startKeys.size();i++){
				int key = startKeys.get(i);
				List<Float> values = possible_ends.get(key);
				if(values==null|| values.isEmpty()) continue;
				float score = FinderUtils.max_Float(values); // the current max
				int bestInterval = FinderUtils.findIndexFirst(values, score, FinderUtils.CompareCondition.Equal);
				List<Float> values_length = possible_ends_length.get(key);
				float endIndex = values_length.get(bestInterval);
				// Lengths of 3 or fewer calls are dropped.
				if(endIndex <=3)
					continue;
				
				// key + endIndex equals the n where the score was found, so it is always a valid
				// Ia position; both ends are returned as tcn indices.
				LOHInterval it = new LOHInterval(chromosome, Ia.get(key).intValue(),Ia.get(key + (int)endIndex).intValue(), score);
				
				mosaic.add(it);
			}

			for(int i=0;i<mosaic.size();i++){
				loh.add(mosaic.get(i));
			}
			return loh;

		}catch (Exception e) {
			// Any failure in scoring is logged and turns into null.
			objLogger.error(e.getMessage(),e);
			e.printStackTrace();
			return null;
		}
	}

	public List<Interval> Compute_old(float[] tcn,float[] ascn, int chromosome, Hashtable<String,List<Integer>> nearestProbes) throws Exception{

		List<Interval>calls = new ArrayList<Interval>();

		List<LOHInterval>lohCalls = new ArrayList<LOHInterval>();

		if(tcn==null  || tcn.length==0 || ascn==null || ascn.length==0)
			return calls;

		Object asRatio = null;

		float[] ascn_used  = ascn;

		List<Integer> accept = new ArrayList<Integer>();
		List<Float> ct_r = CGHUtil.floatArrayToArrayList(tcn);

		// When the lengths differ, tcn is resampled to one value per SNP using the first
		// nearest-probe index, skipping SNPs whose probe lies past the end of tcn. The table has
		// no order, so the indices are sorted: nearest probes rise with the SNP positions.
		if(tcn.length!=ascn.length){
			List<Integer> indices = new ArrayList<Integer>();
			for(Map.Entry<String,List<Integer>> entry : nearestProbes.entrySet()){
				List<Integer> val = entry.getValue();
				// Values come from getNearestCGHPerSNPid or getNearestCGHPerSNPPos, whose first
				// element is the nearest probe at or above the SNP when one exists.
				if(val.isEmpty() || val.get(0) >= tcn.length)continue;
				indices.add(val.get(0));
			}
			Collections.sort(indices);
			if(indices.isEmpty())
				return calls;
			try {
				ct_r = FinderUtils.getValueAtIndices(tcn, indices);
			} catch (Exception e) {
				e.printStackTrace();
				return calls;
			}	
		}

		// Only logged; ct_r is indexed later with positions taken from ascn.
		if(ascn.length!=ct_r.size()){
			objLogger.error( "unequal sizes");
		}

		try{
			float[]f = new float[ct_r.size()];

			for(int i = 0; i < ct_r.size();i++){
				f[i] = Math.abs(ct_r.get(i)-(float)Math.floor(ct_r.get(i)));
				if(ct_r.get(i) > 3)
					ct_r.set(i, (float) 3.0);
			}

			List<Float> pCN = CGHUtil.floatArrayToArrayList(f);

			List<Integer> Ia = FinderUtils.findIndices(pCN, 1-minPval ,FinderUtils.CompareCondition.LesserEqualTo);

			// Unlike compute, no passing copy number returns an empty list.
			if(Ia ==  null || Ia.isEmpty()) return calls;

			for(int i =0;i<ascn_used.length;i++){
				if( (ascn_used[i] >= 0 ) & (ascn_used[i] <=1-minPval) ){
					accept.add(i);
				}
			}

			List<Float> ascn_atIa = FinderUtils.getValueAtIndices(ascn_used, Ia);

			List<Integer> HetList = new ArrayList<Integer>();
			List<Integer> NotHetList = new ArrayList<Integer>();

			// NaN calls add to neither list, so both lists stay aligned with each other but are
			// shorter than Ia. Example at tcn 2: ascn 1.0 is heterozygous, while 1.8 and 0.3 are
			// not. An ascn of exactly 0.5 enters both lists.
			for(int i = 0; i < ascn_atIa.size();i++){
				Float ascn_ = ascn_atIa.get(i);
				if(!Float.isNaN(ascn_)){
					// An ascn below 1 - minPval (0.01 by default) counts as not heterozygous.
					if(ascn_ < 1.0 - minPval){
						NotHetList.add(Ia.get(i));
						HetList.add(-1);
					}else{
						if(!(ascn_ >= 0.5 && ascn_ <=(ct_r.get(Ia.get(i))-0.5)) )
							HetList.add(-1);
						else
							HetList.add(Ia.get(i));

						if(!(ascn_ >= 0 && ascn_ <=0.5) && !(ascn_ > (ct_r.get(Ia.get(i))-0.5)) )
							NotHetList.add(-1);
						else
							NotHetList.add(Ia.get(i));

					}
				}
			}

			List<Integer> cH =  FinderUtils.findIndices(NotHetList, 0, FinderUtils.CompareCondition.GreaterEqualTo);
			List<Integer> nA = FinderUtils.findIndices(HetList, 0, FinderUtils.CompareCondition.GreaterEqualTo);

			// The fraction of heterozygous entries among all classified entries.
			float f_hetCalls = ((float)nA.size()/(float)(cH.size()+nA.size()));
			if(f_hetCalls < minHeteroFrac) f_hetCalls = minHeteroFrac;

			List<Boolean> pos = FinderUtils.findLogical(HetList, 0, FinderUtils.CompareCondition.Greater);
			List<Integer> pos_logic = FinderUtils.findIndices(FinderUtils.add(FinderUtils.findLogical(NotHetList,0, FinderUtils.CompareCondition.Greater),pos),	0, FinderUtils.CompareCondition.Greater);

			List<Integer> SegVector = FinderUtils.getIntValueAtIndices(HetList, pos_logic);
			List<Integer> SegVector_cH_nA = FinderUtils.getIntValueAtIndices(NotHetList, pos_logic);

			for(int i =0;i<pos_logic.size();i++){
				if(SegVector.get(i) > 0){
					SegVector.set(i, 1);
				}else{
					SegVector.set(i, 0);
				}

				if(SegVector_cH_nA.get(i) > 0){
					SegVector_cH_nA.set(i, 1);
				}else{
					SegVector_cH_nA.set(i, 0);
				}
			}


			// Running count of heterozygous calls over the combined positions.
			List<Integer> Sum_cH_nA = FinderUtils.cumsumInt(SegVector);

			List<List<Float>> LogMax = new ArrayList<List<Float>>();
			List<List<Integer>> intervals = new ArrayList<List<Integer>>();

			try{
				// Slot 0 of each entry holds the last score above minthresh and slot 1 the best
				// score seen; intervals holds the matching lengths.
				for(int i=0; i <SegVector.size();i++){
					List<Float> LogMax_ = new ArrayList<Float>();
					List<Integer> intervals_ = new ArrayList<Integer>();
					LogMax_.add(0f);LogMax_.add(0f);
					intervals_.add(0);intervals_.add(0);

					LogMax.add(LogMax_);
					intervals.add(intervals_);

					// Scans start at position 0 and at each non-heterozygous call that follows a
					// heterozygous one.
					if((SegVector.get(i) != 0 && i != 0) || (i > 0 && SegVector.get(i-1) == 0))
						continue;

					for(int search = 0; search < SegVector.size() - i;search++){
						if( (i + search) >= SegVector.size()) break;
						if( SegVector.get(i+search) == 1 ) continue;
						// Scores only at the end of a run of non-heterozygous calls or at the end
						// of the list.
						if( (search >= SegVector.size() - i -1 ) ||  SegVector.get(i + search + 1) !=0  ){
							float CN_Length = Sum_cH_nA.get(i + search) - Sum_cH_nA.get(i);
							double P_raw = 0d;
							float logScore = 0f;
							try{
								P_raw = FinderUtils.binomial((int)CN_Length,search,f_hetCalls);
								logScore = -1* (float)Math.log10(P_raw);
							}catch (Exception e) {
								e.printStackTrace();
								// A failed binomial scores -1, which never beats a threshold.
								logScore = -1f;
							}


							if(logScore > minthresh){
								LogMax.get(i).set(0, logScore);
								intervals.get(i).set(0, search);
							}

							float previousBest = LogMax.get(i).get(1);
							if(logScore >= previousBest){
								LogMax.get(i).set(1, logScore);
								intervals.get(i).set(1, search);
							}

							// Past 40 calls, a weak score stops this start.
							if( search > 40 && (logScore < minthresh || logScore < 0.5*previousBest)) break;

						}
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
			}

			float val2 = 0f;

			// suppress weaker candidates contained in a scored interval
			for(int i=0;i<SegVector.size();i++){
				List<Float> LogMax_ = LogMax.get(i);
				List<Integer> intervals_ = intervals.get(i);
				if(LogMax_ == null ||  LogMax_.isEmpty())continue;
				if(intervals_ == null ||  intervals_.isEmpty())continue;

				// A window reaching the list end breaks out of the whole pass, leaving later
				// entries unsuppressed.
				if( LogMax_.get(0) > 0){
					if(i + intervals_.get(0) >= Sum_cH_nA.size()) break;
					for(int j = i+1; j < i + intervals_.get(0);j++){
						LogMax.get(j).set(0, 0f);
					}
				}

				// Weaker starts inside the best window lose slot 1. If any start inside is
				// stronger, this start loses its own slot 1 instead.
				if( LogMax_.get(1) > 0){
					if(i + intervals_.get(1) >= SegVector.size()) break;

					for(int j = i+1; j < i + intervals_.get(1);j++){
						if(LogMax.get(j).get(1) <= LogMax_.get(1)){
							LogMax.get(j).set(1, 0f);
						}
					}
					for(int j = i+1; j < i + intervals_.get(1);j++){
						if(LogMax.get(j).get(1) > LogMax_.get(1)){
							LogMax_.set(1, 0f);
							break;
						}
					}
				}
			}


			List<Integer> currentIntervals = new ArrayList<Integer>();
			for(int i = 0; i < LogMax.size(); i++){
				val2 = LogMax.get(i).get(1);

				if(val2 > minthresh){
					currentIntervals.add(i);	
				}
			}

			for(int i=0; i < currentIntervals.size();i++){
				int index =currentIntervals.get(i);
				// start is a tcn index; stop adds the length counted in calls.
				int start = Ia.get(pos_logic.get(index));
				int stop = start + intervals.get(index).get(1);

				// Intervals shorter than 5 are dropped.
				if( (stop - start) >= 5){

					float score = LogMax.get(index).get(1);

					lohCalls.add(new LOHInterval(chromosome, start, stop, score));
				}
			}


		}catch (Exception e) {
			e.printStackTrace();
		}

		objLogger.debug("calling mosaic LOH");
		Collections.sort(lohCalls);
		for(int i=0;i<lohCalls.size();i++){
			calls.add(lohCalls.get(i));
		}
		return calls;
	}

	public List<Integer> getCGHPerSNPid(List<String> ids, List<String> positions, List<Integer> positions_array, String chromosome) throws Exception{

		List<Integer> regionIndices = new ArrayList<Integer>();

		if(ids.size()!= positions.size()){
			throw new Exception("ids and positions dont match");
		}

		for(int i = 0; i < positions.size() ; i++){

			// Each id is parsed as an integer position; great_index lists positions_array indices
			// holding larger values.
			List<Integer> great_index = FinderUtils.findIndices(positions_array,Integer.parseInt(ids.get(i)), FinderUtils.CompareCondition.Greater); 

			List<Integer> current_indices = null;

			// Needs at least 2 * nProbesperRegion larger entries; otherwise the last 2 *
			// nProbesperRegion entries are used.
			if(great_index != null && great_index.size() != 0 && great_index.size() >= 2 * nProbesperRegion){
				if(great_index.size() <= nProbesperRegion){
					current_indices = positions_array.subList(0,2 * nProbesperRegion);

				}else{
					// Moves to the first larger index of at least 2 * nProbesperRegion so the
					// window start is never negative.
					int offset = 0;
					while(great_index.get(offset) < 2 * nProbesperRegion && offset < great_index.size())
						offset++;

					// Example with nProbesperRegion 5: a first qualifying index of 30 takes
					// entries 20 to 39. The values of positions_array are added, not their
					// indices.
					current_indices = positions_array.subList(great_index.get(offset) - (2 * nProbesperRegion) , great_index.get(offset) + (2 * nProbesperRegion));
				}
			}else{
				current_indices = positions_array.subList(positions_array.size()-2 * nProbesperRegion,positions_array.size());	
			}

			regionIndices.addAll(current_indices);
		}

		return regionIndices;
	}

	public Hashtable<String,List<Integer>> getNearestCGHPerSNPid(List<String> ids, List<String> positions, List<Integer> positions_array, String chromosome) throws Exception{

		if(ids.size()!= positions.size()){
			throw new Exception("ids and positions dont match");
		}

		Hashtable<String,List<Integer>> probes = new Hashtable<String,List<Integer>>();

		for(int i = 0; i < positions.size() ; i++){

			int found =0;

			List<Integer> positions_array_ = positions_array;

			// The map key is the positions entry, while the integer compared is parsed from ids.
			String id_ = positions.get(i);

			int id = Integer.parseInt(ids.get(i));

			// The first index at or above and the last index at or below are the two neighbours
			// when positions_array is ascending.
			List<Integer> great_index = FinderUtils.findIndices(positions_array,id, FinderUtils.CompareCondition.GreaterEqualTo);
			List<Integer> less_index = FinderUtils.findIndices(positions_array,id, FinderUtils.CompareCondition.LesserEqualTo);

			boolean great =false;
			boolean less = false;

			List<Integer> val = new ArrayList<Integer>();
			
			if(great_index!=null && !great_index.isEmpty()){
				great = true;
			}
			
			if(less_index!=null && !less_index.isEmpty()){
				less =true;
			}
			
			// nearest probe above and below the position; empty if none
			if(great)
				val.add(great_index.get(0));
			// The value list holds the index above, then the index below. An exact match adds the
			// same index twice; with no neighbours the list is empty.
			if(less)
				val.add(less_index.get(less_index.size()-1));
			
			probes.put(id_, val);
		}
		return probes;
	}

	public Hashtable<String,List<Integer>> getNearestCGHPerSNPPos(List<Integer> positions, List<String> ids,List<Integer> positions_array, String chromosome) throws Exception{

		if(positions.size()!= ids.size()){
			// A size mismatch returns null here, whereas getNearestCGHPerSNPid throws.
			return null;
		}

		Hashtable<String,List<Integer>> probes = new Hashtable<String,List<Integer>>();

		for(int i = 0; i < ids.size() ; i++){

			int found =0;

			List<Integer> positions_array_ = positions_array;

			String id_ = ids.get(i);

			// Positions arrive as integers and ids serve only as keys, the reverse of
			// getNearestCGHPerSNPid.
			int position = positions.get(i).intValue();

			List<Integer> great_index = FinderUtils.findIndices(positions_array,position, FinderUtils.CompareCondition.GreaterEqualTo);
			List<Integer> less_index = FinderUtils.findIndices(positions_array,position, FinderUtils.CompareCondition.LesserEqualTo);

			boolean great =false;
			boolean less = false;

			List<Integer> val = new ArrayList<Integer>();

			if(great_index!=null && !great_index.isEmpty()){
				great = true;
			}

			if(less_index!=null && !less_index.isEmpty()){
				less =true;
			}

			// nearest probe above the position, otherwise below; empty if none
			if(great)
				val.add(great_index.get(0));
			else if(less)
				val.add(less_index.get(less_index.size()-1));
			
			probes.put(id_, val);
		}
		return probes;
	}


	public List<LOHInterval> mosaicLOH(float[] aCN, float[] tCN, float f_hetero, int chromosome, float minLogP) throws Exception{

		List<LOHInterval> empty = new ArrayList<LOHInterval>();

		if(tCN==null  || tCN.length==0 || aCN==null || aCN.length==0)
			return empty;

		float m = 0.5f;
		float M = 1.5f;

		// Keeps calls with tCN in [0.5, 1.5]; indices maps each kept position back to tCN, and
		// later arrays are indexed by kept position.
		List<Float> identify_balanced = FinderUtils.find(tCN, m, FinderUtils.CompareCondition.GreaterEqualTo, M, FinderUtils.CompareCondition.LesserEqualTo,FinderUtils.JoinCondition.AND );
		List<Integer> indices = FinderUtils.findIndices(tCN, m, FinderUtils.CompareCondition.GreaterEqualTo, M, FinderUtils.CompareCondition.LesserEqualTo,FinderUtils.JoinCondition.AND );

		List<Float> absValue = FinderUtils.abs(FinderUtils.scalarSubtract(identify_balanced,1f));

		// Deviations strictly below the f_hetero * 100 percentile count as balanced, e.g. the 30th
		// percentile for f_hetero 0.3.
		float N_noise = new Percentile().calculatePercentile(absValue, f_hetero*100.0d);
		List<Boolean> balanced = FinderUtils.findLogical(absValue,N_noise,FinderUtils.CompareCondition.Lesser);

		int[] balancedInt = CGHUtil.arrayListToIntArray(balanced);

		// running count of balanced calls
		List<Integer> edge =  FinderUtils.cumsumInt(balancedInt);

		float[] LogMax = new float[edge.size()];
		int[] intervals = new int[edge.size()];

		for(int i =0; i< LogMax.length;i++){

			int stop = i;

			// Scans start at an unbalanced call that is first in the list or follows a balanced
			// call.
			if( (balancedInt[i] !=0) || ( (i>0) && (balancedInt[i-1]==0) )) continue;

			for(int search = 0 ; search < LogMax.length-i-1;search++){

				stop = i + search;

				// Scores only at the last unbalanced call before a balanced one; the final element
				// is never reached.
				if( (balancedInt[stop] == 1) || (search < LogMax.length - i - 1 &&  balancedInt[stop +1] ==0)) continue;

				// Balanced calls in (i, stop].
				float number = edge.get(stop) - edge.get(i);
				double p_val = 0.0;
				float f_call = 0.0f;
				try{
					p_val = FinderUtils.binomial((int)(number),search,f_hetero);
					f_call = -1.0f * (float)Math.log10(p_val);
				}catch (Exception e) {
					// A failed binomial scores -1, which never beats the initial 0.
					f_call = -1.0f;
				}
				
				// Only strictly better scores replace the stored best, so the shortest length wins
				// ties.
				if(f_call > LogMax[i]){
					LogMax[i] = f_call;
					intervals[i] = search;
				}

				// Past 40 calls, a score below minLogP or below half the best so far stops this
				// start.
				if( (f_call < minLogP || f_call < 0.5*LogMax[i]) && search > 40) break;
			}			
		}

		// Within each surviving start's window, weaker starts are zeroed. If any start is
		// stronger, the current one is zeroed. Example: scores 5 at i and 7 at i+2 inside the
		// window clear i.
		for(int i = 0; i < LogMax.length-1;i++){
			if(LogMax[i]  <= 0) continue; // has been eliminated

			List<Integer> previous_intervals = new ArrayList<Integer>();
			List<Integer> previous_nultiple_bests = new ArrayList<Integer>();

			// The window is capped at the last index.
			int end = Math.min(i + intervals[i],LogMax.length-1);

			float currentMax = LogMax[i];

			for(int j=i+1; j < end;j++){

				if(LogMax[j] < currentMax){
					previous_intervals.add(j);
					LogMax[j] = 0.0f;
				}

				if(LogMax[j] > currentMax){
					previous_nultiple_bests.add(j);
				}
			}

			if(!(previous_nultiple_bests.isEmpty())){
				LogMax[i]=0.0f;
			}
		}

		// scores above minLogP
		List<Integer> indexPassing = FinderUtils.findIndices(LogMax, minLogP , FinderUtils.CompareCondition.Greater);

		List<LOHInterval> regions = new ArrayList<LOHInterval>();

		for(int i = 0; i < indexPassing.size(); i++){
			
			// start is a tCN index; stop adds the length counted in kept positions.
			int start = indices.get(indexPassing.get(i));
			int stop = indices.get(indexPassing.get(i))+ intervals[indexPassing.get(i)];
			int chr = chromosome;

			regions.add(new LOHInterval(chr,start,stop,LogMax[indexPassing.get(i)]));
		}

		return regions;
	}
}
