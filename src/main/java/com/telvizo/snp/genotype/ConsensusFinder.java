/*
 * Builds a consensus genotype list for one chromosome across several records by comparing their
 * copy-number calls position by position. The constructor turns a localized level label into one
 * of four rules and keeps the threshold. getConsensusGenotype reads each record's calls and
 * genotypes into maps keyed by record ID, checks that every record has calls, then applies the
 * chosen rule. Positions that pass take a genotype from one record, usually the first, and all
 * other positions get "NN". The result has one entry per call of the first record, or is empty
 * when some record lacks calls.
 */
package com.telvizo.snp.genotype;

import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConsensusFinder {
	
	// ** Obtain a suitable logger.
	private static Logger objLogger = Logger.getLogger(ConsensusFinder.class.getName());

	/**
	 * Holds consensus rule 0 to 3, chosen in the constructor; threshold is the required closeness
	 * to a whole copy number and is applied as 1 - threshold.
	 */
	private int level = 0;
	private float threshold = 0.950f;
	private String sampleName = null;
	private List<Record> results = new ArrayList<Record>();

	public ConsensusFinder(String sampleName,List<Record> results,String level, float threshold) {
		this.sampleName = sampleName;
		// Labels match case-insensitively; any label that matches none of them falls back to rule
		// 0, and a null label throws.
		if(level.equalsIgnoreCase(CGHMessages.getMessage(83222))){
			this.level = 0;
		} else if(level.equalsIgnoreCase(CGHMessages.getMessage(83223))){
			this.level = 1;
		} else if(level.equalsIgnoreCase(CGHMessages.getMessage(83221))){
			this.level = 2;
		} else if(level.equalsIgnoreCase(CGHMessages.getMessage(83224))){
			this.level = 3;
		} else {
			this.level = 0;
		}
		this.threshold = threshold;
		this.results = results;
	}
	
	public List<String> getConsensusGenotype(String chromosome)throws Exception {
		
		// This is the largest allowed distance from the nearest integer; a threshold of 0.95 gives
		// about 0.05.
		float noThreshold = 1 - threshold;
		
		List<float[]> inCallPositions = new ArrayList<float[]>();
		boolean availableInAll = true;
		int commonCount = 0;
		List<String> consensusGenotypeList = new ArrayList<String>();
		List<Integer> consensusIndices = new ArrayList<Integer>();
		
		Map<String, float[]> calledValuesMap = new LinkedHashMap<String, float[]>();
		Map<String, List<String>> valuesMap = new LinkedHashMap<String, List<String>>();
		
		// Records with duplicate IDs overwrite each other in both maps, so each ID keeps the last
		// record's data for every lookup below.
		for (Iterator<Record> iterator = results.iterator(); iterator.hasNext();) {
			Record record = iterator.next();
			calledValuesMap.put(record.getRecordId(), record.get_CN_ForChromosomes(chromosome));
			valuesMap.put(record.getRecordId(), (List<String>) record.get_ASCN_Genotypes(chromosome));
		}

		for (int i = 0; i < results.size(); i++) {
			float[] currCN = calledValuesMap.get(results.get(i).getRecordId());
			
			// Only non-empty calls join inCallPositions, so its index j matches results index j
			// only when every record has calls, which the availableInAll branch requires; length
			// differences are only logged.
			if(currCN!=null && currCN.length!=0){
				inCallPositions.add(currCN);
				if(currCN.length!=inCallPositions.get(0).length){
					objLogger.debug("Curr lenth for sample:"+i+" is " + currCN.length);
				}
			} else {
				commonCount++;
				availableInAll = false;
			}
		}
		
		if(availableInAll){
			float[] tempCall = inCallPositions.get(0);
			// dist holds the distance of each of the first record's calls from its rounded value
			// and is used only by rule 0.
			List dist = FinderUtils.subtractAbs(tempCall, FinderUtils.round(tempCall, true));
			switch(level){
			case 0:
				// positions within the threshold whose rounded calls agree in all samples
				List<Integer> threshMatchIndices = FinderUtils.findIndices(dist, noThreshold, FinderUtils.CompareCondition.LesserEqualTo, true);
				// Example with threshold 0.95: a first call of 2.03 and another of 1.98 both round
				// to 2 and lie within 0.05, so the position passes; another call at 2.40 is 0.40
				// away and fails it.
				for(int i=0;i<threshMatchIndices.size();i++){
					boolean isMatchAvailable = true;
					float currentCall = tempCall[threshMatchIndices.get(i)];
					if(Float.isNaN(currentCall)){
						for (int j = 1; j < inCallPositions.size(); j++) {
							if(!Float.isNaN(inCallPositions.get(j)[threshMatchIndices.get(i)])){
								isMatchAvailable = false;
								break;
							}
						}
					} else {
						for (int j = 1; j < inCallPositions.size(); j++) {
							// Records shorter than the first are not checked at positions past
							// their end, so those positions can still pass.
							if(threshMatchIndices.get(i)<=inCallPositions.get(j).length-1){
								float temp = inCallPositions.get(j)[threshMatchIndices.get(i)];
								if(Float.isNaN(temp)){
									isMatchAvailable = false;
									break;
								}
								float baseCall = inCallPositions.get(j)[threshMatchIndices.get(i)];
								float testCN = baseCall - Math.round(baseCall);
								if(Math.abs(testCN) > noThreshold || Math.round(currentCall)!= Math.round(baseCall)){
									isMatchAvailable = false;
									break;
								}
							}
						}
					}
					if(isMatchAvailable) {
						consensusIndices.add(threshMatchIndices.get(i));
					}
				}
				// Genotypes always come from the first record; if it has no genotype list, the
				// result stays empty.
				List<String> baseList = valuesMap.get(results.get(0).getRecordId());
				if(baseList!=null){
					for (int j = 0; j < tempCall.length; j++) {
						if(consensusIndices.contains(j)) {
							consensusGenotypeList.add(baseList.get(j));
						} else {
							consensusGenotypeList.add("NN");
						}
					}
				}
				// This debug-only pass compares each output value with the first record's genotype
				// at the same index and logs differences other than "NN"; it does not change the
				// result.
				for (int i = 0; i < consensusGenotypeList.size(); i++) {
					String currVal = consensusGenotypeList.get(i);
					boolean found = false; 
					 for (int j = 0; j < inCallPositions.size(); j++) {
						 if(currVal.equals(valuesMap.get(results.get(0).getRecordId()).get(i))){
							 found = true; 
							 break;
						 }
					 }
					 if(!found && !currVal.equals("NN")){
						 objLogger.debug("found mismatch at "+i);
					 }
				}
				
				break;
			case 1:
				// positions whose rounded calls agree in all samples
				List<Integer> sampleIndices = new ArrayList<Integer>();
				// There is no distance threshold: a position passes when all calls round to the
				// same integer, or when all of them are NaN. Each other record must be at least as
				// long as the first, or the index throws. sampleIndex tracks the record farthest
				// from its integer, but the genotype is still taken from the first record.
				for (int i = 0; i < tempCall.length; i++) {
					int sampleIndex = 0;
					float currentCall = tempCall[i];
					float currentNoThresh = Math.abs(currentCall - Math.round(currentCall));
					boolean isMatchAvailable = true;
					if(Float.isNaN(currentCall)){
						for (int j = 1; j < inCallPositions.size(); j++) {
							if(!Float.isNaN(inCallPositions.get(j)[i])){
								isMatchAvailable = false;
								break;
							}
						}
					} else {
						for (int j = 1; j < inCallPositions.size(); j++) {
							float temp = inCallPositions.get(j)[i];
							if(Float.isNaN(temp)){
								isMatchAvailable = false;
								break;
							}
							float baseCall = inCallPositions.get(j)[i];
							if(Math.round(currentCall)!= Math.round(baseCall)){
								isMatchAvailable = false;
								break;
							}
							float baseNoThresh =  Math.abs(baseCall - Math.round(baseCall));
							if(baseNoThresh > currentNoThresh ){
								currentNoThresh = baseNoThresh;
								sampleIndex = j;
							}
						}
					}
					if(isMatchAvailable) {
						consensusIndices.add(i);
						sampleIndices.add(sampleIndex);
					}
				}
				// index walks consensusIndices and sampleIndices together, which works because
				// both were filled in increasing position order.
				int index = 0;
				for (int i = 0; i < tempCall.length; i++) {
					if(consensusIndices.contains(i)){
						int currSampleIndex = sampleIndices.get(index);
						consensusGenotypeList.add(valuesMap.get(results.get(0).getRecordId()).get(consensusIndices.get(index++)));
					} else {
						consensusGenotypeList.add("NN"); // "NN" for mismatch
					}	
				}
				for (int i = 0; i < consensusGenotypeList.size(); i++) {
					String currVal = consensusGenotypeList.get(i);
					boolean found = false; 
					 for (int j = 0; j < inCallPositions.size(); j++) {
						 if(currVal.equals(valuesMap.get(results.get(0).getRecordId()).get(i))){
							 found = true; 
							 break;
						 }
					 }
					 if(!found && !currVal.equals("NN")){
						 objLogger.debug("found mismatch at "+i);
					 }
				}
				break;
			case 2:
				// positions where the other samples' calls within the threshold agree
				sampleIndices = new ArrayList<Integer>();
				// The first record's own call is ignored in both branches. Only other records that
				// are non-NaN and strictly within noThreshold count, and they must all round to
				// the same integer. Example with threshold 0.95: others at 1.02, 3.50 and 0.98
				// keep 1.02 and 0.98, both round to 1, and the position passes. With a single
				// record the list is always empty, so every position gets "NN".
				for (int i = 0; i < tempCall.length; i++) {
					float currentCall = tempCall[i];
					List<Float> inCallList = new ArrayList<Float>();
					List<Integer> inCallIndexList = new ArrayList<Integer>();
					boolean isMatchAvailable = true;
					if(Float.isNaN(currentCall)){
						for (int j = 1; j < inCallPositions.size(); j++) {
							float temp = inCallPositions.get(j)[i];
							if(!Float.isNaN(temp)){
								float baseNoThresh = Math.abs(temp - Math.round(temp)); 
								if(baseNoThresh < noThreshold){
									inCallList.add(temp);
									inCallIndexList.add(j);
								}
							}
							
						}
					} else {
						for (int j = 1; j < inCallPositions.size(); j++) {
							float temp = inCallPositions.get(j)[i];
							if(!Float.isNaN(temp)){
								float baseNoThresh = Math.abs(temp - Math.round(temp)); 
								if(baseNoThresh < noThreshold){
									inCallList.add(temp);
									inCallIndexList.add(j);
								}
							}
						}
					}
					if(inCallList!=null && !inCallList.isEmpty()){
						int prevVal = Math.round(inCallList.get(0));
						for (int j = 1; j < inCallList.size(); j++) {
							if(prevVal!=Math.round(inCallList.get(j))){
								isMatchAvailable = false;
								break;
							}
						}
					} else {
						isMatchAvailable = false;
					}
					if(isMatchAvailable) {
						consensusIndices.add(i);
						// The genotype comes from the first record that qualified; its
						// inCallPositions index equals its results index because every record has
						// calls in this branch.
						sampleIndices.add(inCallIndexList.get(0));
					}
				}
				index = 0;
				for (int i = 0; i < tempCall.length; i++) {
					if(consensusIndices.contains(i)){
						int currSampleIndex = sampleIndices.get(index);
						consensusGenotypeList.add(valuesMap.get(results.get(currSampleIndex).getRecordId()).get(consensusIndices.get(index++)));
					} else {
						consensusGenotypeList.add("NN"); // "NN" for mismatch
					}	
				}
				for (int i = 0; i < consensusGenotypeList.size(); i++) {
					String currVal = consensusGenotypeList.get(i);
					boolean found = false; 
					 for (int j = 0; j < inCallPositions.size(); j++) {
						 if(currVal.equals(valuesMap.get(results.get(0).getRecordId()).get(i))){
							 found = true; 
							 break;
						 }
					 }
					 if(!found && !currVal.equals("NN")){
						 objLogger.debug("found mismatch at "+i);
					 }
				}
				break;
			case 3:
				// positions where the other samples' non-NaN calls agree
				sampleIndices = new ArrayList<Integer>();
				// There is no distance threshold. If the first call is NaN, only the first non-NaN
				// other record is collected, so that single value passes on its own. Otherwise a
				// NaN in any other record fails the position, while the remaining calls must still
				// round alike. The first record's call is not compared, and the genotype is taken
				// from the first record.
				for (int i = 0; i < tempCall.length; i++) {
					int sampleIndex = 0;
					float currentCall = tempCall[i];
					List<Float> inCallList = new ArrayList<Float>();
					List<Integer> inCallIndexList = new ArrayList<Integer>();
					boolean isMatchAvailable = true;
					float currentNoThresh = Math.abs(currentCall - Math.round(currentCall));
					if(Float.isNaN(currentCall)){
						for (int j = 1; j < inCallPositions.size(); j++) {
							if(!Float.isNaN(inCallPositions.get(j)[i])){
								float temp = inCallPositions.get(j)[i];
								if(!Float.isNaN(temp)){
									inCallList.add(temp);
									inCallIndexList.add(j);
									break;
								}
							}
						}
					} else {
						for (int j = 1; j < inCallPositions.size(); j++) {
							float temp = inCallPositions.get(j)[i];
							if(Float.isNaN(temp)){
								isMatchAvailable = false;
							} else {
								inCallList.add(temp);
								inCallIndexList.add(j);
							}
						}
					}
					if(inCallList!=null && !inCallList.isEmpty()){
						int prevVal = Math.round(inCallList.get(0));
						for (int j = 1; j < inCallList.size(); j++) {
							if(prevVal!=Math.round(inCallList.get(j))){
								isMatchAvailable = false;
								break;
							}
						}
					} else {
						isMatchAvailable = false;
					}
					if(isMatchAvailable) {
						consensusIndices.add(i);
						sampleIndices.add(sampleIndex);
					}
				}
				index = 0;
				for (int i = 0; i < tempCall.length; i++) {
					if(consensusIndices.contains(i)){
						int currSampleIndex = sampleIndices.get(index);
						consensusGenotypeList.add(valuesMap.get(results.get(0).getRecordId()).get(consensusIndices.get(index++)));
					} else {
						consensusGenotypeList.add("NN"); // "NN" for mismatch
					}	
				}
				for (int i = 0; i < consensusGenotypeList.size(); i++) {
					String currVal = consensusGenotypeList.get(i);
					boolean found = false; 
					 for (int j = 0; j < inCallPositions.size(); j++) {
						 if(currVal.equals(valuesMap.get(results.get(0).getRecordId()).get(i))){
							 found = true; 
							 break;
						 }
					 }
					 if(!found && !currVal.equals("NN")){
						 objLogger.debug("found mismatch at "+i);
					 }
				}
				break;
			}
		} else {
			// Missing calls throw only when some but not all records lack them and the chromosome
			// is not chrY (compared case-insensitively); otherwise the empty list is returned.
			if(!chromosome.equalsIgnoreCase("chrY") && commonCount!=0 && commonCount!=results.size()){
				throw new Exception(commonCount + " arrays did not call snpCN  for "+chromosome);
			}
		}
		
		return consensusGenotypeList;
	}
	
	

}
