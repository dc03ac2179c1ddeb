/*
 * Fits a mixture of weighted Gaussian components to a sampled curve given as x and y arrays. fit
 * can rescale y to unit area and then hands off to fitGaussians. fitGaussians smooths y, may
 * locate peaks, and builds starting components through getInitialEstimates, which picks an SNP,
 * CGH or OTHER strategy and uses MergePeaks or AddPeaks to move the peak count toward numCenters.
 * It then refines those components with doSteepestDescent, and for OTHER fits it can add extra
 * components fitted to the residual tails left of the first mean and right of the last. The
 * maxIter, stepsizes and noise fields are set at construction or through setNoise and are read by
 * every descent and residual peak search, while diagnose writes the data, the fitted curves and a
 * gnuplot script to files.
 */
package com.telvizo.snp.copynumber;

import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.math.entities.DistributionParams;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.ErrorFunction;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.peakfinder.PeakFinder;
import com.telvizo.snp.copynumber.peakfinder.Peaks;
import com.telvizo.snp.misc.FitType;
import com.telvizo.snp.misc.FunctionType;
import com.telvizo.snp.misc.SNPConfig;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fits a distribution with a mixture of Gaussian curves
 */

public class FitDistribution {
    /**
     * Both constructors overwrite this default. The value is passed to every PeakFinder.Find call
     * except the one in getIntialSNP, and to every SteepestDescent and Steep that this class
     * creates.
     */
    private int maxIter = 10000;

    /**
     * Step sizes handed to each SteepestDescent and Steep instance. Both constructors replace this
     * initializer, so an instance never uses the 0.02 third step written here.
     */
    private float[] stepsizes = {0.01f, 0.005f, 0.02f}; //steepest descent step sizes
    /**
     * Used only as the noise threshold for the two residual peak searches in the refineCut branch
     * of fitGaussians. The main peak search in fitGaussians estimates its own noise from the
     * smoothed data.
     */
    private float noise = 1e-5f; //noise level used when searching for peaks in the residuals

    /**
     * An instance built with this constructor descends with the steps {0.01, 0.005, 0.01}.
     */
    public FitDistribution(int maxIter) {
        this.maxIter = maxIter;
        this.stepsizes = new float[]{0.01f, 0.005f, 0.01f};
        this.noise = 1e-5f;
    }

    /**
     * The caller's array is stored as it is, without a copy, so later changes the caller makes to
     * it reach every descent this instance starts.
     */
    public FitDistribution(int maxIter, float[] stepSizes) {
        this.maxIter = maxIter;
        this.stepsizes = stepSizes;
        this.noise = 1e-5f;
    }

    /**
     * This changes only the residual peak searches of the refineCut branch and has no effect on
     * the initial peak search.
     */
    public void setNoise(float noise) {
        this.noise = noise;
    }
/*
 ***********************************************************************************************
    Use a smoothing function to smooth the data
    Find peaks to assign initial estimates for the location parameters
    Do a steepest descent around these estimates to compute the variance and the coeff
    Retry the descent from the starting point if it does not converge
*/

    /**
     * @param x Signal vector representing x values
     * @param y Signal vector representing y values
     * @param hintCenters hint centers
     * @param type fit type
     * @param densityFunction Type of function
     * @param findPeaks whether to locate the centers by peak finding
     * @param numCenters number of centers
     * @param refineCut whether to add left and right Gaussians to the fit
     * @param normalize whether to normalize y to unit area
     * @return fitted distribution parameters
     * @throws Exception
     */
    public DistributionParams[] fit(float[] x, float[] y, List<Float> hintCenters, FitType type, FunctionType densityFunction, boolean findPeaks, int numCenters, boolean refineCut, boolean normalize) throws Exception {
        DistributionParams[] params = null;
        float[] newY = null;
        if (normalize) {
//Normalize the data
            float xStep = FinderUtils.calcMedian(FinderUtils.diff(x, 1));
            float totalY = FinderUtils.sum(y) * xStep;
            if (totalY != 0)
                newY = FinderUtils.scalarDivide(y, totalY);
            else
                newY = y;
        } else
            newY = y;

        //Centers must either be given or found
        if (!findPeaks && (hintCenters == null || hintCenters.size() == 0))
            throw new IllegalArgumentException("Need to supply hints or determine them by findPeaks");

        // Gaussian is the only density handled; any other FunctionType throws
        // UnsupportedOperationException.
        switch (densityFunction) {
            case Gaussian:
                params = this.fitGaussians(x, newY, hintCenters, type, findPeaks, numCenters, refineCut);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // The result can be an empty array, for example for CGH when the number of peaks found
        // differs from numCenters.
        return params;
    }

    /**
     * Every later step, descent included, works on the smoothed y, not on the y passed in. When
     * findPeaks is false pks stays null, so SNP and OTHER fall back to the peak search inside
     * getIntialSNP. CGH then receives no centers and returns an empty array unless numCenters is
     * 0.
     */
    public GaussParams[] fitGaussians(float[] x, float[] y, List<Float> hintCenters, FitType type, boolean findPeaks, int numCenters, boolean refineCut) throws Exception {
        GaussParams[] params = null; //List of the parameters for the Gaussian curve
//Get smoothed data
        float[] smoothedY = FinderUtils.smoothData(y);
        CombinedPeaks pks = null;
        if (findPeaks) {
//Estimate the noise
            float noise = FinderUtils.noise(smoothedY);
            // Peaks are searched in the smoothed data, with a noise level estimated from that same
            // data and with numCenters passed to the finder.
            pks = new PeakFinder(x, smoothedY, false, noise, numCenters).Find(this.maxIter);
//Set the centers based on finding peak locations
            float[] copyNumbers = new float[pks.numPeaks()];
            for (int i = 0; i < copyNumbers.length; i++)
                copyNumbers[i] = 2.0f;

            pks.setCN(copyNumbers);
            pks.sortPeaksBybase();
        }
//Get Initial Estimates  
        params = getInitialEstimates(x, smoothedY, pks, type, numCenters);
//Do a steepest descent from the initial estimates
        if (params != null) {
            // params is never null at this point, because getInitialEstimates always returns an
            // array, even if it is empty.
            params = doSteepestDescent(x, smoothedY, params);
//Refine cut
            List<GaussParams> paramsList = new ArrayList<GaussParams>();
            // This branch reads params[0] and params[params.length - 1], so it needs at least one
            // fitted component.
            if (type == FitType.OTHER && refineCut) {
                // The left tail is the set of points with x strictly below the first component's
                // mean.
                float centerOfNeutral = params[0].getMean();
                float threshold = 0.0f;
//Get stuff smaller than the mean
                List<Integer> indices = FinderUtils.findIndices(x, centerOfNeutral, FinderUtils.CompareCondition.Lesser);
                List<Float> x1List = FinderUtils.getValueAtIndices(x, indices);
                x1List = FinderUtils.scalarSubtract(x1List, threshold);
                List<Float> y1List = FinderUtils.getValueAtIndices(smoothedY, indices);
                float[] x1 = CGHUtil.arrayListToFloatArray(x1List);
                float[] y1 = CGHUtil.arrayListToFloatArray(y1List);
                // The components are evaluated only at the left-tail points. The residual is then
                // negated, so the left search looks for peaks where the model exceeds the data,
                // while the right search below keeps data minus model.
                List<float[]> gaussianList = getGaussianFits(x1, params);
                float[] diff = getResiduals(y1, gaussianList);
                diff = FinderUtils.scalarMultiply(diff, -1.0f);
                // The left coefficient is the absolute ratio of the residual sum to the data sum
                // on the tail. For example, a residual sum of 0.2 against a tail sum of 2 gives
                // 0.1.
                float ratioeft = FinderUtils.sum(diff) / FinderUtils.sum(y1);
                ratioeft = Math.abs(ratioeft);
//Get new peaks for the data
                CombinedPeaks pks1 = new PeakFinder(x1, diff, false, this.noise, numCenters).Find(this.maxIter);
                float[] copyNumbers = new float[pks1.numPeaks()];
                for (int j = 0; j < copyNumbers.length; j++)
                    copyNumbers[j] = 2.0f;

//Get estimates for the left gaussian  
                pks1.setCN(copyNumbers);
                pks1.sortPeaksBybase();
                // type is OTHER here, so the 1 is not used: getInitialEstimates passes the number
                // of peaks found instead. leftGaussian can therefore hold several components, and
                // each of them receives ratioeft below.
                GaussParams[] leftGaussian = getInitialEstimates(x1, diff, pks1, type, 1);
                leftGaussian = doSteepestDescent(x1, diff, leftGaussian);
//Get stuff greater than the mean
                indices = FinderUtils.findIndices(x, params[params.length - 1].getMean(), FinderUtils.CompareCondition.Greater);
                List<Float> x2List = FinderUtils.getValueAtIndices(x, indices);
                List<Float> y2List = FinderUtils.getValueAtIndices(smoothedY, indices);
                float[] x2 = CGHUtil.arrayListToFloatArray(x2List);
                float[] y2 = CGHUtil.arrayListToFloatArray(y2List);
                gaussianList = getGaussianFits(x2, params);
                diff = getResiduals(y2, gaussianList);
                // Unlike the left ratio, this one is not made absolute, so it can be negative when
                // the model exceeds the data.
                float ratioRight = FinderUtils.sum(diff) / FinderUtils.sum(y2);
//Get new peaks for the data
                pks1 = new PeakFinder(x2, diff, false, this.noise, numCenters).Find(this.maxIter);
                copyNumbers = new float[pks1.numPeaks()];
                for (int j = 0; j < copyNumbers.length; j++)
                    copyNumbers[j] = 2.0f;

//Get estimates for the right Gaussian
                pks1.setCN(copyNumbers);
                pks1.sortPeaksBybase();
                GaussParams[] rightGaussian = getInitialEstimates(x2, diff, pks1, type, 1);
                rightGaussian = doSteepestDescent(x2, diff, rightGaussian);
//Sequentially add the left, center and the right model estimates to the new parameter set
                for (int i = 0; i < leftGaussian.length; i++) {
                    float sigma = leftGaussian[i].getSigma();
                    leftGaussian[i].setSigma(sigma);
                    leftGaussian[i].setCoeff(ratioeft);
                    paramsList.add(leftGaussian[i]);
                }
                for (int i = 0; i < params.length; i++)
                    paramsList.add(params[i]);

                for (int i = 0; i < rightGaussian.length; i++) {
                    float sigma = rightGaussian[i].getSigma();
                    rightGaussian[i].setSigma(sigma);
                    rightGaussian[i].setCoeff(ratioRight);
                    paramsList.add(rightGaussian[i]);
                }
//Copy the combined parameter set
                GaussParams[] modParams = makeCopy(paramsList);
                params = modParams;
            }
        }

        return params;
    }

    /**
     * A copy of params is taken before the first descent, so that both the retry loop and the
     * fallback start from the untouched initial estimate.
     */
    public GaussParams[] doSteepestDescent(float[] xFit, float[] yFit, GaussParams[] params) throws Exception {
        GaussParams[] updatedParams = null;
//Set initial estimates and do gradient descent
        SteepestDescent stDescent = new SteepestDescent(this.maxIter, this.stepsizes);
        stDescent.setfitMean(true);
//Make a copy of the initial starting point
        GaussParams[] testPoint = SteepestDescent.makeCopy(params);
        updatedParams = stDescent.descent(xFit, yFit, params);
        // The convergence iteration count and the step sizes reported by this first descent decide
        // whether a retry is needed.
        int convIterations = stDescent.getConvIter();
        float[] stepsize1 = stDescent.getSteps();
//If the descent converges too early, retry from the starting point
        int count = 0;
        // A retry runs while the descent converged in fewer than 100 iterations and the first step
        // lies strictly between 1e-4 and 1. Each retry scales all steps by 0.1 and restarts from a
        // fresh copy of testPoint. stepsize1 is scaled locally and not read back from the new
        // descent, so a first step of 0.01 shrinks to 0.001 and then to about 1e-4, which allows
        // only a couple of retries. The counter caps the loop at 51 retries in any case.
        while (convIterations < 100 && stepsize1[0] > 1e-4 && stepsize1[0] < 1.0f) {
            stepsize1 = FinderUtils.scalarMultiply(stepsize1, 0.1f);
            stDescent = new SteepestDescent(this.maxIter, stepsize1);
            stDescent.setfitMean(true);
            updatedParams = stDescent.descent(xFit, yFit, SteepestDescent.makeCopy(testPoint));
            convIterations = stDescent.getConvIter();
            count++;
            if (count > 50) break;
        }
//If no gaussian contributes more than 0.1, fall back to the starting point
        boolean update = false;
        for (int k = 0; k < updatedParams.length; k++) {
            GaussParams newparam = updatedParams[k];
            float coeff = newparam.getCoeff();
            if (coeff > 0.1)
                update = true;
            updatedParams[k] = newparam;
        }
        if (!update) {
            System.out.println("used hints estimate");
            return testPoint;
        }
//check if the estimate is close to the previous estimate while their concentrations differ strongly
        List<Integer> indices = new ArrayList<Integer>();
        // Adjacent components k-1 and k are flagged when their means lie within 2 times the sum of
        // their sigmas and one coefficient exceeds 5 times the other, or within 3 times that sum
        // and one exceeds 10 times the other. For example, means 0 and 0.5 with sigmas 0.1 and
        // 0.15 give a distance of 0.5, which fails the 0.5 bound but passes the 0.75 bound.
        // Coefficients 0.6 and 0.05 then flag k, because 0.6 > 0.5.
        for (int k = 1; k < updatedParams.length; k++) {
            float mean_current = updatedParams[k].getMean();
            float sigma_current = updatedParams[k].getSigma();
            float coeff_current = updatedParams[k].getCoeff();
            float coeff_current_rev = coeff_current;
            float mean_before = updatedParams[k - 1].getMean();
            float sigma_before = updatedParams[k - 1].getSigma();
            float coeff_before = updatedParams[k - 1].getCoeff();
            float coeff_before_rev = coeff_before;
//Check if the two are comparable
            if ((Math.abs(mean_current - mean_before) < 2.0 * (sigma_current + sigma_before) && (Math.max(coeff_current, coeff_before) > 5.0 * (Math.min(coeff_current_rev, coeff_before_rev))))
                    || (Math.abs(mean_current - mean_before) < 3.0 * (sigma_current + sigma_before) && (Math.max(coeff_current, coeff_before) > 10.0 * (Math.min(coeff_current_rev, coeff_before_rev)))))
                indices.add(k);
        }
//Start from a copy of the fitted values
        GaussParams[] finalParams = new GaussParams[updatedParams.length];
        // arraycopy copies references, so finalParams starts out holding the same GaussParams
        // objects as updatedParams.
        System.arraycopy(updatedParams, 0, finalParams, 0, finalParams.length);
//Reoptimize around the flagged pairs
        for (int i = 0; i < indices.size(); i++) {
            int index = indices.get(i);
            // Flagged indices are ascending and each names the later component of its pair;
            // break skips any index past the last component.
            if (index > updatedParams.length - 1)
                break;

//Get half between the two estimates
            GaussParams param1 = updatedParams[index - 1];
            GaussParams param2 = updatedParams[index];
            float mean1 = param1.getMean();
            float mean2 = param2.getMean();
            float mean = 0.5f * (mean1 + mean2);
//get the last index below this mean
            int k = FinderUtils.findIndexFirst(xFit, mean, FinderUtils.CompareCondition.GreaterEqualTo) - 1;
            if (k < 0)
                k = 0;
            if (k > yFit.length - 1)
                k = yFit.length - 1;
//Is the first term greater than the second term
            float[] yCopy;
            float[] xCopy;
            GaussParams[] paramsPortion;
            // When the earlier component is the larger one, the later components are refitted on
            // the data to the right of k. If the two coefficients are equal, neither this branch
            // nor the next one runs.
            if (param1.getCoeff() > param2.getCoeff()) {
//Get the upper half of the data
                int yCopyCount = yFit.length - k - 1;
                if (yCopyCount < 0)
                    yCopyCount = 0;
                yCopy = new float[yCopyCount];
                xCopy = new float[yCopyCount];
                System.arraycopy(yFit, k + 1, yCopy, 0, yCopyCount);
                System.arraycopy(xFit, k + 1, xCopy, 0, yCopyCount);
                // The subtraction accumulates: pass j has removed components 0 through j from
                // yCopy. A refit can therefore run once per earlier component, and each accepted
                // refit overwrites the one before it.
                for (int j = 0; j < index; j++) {
//subtract the other parameters
                    float coefficient = updatedParams[j].getCoeff();
                    float componentMean = updatedParams[j].getMean();
                    float sigma = updatedParams[j].getSigma();
                    for (int l = 0; l < xCopy.length; l++) {
                        float yValue = coefficient * (float) Gaussian.normpdf(xCopy[l], componentMean, sigma);
                        yCopy[l] = yCopy[l] - yValue;
                    }
                    float yMax = FinderUtils.max(yCopy);
                    // If the remaining maximum sits at the left edge, there is no interior peak to
                    // refit in this pass, so the refit is skipped.
                    if (yCopy[0] == yMax)
                        continue;

                    // Components index through the end are rebuilt as new objects, so the descent
                    // does not act on updatedParams.
                    paramsPortion = new GaussParams[updatedParams.length - index];
                    for (int m = 0; m < paramsPortion.length; m++)
                        paramsPortion[m] = new GaussParams(updatedParams[m + index].getMean(), updatedParams[m + index].getSigma(), updatedParams[m + index].getCoeff());
//Steepest descent on these residuals
                    Steep steepest = new Steep(this.maxIter, this.stepsizes);
                    paramsPortion = steepest.descent(xCopy, yCopy, paramsPortion);
                    // A refit is accepted only if its first component stays to the right of the
                    // midpoint. The refitted values then replace finalParams from index onward.
                    if (paramsPortion[0].getMean() > mean) {
                        for (int m = 0; m < paramsPortion.length; m++) {
                            coefficient = paramsPortion[m].getCoeff();
                            paramsPortion[m].setCoeff(coefficient);
                            finalParams[m + index] = paramsPortion[m];
                        }
                    }

                }
            }
            // When the later component is the larger one, the earlier components are refitted on
            // the samples 0 through k-1. If k is 0 there is no data, and processing moves on to
            // the next flagged index.
            if (param1.getCoeff() < param2.getCoeff()) {
//Work on the lower half of the data
                int yCopyCount = k;
                if (yCopyCount == 0)
                    continue;

                yCopy = new float[yCopyCount];
                xCopy = new float[yCopyCount];
                System.arraycopy(yFit, 0, yCopy, 0, yCopyCount);
                System.arraycopy(xFit, 0, xCopy, 0, yCopyCount);
//Subtract the estimates from this index to the end
                for (int j = index; j < updatedParams.length; j++) {
                    float coefficient = updatedParams[j].getCoeff();
                    float componentMean = updatedParams[j].getMean();
                    float sigma = updatedParams[j].getSigma();
                    for (int l = 0; l < xCopy.length; l++) {
                        float yValue = coefficient * (float) Gaussian.normpdf(xCopy[l], componentMean, sigma);
                        yCopy[l] = yCopy[l] - yValue;
                    }
                    float yMax = FinderUtils.max(yCopy);
                    // The refit is skipped when the remaining maximum sits at the right edge.
                    if (yCopy[yCopy.length - 1] == yMax)
                        continue;

                    // paramsPortion holds the first j components. These are the same objects as in
                    // updatedParams, not copies as in the upper-half branch.
                    paramsPortion = new GaussParams[j];
                    for (int l1 = 0; l1 < paramsPortion.length; l1++)
                        paramsPortion[l1] = updatedParams[l1];

//Steepest descent on these residuals
                    Steep steepest = new Steep(this.maxIter, this.stepsizes);
                    paramsPortion = steepest.descent(xCopy, yCopy, paramsPortion);
                    // A refit is accepted only if its last component stays to the left of the
                    // midpoint. The refitted values then replace finalParams[0..j-1].
                    if (paramsPortion[paramsPortion.length - 1].getMean() < mean) {
                        for (int l2 = 0; l2 < paramsPortion.length; l2++)
                            finalParams[l2] = paramsPortion[l2];
                    }

                }
            }
        }
        for (int k = 0; k < finalParams.length; k++) {
            float sigma = finalParams[k].getSigma();
            if (sigma == 0)
                continue;

            float coeff = finalParams[k].getCoeff();
            finalParams[k].setCoeff(coeff);
            finalParams[k].setSigma(sigma);
        }
        return finalParams;
    }


//****************************************************************************
//For getting index bounds

    private GaussParams[] getInitialEstimates(float[] x, float[] y, CombinedPeaks pks, FitType type, int numCenters) throws Exception {

        //Estimating location parameters      
        GaussParams[] gaussianParams = new GaussParams[0];
        // xStep is the median x spacing. It converts widths measured in samples into x units
        // further down.
        float xStep = FinderUtils.calcMedian(FinderUtils.diff(x, 1));
        // Despite the name, this list holds the base location of each peak, an x value, not a
        // sample index.
        List<Float> indices = new ArrayList<Float>();
//Check the size of the peaks object
        if (pks != null && pks.numPeaks() != 0) {
            for (int i = 0; i < pks.getBase().size(); i++)
                indices.add(pks.getBase().get(i));

        }
        // SNP and the default case run their own peak search in getIntialSNP and ignore these
        // locations. CGH needs exactly numCenters located peaks, otherwise the result is an empty
        // array. OTHER uses the number of located peaks as its target count.
        switch (type) {
            case SNP:
                gaussianParams = this.getIntialSNP(x, y, numCenters, indices, xStep);
                break;
            case CGH:
                if (indices.size() == numCenters)
                    gaussianParams = this.getIntialCGH(x, y, numCenters, indices, xStep);
                break;
            case OTHER:
                gaussianParams = this.getIntialOther(x, y, indices.size(), indices, pks, xStep);
                break;
            default:
                gaussianParams = this.getIntialSNP(x, y, numCenters, indices, xStep);
                break;
        }
        return gaussianParams;
    }

//Initial estimates from peaks found in the data itself
    private GaussParams[] getIntialSNP(float[] x, float[] y, int numCenters, List<Float> indices, float xStep) throws Exception {
        GaussParams[] gaussianParaList = null;
        // The noise level is the spread of the first differences of y, divided by 4 and by the
        // inverse error function at 0.5. calcIQR also receives 25.0.
        float noise = FinderUtils.calcIQR(FinderUtils.scalarDivide(FinderUtils.scalarDivide(FinderUtils.diff(y, 1), 4.0f), (float) ErrorFunction.errorFunctionInverse(0.5)), 25.0f);
        // This search runs on the data passed in, whatever peaks the caller may already have
        // found.
        CombinedPeaks pks = new PeakFinder(x, y, true, noise, 16).Find(200);
        int numPeaks = pks.numPeaks();
        // Exactly one of the two modes holds. When the peak count equals numCenters, MergePeaks
        // skips its merge loop and only rescales widths and heights.
        boolean mergeMode = numPeaks >= numCenters; //Merge the peaks
        boolean addMode = numPeaks < numCenters; //add peaks else
        if (mergeMode)
            pks = MergePeaks(pks, x, y, numCenters, xStep);
        else if (addMode)
            pks = AddPeaks(pks, x, y, numCenters, xStep);

        // rows is the number of peak indices. Widths and heights must have the same length, or the
        // method throws.
        int rows = FinderUtils.getValueAtIndices(x, pks.getIndices()).size();
        if (pks.getWidth().size() != rows || pks.getHeights().size() != rows)
            throw new ArrayIndexOutOfBoundsException("unequal sizes of params");

        gaussianParaList = new GaussParams[rows];
        for (int i = 0; i < rows; i++) {
            // The mean is the peak's x location. The sigma is the width after MergePeaks or
            // AddPeaks converted it to x units. The coefficient is the height normalized so that
            // all heights sum to 1.
            float mean = pks.getBase().get(i);
            float sigma = pks.getWidth().get(i);
            float coeff = pks.getHeights().get(i);
            gaussianParaList[i] = new GaussParams(mean, sigma, coeff);
        }
        return gaussianParaList;
    }

    /**
     * This works like getIntialSNP but reuses the peaks it is given instead of searching again.
     * Without peaks it falls back to getIntialSNP, which runs its own search.
     */
    private GaussParams[] getIntialOther(float[] x, float[] y, int numCenters, List<Float> indices, CombinedPeaks pks, float xStep) throws Exception {
        GaussParams[] gaussianParamList = null; //List of the parameters for the Gaussian curve
//If no peaks are detected, kick back to old algorithm
        if (pks == null || pks.numPeaks() == 0)
            return this.getIntialSNP(x, y, numCenters, indices, xStep);

        int numPeaks = pks.numPeaks();
        boolean mergeMode = numPeaks >= numCenters; //Merge the peaks
        boolean addMode = numPeaks < numCenters; //add peaks else
        if (mergeMode)
            pks = MergePeaks(pks, x, y, numCenters, xStep);
        else if (addMode)
            pks = AddPeaks(pks, x, y, numCenters, xStep);

        int rows = FinderUtils.getValueAtIndices(x, pks.getIndices()).size();
        if (pks.getWidth().size() != rows || pks.getHeights().size() != rows)
            throw new ArrayIndexOutOfBoundsException("unequal sizes of params");

        gaussianParamList = new GaussParams[rows];
        for (int i = 0; i < rows; i++) {
            float mean = pks.getBase().get(i);
            float sigma = pks.getWidth().get(i);
            float coeff = pks.getHeights().get(i);
            gaussianParamList[i] = new GaussParams(mean, sigma, coeff);
        }
        return gaussianParamList;
    }

    private GaussParams[] getIntialCGH(float[] x, float[] y, int numCenters, List<Float> indices, float xStep) throws Exception {
//Sort the centers by increasing location
        Collections.sort(indices);
        int m1 = 0;
        int n1 = 0;
        float mean = 0.0f;
        float sigma = 0.0f;
        float coeff = 0;
        List<Float> meanList = new ArrayList<Float>();
        List<Float> varList = new ArrayList<Float>();
        List<Float> ampList = new ArrayList<Float>();
        // varList starts out holding the centers only as placeholders. The loop below overwrites
        // each entry with a sigma.
        for (int i = 0; i < indices.size(); i++) {
            meanList.add(indices.get(i));
            varList.add(indices.get(i));
            ampList.add(1.0f);
        }
        for (int i = 0; i < indices.size(); i++) {
            m1 = 0;
            n1 = 0;
            List<Integer> tempIndices = null;
            List<Integer> newIndices = null;
//Map it to the correct index
            int k = FinderUtils.findIndices(x, indices.get(i), FinderUtils.CompareCondition.GreaterEqualTo).get(0);
            ampList.set(i, y[k]);
//Half of the amplitude at the center
            float value = 0.5f * y[k];
            mean = indices.get(i);
            // The first center has no left neighbour, so its left edge is the last point left of
            // the mean where y falls below half the amplitude. If there is none, index 0 is used.
            if (i == 0) {
//Points below half amplitude and left of the mean
                newIndices = FinderUtils.findIndices(y, x, value, FinderUtils.CompareCondition.Lesser, mean, FinderUtils.CompareCondition.Lesser, FinderUtils.JoinCondition.AND);
                if (newIndices == null || newIndices.isEmpty()) {
                    newIndices = new ArrayList<Integer>();
                    newIndices.add(0);
                }
                n1 = newIndices.get(newIndices.size() - 1);
            } else {
//Less than current center and greater than the midpoint to the previous one
                float midPoint = 0.5f * (indices.get(i - 1) + indices.get(i));
                tempIndices = FinderUtils.findIndices(x, x, mean, FinderUtils.CompareCondition.Lesser, midPoint, FinderUtils.CompareCondition.Greater, FinderUtils.JoinCondition.AND);
                if (tempIndices == null || tempIndices.isEmpty())
                    n1 = FinderUtils.findIndices(x, midPoint, FinderUtils.CompareCondition.Greater).get(0);
                else {
                    newIndices = FinderUtils.findIndices(y, value, tempIndices, FinderUtils.CompareCondition.Lesser);
                    if (newIndices == null || newIndices.isEmpty()) {
                        n1 = FinderUtils.findIndices(x, midPoint, FinderUtils.CompareCondition.Greater).get(0);
                    } else
                        n1 = newIndices.get(newIndices.size() - 1);
                }
            }
            // The last center has no right neighbour, so its right edge is the first point right
            // of the mean where y falls below half the amplitude. If there is none, the last index
            // is used.
            if (i == indices.size() - 1) {
//Points below half amplitude and right of the mean
                newIndices = FinderUtils.findIndices(y, x, value, FinderUtils.CompareCondition.Lesser, mean, FinderUtils.CompareCondition.Greater, FinderUtils.JoinCondition.AND);
                if (newIndices == null || newIndices.isEmpty()) {
                    newIndices = new ArrayList<Integer>();
                    newIndices.add(x.length - 1);
                }
                m1 = newIndices.get(0);
            } else {
//Greater than current center and less than the midpoint to the next one
                float midPoint = 0.5f * (indices.get(i) + indices.get(i + 1));
                // For the other centers, the search for the right edge is limited to the points
                // between the center and the midpoint to the next center.
                tempIndices = FinderUtils.findIndices(x, x, mean, FinderUtils.CompareCondition.Greater, midPoint, FinderUtils.CompareCondition.Lesser, FinderUtils.JoinCondition.AND);
                if (tempIndices == null || tempIndices.isEmpty())
                    m1 = FinderUtils.findIndices(x, midPoint, FinderUtils.CompareCondition.Greater).get(0);
                else {
                    newIndices = FinderUtils.findIndices(y, value, tempIndices, FinderUtils.CompareCondition.Lesser);
                    if (newIndices == null || newIndices.isEmpty())
                        m1 = FinderUtils.findIndices(x, midPoint, FinderUtils.CompareCondition.Greater).get(0);
                    else
                        m1 = newIndices.get(0);
                }
            }
            // The sigma comes from the half-amplitude width measured in samples. For example, with
            // n1 = 20, m1 = 30 and xStep = 0.01 it is 11 * 0.01 / 2.32, about 0.047.
            sigma = (m1 - n1 + 1) * xStep / 2.32f;
            varList.set(i, sigma);
        }
        // The amplitudes are normalized to sum to 1. For example, amplitudes 2 and 6 become 0.25
        // and 0.75.
        float coeffSum = FinderUtils.sum(ampList);
        List<Float> coeffListAll = FinderUtils.scalarDivide(ampList, coeffSum);
        List<List<Float>> paramList = new ArrayList<List<Float>>();
        paramList.add(meanList);
        paramList.add(coeffListAll);
        paramList.add(varList);
        int minEntries = meanList.size();
        if (coeffListAll.size() != minEntries || varList.size() != minEntries)
            throw new ArrayIndexOutOfBoundsException("unequal sizes of params");

        GaussParams[] gaussianParaList = new GaussParams[minEntries];
        for (int i = 0; i < minEntries; i++) {
            mean = meanList.get(i);
            coeff = coeffListAll.get(i);
            sigma = varList.get(i);
            gaussianParaList[i] = new GaussParams(mean, sigma, coeff);
        }
        return gaussianParaList;
    }

    /**
     * Several files are written. fileName receives the raw points, histFile the summed curve,
     * outputPath plus "GaussianFit_j" each component's curve, and outputPath plus "plotFit.gnu" a
     * gnuplot script. outputPath is joined to these names as it is, without a separator. The
     * component writers use the platform default charset, unlike the other three files.
     */
    public void diagnose(String outputPath, String fileName, String histFile, GaussParams[] gaussianParams, float[] x, float[] y) {
//Plot the raw data, the summed fit and each Gaussian
        String fileName1 = outputPath + "plotFit.gnu";
        FileWriter[] gaussianFiles = null;
        try (FileWriter fstream = new FileWriter(fileName, StandardCharsets.UTF_8);
             FileWriter fstream2 = new FileWriter(histFile, StandardCharsets.UTF_8);
             FileWriter fstream3 = new FileWriter(fileName1, StandardCharsets.UTF_8)) {
            
            //create an array of file names
            String delimiter = "\t";
            String[] files = new String[gaussianParams.length];
            gaussianFiles = new FileWriter[gaussianParams.length];
            for (int j = 0; j < files.length; j++) {
                files[j] = outputPath + "GaussianFit_" + j;
                gaussianFiles[j] = new FileWriter(files[j]);
            }
            boolean plotIsHist = true;
// Print raw data
            for (int j = 0; j < x.length; j++)
                fstream.write(Float.toString(x[j]) + delimiter + Float.toString(y[j]) + "\n");
//Print summarized data
            float min = FinderUtils.min(x);
            float max = FinderUtils.max(x);
            int outputSize = 1000;
            // The step is 0.001 of the x range, so 1000 points span from min to min plus 0.999 of
            // the range. For example, with min 0 and max 2 the step is 0.002 and the last x is
            // 1.998.
            float xStep = 0.001f * (max - min);
            float[] xout = new float[outputSize];
            float[] yout = new float[outputSize];
//Initialize x values
            xout[0] = min;
            for (int i = 1; i < xout.length; i++)
                xout[i] = xout[i - 1] + xStep;

//Now get the fits
            for (int j = 0; j < xout.length; j++) {
                for (int k = 0; k < gaussianFiles.length; k++) {
                    float coefficient = gaussianParams[k].getCoeff();
                    float mean = gaussianParams[k].getMean();
                    float sigma = gaussianParams[k].getSigma();
                    // Each component file gets the positive value, written before the sign flip
                    // below. Only the first component is negated, and only in the running sum, so
                    // histFile holds the other components minus the first.
                    float yValue = (float) (coefficient * Gaussian.normpdf(xout[j], mean, sigma));
                    String value = Float.toString(xout[j]) + delimiter + Float.toString(yValue) + "\n";
                    if (k == 0.0)
                        yValue = (-1) * yValue;

                    yout[j] = yout[j] + yValue;
                    gaussianFiles[k].write(value);
                }
                fstream2.write(Float.toString(xout[j]) + delimiter + Float.toString(yout[j]) + "\n");
            }
//Set the plot info here
            fstream3.write(" cd '" + outputPath + "'\n");
            fstream3.write("set style data points\n");
            fstream3.write("set term windows\n");
            fstream3.write("unset xtics\n");
            fstream3.write("set xtics rotate by -45\n");
            fstream3.write("set ytics\n");
            fstream3.write("set grid y\n");
            fstream3.write("set auto y\n");
            fstream3.write(" set bmargin 10\n");
            fstream3.write("set style fill pattern 1 border -1\n");
            fstream3.write("set title\"" + "distribution" + "\n");
//Plot the data files
            fstream3.write(" plot\\\n");
            if (plotIsHist) {
                String data = "'" + fileName.toString().trim() + "'" + "using 1:2" + "," +
                        "'" + histFile.toString().trim() + "'" + "using 1:2 w p 7";
                // The component files are plotted with point styles numbered from 3 upward, one
                // per component.
                for (int j1 = 0; j1 < files.length; j1++)
                    data += "," + "'" + files[j1].toString().trim() + "'" + "using 1:2 w p " + (j1 + 3);

                fstream3.write(data + "\n");
                fstream3.write("  pause mouse key\n");
                fstream3.write(" if (MOUSE_KEY != 9) reread\n");
            }
            fstream3.write("pause -1 Quit\n");
//Launch gnuplot on the script when debug output is enabled
            if (SNPConfig.getProperty("DEBUG_INFO.WRITE", false))
                Runtime.getRuntime().exec(SNPConfig.getProperty("DEBUG_INFO.GNU_EXE", "gnuplot.exe").replaceAll("gnuplot", "wgnuplot") + " \"" + fileName1 + "\"");

        } catch (IOException e) {
            // I/O failures are only printed, so the caller gets no signal that the files are
            // incomplete.
            e.printStackTrace();
        } finally {
            // The component writers are not among the try resources, so they are closed here. The
            // array stays null if opening one of the first three files failed.
            try {
                if (gaussianFiles != null)
                    for (int i = 0; i < gaussianFiles.length; i++)
                        gaussianFiles[i].close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

//Merges neighbouring peaks until at most numCenters remain,
//then keeps the highest peaks if merging was not enough
    private CombinedPeaks MergePeaks(CombinedPeaks pks, float[] x, float[] y, int numCenters, float xStep) throws Exception {
        Peaks pks2 = null;
        List<Integer> indices = pks.getIndices();
        List<Float> heights = pks.getHeights();
        List<Float> sigmaEstimate = pks.getWidth();
        List<Float> baseList = pks.getBase();
//Get the gaussians
        while (indices.size() > numCenters) {
//Combine two peaks
            List<Integer> plusRights = new ArrayList<Integer>();
            List<Integer> plusLefts = new ArrayList<Integer>();
            for (int i = 0; i < indices.size() - 1; i++) {
//If the gap is filled
                int gap = indices.get(i + 1) - indices.get(i);
                float[] gapCopy2 = new float[gap];
                System.arraycopy(y, indices.get(i), gapCopy2, 0, gapCopy2.length);
                float minGap = FinderUtils.min(gapCopy2);
                float ratio = minGap / Math.max(heights.get(i), heights.get(i + 1));
                if (ratio > 0.5 && gap < sigmaEstimate.get(i)) {
                    // The higher peak's slot takes the floor of the midpoint index and a width of
                    // the floor of the mean width plus the gap. For example, indices 10 and 14
                    // with widths 6 and 4 become index 12 and width 5 + 4 = 9.
                    if (heights.get(i) > heights.get(i + 1)) {
//Keep the higher one and delete the other
                        plusRights.add(i + 1);
                        plusLefts.add(i);
                        indices.set(i, (int) Math.floor(0.5f * (indices.get(i) + indices.get(i + 1))));
                        sigmaEstimate.set(i, (float) Math.floor(0.5f * (sigmaEstimate.get(i) + sigmaEstimate.get(i + 1))) + gap);
                    } else {
//Keep the higher one and delete the other
                        plusRights.add(i);
                        plusLefts.add(i + 1);
                        indices.set(i + 1, (int) Math.floor(0.5f * (indices.get(i) + indices.get(i + 1))));
                        sigmaEstimate.set(i + 1, (float) Math.floor(0.5f * (sigmaEstimate.get(i) + sigmaEstimate.get(i + 1))) + gap);
                    }
                } else
                    plusLefts.add(i);
            }
            // The entries of plusLefts, after duplicates are removed, decide which peaks survive.
            // plusRights only shows whether any merge happened in the pass.
            List<Integer> plusRightU = FinderUtils.unique(plusRights);
            List<Integer> plusLeftU = FinderUtils.unique(plusLefts);
//Remove the indices from this
            if (plusRightU.isEmpty() || plusLeftU.size() <= 0)
                break;
            else {
                indices = FinderUtils.getValueAtIndices(indices, plusLeftU);
                heights = FinderUtils.getValueAtIndices(heights, plusLeftU);
                sigmaEstimate = FinderUtils.getValueAtIndices(sigmaEstimate, plusLeftU);
                baseList = FinderUtils.getValueAtIndices(baseList, plusLeftU);
            }
        }
        // If merging leaves too many peaks, the numCenters highest are kept. Sorting the negated
        // heights gives the indices in descending order of height.
        if (indices.size() > numCenters) {
//Get highest peaks for numCenters
            List<Integer> indices2 = FinderUtils.sortIndices(FinderUtils.scalarMultiply(heights, -1f));
            indices2 = indices2.subList(0, numCenters);
            indices2 = FinderUtils.unique(indices2);
            if (indices2.size() > 0) {
                indices = FinderUtils.getValueAtIndices(indices, indices2);
                heights = FinderUtils.getValueAtIndices(heights, indices2);
                sigmaEstimate = FinderUtils.getValueAtIndices(sigmaEstimate, indices2);
                baseList = FinderUtils.getValueAtIndices(baseList, indices2);
            }
        }
        // Widths, still counted in samples up to here, become x units through xStep / 2.32, and
        // heights are normalized to sum to 1. For example, 9 samples with xStep = 0.01 become
        // about 0.039.
        float sigmaConv = xStep / (float) 2.32;
        float heightTotal = FinderUtils.sum(heights);
        sigmaEstimate = FinderUtils.scalarMultiply(sigmaEstimate, sigmaConv);
        heights = FinderUtils.scalarDivide(heights, heightTotal);
        pks2 = new Peaks(indices, heights, baseList, sigmaEstimate);
        return new CombinedPeaks(pks2);
    }

//Adds peaks in the uncovered chunks until numCenters peaks exist
    private CombinedPeaks AddPeaks(CombinedPeaks pks, float[] x, float[] y, int numCenters, float xStep) throws Exception {
        Peaks pks2 = null;
        // The default width for an added peak is round(0.4 / xStep) samples. For example, xStep =
        // 0.01 gives 40 samples, which scales later to about 0.17 in x units.
        float sigmaBase = (float) Math.round(0.4 / xStep);
        /*
         Sum the points before the first index, between consecutive indices and after the last index
         Pick the chunk where the total count is maximum
         Add a peak at the maximum of that chunk
         */
        List<Integer> indices = pks.getIndices();
        List<Float> heights = pks.getHeights();
        List<Float> sigmaEstimate = pks.getWidth();
        List<Float> baseList = pks.getBase();
//Check for the size of indices
        if (indices == null || indices.size() == 0)
            indices = new ArrayList<Integer>();

        // With no peaks at all, the first one goes at the first global maximum of y, and its base
        // is the x value at that sample.
        if (indices.size() < 1) {
//This is the very first Gaussian to be placed, hence put it at the maximum of the data
            float heightMax = FinderUtils.max(y);
            indices = new ArrayList<Integer>();
            indices.add(FinderUtils.findIndices(y, heightMax, FinderUtils.CompareCondition.Equal).get(0));
            baseList = FinderUtils.getValueAtIndices(x, indices);
            heights = new ArrayList<Float>();
            sigmaEstimate = new ArrayList<Float>();
            heights.add(heightMax);
            sigmaEstimate.add(sigmaBase);
        }
        int count = 0;
        // count caps the number of attempts at numCenters, so the loop ends even when every
        // attempt finds an empty chunk.
        while (indices.size() < numCenters) {
            if (count >= numCenters)
                break;

            // midSum has one slot per chunk: the chunk before the first peak, each chunk between
            // consecutive peaks, and the chunk after the last peak.
            List<Float> midSum = new ArrayList<Float>();
            for (int j = 0; j < indices.size() + 1; j++)
                midSum.add((float) 0);

            List<Float> midSumBefore = new ArrayList<Float>();
            for (int i = 0; i < indices.get(0); i++)
                midSumBefore.add(y[i]);

            midSum.set(0, FinderUtils.sum(midSumBefore));
            for (int j = 1; j < indices.size(); j++) {
//Sum the points between the two endpoints
                int yPortionCount = indices.get(j);
                // The absolute difference and the smaller start index make each sum independent of
                // the order of the two peaks, since added peaks are appended unsorted.
                yPortionCount = Math.abs(yPortionCount - indices.get(j - 1));
                float[] yPortion = new float[yPortionCount];
                System.arraycopy(y, Math.min(indices.get(j - 1), indices.get(j)), yPortion, 0, yPortion.length);
                float ySum = FinderUtils.sum(yPortion);
                midSum.set(j, ySum);
            }
            List<Float> midSumAfter = new ArrayList<Float>();
            List<Float> after_x = new ArrayList<Float>();
            // The chunk after the last peak includes the last peak's own sample.
            for (int i = indices.get(indices.size() - 1); i < y.length; i++) {
                midSumAfter.add(y[i]);
                after_x.add(x[i]);
            }
            midSum.set(indices.size(), FinderUtils.sum(midSumAfter));
//Get the index which corresponds to the maximum
            float midSumMax = FinderUtils.max_Float(midSum);
            List<Integer> maxIndices = FinderUtils.findIndices(midSum, midSumMax, FinderUtils.CompareCondition.Equal);
            int start = 0;
            int stop = 0;
            // The chunk with the largest sum is chosen, the first one on ties. The chunk before
            // the first peak ends one width, counted in samples, before that peak. For example, a
            // peak at 50 with width 40 gives the range 0 to 10.
            if (maxIndices.get(0) == 0) {
//The chunk before the first index
                start = 0;
                stop = (int) (indices.get(0) - sigmaEstimate.get(0));
            } else if (maxIndices.get(0) >= indices.size()) {
//The chunk after the last index
                start = indices.get(maxIndices.get(0) - 1);
                stop = y.length - 1;
            } else {
                int check1 = Math.min(maxIndices.get(0) - 1, indices.size() - 1);
                int check2 = Math.min(indices.get(Math.min(maxIndices.get(0), indices.size() - 1)), indices.size() - 1);
                start = indices.get(maxIndices.get(0) - 1);
                stop = indices.get(maxIndices.get(0));
            }
            // The count includes both ends. A negative count, from a stop index before the start,
            // is clamped to 0.
            int yEntireCount = stop - start + 1;
            if (yEntireCount < 0)
                yEntireCount = 0;
//This will get only the first index if the sum is equal for all
            if (start == stop) {
                yEntireCount = Math.abs(indices.get(0) - indices.get(indices.size() - 1));
                start = Math.min(indices.get(0), indices.get(indices.size() - 1));
            }
            float[] yEntire = new float[yEntireCount];
            float[] x_ = new float[yEntireCount];
            System.arraycopy(y, start, yEntire, 0, yEntire.length);
            System.arraycopy(x, start, x_, 0, x_.length);
            List<Float> yData = CGHUtil.floatArrayToArrayList(yEntire);
            List<Float> x2Data = CGHUtil.floatArrayToArrayList(x_);
            // An empty chunk uses up one attempt without adding a peak.
            if (yData == null || yData.size() == 0) {
//kick back no additional points needed
                count += 1;
                continue;
            }
            // The new peak goes at the maximum of the chosen chunk. It is appended to the end of
            // the lists, so the peaks are no longer ordered by position.
            int index = FinderUtils.indexOfMax(yData);
            indices.add(start + index);
//Set the details for the new point
            sigmaEstimate.add(sigmaBase);
            heights.add(yData.get(index));
            baseList.add(x2Data.get(index));
            count += 1;
        }
//Convert to a peaks object
        float sigmaConv = xStep / (float) 2.32;
        float heightTotal = FinderUtils.sum(heights);
        sigmaEstimate = FinderUtils.scalarMultiply(sigmaEstimate, sigmaConv);
        heights = FinderUtils.scalarDivide(heights, heightTotal);
        pks2 = new Peaks(indices, heights, baseList, sigmaEstimate);
        return new CombinedPeaks(pks2);
    }

    /**
     * The result holds one curve per component, each equal to coeff times the normal density at
     * every x, in the order of gaussianParams.
     */
    private ArrayList<float[]> getGaussianFits(float[] x, GaussParams[] gaussianParams) throws Exception {
        ArrayList<float[]> allFits = new ArrayList<float[]>();
        for (int k = 0; k < gaussianParams.length; k++) {
            float[] yNew = new float[x.length];
            float coeff = gaussianParams[k].getCoeff();
            float mean = gaussianParams[k].getMean();
            float sigma = gaussianParams[k].getSigma();
            for (int i = 0; i < x.length; i++)
                yNew[i] = (float) (coeff * Gaussian.normpdf(x[i], mean, sigma));

            allFits.add(yNew);
        }
        return allFits;
    }

    /**
     * The residual at each point is y minus the sum of all component curves there, so every curve
     * must be at least as long as y.
     */
    private float[] getResiduals(float[] y, List<float[]> gaussianList) {
        float[] y_Prime = new float[y.length];
        for (int l = 0; l < y.length; l++) {
            float sum = 0;
            for (int m = 0; m < gaussianList.size(); m++)
                sum += gaussianList.get(m)[l];

            y_Prime[l] = y[l] - sum;
        }
        return y_Prime;
    }

    /**
     * New GaussParams objects are built from each mean, sigma and coefficient, so setters called
     * on the copies leave the objects in the list unchanged.
     */
    public static GaussParams[] makeCopy(List<GaussParams> params) {
        GaussParams[] newParams = new GaussParams[params.size()];
        for (int i = 0; i < newParams.length; i++) {
            float mean = params.get(i).getMean();
            float sigma = params.get(i).getSigma();
            float coeff = params.get(i).getCoeff();
            newParams[i] = new GaussParams(mean, sigma, coeff);
        }
        return newParams;
    }

}
