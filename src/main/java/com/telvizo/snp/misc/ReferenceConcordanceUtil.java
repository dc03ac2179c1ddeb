/*
 * Scores how well a SNP array's green-channel signals agree with the per-SNP copy numbers
 * ("NunCut") of a genotype reference. It pairs each SNP's signal with its reference copy number
 * across all chromosomes, keeping only pairs with a non-negative copy number and a positive
 * signal, and sorts them by ascending signal. When zero-copy SNPs are plentiful, the score
 * compares hypergeometric tails for how many zero-copy SNPs sit among the lowest signals.
 * Otherwise it fits a Gaussian to the signals of the nonzero-copy SNPs and evaluates its CDF at a
 * chosen signal rank. Null inputs or a failed fit give NaN.
 */
package com.telvizo.snp.misc;

import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.Util;
import com.telvizo.labs.cgh.stats.HyperGeometric;
import com.telvizo.math.entities.DistributionParams;
import com.telvizo.snp.copynumber.FitDistribution;
import com.telvizo.snp.copynumber.Gaussian;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class ReferenceConcordanceUtil {

    private static Logger objLogger = Logger.getLogger(ReferenceConcordanceUtil.class.getName());

    public static float calculateReferenceConcordance(IMicroArrayWrapper microArrayWrapper,
                                                      GenotypeReference genotypeReference,
                                                      RecordNormalization recordNormalization) throws Exception {
        if (microArrayWrapper == null || genotypeReference == null) {
            if (microArrayWrapper == null)
                objLogger.fatal("Microarray is null");
            if (genotypeReference == null)
                objLogger.fatal("Reference is null");
            return Float.NaN;
        }

        IMicroArray microArray = microArrayWrapper.getSnpArray();
        if (microArray == null){
            objLogger.fatal("snpArray is null");
            return Float.NaN;
        }

        // zeroCount counts kept pairs with copy number 0, and nunCount those with a positive copy
        // number. treasureCount equals nunCount here, because the outer test already requires a
        // positive signal.
        int nunCount = 0, zeroCount = 0, treasureCount = 0;
        DesignWrapper design = (DesignWrapper) ((MicroArrayBase) microArrayWrapper).getDesign();

        ArrayList<SignalCN> signalCN = new ArrayList<SignalCN>();

        String[] chromosomes = microArray.getDesign().getChrNames();
        for (int i = 0; i < chromosomes.length; i++) {
            ArrayList signalLevels = microArrayWrapper.getOrderSnpData(microArray.getGreenSignalColumnName(), chromosomes[i], recordNormalization);
            // The NunCut values are read from the first element of the returned list; index j is
            // assumed to match the position in signalLevels for the same chromosome and
            // normalization.
            ArrayList nunCuts = genotypeReference.getDataChrWise("NunCut", chromosomes[i], design,false,recordNormalization.isReplicateOn());
            int[] nunCutsArray = (int[])nunCuts.get(0);
            for (int j = 0; j < nunCutsArray.length; j++) {
                if (nunCutsArray[j] >= 0 && (Float)signalLevels.get(j) > 0) {
                    signalCN.add(new SignalCN((Float)signalLevels.get(j), nunCutsArray[j]));
                    if (nunCutsArray[j] == 0){
                        zeroCount++;
                    } else {
                        nunCount++;
                        if ((Float)signalLevels.get(j) > 0)
                            treasureCount++;
                    }
                }
            }
        }

        // ascending by signal, ties broken by copy number
        Collections.sort(signalCN, new Comparator<SignalCN>() {
            // Pairs are ordered by Float.compare on signal, then by ascending copy number, so at
            // equal signals zero-copy SNPs come first.
            public int compare(SignalCN signalCN, SignalCN signalCN1) {
                int val;
                val = Float.compare(signalCN.signal, signalCN1.signal);
                if( val == 0){
                    if(signalCN.copyNumber < signalCN1.copyNumber){
                        return -1;
                    }else if(signalCN.copyNumber > signalCN1.copyNumber){
                        return 1;
                    }else{
                        return 0;
                    }
                }else{
                    return val;
                }
            }
        });

        // topsnps = min(500, 1% of nunCount), truncated: 20000 gives 200 and 80000 gives 500.
        // Below 100 nonzero-copy SNPs it is 0, so the first branch is always taken.
        int topsnps = (int) Math.min(500, 0.01 * (double)nunCount);
        if (zeroCount >= topsnps){
            // enough zero-copy SNPs: hypergeometric enrichment of zero copies among the lowest signals
            int N = zeroCount;
            int m = signalCN.size();
            // n is the number of lowest-signal SNPs inspected, min(500, 10% of zeroCount); a = n
            // is the best case, where all of them are zero-copy, and b is the observed count.
            int n = (int)Math.min(500, 0.1 * N);
            int a = n;
            int b = 0;
            for (int i = 0; i < n; i++) {
                if (signalCN.get(i).copyNumber == 0)
                    b++;
            }
            double aTail = HyperGeometric.calcHGTail(m, N, n, a);
            double aLog = Math.log10(aTail);
            // The score is the ratio of log10 tails for the observed and the best-case counts.
            // When b equals a the two logs match and the score is 1, and the larger of the two
            // tails is used in the numerator.
            double bLog = Math.log10(Math.max(HyperGeometric.calcHGTail(m, N, n, b), aTail));
            return (float) (bLog/aLog);

        } else {
            // otherwise fit a gaussian to the signals of the non-zero copy SNPs
            float[] signalLevels = new float[treasureCount];
            int index = 0;
            for (SignalCN cn : signalCN) {
                if (cn.copyNumber > 0){
                    signalLevels[index++] = cn.signal;
                }
            }

            // Each row of the distribution gives an x value in column 0 and a y value in column 1
            // for the fit.
            float[][] distribution= FinderUtils.getDistribution(signalLevels);
            float[] xVals = new float[distribution.length];
            float[] yVals = new float[distribution.length];
            for (int i = 0; i < yVals.length; i++) {
                xVals[i] = distribution[i][0];
                yVals[i] = distribution[i][1];
            }

            FitDistribution fitDist = new FitDistribution(1000);
            DistributionParams[] gaussParams = null;
            gaussParams = fitDist.fit(xVals, yVals, new ArrayList(), FitType.OTHER,
                                    FunctionType.Gaussian, true, 1, true, true);
            if ((gaussParams == null) || (gaussParams.length == 0)){
                objLogger.fatal("gaussParams is null");
                return Float.NaN;
            }
            // The signal at sorted rank topsnps + zeroCount is logified as ratio data, then run
            // through the CDF of the first fitted Gaussian, using its coefficient and sigma.
            double p = Gaussian.cdf(CGHUtil.logifyValue((signalCN.get(topsnps + zeroCount)).signal, Util.DATATYPE.ratio),
                    gaussParams[0].getCoeff(), gaussParams[0].getSigma());
            // p is divided by the expected fraction topsnps/nunCount and capped at 1; for example,
            // topsnps 200 and nunCount 20000 give 0.01, so p = 0.005 scores 0.5.
            return (float) Math.min(1, p / (nunCount != 0 ? (double)topsnps/nunCount : 0));
                
        }

    }

    /**
     * Holds one SNP's signal together with its reference copy number for sorting.
     */
    private static class SignalCN {
        float signal;
        int copyNumber;

        public SignalCN(float signal, int copyNumber) {
            this.signal = signal;
            this.copyNumber = copyNumber;
        }
    }
}
