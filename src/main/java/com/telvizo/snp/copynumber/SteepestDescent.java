/*
 * Fits a sum of Gaussian components to binned data by repeated gradient steps on the squared
 * residual error. Each pass of descent builds per-component curves with getGaussianFits, subtracts
 * their sum from ys in getResiduals, takes slopes from dE_dmu, dE_dsigma and dE_dcoeff, and moves
 * each component through scaleParams. The error after a step, compared with the error before it,
 * decides whether to undo the step, rescale the shared step sizes, or stop, and the lowest-error
 * set seen is returned. Step sizes are an instance field that descent rewrites, so they carry over
 * between calls on one object.
 */
package com.telvizo.snp.copynumber;

import com.telvizo.snp.copynumber.peakfinder.FinderUtils;

import java.util.ArrayList;
import java.util.List;

 /**
 * Given a set of x values, y data values, and a set of parameters, find parameters for normal distribution that
 * minimizes the sum of the squared residuals. Steepest descent is one approach to finding the parameters.
 */
public class SteepestDescent {

    private int maxiter = 200;
    /**
     * Indexed 0 for the mean, 1 for sigma, 2 for the coefficient; descent rescales them and the
     * new values stay for the next call.
     */
    private float stepsizes[] = {(float) 0.02, (float) 0.005, (float) 0.02};
    /**
     * Index of the last iteration descent began, e.g. 12 for a run that stops at k = 12.
     */
    private int convergedIn = 0;
    /**
     * When false, scaleParams never moves a mean; only sigma and the coefficient are fitted.
     */
    private boolean fitMean = true;

    /**
     * Parameters as they stood before the latest gradient step, for rolling that step back.
     */
    private GaussParams[] formerParams = null;

    private static final double SQRLN2PI = Math.sqrt(2 * Math.PI);
    private static final float NORM_FACTOR1 = (float) SQRLN2PI;

    double formerE = 0.0;


    public SteepestDescent(int maxiter, float[] stepsizes) {
        this.maxiter = maxiter;
        this.stepsizes = stepsizes;
    }

    public int getMaxIter() {
        return this.maxiter;
    }

    public int getConvIter() {
        return this.convergedIn;
    }

    public float[] getSteps() {
        return this.stepsizes;
    }

    public boolean getfitMean() {
        return this.fitMean;
    }

    public void setfitMean(boolean fitMean) {
        this.fitMean = fitMean;
    }

    /**
     *
     * @param xs x locations of the bins
     * @param ys Number of values in each bin
     * @param gaussParams gaussian parameters to be fitted
     *
     * @return array of fitted gaussian parameters
     */
    public GaussParams[] descent(float xs[], float ys[], GaussParams[] gaussParams) throws Exception {
        // Steps mutate the GaussParams objects of the caller's array in place, so snapshots are
        // taken before any change.
        formerParams = makeCopy(gaussParams);
        List<GaussParams> gpList = new ArrayList<>();
        for (int i = 0; i < gaussParams.length; i++) {
            if (CheckParams(gaussParams[i])) {
                gpList.add(new GaussParams(gaussParams[i].getMean(), gaussParams[i].getSigma(), gaussParams[i].getCoeff()));
            }
        }
        GaussParams[] returnedGaussParams = new GaussParams[gpList.size()];

        // Starting values, restored whenever a step leaves a component that fails CheckParams.
        GaussParams[] peters = makeCopy(formerParams);
        float criticalParameterSetDifference = (float) 0.0000001;
        double e = 0.0;
        float x = 0;
        float y = 0;
        float scale = 1;
        convergedIn = 0;
        ArrayList<float[]> f;
        float[] residuals;
        // Baseline read and rewritten only by the large-jump branch, so halving starts from it
        // rather than from sizes drifted by the 1% adjustments.
        float[] stepsizes_local = new float[stepsizes.length];
        System.arraycopy(stepsizes, 0, stepsizes_local, 0, stepsizes_local.length);
        // Lowest error seen and its parameters; the input copy is returned if no fit is ever
        // evaluated.
        double bestE = Double.MAX_VALUE;
        GaussParams[] bestGP = makeCopy(gaussParams);
        try {
            for (int k = 0; k < maxiter; k++) {
                convergedIn = k;
                // Get Gaussian fits, residuals and sum of squared residuals given current parameters
                try {
                    f = getGaussianFits(xs, gaussParams);
                } catch (Exception ex) {
                    // Every component goes back to its starting value and the pass is skipped with
                    // unchanged step sizes.
                    for (int j = 0; j < peters.length; j++) {
                        gaussParams[j] = new GaussParams(peters[j].getMean(), peters[j].getSigma(), peters[j].getCoeff());
                    }
                    continue;
                }
                // Residual per bin is observed value minus the summed fit of all components; e is
                // their sum of squares.
                residuals = getResiduals(ys, f);
                e = 0;
                for (int j = 0; j < residuals.length; j++) {
                    e += residuals[j] * residuals[j];
                }
                // see if result converging
                if (e < bestE) {
                    bestE = e;
                    bestGP = makeCopy(gaussParams);
                }

                // Calculate gradient and update parameter values
                double oldE = e;
                formerParams = makeCopy(gaussParams);
                for (int j = 0; j < gaussParams.length; j++) {
                    x = dE_dmu(f.get(j), residuals, xs, gaussParams[j]);
                    y = dE_dsigma(f.get(j), residuals, xs, gaussParams[j]);
                    scale = dE_dcoeff(f.get(j), residuals, xs, gaussParams[j]);
                    // All three slopes use fits computed before any component moved; scaleParams
                    // mutates and returns the same object.
                    gaussParams[j] = scaleParams(gaussParams[j], x, y, scale);
                    if (Float.isNaN(gaussParams[j].getCoeff())) {
                        System.out.println("NaN");
                    }
                }

                // Get Gaussian fits &c. with updated parameters
                ArrayList<float[]> f2;
                try {
                    f2 = getGaussianFits(xs, gaussParams);
                } catch (Exception ex) {
                    for (int j = 0; j < peters.length; j++) {
                        gaussParams[j] = new GaussParams(peters[j].getMean(), peters[j].getSigma(), peters[j].getCoeff());
                    }
                    continue;
                }
                float[] residualsNew = getResiduals(ys, f2);
                double eNew = 0;
                for (int j = 0; j < residualsNew.length; j++) {
                    eNew += residualsNew[j] * residualsNew[j];
                }
                // see if result converging
                if (eNew < bestE) {
                    bestE = eNew;
                    bestGP = makeCopy(gaussParams);
                }

                // With a zero starting error no comparison runs, so the step is kept and step
                // sizes stay unchanged.
                if (oldE != 0) {
                    // A change below 1e-7 relative to the new error counts as converged: an
                    // exactly equal error undoes the step and grows steps by 1%, while any other
                    // tiny change ends the loop.
                    if (Math.abs(eNew - oldE) / eNew < criticalParameterSetDifference) {
                        makeCopy(formerParams);
                        if (eNew == oldE) {
                            gaussParams = makeCopy(formerParams);
                            stepsizes = FinderUtils.scalarMultiply(stepsizes, (float) 1.01);
                            continue;
                        } else {
                            System.out.println("Exiting " + k);
                            break;
                        }
                    } else if (eNew > 5 * oldE) {
                        gaussParams = makeCopy(formerParams);
                        stepsizes = FinderUtils.scalarMultiply(stepsizes_local, (float) 0.50);
                        System.arraycopy(stepsizes, 0, stepsizes_local, 0, stepsizes_local.length);
                        continue;
                    } else if (eNew > 2 * oldE) {
                        gaussParams = makeCopy(formerParams);
                        stepsizes = FinderUtils.scalarMultiply(stepsizes, (float) 0.80);
                        continue;
                    } else if (eNew > oldE) {
                        stepsizes = FinderUtils.scalarMultiply(stepsizes, (float) 0.99);
                    } else {
                        stepsizes = FinderUtils.scalarMultiply(stepsizes, (float) 1.01);
                    }
                }
                formerE = oldE;
            }
        } catch (Exception ex) {
            // Any other exception ends the fit early, and the best parameters found so far are
            // still returned.
            ex.printStackTrace();
        }
        System.out.println("Best" + bestE);
        return bestGP;
    }

    /**
     *
     * @param f fitted data
     * @param residuals residuals
     * @param xs x locations of the bins
     * @param gp gaussian parameters
     *
     * @return partial derivative of the error with respect to the mean
     */
    private float dE_dmu(float[] f, float[] residuals, float[] xs, GaussParams gp) {

        // Each term is residual × fit × (x − mean)/σ², where fit × (x − mean)/σ² is a Gaussian
        // term's slope in its mean; the negated sum is then scaled by coeff.
        float sum = 0;
        float mean = gp.getMean();
        float sigma = gp.getSigma();
        float coeff = gp.getCoeff();
        for (int i = 0; i < xs.length; i++) {
            sum += residuals[i] * f[i] * (xs[i] - mean) / (sigma * sigma);
        }
        return -1 * coeff * sum;
    }

    /**
     *
     * @param f fitted data
     * @param residuals residuals
     * @param xs x locations of the bins
     * @param gp gaussian parameters
     *
     * @return partial derivative of the error with respect to sigma
     */
    private float dE_dsigma(float[] f, float[] residuals, float[] xs, GaussParams gp) {

        float sum = 0;
        float mean = gp.getMean();
        float sigma = gp.getSigma();
        float coeff = gp.getCoeff();
        for (int i = 0; i < xs.length; i++) {
            // The bracket (x − mean)²/σ³ − 1/σ is negative within one σ of the mean and positive
            // beyond it: at x = mean with σ = 0.5 it is −2, so central and outer bins push sigma
            // in opposite directions.
            sum += residuals[i] * f[i] * (((xs[i] - mean) * (xs[i] - mean)) / (sigma * sigma * sigma) - (1 / sigma));
        }
        return -1 * coeff * sum;
    }

    /**
     *
     * @param f fitted data
     * @param residuals residuals
     * @param xs x locations of the bins
     * @param gp gaussian parameters
     *
     * @return partial derivative of the error with respect to the coefficient
     */
    private float dE_dcoeff(float[] f, float[] residuals, float[] xs, GaussParams gp) {

        // Positive when the summed fits overshoot the data where this component is large, which
        // with a positive step size makes scaleParams shrink the coefficient.
        float sum = 0;
        for (int i = 0; i < xs.length; i++) {
            sum += residuals[i] * f[i];
        }

        return -1 * sum;
    }

    /**
     * Usable only when mean, sigma and coeff are finite and sigma is non-zero; a negative sigma
     * still passes.
     */
    private boolean CheckParams(GaussParams gp) throws Exception {
        float mean;
        float sigma;
        float coeff;

        try {
            mean = gp.getMean();
            sigma = gp.getSigma();
            coeff = gp.getCoeff();

            if (Float.isNaN(mean) || Float.isNaN(sigma) || Float.isNaN(coeff)) {
                return false;
            } else if (Float.isInfinite(mean) || Float.isInfinite(sigma) || Float.isInfinite(coeff) || sigma == 0) {
                return false;
            }
        } catch (Exception e) {
            // A failure reading the values, such as a null entry, becomes a plain Exception
            // without a cause.
            throw new Exception("invalid parameter");
        }
        return true;
    }

    /**
     * One curve per component, coeff times Gaussian.normpdf at each x, in gaussParams order; a
     * single invalid component makes the whole call throw.
     */
    private ArrayList<float[]> getGaussianFits(float xs[], GaussParams[] gaussParams) throws Exception {
        float fitvalue;
        float coeff;
        float mean;
        float sigma;

        ArrayList<float[]> f = new ArrayList<>();  // Holds fitted data generated, f.size() = number modes
        float[] fit;
        for (int i = 0; i < gaussParams.length; i++) {

            fit = new float[xs.length];
            if (!CheckParams(gaussParams[i])) {
                throw new Exception("invalid values in parameters");
            }
            coeff = gaussParams[i].getCoeff();
            mean = gaussParams[i].getMean();
            sigma = gaussParams[i].getSigma();
            for (int j = 0; j < xs.length; j++) {
                fitvalue = (float) (coeff * Gaussian.normpdf(xs[j], mean, sigma));
                fit[j] = fitvalue;
            }
            f.add(fit);
        }
        return f;
    }

    private float[] getResiduals(float[] ys, List<float[]> fs) {
        float[] residuals = new float[ys.length];
        float totalfValue;
        for (int i = 0; i < ys.length; i++) {
            totalfValue = 0;
            for (int k = 0; k < fs.size(); k++) {
                totalfValue += fs.get(k)[i];
            }
            residuals[i] = ys[i] - totalfValue;

        }
        return residuals;
    }

    /**
     * Moves gp in place by one step; a NaN or infinite slope leaves that parameter untouched.
     */
    private GaussParams scaleParams(GaussParams gp, float partialMean, float partialSigma, float partialCoeff) {
        if (fitMean) {
            if (!Float.isNaN(partialMean) && !Float.isInfinite(partialMean)) {
                gp.setMean(gp.getMean() - stepsizes[0] * partialMean);
            }
        }

        if (!Float.isNaN(partialSigma) && !Float.isInfinite(partialSigma)) {
            // sigma is scaled multiplicatively so it stays positive
            float sigmaEffect = (float) Math.exp(stepsizes[1] * partialSigma);
            gp.setSigma((gp.getSigma()) / sigmaEffect);
        }

        if (!Float.isNaN(partialCoeff) && !Float.isInfinite(partialCoeff)) {
            // coeff is scaled multiplicatively and only updated while it stays below 2
            float coeffEffect = (float) Math.exp(stepsizes[2] * partialCoeff);
            // A divisor that underflows to zero is skipped, as is any result of 2 or more: coeff
            // 1.5, step 0.02, slope −20 gives 1.5/0.670 ≈ 2.24, so it stays 1.5.
            if (coeffEffect != 0 && ((gp.getCoeff()) / coeffEffect) < 2) {
                gp.setCoeff((gp.getCoeff()) / coeffEffect);
            }
        }

        return gp;
    }


    /**
     * Builds fresh GaussParams from each entry's mean, sigma and coeff, so later in-place steps
     * leave the copy alone.
     */
    public static GaussParams[] makeCopy(GaussParams[] g) {
        GaussParams[] p = new GaussParams[g.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = new GaussParams(g[i].getMean(), g[i].getSigma(), g[i].getCoeff());
        }
        return p;
    }

}
