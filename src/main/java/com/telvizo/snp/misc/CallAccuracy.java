/*
 * Computes a genotype call accuracy for a selected microarray by comparing the allele-specific
 * genotypes in its SNP result against a genotype reference. The reference comes from the red or
 * the green sample, chosen by the array's "Polarity" attribute. Each chromosome other than chrX
 * and chrY is walked position by position, and every compared call is counted as an exact match, a
 * reversed-allele match or a mismatch. The accuracy is the share of matches among compared calls,
 * reported only when more than half of all SNP ids were compared; otherwise, and on any missing
 * input, the result is NaN.
 */
package com.telvizo.snp.misc;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.SNPDesign;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class CallAccuracy {
	
	private static Logger objLogger = Logger.getLogger(CallAccuracy.class.getName());

	protected int errorCode = 1001;
	protected int errorType = 0;
	
	public CallAccuracy() {

	}


	/**
	 * calculate callAccuracy for MA
	 * @param arrResult the aberration result, expected to be an ADTypeAberrationResult
	 * @param ma the microarray info
	 * @return the call accuracy, or NaN if it cannot be computed
	 * @throws Exception
	 */
	public float computeCallAccuracy(AberrationResult arrResult, MicroArrayInfo ma) throws Exception{
		
		//variable for call accuracy value
		float callAccuracyValue = Float.NaN;
		Hashtable chrSpecificSNPInterval = null;
		GenotypeReference genotypeReference = null;
		
		IMicroArray objMicroArray = ma.getArray();
		String polarity = objMicroArray.getAttribute("Polarity");
		
		// Unselected arrays return NaN before any reference or SNP result is read.
		if(!ma.isSelected()) return 	callAccuracyValue;
		
		// Polarity "1" uses the reference set in the red sample and "-1" the one in the green
		// sample; any other value, or a missing reference, yields NaN.
		if(polarity.equals("1")){
			if (objMicroArray.isGenotypeReferenceSetInRedSample() ) {
				genotypeReference = objMicroArray.getGenotypeReferenceSetInRedSample();
			} else {
				return callAccuracyValue;
			}
		}else if(polarity.equals("-1")){
			if ( objMicroArray.isGenotypeReferenceSetInGreenSample() ) {
				genotypeReference = objMicroArray.getGenotypeReferenceSetInGreenSample();
			} else {
				return callAccuracyValue;
			}
		}else{
			return callAccuracyValue;
		}
		// totalNNIsgnos counts every SNP id on the processed chromosomes, including ids later
		// skipped, so it serves as the base for the half-coverage threshold below.
		int totalNNIsgnos = 0;
		int totalCorrectCallBothGTGTI = 0;
		int totalCorrectCallBothGTIGT = 0;
		int totalCorrectCallSGT = 0;
			
		SNPResult objSNPResult = null;

		/**The SNP result is carried by the ADType aberration result**/
		objSNPResult = ((ADTypeAberrationResult) arrResult).getSnpResult();

		if (objSNPResult == null) return callAccuracyValue;
		
		try {
			SNPDesign objSNPDesign = ((DesignWrapper)objMicroArray.getDesign()).getSnpDesign();
			chrSpecificSNPInterval = objSNPResult.getSNPIdsPerChrMap();
			String[] chrNames = objSNPDesign.getChrNames();
			for (int indChr = 0; indChr < chrNames.length; indChr++) {
				// A null map ends the loop with all counters at zero, so the threshold test fails
				// and NaN is returned.
				if ( chrSpecificSNPInterval == null ) break;
				
				if ( chrNames[indChr].equals("chrX") || chrNames[indChr].equals("chrY")  ){
					continue;
				}

				ArrayList ascnGT = objSNPResult.get_ASCN_Genotypes(chrNames[indChr]);
				ArrayList curChrSNPIds = (ArrayList) chrSpecificSNPInterval.get(chrNames[indChr]);
				// The reference genotypes and SNP ids are fetched for the same id list; the loop
				// assumes they line up index by index with curChrSNPIds, ascnGT and cn.
				ArrayList gtRefGT = genotypeReference.getData("GENOTYPE",curChrSNPIds);
				ArrayList gtRefSNPId = genotypeReference.getData("SNP_ID",curChrSNPIds);
				float[] cn = objSNPResult.get_ASCN_CN_Autosomes(chrNames[indChr]);
				
				totalNNIsgnos += curChrSNPIds.size();
				
				String calledGenotype = "";

				for (int i=0; i<curChrSNPIds.size();i++) {
					// Positions whose reference SNP id differs from the result's id are not
					// compared and count only in the total.
					if ( !((String )curChrSNPIds.get(i)).equals(gtRefSNPId.get(i)) ) {
						continue;
					}
					calledGenotype = (String ) ascnGT.get(i);
					// Reference no-calls ("NN") and positions with a NaN copy number are also left
					// out of the comparison.
					if ( ((String) gtRefGT.get(i)).equalsIgnoreCase("NN") || new Float(cn[i]).isNaN() ) {
						continue;
					}
					// Case is ignored, so "ab" matches "AB" exactly; a call "AB" against reference
					// "BA" counts as a reversed match.
					if (calledGenotype.equalsIgnoreCase(((String) gtRefGT.get(i)))) {
						totalCorrectCallBothGTGTI++;
					} else if (new StringBuffer(calledGenotype).reverse().toString().equalsIgnoreCase(((String) gtRefGT.get(i)))) {
						totalCorrectCallBothGTIGT++;
					}  else{
						totalCorrectCallSGT++;
					}
				}
			}
			// Example: 100 SNP ids, 60 compared (50 exact, 5 reversed, 5 mismatched): 60 > 50, so
			// accuracy is 55/60 ≈ 0.917; with only 40 compared the value stays NaN.
			if((totalCorrectCallBothGTGTI + totalCorrectCallBothGTIGT + totalCorrectCallSGT) > (totalNNIsgnos*1.0f/2.0f)){
				callAccuracyValue =  (totalCorrectCallBothGTGTI + totalCorrectCallBothGTIGT+totalCorrectCallSGT) != 0
						? (totalCorrectCallBothGTGTI+totalCorrectCallBothGTIGT) * 1.0f / (totalCorrectCallBothGTGTI + totalCorrectCallBothGTIGT + totalCorrectCallSGT)
								: 0;
			}
			objLogger.info(" The Call Accuracy metric for " + genotypeReference.getName() + " is " + callAccuracyValue);
		} catch (CGHException e) {
			objLogger.error(new CGHException(1000,e));
		}catch (IncompleteImportException e) {
			objLogger.error(new CGHException(1000,e));
		}
		
		return callAccuracyValue;
	}

}
