/*
 * Static helpers for SNP copy-number analysis. They turn score matrices into one value per row and
 * filter those values by how close they are to a whole number. They cut flat signal arrays into
 * per-chromosome or per-region pieces, drop repeated non-unique probes, and run a ploidy
 * copy-number assigner over the autosomes. They also decide whether an SNP result must be
 * recomputed by comparing its version stamps and experimental condition with values held in the
 * WorkSpace singleton. checkSNPResult calls recumputeSNPAnalysis, which calls
 * checkExperimentCondition; that call briefly sets the static flags and currentSettings on this
 * class and then resets them.
 */
package com.telvizo.snp.misc;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.AberrationResults;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.Experiment;
import com.telvizo.cgh.dal.entity.ExperimentalConditionCGH;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.NonUniqueProbes;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.util.MathUtil;
import com.telvizo.math.MathUtils;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.reassign.PeakChangedInfo;
import com.telvizo.snp.smoothing.workflow.NaNRemoveRefill;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * All members are static. Shared state lives in the static fields below and in WorkSpace keys, so
 * callers in different places see each other's changes.
 */
public class SNPUtil {

    /**
     * These three flags default to true. checkExperimentCondition overwrites them with its
     * arguments only for the length of one comparison, then sets them back to true.
     */
    public static boolean checkLOHCondition = true;
    public static boolean checkArrayStatusCondition = true;
    public static boolean checkLOHFilter = true;
    /**
     * Comparison target for checkExperimentCondition. When it is null, that method loads the
     * workspace condition into it, and it always resets it to null afterwards.
     */
    public static ExperimentalConditionCGH currentSettings = null;
    private static Logger objLogger = Logger.getLogger(SNPUtil.class.getName());
    /**
     * Read from SNPConfig once, when the class is initialised, so changing the configuration later
     * has no effect on these LOH constants.
     */
    public static final double LOH_DEFAULT_VALUE = SNPConfig.getProperty("LOH.THRESHOLD_DEFAULT_VALUE", 6.0);
    public static final double LOH_DEFAULT_MIN_VALUE = SNPConfig.getProperty("LOH.THRESHOLD_MIN_VALUE", 0.1);
    public static final double LOH_DEFAULT_MAX_VALUE = SNPConfig.getProperty("LOH.THRESHOLD_MAX_VALUE", 50);
    /**
     * The ASCN constants are also fixed at class initialisation, in the same way as the LOH group
     * above.
     */
    public static final double ASCN_DEFAULT_VALUE = SNPConfig.getProperty("ASCN.THRESHOLD_DEFAULT_VALUE", 0.0);
    public static final double ASCN_DEFAULT_MIN_VALUE = SNPConfig.getProperty("ASCN.THRESHOLD_MIN_VALUE", 0.0);
    public static final double ASCN_DEFAULT_MAX_VALUE = SNPConfig.getProperty("ASCN.THRESHOLD_MAX_VALUE", 1.0);


    /**
     * Gives one value per row: the maximum over the whole row, as computed by MathUtils.getMax.
     * The output has the same length as the input.
     */
    public static float[] findMaxValue(float[][] snpResult) {
        float[] result = new float[snpResult.length];
        for (int i = 0; i < snpResult.length; i++) {
            result[i] = MathUtils.getMax(snpResult[i]);
        }
        return result;
    }

        /**
         * Gives the same result as the one-argument overload. Each row is reduced to its maximum
         * by MathUtils.getMax, and the output has the same length as snpResult.
         */
        public static float[] findMaxValue(float[][] snpResult, float[] endpoint) {

        float[] result = new float[snpResult.length];
        for (int i = 0; i < snpResult.length; i++) {
            result[i] = MathUtils.getMax(snpResult[i]);

        }
        return result;
    }

     /**
      * Copies the second-to-last column of each of the first i rows. Rows from i onward stay 0.
      * For example, i = 2 with three rows gives [r0[n-2], r1[n-2], 0]. An i larger than the row
      * count throws ArrayIndexOutOfBoundsException.
      */
     public static float[] findMaxValue(float[][] snpResult, int i) {
         float[] result = new float[snpResult.length];
        for (int j = 0; j < i; j++) {
           
            result[j] = snpResult[j][snpResult[j].length-2];

        }
        return result;
    }

    /**
     * Builds a fresh result whose id is "SNP#" plus resultId, bound to the array and its design. A
     * null genotype reference leaves the reference id null. The actual ASCN version is set to the
     * current one, and the current version is assigned first if it is still -1.
     */
    public static SNPResult createNewSNPResult(String resultId, IMicroArray array, GenotypeReference genotypeReference) {
        SNPResult snpResult = new SNPResult("SNP#" + resultId);
        snpResult.setArrayID(array.getId());
        snpResult.setDesignId(array.getDesignIdentifier());
        snpResult.setGenotypeReferenceId(genotypeReference == null ? null : genotypeReference.getId());
        snpResult.setCombinedArray(false);
        boolean isLOHEnabled = false;
        // LOH versions are stamped only when this workspace entry is Boolean true. A missing entry
        // or false leaves the LOH fields untouched.
        Object object = WorkSpace.getInstance().get(30590);
        if( object != null && ((Boolean)object).booleanValue()  == true){
            isLOHEnabled = true;
        }
        // -1 marks a version that has not been assigned. It is filled before being copied into the
        // actual version, so the actual version is never set to -1 here.
        if(snpResult.getCurrentASCNVersion() == -1) {
            snpResult.setCurrentASCNVersion();
        }
        snpResult.setActualASCNVersion(snpResult.getCurrentASCNVersion());
        if( isLOHEnabled){
            if(snpResult.getCurrentLOHVersion() == -1){
                snpResult.setCurrentLOHVersion();
            }
            snpResult.setActualLOHVersion(snpResult.getCurrentLOHVersion());
        }
        return snpResult;
    }

    /**
     * Returns, for each row, the column index of the first occurrence of the row maximum. The last
     * column is left out. If findIndices gives nothing, the index is 0.
     */
    private static int[] findMaxIndex(float[][] snpResult) {
        int[] result = new int[snpResult.length];
        for (int i = 0; i < snpResult.length; i++)
        {
            // the last column is left out of the search
            float[] copComponent = new float[snpResult[i].length - 1];
            // The copy has length n-1, so the search and the max see columns 0 to n-2 only.
            System.arraycopy(snpResult[i], 0, copComponent, 0, copComponent.length);
            float max = MathUtils.getMax(copComponent);
            
            

            // Equal matching against max, then taking element 0, means ties go to the lowest
            // column.
            List findIndexList = FinderUtils.findIndices(copComponent, max, FinderUtils.CompareCondition.Equal);
            

            // If no index matches, the row falls back to column 0 rather than leaving a gap.
            if (findIndexList != null && findIndexList.size() > 0) {
                result[i] = (Integer) findIndexList.get(0);
            } else {
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * Weighted mean of the column index over columns 0 to n-3. NaN and negative scores are
     * skipped, and the last two columns are kept out of the sums. For example, the row [0,1,3,x,y]
     * gives nume = 1·1 + 2·3 = 7 and deno = 4, so the result is 1.75. The value argument is not
     * read.
     */
    public static float[] findExpectationValue(float[][] snpResult,float[] value)
    {
        float[] results = new float[snpResult.length];
        for (int i = 0; i < snpResult.length; i++) {
            float nume=0;
            float deno=0;
            for (int j = 0; j < snpResult[i].length-2;j++)
            {
                // A NaN or negative score adds nothing to either sum, so a row made only of such
                // scores ends with deno == 0.
                if(Float.isNaN(snpResult[i][j]) || snpResult[i][j]<0 ) continue;
                // (j+1)·p − p is just j·p, so column j carries weight j, starting from 0.
                nume+=(j+1)*snpResult[i][j]-snpResult[i][j];
                deno+=snpResult[i][j];
            }
            // If nothing was added to deno, the row is given 2.
            if(deno==0)
            {
                results[i]=2;
            }
            else {
                // A zero numerator means all weight sits in column 0. In that case the result
                // comes from the two trailing columns instead. For example, [1,0,0,3,0.5] gives
                // 3·0.5 = 1.5.
                if (nume != 0) {
                    results[i] = Math.max(0, Math.abs(nume) / Math.abs(deno));
                }
                else {
                    // -1 in either trailing column falls back to 2 instead of forming the product.
                    if (snpResult[i][snpResult[i].length-2] == -1 || snpResult[i][snpResult[i].length-1] == -1) {
                        results[i] = 2;
                    }
                    else {
                        results[i] = Math.max(0, snpResult[i][snpResult[i].length-2] * snpResult[i][snpResult[i].length-1]);
                    }
                }
            }
        }
        return results;
    }
 		
	/**
	 * Same weighted mean as findExpectationValue, but NaN scores are not skipped, so one NaN in a
	 * row makes that row NaN. Negative scores are summed as they are. The length argument is not
	 * read.
	 */
	public static float[] findExpectationValue_snp(float[][] snpResult,int length) {
        float[] results = new float[snpResult.length];
		float nume, deno;
        for (int i = 0; i < snpResult.length; i++) {
            nume = 0;
            deno = 0;
            for (int j = 0; j < snpResult[i].length-2; j++) {
                nume += (j + 1) * snpResult[i][j] - snpResult[i][j];
                deno += snpResult[i][j];
			}

            // NaN in either sum, which comes from any NaN score in columns 0 to n-3, gives a NaN
            // result.
            if ((Float.isNaN(deno)) || (Float.isNaN(nume))) {

                results[i] = Float.NaN;
			}
			else
			{
                // A deno within 1e-9 of 1 takes this branch, and nume is then used without
                // dividing.
                if (Math.abs(deno - 1) < .000000001) {
                    results[i] = Math.max(0, nume);
				}
				else
				{
                    // deno below 1e-8, including zero and negative sums, gives NaN for the row.
                    if ((deno) < .00000001) {
                        results[i] = 1;
                        results[i] = Float.NaN;
					}
					else
					{
                        // General case, clamped at 0. For example, [0,1,3,x,y] gives 7/4 = 1.75.
                        results[i] = Math.max(0, nume / deno);
					}
					
				}
			}

		}
        return results;
	}

    /**
     * Like findExpectationValue_snp, with guards added. An empty input returns an empty array. An
     * exception inside a row is swallowed, and that row keeps its default 0.
     */
    public static float[] findExpectationValue_cut(float[][] snpResult,int length) {
        if (snpResult.length ==0)
        {
            return new float[0];
        }
        else
        {
            float[] result = new float[snpResult.length];
            float nume, deno;
            for (int i = 0; i < snpResult.length; i++) {

                try
                {

                    nume = 0; //numerator in exp value formula
                    deno = 0; //denominator in exp value formula
                    // A null or empty row ends the whole call with an empty array, which throws
                    // away the rows already computed.
                    if(snpResult[i] == null || snpResult[i].length == 0) return new float[0];
                    for (int j = 0; j < snpResult[i].length - 2; j++) {
                        
                        nume += (j + 1) * snpResult[i][j] - snpResult[i][j];
                        deno += snpResult[i][j];

                    }

                    if ((Float.isNaN(deno)) || (Float.isNaN(nume))) {

                        result[i] = Float.NaN;
                    } else {

                        // deno == 0 ends as NaN, because the second assignment overrides the 2.
                        if(deno == 0) //null call
                    {
                        result[i] = 2;
                        result[i] =Float.NaN;
                    }
                    else {
                        double b = deno - 1;
                        // Sums within 1e-9 of 1 use nume unchanged. For example, [0,0.5,0.5,x,y]
                        // has deno exactly 1 and gives 0.5 + 1.0 = 1.5.
                        if (Math.abs(b) < .000000001) { //hemizygous
                            result[i] = Math.max(0, nume);


                        } else {
                            // Sums below 1e-9 that are not near 1, such as negative totals, give
                            // NaN.
                            if (deno < .000000001) {
                                result[i] = Float.NaN;



                            } else { //CNV regions and normal regions
                                result[i] = Math.max(0, nume / deno);

                            }

                        }

                    }
                    }
                }
                catch(Exception e)
                {

                }

            }
            return result;
        }
    }

    /**
     * Looks only at columns 0 and 1. It picks the larger one, with ties going to column 0, and
     * needs that score to be at least 0.9. Column 0 winning gives 1 − score; column 1 winning
     * gives its score. For example, [0.95,0.02] gives 0.05 and [0.3,0.92] gives 0.92. A row that
     * throws keeps 0. The length argument is not read.
     */
    public static float[] findcut_ExpectationValue(float[][] snpResult,int length)
{
if (snpResult.length == 0)
        return new float[0];
    else {
        float[] results = new float[snpResult.length];
        for (int i = 0; i < snpResult.length; i++) {
            try {
                boolean findNan=true;
                float maxScore=(float)-10;
                int maxRank=-10;
                // A NaN in either of the two columns stops the scan and forces NaN for the row.
                for (int j = 0; j < 2; j++)
                {
                    if (Float.isNaN(snpResult[i][j])){
                        findNan=false;
                        break;}
                    if (snpResult[i][j]>maxScore)
                    {maxScore=snpResult[i][j];
                    maxRank=j;}
                }
                // maxRank stays -10 only when neither score beats -10, so this also catches both
                // scores being very negative.
                if (!findNan||maxScore<0|| maxRank<0)
                    results[i] = Float.NaN;
                    //cutoff score 0.9
                else if (maxScore<0.9)
                {
                    results[i] = Float.NaN;
                }
                else
                {
                    // Rank 0 gives the complement 1 − score. Any other rank gives rank·score.
                    if(maxRank==0)
                    {
                        results[i] =1-maxScore;
                    }else
                    {results[i] =maxRank*maxScore;}
                    if (Math.abs(results[i]-Math.round(results[i]))>0.9999)
                        results[i]= Float.NaN;
                }
            } catch (Exception nulExp) {
            }
        }
        return results;
    }


}

    /**
     * Returns a new matrix. Each score in columns 0 to n-3 is kept if it is non-negative and
     * within 1−t of the nearest integer; otherwise it is replaced by 2. The last two columns of
     * each new row stay 0. scores itself is not changed.
     */
    public static float[][] filterScores (float[][] scores, Double t)
    {
        float[][] newscores = new float[scores.length][];
        for (int i = 0; i < scores.length; i++) {

            newscores[i] = new float[scores[i].length];
            for (int j = 0; j < newscores[i].length-2; j++) {
                // For example, with t = 0.8 the limit is 0.2: 1.15 is kept (distance 0.15) and 1.3
                // becomes 2 (distance 0.3). Math.round rounds halves up, so 2.5 is measured
                // against 3.
                if(Math.abs(scores[i][j]-Math.round(scores[i][j]))<=1-t && scores[i][j]>=0) newscores[i][j]=scores[i][j];
                else newscores[i][j]=2;
            }

        }
        return newscores;
    }
    /**
     * Returns three arrays. Row 0 is the unclamped weighted mean j·p/Σp over columns 0 to n-3. Row
     * 1 is the last column index holding the row's largest positive value. Row 2 is a single
     * value: the largest entry of row 0. The rf and length arguments are not read.
     */
    public static float[][] findExpectationValue_poly(float[] rf,float[][] snpResult,int length) {

        float nume=0, deno=0;
        float[][] results = new float[3][snpResult.length];
        float[] results_peakmax= new float[snpResult.length];
        float[] results_disp= new float[snpResult.length];
        
        
        for (int i = 0; i < snpResult.length; i++) {
            try
            {
            // The peak search runs over the whole row, including the last two columns, unlike the
            // sums below.
            List<Float> positives=FinderUtils.find(snpResult[i],0, FinderUtils.CompareCondition.Greater);

            float max=FinderUtils.max_Float(positives);
            if(max>0)
            {
                  // Taking the last matching index means ties go to the highest column.
                  List maxIndices= FinderUtils.findIndices(snpResult[i],  max, FinderUtils.CompareCondition.Equal);
                results_peakmax[i]= (Integer) maxIndices.get(maxIndices.size()-1);
            } else
            {
                results_peakmax[i]=Float.NaN;
            }
            nume=0;
            deno=0;
            // Unlike the _cut variant there is no clamp at 0, so negative scores can drive the
            // mean below zero.
            for (int j = 0; j < snpResult[i].length-2; j++) {

                { nume += (j + 1) * snpResult[i][j] - snpResult[i][j];
                deno += snpResult[i][j];}
                
            }
            // A zero or NaN sum marks the row NaN and skips the division.
            if(deno==0 || Float.isNaN(deno))
            {
                results_disp[i]=Float.NaN;
            }
            else {

                results_disp[i] = (nume / deno);




            }
            }
            catch(Exception e)
            {
                // Any failure in a row, such as an empty index list, sets both outputs of that row
                // to NaN.
                results_disp[i]=Float.NaN;
                results_peakmax[i]=Float.NaN;
            }

        }
        // The rows allocated by new float[3][n] are replaced here. results[2] ends up holding one
        // element.
        results[0]=results_disp;
        results[1]=results_peakmax;
        float[] maxDisp=new float[1];
        maxDisp[0]=FinderUtils.max(results[0]);
        results[2]=maxDisp;
        return results;
    }

    /**
     * Combines the _cut expectation values, the second-to-last column of the first `length` rows,
     * and the largest expectation value.
     */
    public static float[][] findExpectationValue_doublycut(float[][] snpResult,int length) {

        float[][] results = new float[3][snpResult.length];
        // An empty or null row inside snpResult makes this an empty array; see
        // findExpectationValue_cut.
        results[0]=findExpectationValue_cut(snpResult,length);
        // This calls the int overload, so length decides how many rows get their second-to-last
        // column copied. Rows past length stay 0.
        results[1]=findMaxValue(snpResult,length);
        try
        {float[] maxValue=new float[1];maxValue[0]=FinderUtils.max(results[0]);results[2]=maxValue;}
        catch(Exception e)
        {results[2]=new float[0];}

        return results;
    }

    /**
     * Cuts the flat array at each chromosome's start index from the design. Replicated or plain
     * start indices are used depending on isReplicate. Each piece is keyed by chromosome name. An
     * exception is printed and the map built so far, possibly empty, is returned.
     */
    public static HashMap<String, float[]> breakDataChrWise(Design chip, float[] data,boolean isReplicate)throws  Exception
    {
        HashMap<String, float[]> datachr = new HashMap<String, float[]>();
        try
        {
            String[] chrs=chip.getChrNames();
            int[] startIndex=new int[chrs.length];
            // startIndex[i] lines up with chrs[i], so split1DTo2D's i-th piece is stored under the
            // same name.
            for (int i = 0 ; i < chrs.length ; i++)
            {
                if (isReplicate)
                    startIndex[i] = chip.getReplicatedStartIndexForChr(chrs[i]);
                else
                    startIndex[i] = chip.getStartIndexForChr(chrs[i]);
            }
            float[][] dataarray=CGHUtil.split1DTo2D(data,startIndex);
            for (int i = 0 ; i < chrs.length ; i++)
            {
                datachr.put(chrs[i], dataarray[i]);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return  datachr;
    }
    /**
     * Slices val one after another, giving each map entry as many values as that entry states. The
     * slices follow the map's own iteration order. If val runs out, arraycopy throws, and the
     * entries stored so far are returned.
     */
    public static HashMap<String,float[]> doublycutSignalsPerChr(HashMap<String,Integer> regions,float[] val) throws  Exception
    {
        HashMap<String,float[]> regionSignals=new HashMap<String, float[]>();
        try
        {
            Iterator<Map.Entry<String, Integer>> it=regions.entrySet().iterator();
            int i=0;
            while(it.hasNext())
            {Map.Entry<String,Integer> entry=it.next();
                float[] temp=new float[entry.getValue()];
                // i is the running offset. For example, sizes 3 then 4 take val[0..3) and then
                // val[3..7).
                System.arraycopy(val, i, temp, 0, temp.length);
                i+=temp.length;
                regionSignals.put(entry.getKey(),temp);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return regionSignals;
    }
     /**
      * regions.get(i) is the size of the slice stored under regionsID.get(i). Slices are clipped
      * to val's end. For example, sizes [3,4] with val.length 5 give 3 values and then 2. Any
      * region starting past the end gets an empty array.
      */
     public static HashMap<String,float[]> doublycutSignalsPerChr(List<Integer> regions,float[] val,List<String> regionsID) throws  Exception
    {
            HashMap<String,float[]> regionSignals=new HashMap<String, float[]>();
            try
            {
            int count=0;
            for (int i = 0; i < regions.size(); i++) {
               
                int size=regions.get(i);
                int from=count;
                // The clip keeps to−from non-negative and inside val, so later regions shrink
                // instead of throwing.
                int to=Math.min(count+size,val.length);
                float[] temp=new float[to-from];
                if(val.length>=count+temp.length)    System.arraycopy(val, count,temp,0,temp.length);
                count=to;
                regionSignals.put(regionsID.get(i),temp);
            }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return regionSignals;

    }

    /**
     * Returns a copy in which negative or NaN values, and values farther than 1 − threshold from
     * the nearest integer, become NaN. The input array is not changed.
     */
    public static float[] applyThreshold(float[] computedCalls){
        // The threshold is read as a Double from the workspace on every call. A missing entry
        // throws NullPointerException while unboxing.
        double threshold = ((Double) WorkSpace.getInstance().get(30588)).doubleValue();
        float[] currentComputedCalls = new float[computedCalls.length];
        System.arraycopy(computedCalls, 0, currentComputedCalls, 0, currentComputedCalls.length);
        for (int i = 0; i < computedCalls.length; i++) {
            if (computedCalls[i] < 0 || Float.isNaN(computedCalls[i])) {
                currentComputedCalls[i] = Float.NaN;
                continue;
            }
            // For example, with threshold 0.9 the allowed distance is 0.1: 2.05 is kept and 2.3
            // becomes NaN.
            if (Math.abs(computedCalls[i] - Math.round(computedCalls[i])) > 1 - threshold) {
                currentComputedCalls[i] = Float.NaN;
            }
        }
        return currentComputedCalls;
    }


    /**
     * Either reuses the given result after a version and condition check, or builds a new one. A
     * reused result that needs no recomputation gives null. The decision is also recorded in
     * snpArraysUpdated under the array id. Every result that is returned has the aberration
     * result's microarray attached.
     */
    public static SNPResult checkSNPResult(SNPResult snpResult, AberrationResult aberrationResult,GenotypeReference genotypeReference, HashMap<String, Boolean> snpArraysUpdated, IMicroArray array) {
        boolean recomputeSNPAnalysis;
        WorkSpace workSpace = WorkSpace.getInstance();
        Experiment selectedExperiment = workSpace.getSelectedExperiment();
        if (snpResult != null)
        {
            objLogger.debug("snpResult.getResultId() = "+snpResult.getResultId());
            objLogger.debug("result.getResultId() = "+aberrationResult.getResultId());
            // A result belongs to this aberration result when its id ends with the aberration
            // result id, because new ids are formed as "SNP#" plus that id.
            if((snpResult.getResultId()).endsWith(aberrationResult.getResultId()))
            {
                // The reference id is taken before it is overwritten on the next lines, so the
                // earlier value can still be passed on.
                String genotypeReferenceIdBefore = snpResult.getGenotypeReferenceId();
                // The current versions are bumped before the comparison. recumputeSNPAnalysis may
                // then set them back to the actual versions.
                snpResult.setCurrentASCNVersion();
                snpResult.setGenotypeReferenceId(genotypeReference == null ? null : genotypeReference.getId());
                Object object = workSpace.get(30590);
                if( object != null && ((Boolean)object).booleanValue()  == true){
                    snpResult.setCurrentLOHVersion();
                }

                // checkArrayStatusCondition is passed as false, so a result whose actual ASCN
                // version is set gets its current version restored and is not recomputed.
                recomputeSNPAnalysis = SNPUtil.recumputeSNPAnalysis(selectedExperiment,snpResult,false, ((object == null || ((Boolean)object).booleanValue()  == false) ? false : true), genotypeReferenceIdBefore);
                snpArraysUpdated.put(array.getId() , recomputeSNPAnalysis);
                // null tells the caller the stored result is still valid and needs no new
                // analysis.
                if(!recomputeSNPAnalysis){
                    return null;
                }
            }
        }
        // Reached when there was no result, or the stored one belongs to a different aberration
        // result. A matching result that must be recomputed skips this block and is returned with
        // its bumped versions.
        if ((snpResult == null) || !((snpResult.getResultId()).endsWith(aberrationResult.getResultId())))
        {
            snpResult = new SNPResult("SNP#" + aberrationResult.getResultId());
            snpResult.setArrayID(array.getId());
            snpResult.setDesignId(array.getDesignIdentifier());
            if(genotypeReference != null){
                snpResult.setGenotypeReferenceId(genotypeReference.getId());
            }
            snpResult.setCombinedArray(aberrationResult.isCombinedArray());
            // The selected result is looked up within the current application context, which is
            // stored as an Integer in the workspace.
            Integer applicationContext = (Integer)workSpace.get(21185);
            String curResultId = selectedExperiment.getExperimentResultList().getSelectedResultInContext(CGHUtil.getApplicationContextName(applicationContext));
            if (curResultId != null)
            {
                ExperimentalConditionCGH tmp = (ExperimentalConditionCGH) selectedExperiment.getExperimentResultList().getExperimentalCondition(curResultId);
                boolean isLOHEnabled = false;
                Object object = workSpace.get(30590);
                if( object != null && ((Boolean)object).booleanValue()  == true){
                    isLOHEnabled = true;
                }
                // The new result is stamped with actual versions only when the stored condition of
                // the selected result equals the current workspace condition.
                boolean status = SNPUtil.checkExperimentCondition(tmp,isLOHEnabled, false , false);
                if(status){
                    if(snpResult.getCurrentASCNVersion() == -1) {
                        snpResult.setCurrentASCNVersion();
                    }
                    snpResult.setActualASCNVersion(snpResult.getCurrentASCNVersion());
                    if( isLOHEnabled){
                        if(snpResult.getCurrentLOHVersion() == -1){
                            snpResult.setCurrentLOHVersion();
                        }
                        snpResult.setActualLOHVersion(snpResult.getCurrentLOHVersion());
                    }
                }
            }
        }
        // This runs for both the reused result and the newly created one.
        snpResult.setMicroArray(aberrationResult.getMicroArray());
        return snpResult;
    }

    /**
     * Returns true, meaning the analysis should be recomputed, unless every check below passes and
     * a stored actual ASCN or LOH version is restored. Any exception is logged, and the method
     * then returns the value reached so far.
     */
    public static boolean recumputeSNPAnalysis(Experiment selectedExperiment , SNPResult snpResult, boolean checkArrayStatusCondition,boolean checkLOHCondition, String genotypeReferenceIdBefore){
        objLogger.debug(CGHUtil.getDebugMsg(1130,"recumputeSNPAnalysis"));
        boolean calculate = true;
        WorkSpace workSpace = WorkSpace.getInstance();
        try{
            Integer applicationContext = (Integer)workSpace.get(21185);
            //check for experiment result exists or not
            String curResultId = selectedExperiment.getExperimentResultList().getSelectedResultInContext(CGHUtil.getApplicationContextName(applicationContext));
            // With no selected result there is nothing to compare against, so the answer is
            // recompute.
            if (curResultId == null) {
                    return calculate;
            }
            ExperimentalConditionCGH experimentalCondition = null;
            // With no UI dialog the stored condition of the selected result is used; otherwise the
            // condition being edited in the workspace is used.
            if ((CGHUtil.getCytoUIDialog() == null)) {
                //for command line
                experimentalCondition = (ExperimentalConditionCGH) selectedExperiment.getExperimentResultList().getExperimentalCondition(curResultId);
            } else {
                //setup dialog
                experimentalCondition = (ExperimentalConditionCGH) workSpace.getExperimentalCondition();
            }
            // If this workspace entry holds no value, unboxing in the test below throws, and the
            // catch gives true.
            Boolean ASCNManualOptionInSetup = ((Boolean)workSpace.get(30589))  ;
            if( (   (experimentalCondition == null)
                    || (experimentalCondition.getAscnManuallyReassignFlag()) ||
                    (ASCNManualOptionInSetup)))  {
                return calculate;
            }
            IMicroArray microArray = snpResult.getMicroArray();
            // A result without an attached microarray is resolved through its array id. A null id
            // is logged and gives recompute.
            if(microArray == null){
                String arrayId = snpResult.getArrayID();
                if(arrayId == null){
                    objLogger.error("Array ID in snp result is null");
                    return calculate;
                }
                microArray = workSpace.getMicroArrays().getMicroArrayByID(arrayId);
            }


            String genoTypeRefNameForArray = microArray.getGenotypeReferenceName();
            // An array with no genotype reference name is always recomputed.
            if (genoTypeRefNameForArray == null)
                return calculate;

            String genoTypeRefIdBefore = snpResult.getActualGenotypeReferenceId();
            // The reference id that belongs to the array's reference name must match the id the
            // result was computed with; otherwise the result is recomputed.
            if(!(CGHUtil.getGenotypesReferenceIdForName(genoTypeRefNameForArray)).equals(genoTypeRefIdBefore))
                return calculate;

            boolean expCondStatus = SNPUtil.checkExperimentCondition(experimentalCondition,(checkLOHCondition), false,false);

            Object objSNPResultIds = WorkSpace.getInstance().get(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO);

            // Each entry in the peak-change list is a PeakChangedInfo. The first entry whose id
            // matches this result decides: if it reports a change, the conditions count as
            // different.
            if(objSNPResultIds != null){
                for (Iterator itrSNPResltIds = ((ArrayList)objSNPResultIds).iterator();  itrSNPResltIds.hasNext();){
                    PeakChangedInfo info =  (PeakChangedInfo)itrSNPResltIds.next();
                    if(info.getSnpResultId().equals(snpResult.getResultId())){
                        if(info.isChange()){
                            expCondStatus = false;
                        }
                        break;
                    }
                }
            }
            // Only here can calculate become false, and only when a stored actual version exists
            // and is copied back into the current version.
            if (expCondStatus) {
                // If the actual ASCN version is -1, it is filled from the current version and
                // calculate stays true. Any other value restores the current version and turns
                // recomputation off.
                if (!checkArrayStatusCondition) {
                    int actualSnpVersion = snpResult.getActualASCNVersion();
                    if (actualSnpVersion == -1) {
                        actualSnpVersion = snpResult.getCurrentASCNVersion();
                        snpResult.setActualASCNVersion(actualSnpVersion);
                        objLogger.info("set actual ASCN_VERSION of array " + microArray.getName() + " (" + microArray.getId() + ") to " + actualSnpVersion);
                    } else {
                        // For example, actual 5 and current 6 sets current back to 5 and returns
                        // false.
                        snpResult.setCurrentASCNVersion(actualSnpVersion);
                        calculate = false;
                    }
                } else {
                    //ASCN_VERSION_ACTUAL may be not set
                    int actualSnpVersion = snpResult.getActualASCNVersion();
                    if (actualSnpVersion == -1) {
                        actualSnpVersion = snpResult.getCurrentASCNVersion();
                        snpResult.setActualASCNVersion(actualSnpVersion);
                        objLogger.info("set actual ASCN_VERSION of array " + microArray.getName() + " (" + microArray.getId() + ") to " + actualSnpVersion);
                    }
                }

                // A stored LOH version turns recomputation off even if the ASCN branch left it on.
                // For example, actual ASCN -1 with actual LOH 4 returns false.
                int actualLohSnpVersion = snpResult.getActualLOHVersion();
                if (actualLohSnpVersion != -1) {
                        snpResult.setCurrentLOHVersion(actualLohSnpVersion);
                        calculate = false;
                }else{
                    // An unset LOH version is filled from the current version only when this
                    // workspace flag is true.
                    Object object = workSpace.get(30590);
                    if( object != null && ((Boolean)object).booleanValue()  == true){
                        actualLohSnpVersion = snpResult.getCurrentLOHVersion();
                        snpResult.setActualLOHVersion(actualLohSnpVersion);
                        objLogger.info("set actual LOH_VERSION of array " + microArray.getName() + " (" + microArray.getId() + ") to " + actualLohSnpVersion);
                    }
                }
                objLogger.info(" set CALCULATE_SNP_ANALYSIS key false");
            }

        }catch(Exception e){
            objLogger.error(new CGHException(1000, e));
            e.printStackTrace();
        }
        return calculate;
    }



    /**
     * Returns whether experimentalCondition equals the current settings. If no settings were set
     * beforehand, they are taken from the workspace. A null condition logs an error and returns
     * false.
     */
    public static boolean checkExperimentCondition(ExperimentalConditionCGH experimentalCondition , boolean checkLOHCondition,boolean checkArrayStatusCondition, boolean checkLOHFilter){
        objLogger.debug(CGHUtil.getDebugMsg(1130,"checkExperimentCondition"));
        boolean status = false;
        if(experimentalCondition == null)
            objLogger.error("experimentalCondition == null");
        else{
            WorkSpace ws = WorkSpace.getInstance();
            objLogger.debug("checkLOHCondition = "+checkLOHCondition);
            // The arguments are written to the static flags only for the equals call below.
            SNPUtil.checkLOHCondition = checkLOHCondition;
            SNPUtil.checkLOHFilter = checkLOHFilter;
            objLogger.debug("checkArrayStatusCondition = "+checkArrayStatusCondition);
            SNPUtil.checkArrayStatusCondition = checkArrayStatusCondition;
            // A value placed in currentSettings before the call is compared against once and then
            // cleared.
            if(SNPUtil.currentSettings == null)
                SNPUtil.currentSettings = (ExperimentalConditionCGH) ws.getExperimentalCondition();
            status = experimentalCondition.equals(SNPUtil.currentSettings) ? true :false;
            // The defaults are restored after each comparison, so the arguments given here do not
            // carry over to later calls.
            SNPUtil.checkLOHCondition = true;
            SNPUtil.checkLOHFilter = true;
            SNPUtil.checkArrayStatusCondition = true;
            SNPUtil.currentSettings = null;
        }
        objLogger.debug("experimentalCondition == workspace condition  = "+ status);
        objLogger.debug(CGHUtil.getDebugMsg(1131,"checkExperimentCondition"));
        return status;
    }



    /**
     * Looks up a per-result Boolean in a map kept in the workspace. The map is created and stored
     * on first use. An id not seen before is recorded as true and returns true; a known id returns
     * its stored value.
     */
    public static boolean calculateSNPAnalysis(String snpResultID)
    {
        WorkSpace ws = WorkSpace.getInstance();
        Object objCalc = ws.get(31712);
        if(objCalc == null){
            objCalc = new HashMap<String, Boolean>();
            ws.set(31712, objCalc);
        }
        HashMap<String, Boolean>caculateSNPAnalysisList = (HashMap<String, Boolean>)objCalc;
        Boolean calculate = caculateSNPAnalysisList.get(snpResultID);
        if(calculate == null){
            caculateSNPAnalysisList.put(snpResultID, true);
            return true;
        }else{
            return calculate;
        }
    }





    /**
     * Mutable. Its default is the cache directory plus "temp//", and writeArrayDebugInfo puts that
     * default back if the value is blank.
     */
    public static String folderPath = SNPConfig.getProperty("DEBUG_INFO.FOLDER_LOCATION", CGHUtil.getCachedDataDirectory()+"temp//");


    /**
     * Writes one "probeId<TAB>value" line per value into a new file. The file name is folderPath
     * plus System.nanoTime() plus arrayName, so every call creates a new file. Failures are
     * printed, and the writer is always closed.
     */
    public static void writeArrayDebugInfo(String arrayName, ArrayList<String> probesIds, float[] values){
        if(SNPUtil.folderPath == null || SNPUtil.folderPath.trim().length() == 0)
            SNPUtil.folderPath = CGHUtil.getCachedDataDirectory()+"temp//";
        // The two inputs must pair up one to one. If the lengths differ, nothing is written.
        if(probesIds.size() != values.length)
            return;

        BufferedWriter bw = null;
        try {
            // The nanoTime prefix is part of the file name. add2DebugDataInfo reads folderPath
            // plus arrayName, so it needs the full name including that prefix.
            File file = CytoUtil.getCanonicalizedFile(null,SNPUtil.folderPath+System.nanoTime()+arrayName, false);
            if(!file.getParentFile().exists()){
                boolean isCreatedFolder = file.getParentFile().mkdirs();
                objLogger.debug("File " + file.getName()+ " created in writeArrayDebugInfo() API? = "+isCreatedFolder);
            }
            if(file.exists()){
                if(!file.delete())
                    objLogger.debug("File "+file.getName()+" is not deleted in writeArrayDebugInfo() API");
            }
            // Any file already at the path was deleted above, so a fresh file is created.
            bw = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8));
            for (int i = 0; i < values.length; i++) {
                bw.write(probesIds.get(i) + "\t" + values[i]
                        + "\n");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Joins each line of folderPath/arrayName with the matching additionalData entry and writes
     * the result to a new file with the "GT_" prefix. The source file is deleted once its reader
     * closes. A null list does nothing.
     */
    public static void add2DebugDataInfo(String arrayName, ArrayList<String> additionalData){
        if(additionalData == null){
            return;
        }
        BufferedReader br = null;
        BufferedWriter bw = null;
        // Both paths are built from folderPath as it is at call time.
        File file = CytoUtil.getCanonicalizedFile(null,SNPUtil.folderPath+arrayName, false);
        File fileDebugData = CytoUtil.getCanonicalizedFile(null,SNPUtil.folderPath+"GT_"+arrayName, false);
        try {
            if(!file.exists()){
                objLogger.error("File not Found: "+arrayName);
                return;
            }
            if(fileDebugData.exists()){
                if(!fileDebugData.delete())
                    objLogger.debug("File "+fileDebugData.getName()+" is not deleted in add2DebugDataInfo() API");
            }
            // The output file is reset above, so every call starts a new "GT_" file.
            br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
            bw = new BufferedWriter(new FileWriter(fileDebugData, StandardCharsets.UTF_8));

            String line;
            String newLine;
            // Output lines follow additionalData's count. Source lines beyond that count are not
            // copied.
            for (int i = 0; i < additionalData.size(); i++) {
                line = br.readLine();
                if(line != null){
                    newLine = additionalData.get(i);
                    line = line.replaceAll("\n", "\t");
                    bw.write(line + "\t"
                            + newLine
                            + "\n");
                }else{
                    // When the source runs out first, the extra entries are written alone and the
                    // mismatch is logged.
                    newLine = additionalData.get(i);
                    bw.write(newLine+ "\n");
                    objLogger.debug("Count mismatch while writing debug info for file: "+arrayName);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (br != null) {
                try {
                    br.close();
                    // The source file is deleted only if it was opened, so a failure before
                    // opening leaves it in place.
                    if(!file.delete())
                        objLogger.debug("File "+file.getName()+" is not deleted in add2DebugDataInfo() API");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Picks rf at the column where each row peaks, with the last column left out, and halves it. A
     * peak index at or beyond rf.length−1 falls back to rf[0], not halved. For example, with rf
     * [2,4,6], index 1 gives 2 and index 2 gives rf[0] = 2.
     */
    public static float[] findMaxPerProbeId(float[][] snpResult,
            float[] rf) {
        float[] result = new float[snpResult.length];
        int[] maxIndexArr = findMaxIndex(snpResult);
        for (int i = 0; i < snpResult.length; i++) {
            // The test uses rf.length−1, so rf's last entry is never used.
            if(maxIndexArr[i] < rf.length-1){
                result[i] = rf[maxIndexArr[i]]/(float)2;
            }else{
                result[i] = rf[0];
            }
        }
        return result;

    }

    /**
     * removes all arrays without an SNP result
     * @param selectedSNPArrays
     * return ArrayList<IMicroArray>
     */
    public static ArrayList<IMicroArray> getValidSelectedSNPArrays(ArrayList<IMicroArray> selectedSNPArrays){
        // The input order is kept. Arrays with no aberration result or no SNP result are dropped.
        ArrayList<IMicroArray> validSNPArrays = new ArrayList<IMicroArray>();
        Object objAberResult = WorkSpace.getInstance().get(CytoWorkspaceKeys.ABERRATION_RESULTS);
        objLogger.debug("selected SNPArrays count:"+selectedSNPArrays.size());
        // An empty selection returns an empty list and also logs the error message.
        if(objAberResult == null || selectedSNPArrays.isEmpty()){
            objLogger.error("ABERRATION_RESULTS not found in workspace.");
            return validSNPArrays;
        }
        AberrationResults aberResults = (AberrationResults)objAberResult;
        IMicroArray ma = null;
        for(int i=0; i < selectedSNPArrays.size(); i++){
            ma = selectedSNPArrays.get(i);
            AberrationResult aberrationResult = (AberrationResult) aberResults.getResult(ma.getId());
            if(aberrationResult == null || aberrationResult.getSnpResult() == null)
                continue;
            validSNPArrays.add(ma);
        }
        return validSNPArrays;
    }


    /**
     * Builds the smoothed log-ratio profile, detects a male sample from chrX, and runs cnAssigner
     * over the autosomes. The assigner and a QC metric holding its net LR slope are stored on
     * snpResult. Any exception is logged, and snpResult is then left without them.
     */
    public static void compute_4_Array_Autosomes(PloidyCNAssignerCancer cnAssigner, SNPResult snpResult, IMicroArray arrayRecord, GenotypeReference genotypeReferenceData,float smoothingValue)
    {
        try
        {
            RecordNormalization normalizationApplied = CytoUtil.getRecordNormalizationForMicroArray();
            // When true, repeated non-unique probes are dropped before the assigner runs.
            boolean useOnlyUniqueGCProbes = SNPConfig.getProperty("GC.keepUnique", true);
            // Called with true, this gives the chromosome list used for the merged profile and for
            // the green-signal median.
            String[] autosomalChromosomes = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(arrayRecord.getDesign(), true);
            NaNRemoveRefill naNRemoveRefill = new NaNRemoveRefill();

            // This copy keeps its NaNs so it stays index-aligned with the design's probe names for
            // getUniqueData.
            float[] MergedArrayProfileAutosomalCHr = arrayRecord.getSmoothedLogRatio(autosomalChromosomes,smoothingValue, normalizationApplied);
            float[] MergedArrayProfileAutosomalCHr_withoutNan = NaNRemoveRefill.onlyRemoveNaNs(arrayRecord.getSmoothedLogRatio(autosomalChromosomes,smoothingValue, normalizationApplied));
            String[] separatedAutoChromsomes;
            // Called with false, this gives the list scanned below for chrX and chrY.
            separatedAutoChromsomes = CGHUtil.get_Autosomal_NonAutosomal_Chromosomes(arrayRecord.getDesign(), false);
            float[][] copyNumbers_All_in_2D = new float[3][];
            float[][] copyNumbers_All_in_2D_without_Nan_removal = new float[3][];
            copyNumbers_All_in_2D[0] = MergedArrayProfileAutosomalCHr_withoutNan;
            copyNumbers_All_in_2D_without_Nan_removal[0] = MergedArrayProfileAutosomalCHr;
            Design design = arrayRecord.getDesign();
            boolean isReplicated = normalizationApplied.isReplicateOn();

            // Slot 0 holds the autosomes, slot 1 chrX and slot 2 chrY. A chromosome not found
            // leaves its slot null.
            for(String chromosomeName : separatedAutoChromsomes){
                // Chromosome names are matched without regard to case.
                if(chromosomeName.equalsIgnoreCase("chrY")){
                    copyNumbers_All_in_2D_without_Nan_removal[2] = arrayRecord.getSmoothedLogRatio(chromosomeName,smoothingValue, normalizationApplied);
                    copyNumbers_All_in_2D[2] = NaNRemoveRefill.onlyRemoveNaNs(arrayRecord.getSmoothedLogRatio(chromosomeName,smoothingValue, normalizationApplied));
                }else if(chromosomeName.equalsIgnoreCase("chrX")){
                    float[] log2ChromosomeXSignal = arrayRecord.getSmoothedLogRatio(chromosomeName,smoothingValue, normalizationApplied);
                    float[] log2ChromosomeXSignal_withoutNan = NaNRemoveRefill.onlyRemoveNaNs(arrayRecord.getSmoothedLogRatio(chromosomeName,smoothingValue, normalizationApplied));
                    // The raw green signal of every autosome is gathered and merged to form the
                    // reference median.
                    float[][] log2ChromosomeGreenSignal = new float[autosomalChromosomes.length][];
                    for (int i = 0; i < autosomalChromosomes.length; i++) {
                        log2ChromosomeGreenSignal[i] = arrayRecord.getGreenSignalValue(autosomalChromosomes[i], normalizationApplied);
                    }
                    float[] allAutosomalSignals = CGHUtil.merge2DTo1D(log2ChromosomeGreenSignal);
                    // log2 of median chrX green signal divided by median autosomal green signal.
                    // For example, medians 500 and 1000 give log2(0.5) = −1, which is below −0.5.
                    double log2ChromosomeXToAutosomalGreenSignal = FinderUtils.log2(MathUtil.calcMedianfloatArray(arrayRecord.getGreenSignalValue(chromosomeName, normalizationApplied), true) / MathUtil.calcMedianfloatArray(allAutosomalSignals,true));
                    // The starting value for the male test is the median of the NaN-free chrX log
                    // ratio.
                    float snp6xFactor = MathUtil.calcMedianfloatArray(log2ChromosomeXSignal_withoutNan);
                    // A low chrX/autosome signal ratio, or a reference marked male, lowers the
                    // chrX median by REF_CORRECT before the test.
                    if (log2ChromosomeXToAutosomalGreenSignal < -.5 || (genotypeReferenceData != null && genotypeReferenceData.isGenderMale())) {
                        snp6xFactor -= IAssigner.REF_CORRECT;
                    }
                    // A corrected chrX median below −0.5 marks the sample as male in the assigner.
                    if (snp6xFactor < -.5) {
                        cnAssigner.setMaleSample(true);
                    } 

                    copyNumbers_All_in_2D_without_Nan_removal[1] = log2ChromosomeXSignal;
                    copyNumbers_All_in_2D[1] = log2ChromosomeXSignal_withoutNan;

                }
            }
            // Set to false here, so the autosome-only branch below is the one that runs.
            cnAssigner.useallChr = false;
            if (cnAssigner.useallChr) {
                //chr 1 to chr22, chrX and chrY
                float[] array = CGHUtil.merge2DTo1D(copyNumbers_All_in_2D_without_Nan_removal);
                if (useOnlyUniqueGCProbes) {
                    float[] myGCProbeNorm = getUniqueData(array, design, autosomalChromosomes, isReplicated);
                    ArrayList<Integer> nanPositions = naNRemoveRefill.obtainNaNPositions(myGCProbeNorm);
                    float[] copyNumber_withoutNan = naNRemoveRefill.removeNaNPositions(myGCProbeNorm, nanPositions, false, null);
                    cnAssigner.compute(copyNumber_withoutNan, IAssigner.MAX_NUM_PEAKS, IAssigner.MAX_PEAKFINDER_ITERATIONS, IAssigner.CLONE_LIMIT);
                } else {
                    cnAssigner.compute(CGHUtil.merge2DTo1D(copyNumbers_All_in_2D), IAssigner.MAX_NUM_PEAKS, IAssigner.MAX_PEAKFINDER_ITERATIONS, IAssigner.CLONE_LIMIT);
                }
            } else {
                // Duplicates are removed first and NaNs second, so probe names and values stay
                // aligned during the duplicate removal.
                if (useOnlyUniqueGCProbes) {
                    // The profile passed here still holds its NaNs, so its indices match the
                    // design's probe list.
                    float[] myGCProbeNorm = getUniqueData(MergedArrayProfileAutosomalCHr, design, autosomalChromosomes, isReplicated);
                    ArrayList<Integer> nanPositions = naNRemoveRefill.obtainNaNPositions(myGCProbeNorm);
                    float[] copyNumber_withoutNan = naNRemoveRefill.removeNaNPositions(myGCProbeNorm, nanPositions, false, null);
                    cnAssigner.compute(copyNumber_withoutNan, IAssigner.MAX_NUM_PEAKS, IAssigner.MAX_PEAKFINDER_ITERATIONS, IAssigner.CLONE_LIMIT);
                } else {
                    cnAssigner.compute(MergedArrayProfileAutosomalCHr_withoutNan, IAssigner.MAX_NUM_PEAKS, IAssigner.MAX_PEAKFINDER_ITERATIONS, IAssigner.CLONE_LIMIT);
                }

            }
            // The QC metric records the assigner's net LR slope once compute has finished.
            SNPQCmetrics qcMetrics = new SNPQCmetrics();
            qcMetrics.setNetLRSlope(cnAssigner.getNetLRSlope());
            snpResult.setQcMetrics(qcMetrics);
            snpResult.setCNAssigner(cnAssigner);
        }catch (Exception e){
            // Logs the array name so the failing array can be found.
            objLogger.error("Array AbsoluteCN_Chr_Autosomes failed for array: " + arrayRecord.getName());
            objLogger.error(new CGHException(1000, e));
            e.printStackTrace();
        }
    }

    /**
     * Removes repeated non-unique probes from two parallel arrays in step. Both arrays must line
     * up with the design's ProbeName list for chromosomeNames. A probe outside the non-unique set
     * is always kept; one inside it is kept only the first time it appears. Returns [copyNumbers,
     * logRatios].
     */
    public static ArrayList<float[]> getUniqueData(float[] copy_number_arr, float[] lr_arr, Design design, String[] chromosomeNames, boolean isReplicated) throws CGHException, IncompleteImportException {
        NonUniqueProbes nonUniqueProbes = design.getNonUniqueProbes();
        ArrayList<Float> cn_List = new ArrayList<Float>();
        ArrayList<Float> lr_List = new ArrayList<Float>();
        ArrayList<float[]> tempUniqueList = new ArrayList<float[]>();
        if (nonUniqueProbes != null)
        {
            Set<String> nonUniqKeySet = nonUniqueProbes.getProbeMap().keySet();
            // The probe names come in the same order the value arrays are expected to follow. A
            // value array shorter than this list throws.
            ArrayList<String> oValues = (ArrayList<String>) design.getData("ProbeName",  chromosomeNames, isReplicated);
            LinkedHashMap<String, Integer> nonUniqueValuesMap = new LinkedHashMap<String, Integer>();

            for (int iCount = 0; iCount < oValues.size(); iCount++)
            {
                String probeName = oValues.get(iCount);
                // For example, names [A,B,A,C] with A non-unique and values [1,2,3,4] give
                // [1,2,4].
                if(nonUniqKeySet.contains(probeName))
                {
                    // The first time a non-unique name appears, it is kept and its count set to 1.
                    // Later appearances only raise the count.
                    if ( (nonUniqueValuesMap.get(probeName) == null) || (nonUniqueValuesMap.get(probeName)) == 0 ) //probeunique required
                    {
                        cn_List.add(copy_number_arr[iCount]);
                        lr_List.add(lr_arr[iCount]);
                        nonUniqueValuesMap.put(probeName, 1);
                    }
                    else  //not required because this probe is replicate and non-unique probe
                    {
                        nonUniqueValuesMap.put(probeName, (nonUniqueValuesMap.get(probeName)+1));
                    }
                }
                else
                {
                    // Names outside the non-unique set are kept on every appearance, even if they
                    // repeat.
                    cn_List.add(copy_number_arr[iCount]);
                    lr_List.add(lr_arr[iCount]);
                    nonUniqueValuesMap.put(probeName, 1);
                }
            }

            // Both lists grow together, so the two output arrays always have the same length.
            float[] cn_arr = CGHUtil.arrayListToFloatArray(cn_List);
            float[] lr_new_arr = CGHUtil.arrayListToFloatArray(lr_List);

            tempUniqueList.add(cn_arr);
            tempUniqueList.add(lr_new_arr);
        }
        else
        {
            // With no non-unique probe data, the input arrays are returned as they are, not
            // copied.
            tempUniqueList.add(copy_number_arr);
            tempUniqueList.add(lr_arr);
        }
        return tempUniqueList;
    }

    /**
     * Same duplicate removal, limited to one chromosome and the inclusive index range startIndex
     * to endIndex. For example, 2 to 5 covers 4 probes. Without non-unique data, a copy of that
     * slice is returned.
     */
    public static float[] getUniqueData(float[] lr_arr, Design design, String chromosomeName, int startIndex, int endIndex, boolean isReplicated) throws CGHException, IncompleteImportException {
        NonUniqueProbes nonUniqueProbes = design.getNonUniqueProbes();
        ArrayList<Float> lr_List = new ArrayList<Float>();
        if (nonUniqueProbes != null)
        {
            Set<String> nonUniqKeySet = nonUniqueProbes.getProbeMap().keySet();
            String[] chromosomes = new String[] {chromosomeName};
            ArrayList<String> oValues = (ArrayList<String>) design.getData("ProbeName", chromosomes, isReplicated);
            String[] oValuesWithIndex = CGHUtil.arrayListToStringArray(oValues);
            // Both the names and the values are cut to the same inclusive window, so position
            // iCount refers to the same probe in each.
            String[] oValuesWithIndexNeeded = new String[(endIndex - startIndex + 1)];
            float[] lr_indexNeeded = new float[(endIndex - startIndex + 1)];
            // lr_arr is indexed by position within the chromosome, so it must share the ProbeName
            // list's indexing.
            System.arraycopy(oValuesWithIndex, startIndex, oValuesWithIndexNeeded, 0, oValuesWithIndexNeeded.length);
            System.arraycopy(lr_arr, startIndex, lr_indexNeeded, 0, lr_indexNeeded.length);
            LinkedHashMap<String, Integer> nonUniqueValuesMap = new LinkedHashMap<String, Integer>();

            for (int iCount = 0; iCount < oValuesWithIndexNeeded.length; iCount++)
            {
                String probeName = oValuesWithIndexNeeded[iCount];
                if(nonUniqKeySet.contains(probeName))
                {
                    if ( (nonUniqueValuesMap.get(probeName) == null) || (nonUniqueValuesMap.get(probeName)) == 0 ) //probeunique required
                    {
                        lr_List.add(lr_indexNeeded[iCount]);
                        nonUniqueValuesMap.put(probeName, 1);
                    }
                    else  //not required because this probe is replicate and non-unique probe
                    {
                        nonUniqueValuesMap.put(probeName, (nonUniqueValuesMap.get(probeName)+1));
                    }
                }
                else
                {
                    lr_List.add(lr_indexNeeded[iCount]);
                    nonUniqueValuesMap.put(probeName, 1);
                }
            }

            // The result can be shorter than endIndex − startIndex + 1 when repeats are dropped.
            float[] lr_new_arr = CGHUtil.arrayListToFloatArray(lr_List);
            return lr_new_arr;
        }
        else
        {
            // The inclusive window copy has endIndex − startIndex + 1 values.
            float[] lr_new_arr = new float[(endIndex - startIndex + 1)];
            System.arraycopy(lr_arr, startIndex, lr_new_arr, 0, lr_new_arr.length);
            return lr_new_arr;
        }
    }

    /**
     * Single-array form of the multi-chromosome duplicate removal. This is the version
     * compute_4_Array_Autosomes uses.
     */
    public static float[] getUniqueData(float[] lr_arr, Design design, String[] chromosomeNames, boolean isReplicated) throws CGHException, IncompleteImportException {
        NonUniqueProbes nonUniqueProbes = design.getNonUniqueProbes();
        ArrayList<Float> lr_List = new ArrayList<Float>();
        if (nonUniqueProbes != null)
        {
            Set<String> nonUniqKeySet = nonUniqueProbes.getProbeMap().keySet();
            ArrayList<String> oValues = (ArrayList<String>) design.getData("ProbeName", chromosomeNames, isReplicated);
            LinkedHashMap<String, Integer> nonUniqueValuesMap = new LinkedHashMap<String, Integer>();

            for (int iCount = 0; iCount < oValues.size(); iCount++)
            {
                String probeName = oValues.get(iCount);
                if(nonUniqKeySet.contains(probeName))
                {
                    if ( (nonUniqueValuesMap.get(probeName) == null) || (nonUniqueValuesMap.get(probeName)) == 0 ) //probeunique required
                    {
                        lr_List.add(lr_arr[iCount]);
                        nonUniqueValuesMap.put(probeName, 1);
                    }
                    else  //not required because this probe is replicate and non-unique probe
                    {
                        nonUniqueValuesMap.put(probeName, (nonUniqueValuesMap.get(probeName)+1));
                    }
                }
                else
                {
                    lr_List.add(lr_arr[iCount]);
                    nonUniqueValuesMap.put(probeName, 1);
                }
            }

            float[] lr_new_arr = CGHUtil.arrayListToFloatArray(lr_List);

            return lr_new_arr;
        }
        else
        {
            // The input array itself is returned, not a copy.
            return lr_arr;
        }
    }

    /**
     * Applies the same inclusive-window duplicate removal to a String array that runs parallel to
     * the chromosome's probe names. Without non-unique data, a copy of the window is returned.
     */
    public static String[] getUniqueData(String[] oValues, Design design, String chromosomeName, int startIndex, int endIndex, boolean isReplicated) throws CGHException, IncompleteImportException {
        NonUniqueProbes nonUniqueProbes = design.getNonUniqueProbes();
        ArrayList<String> oValues_List = new ArrayList<String>();
        if (nonUniqueProbes != null)
        {
            Set<String> nonUniqKeySet = nonUniqueProbes.getProbeMap().keySet();
            String[] chromosomes = new String[] {chromosomeName};
            ArrayList<String> probeNameList = (ArrayList<String>) design.getData("ProbeName", chromosomes, isReplicated);
            String[] probeNameArr = CGHUtil.arrayListToStringArray(probeNameList);
            // Both windows have endIndex − startIndex + 1 entries. A range beyond either array
            // makes arraycopy throw.
            String[] names_indexNeeded_obtained = new String[(endIndex - startIndex + 1)];
            String[] oValues_indexNeeded_obtained = new String[(endIndex - startIndex + 1)];
            System.arraycopy(probeNameArr, startIndex, names_indexNeeded_obtained, 0, names_indexNeeded_obtained.length);
            System.arraycopy(oValues, startIndex, oValues_indexNeeded_obtained, 0, oValues_indexNeeded_obtained.length);
            LinkedHashMap<String, Integer> nonUniqueValuesMap = new LinkedHashMap<String, Integer>();

            for (int iCount = 0; iCount < names_indexNeeded_obtained.length; iCount++)
            {
                String probeName = names_indexNeeded_obtained[iCount];
                if(nonUniqKeySet.contains(probeName))
                {
                    if ( (nonUniqueValuesMap.get(probeName) == null) || (nonUniqueValuesMap.get(probeName)) == 0 ) //probeunique required
                    {
                        oValues_List.add(oValues_indexNeeded_obtained[iCount]);
                        nonUniqueValuesMap.put(probeName, 1);
                    }
                    else  //not required because this probe is replicate and non-unique probe
                    {
                        nonUniqueValuesMap.put(probeName, (nonUniqueValuesMap.get(probeName)+1));
                    }
                }
                else
                {
                    oValues_List.add(oValues_indexNeeded_obtained[iCount]);
                    nonUniqueValuesMap.put(probeName, 1);
                }
            }

            String[] oValues_indexNeeded_unique = CGHUtil.arrayListToStringArray(oValues_List);
            return oValues_indexNeeded_unique;
        }
        else
        {
            // With no non-unique probe data the only work is the window copy.
            String[] oValues_indexNeeded = new String[(endIndex - startIndex + 1)];
            System.arraycopy(oValues, startIndex, oValues_indexNeeded, 0, oValues_indexNeeded.length);
            return oValues_indexNeeded;
        }
    }

    /**
     * Gives one string per key, in the map's key order. For each key, the values of dataArr at its
     * indices are joined with ", " and repeats are skipped. For Start, Stop, IsPseudoautosomal or
     * the type named by message 31641 with integer data, only the first index's value is used. A
     * null map gives an empty list.
     */
    public static ArrayList<String> getOrderData(LinkedHashMap<String, ArrayList<Integer>> orderArrMap,
    		                                	Object dataArr, String type){

    	ArrayList<String> orderArr = new ArrayList<String>();
    	if(orderArrMap == null)  return orderArr;

    	ArrayList<String> keySet = new ArrayList<String>(orderArrMap.keySet());
    	Iterator<String> iter = keySet.iterator();
    	String key;
    	ArrayList<Integer> valueArr;
    	String orderKey = "";
    	int count;
    	while(iter.hasNext()){
    		key = iter.next();
    		valueArr = orderArrMap.get(key);
    		orderKey = "";
    		count = 0;
    		// For example, data ["a","x","b","a"] with indices [0,2,3] gives "a, b".
    		for(Integer index : valueArr){
    			// An int[] or a non-empty ArrayList whose first element is an Integer counts as
    			// integer data. Other data of these types goes through the join below.
    			if((type.equals("Start")  || type.equals("Stop") ||
    			    type.equals("IsPseudoautosomal") ||
    			    type.equals(CGHMessages.getMessage(31641)))) {
    				if(dataArr instanceof int[]){
    					orderKey = getValue(dataArr, index);
    					break;
    				}
    				else if(dataArr instanceof ArrayList && ((ArrayList)dataArr).size()>0 &&
    						            ((ArrayList)dataArr).get(0) instanceof Integer){
    					orderKey = getValue(dataArr, index);
    					break;
    				}

    			}
    			// The first value starts the string without a separator.
    			if(count==0){
    				orderKey += getValue(dataArr,index);
    			}else {
    			  // append only values not already listed
    			  String duplicatedStr = getValue(dataArr, index);
    			  // Existing values are found by splitting on commas and trimming, so a value that
    			  // itself contains a comma is compared piece by piece.
    			  String[] arr = orderKey.split(",");
    			  boolean found = false;
    			  for(String str : arr){
    				 if(duplicatedStr.equals(str.trim())){
    					 found = true;
    				 }
    			  }
    			  if(!found){
    				  orderKey += ", " + duplicatedStr;
    			  }

    			}
    			count++;
    		}
    		// A key with an empty index list adds an empty string.
    		orderArr.add(orderKey);
    	}

    	return orderArr;
    }

    /**
     * Returns the element at index as text for ArrayList, int[], float[], double[], boolean[] and
     * String[]. An out-of-range index throws.
     */
    private static String getValue(Object dataArr, int index){
    	if(dataArr instanceof ArrayList)
    		return ((ArrayList)dataArr).get(index).toString();
    	if(dataArr instanceof int[])
    		return (((int[])dataArr)[index])+"";
    	if(dataArr instanceof float[])
    		return (((float[])dataArr)[index])+"";
    	if(dataArr instanceof double[])
    		return (((double[])dataArr)[index])+"";
    	if(dataArr instanceof boolean[])
    		return (((boolean[])dataArr)[index])+"";
    	if(dataArr instanceof String[])
    		return ((String[])dataArr)[index];
    	// Any other data type gives an empty string.
    	return "";
    }

}
