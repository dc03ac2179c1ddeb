/*
 * Smooths the per-chromosome log ratios of each wrapped microarray and stores the smoothed values
 * and errors. The array-taking processStep uses the default parameters from SmoothingParams and
 * skips arrays that are not IMicroArrayWrapper or whose stored smoothing already matches those
 * parameters. For each chromosome it strips the NaN positions, then smooths either the whole
 * chromosome or three pieces cut at the centromere indexes, puts the NaNs back and saves the
 * result. getSplitIndexesForDesign supplies the cut points from DesignInfo, and toFilteredIndex
 * shifts them to allow for the removed NaNs. A CGHException or IncompleteImportException on one
 * array is logged and the loop moves on to the next array.
 */
package com.telvizo.snp.smoothing.workflow.steps;

import com.telvizo.cgh.algorithm.DesignInfo;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.IMicroArrayWrapper;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.workflow.steps.Step;
import com.telvizo.dna.result.Statistics;
import com.telvizo.snp.smoothing.Smoothing;
import com.telvizo.snp.smoothing.SmoothingFunction;
import com.telvizo.snp.smoothing.workflow.NaNRemoveRefill;
import com.telvizo.snp.smoothing.workflow.SmoothingParams;
import com.telvizo.snp.smoothing.workflow.SmoothingUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SmoothingStep implements Step {
    private static Logger logger = Logger.getLogger(SmoothingStep.class.getName());
    public Object processStep(Object theInput) throws CGHException {
        return null;
        
    }
    /**
     * Returns null on every path, so callers get nothing back; the results only reach storage
     * through the SmoothingUtil save calls. A null or empty input array returns at once without
     * logging the parameters.
     */
    public Object processStep(MicroArrayInfo[] theMicroArrayInfo) throws CGHException {
        
        logger.debug("Starting SmoothingStep.processStep()");
        
        if(null == theMicroArrayInfo || theMicroArrayInfo.length <= 0) {
            logger.debug("Finished SmoothingStep.processStep()");
            return null;
        }
    
        // The function, width and outlier rejection are the same static defaults for every array;
        // only the DLR standard deviation read below changes from array to array.
        SmoothingFunction function = SmoothingParams.DEFAULT_FUNCTION;
        int width = SmoothingParams.SMOOTH_WIDTH;
        float outlierReject = SmoothingParams.SMOOTH_OUTLIER_REJECT;
        
        logger.info("Will be smoothing with parameters:   Witdh: " + width + "  Smoothing: " + function.toString() + "  OutlierReject: "
                        + outlierReject);
        WorkSpace workSpace = WorkSpace.getInstance();
        
        // Each array is handled on its own, and the try block sits inside the loop. A CGHException
        // or IncompleteImportException therefore ends only the current array; other exception
        // types are not caught here.
        for(int u = 0; u < theMicroArrayInfo.length; u++) {
            
            try {
                
                IMicroArray microArray = theMicroArrayInfo[u].getArray();
                // Only IMicroArrayWrapper instances are smoothed; any other array is logged with a
                // warning and skipped.
                if(!(microArray instanceof IMicroArrayWrapper)) {
                    logger.warn("Smoothing can't be run on normal array" + microArray.getName());
                    continue;
                } else {
                    
                    // The buffer holds exactly one array, so the inner loop runs once per input
                    // element.
                    IMicroArray[] personalBuffer = new IMicroArray[1];
                    personalBuffer[0] = microArray;
                    
                    for(int i = 0; i < personalBuffer.length; i++) {
                        // The DLR standard deviation comes from the array's statistics for the
                        // workspace's current experimental condition. It is fed both to the
                        // Smoothing instance and to the parameter record, so the already-smoothed
                        // check compares against this same value.
                        float dlrStdDev = personalBuffer[i].getStats(workSpace.getExperimentalCondition()).getStat(Statistics.DLR_STD_DEV).floatValue();
                        
                        Smoothing smoothing = new Smoothing(width, function, dlrStdDev, outlierReject);
                        SmoothingParams smoothParamsToConfigure = SmoothingUtil.createNewSmoothingParam(personalBuffer[i], width, function, dlrStdDev, outlierReject);
                        
                        // When the stored smoothing matches these parameters, the array is skipped
                        // whole. Otherwise the earlier smoothing info is deleted before any
                        // chromosome is written again.
                        boolean isArraySmoothed = SmoothingUtil.isArraySmoothed(personalBuffer[i], smoothParamsToConfigure);
                        if(!isArraySmoothed) {
                            logger.info("Smoothing started for array: " + personalBuffer[i].getName());
                            SmoothingUtil.deletePreviousSmoothingInfo(personalBuffer[i]);
                        } else {
                            logger.info("Smoothing already done for array: " + personalBuffer[i].getName());
                            continue;
                        }
                        IMicroArray maWithCorrectLR = personalBuffer[i];
                        String[] names = maWithCorrectLR.getDesign().getChrNames();
                        // The normalization record and its replicate flag are read once per array.
                        // The same flag is used for log ratios, errors, start positions and
                        // centromere indexes, so all four line up index for index.
                        RecordNormalization recordNormalizationForMicroArray = CytoUtil.getRecordNormalizationForMicroArray();
                        boolean isReplicateOn = recordNormalizationForMicroArray.isReplicateOn();
                        for(int m = 0; m < names.length; m++) {
                            
                            // Y, YErrors and X must share length and order, because one list of
                            // NaN positions, taken from Y alone, is removed from all three.
                            float[] Y = maWithCorrectLR.getLogRatios(names[m], recordNormalizationForMicroArray);
                            float[] YErrors = maWithCorrectLR.getLogRatioErrorForChr(names[m], isReplicateOn);
                            int[] X = CGHUtil.arrayListToIntArray(personalBuffer[i].getDesign().getDesignData("Start", names[m], recordNormalizationForMicroArray.isReplicateOn()));
                            
                            /*
                             * Below code removes the NaN logRatioPosition and then Smooth array. After
                             * smoothing it adds the NaN position at their original location in the smoothedValues and
                             * smoothedErrors array.
                             */
                            NaNRemoveRefill nanHandler = new NaNRemoveRefill(); // this is used to remove NaN Positions
                                                                                // from X,Y & YErrors array
                            ArrayList NaNPositions = nanHandler.obtainNaNPositions(Y); // get all NaN position from Y
                                                                                       // array
                            
                            Y = nanHandler.removeNaNPositions(Y, NaNPositions, false, null); // remove all NaN position
                                                                                             // from Y array
                            YErrors = nanHandler.removeNaNPositions(YErrors, NaNPositions, true, "LRE");
                            // X is filtered with Y's NaN positions, so a NaN found only in YErrors
                            // or X is not removed here.
                            X = nanHandler.removeNaNPositions(X, NaNPositions);
                            
                            float[] SmoothedData;
                            float[] SmoothedErrors;
                            
                            /*
                             * Following is the code to split the chromosome into three parts around the centromere.
                             * After Splitting we smooth the data and merge the array back as one.
                             */
                            
                            boolean isSplitChr = CGHUtil.getProperty("SPLIT_P_Q_ARM", true);
                            float[] smoothedDataAfterSplit = null;
                            float[] smoothedErrorsAfterSplit = null;
                            // The SPLIT_P_Q_ARM property defaults to true and then selects the
                            // three-piece path; false smooths the chromosome in one pass.
                            if(isSplitChr) {
                                
                                // The centromere indexes refer to the unfiltered per-chromosome
                                // values. The next two lines shift them to positions in the
                                // NaN-free arrays. For example, with NaNs at 2 and 7, a centromere
                                // start of 5 becomes 4 and an end of 9 becomes 7.
                                int[] splitArray = getSplitIndexesForDesign(names[m], personalBuffer[i].getDesignIdentifier(), isReplicateOn);
                                splitArray[1] = toFilteredIndex(NaNPositions, splitArray[1]);
                                splitArray[2] = toFilteredIndex(NaNPositions, splitArray[2]);
                                // The same cut points are applied to Y, X and YErrors, so the
                                // three pieces of each stay aligned.
                                float[][] YSplitArray = CGHUtil.split1DTo2D(Y, splitArray);
                                int[][] XSplitArray = CGHUtil.split1DTo2D(X, splitArray);
                                float[][] YErrorsSplitArray = CGHUtil.split1DTo2D(YErrors, splitArray);
                                
                                float[][] smoothedSplitData = new float[3][];
                                float[][] smoothedSplitDataErrors = new float[3][];
                                
                                float[] curY = YSplitArray[0];
                                int[] curX = XSplitArray[0];
                                float[] curYErrors = YErrorsSplitArray[0];
                                // Each piece gets its own Smooth call with only that piece's data,
                                // so no smoothing window reaches across a cut.
                                float[] smoothedData = smoothing.Smooth(curY, curX, curYErrors);
                                float[] smoothedDataErrors = smoothing.GetErrorsAfterSmooth();
                                // A null error result is replaced by an empty array before
                                // merging, so merge2DTo1D never receives a null row.
                                if(smoothedDataErrors == null) {
                                    smoothedDataErrors = new float[0];
                                }
                                smoothedSplitData[0] = smoothedData;
                                smoothedSplitDataErrors[0] = smoothedDataErrors;
                                // Errors are read before the cache is cleared, and the cache is
                                // cleared before the next Smooth call. Keeping this order for
                                // every piece stops one piece's errors from being read as
                                // another's.
                                smoothing.clearErrorsCache();
                                
                                curY = YSplitArray[1];
                                curX = XSplitArray[1];
                                curYErrors = YErrorsSplitArray[1];
                                smoothedData = smoothing.Smooth(curY, curX, curYErrors);
                                smoothedDataErrors = smoothing.GetErrorsAfterSmooth();
                                if(smoothedDataErrors == null) {
                                    smoothedDataErrors = new float[0];
                                }
                                smoothedSplitData[1] = smoothedData;
                                smoothedSplitDataErrors[1] = smoothedDataErrors;
                                smoothing.clearErrorsCache();
                                
                                curY = YSplitArray[2];
                                curX = XSplitArray[2];
                                curYErrors = YErrorsSplitArray[2];
                                smoothedData = smoothing.Smooth(curY, curX, curYErrors);
                                smoothedDataErrors = smoothing.GetErrorsAfterSmooth();
                                if(smoothedDataErrors == null) {
                                    smoothedDataErrors = new float[0];
                                }
                                smoothedSplitData[2] = smoothedData;
                                smoothedSplitDataErrors[2] = smoothedDataErrors;
                                
                                smoothing.clearErrorsCache();
                                // Merging in piece order 0, 1, 2 rebuilds the filtered chromosome
                                // in its original order.
                                smoothedDataAfterSplit = CGHUtil.merge2DTo1D(smoothedSplitData);
                                smoothedErrorsAfterSplit = CGHUtil.merge2DTo1D(smoothedSplitDataErrors);
                            } else {
                                
                                // Without a split, the whole filtered chromosome is smoothed in
                                // one call, and the errors are taken as returned.
                                smoothedDataAfterSplit = smoothing.Smooth(Y, X, YErrors);
                                smoothedErrorsAfterSplit = smoothing.GetErrorsAfterSmooth();
                                smoothing.clearErrorsCache();
                            }
                            
                            // Puts NaN back at the indexes recorded in NaNPositions. The errors
                            // use the "LRE" mode, matching how YErrors was filtered.
                            SmoothedData = nanHandler.refillNaNAtPositions(smoothedDataAfterSplit, NaNPositions, null);
                            SmoothedErrors = nanHandler.refillNaNAtPositions(smoothedErrorsAfterSplit, NaNPositions, "LRE");
                            // Metadata is saved inside the chromosome loop, so the same parameters
                            // are written once per chromosome. The values and errors are stored
                            // under each chromosome name.
                            SmoothingUtil.saveSmoothingMetadata(personalBuffer[i], smoothParamsToConfigure);
                            SmoothingUtil.saveSmoothingInfo(personalBuffer[i], names[m], SmoothedData, SmoothedErrors);
                            logger.info("done smoothing for chr: " + names[m]);
                            
                        }
                        logger.info("Smoothing completed for array: " + personalBuffer[i].getName());
                        
                    }
                }
            } catch(CGHException e) {
                // The failure is logged under the MicroArrayInfo name and wrapped in a
                // CGHException with code 1000; the loop then continues with the next array.
                logger.error("Array Smoothing failed for array: " + theMicroArrayInfo[u].getName());
                logger.error(new CGHException(1000, e));
                e.printStackTrace();
            } catch(IncompleteImportException e) {
                logger.error("Array Smoothing failed for array: " + theMicroArrayInfo[u].getName());
                logger.error(new CGHException(1000, e));
                e.printStackTrace();
            }
        }
        
        logger.debug("Finished SmoothingStep.processStep()");
        return null;
    }
    /**
     * This method returns the splitArray for a given chr from the designInfo.
     */
    private int[] getSplitIndexesForDesign(String chrName, String designIdentifier, boolean replicateOn) {
        
        // Returns {0, centromere start, centromere end} as indexes into the unfiltered values for
        // this chromosome, under the given replicate setting. Element 0 stays 0, so
        // toFilteredIndex is applied only to elements 1 and 2.
        DesignInfo designInfo = DesignInfo.getDesignInfo(designIdentifier);
        int[] startStopIndexes = designInfo.getCentomereStartStopIndexes(chrName, replicateOn);
        
        int[] splitArray = new int[3];
        splitArray[0] = 0;
        splitArray[1] = startStopIndexes[0];
        splitArray[2] = startStopIndexes[1];
        return splitArray;
    }
    /**
     * Maps an index in the unfiltered values to the matching index once the values at the NaN
     * positions are removed.
     */
    private static int toFilteredIndex(List<Integer> nanPositions, int index) {
        // Counts the NaN positions strictly below index and subtracts that count; a NaN at the
        // index itself does not shift it. For example, with NaNs at [1, 4, 9] and index 6, two
        // positions are below, giving 4. An empty list returns the index unchanged.
        int filtered = index;
        for(int position : nanPositions) {
            if(position < index) {
                filtered--;
            }
        }
        return filtered;
    }
}
