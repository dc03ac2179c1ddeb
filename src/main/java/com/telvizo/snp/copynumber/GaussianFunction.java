package com.telvizo.snp.copynumber;

import java.io.Serializable;
import java.util.Random;

/**
 * Amplitude-scaled Gaussian A·exp(-(x-mean)²/(2·sigma²)) whose parameters are perturbed one at a
 * time by an optimizer, with a one-step undo.
 */
public class GaussianFunction implements Function, Serializable {

    static final int MEAN = 0;
    static final int SIGMA = 1;
    static final int A = 2;
    /**
     * Base step per parameter, shrunk over iterations by changeParameterRandomly.
     */
    private float dMean = 0.00001f;
    private float dSigma = 0.01f;
    private float dA = 0.001f;
    private int LB = 100;

    float[] params;
    int lastP = 0;
    float lastD = 0.0f;
    Random rand = new Random();

    public GaussianFunction() {
        this.setParams(0f, 1f, 1f);
    }

    public float mean() { return params[MEAN]; }

    public float sigma() { return params[SIGMA]; }

    public float A() { return params[A]; }

    public int getParamSize() {
        return params.length;
    }

    public void setParams(float mean, float sigma, float A) {
        this.params = new float[]{mean,  sigma, A};
    }

    public void setParams(float[] params) {
        this.params = params;
    }

    public float getValue(float x) {
        return this.params[A] *   (float)(Math.exp(-(x-this.params[MEAN])*(x-this.params[MEAN])/(2*this.params[SIGMA]*this.params[SIGMA])));
    }

    public void changeParam(int i, float delta) {
        this.params[i] += delta;
    }

    public String toString() {
        float scale = 100;
        return "mean="+Math.round(scale*this.params[MEAN])/scale+
                ", sigma="+Math.round(scale*this.params[SIGMA])/scale+
                ", A="+Math.round(scale*this.params[A])/scale;
    }

    public void changeParameterRandomly(int itr) {
        int p = rand.nextInt(this.getParamSize());

        // change mean, sigma, A differently to prevent changing two parameters
        // on same scale at the same time
        float d = 0.f;
        switch (p % 3) {
            case 0:
                d = dMean;
                break;
            case 1:
                d = dSigma;
                break;
            case 2:
                d = dA;
                break;
        }
        // The step decays logarithmically with the iteration: with LB=100, itr=0 keeps d, itr=900
        // divides it by log10(1000)/2 = 1.5, itr=9900 by 2.
        float deltaP = (float) (d / (Math.log10(itr + LB) / Math.log10(LB)));
        if (rand.nextBoolean()) {
            // negative
            deltaP *= -1.f;
        }

        changeParameter(p, deltaP);
    }

    public void changeParameter(int p, float deltaP) {
        float old = this.params[p];

        // Index 2 is the amplitude; deltaP acts as a relative change, a = A·(1+deltaP).
        if (p == 2) {
            // change relative to current value
            // to avoid amplitude change from 1.2e-5 to 1.3e-5
            // limit amplitude
            float a = this.params[A] + this.params[A] * deltaP;
            if (a < 0) {
                // the amplitude cannot be negative
                deltaP = Math.abs(deltaP);
                a = this.params[A] + this.params[A] * deltaP;
            }

            // the amplitude should be relatively small as function
            // could be negative somewhere outside of data range
            // because the center and sigma are usually both wrong at the beginning
            a = Math.min(0.5f, a);

            this.params[p] = a;
        } else {
            if (p == 1) {
                // sigma cannot be negative

                float absDelta = deltaP * this.params[p];

                this.params[p] += absDelta;
                if (this.params[p] < 0) {
                    // if sigma is negative make it positive
                    this.params[p] -= absDelta;
                }
            }
            this.params[p] += this.params[p] * deltaP;
        }
        // Only the most recent change is remembered, so only one step can be undone.
        this.lastP = p;
        this.lastD = this.params[p] - old;
    }

    public float getParameterDelta(int idx) {
        float f = 0;
        switch (idx) {
            case 0:
                f = 1.f;
                break;
            case 1:
                f = 0.1f;
                break;

            case 2:
                f = 100.f;
                break;


            default:
                throw new IllegalStateException("unknown parameter "+idx);
        }
        return f;

    }

    @Override
    public void undoLastChangeParameters() {
        // lastP of -1 marks that the last change was already undone, so a repeated call does
        // nothing.
        if (this.lastP < 0) {
            return;
        }
        this.params[this.lastP] -= this.lastD;
        this.lastP = -1;
    }

    private static double cummulativeNormalDist(double x) {
        // Normal distribution function 0.5·(1+erf(x/√2)), using erfcc, which returns erf; x=0
        // gives 0.5.
        return 0.5 * (1.0 + MethylationUtils.erfcc(x / Math.sqrt(2.0)));
    }

    /**
     *
     * @param m location
     * @return value of normal cumulative normal distribution
     * with mean and standard deviation equal to the gaussian function
     */
    @Override
    public double getCummValue(double m) {
        // A sigma of 0 gives x of ±infinity, or NaN when m equals the mean.
        double x = (m-mean())/sigma();
        return cummulativeNormalDist(x);

    }

    public void setDeltaA(float dA) {
        this.dA = dA;
    }

    public void setDeltaMean(float dMean) {
        this.dMean = dMean;
    }

    public void setDeltaSigma(float dSigma) {
        this.dSigma = dSigma;
    }

    public void setLB(int LB) {
        this.LB = LB;
    }
}
