package com.telvizo.snp.copynumber;

/**
 * Interface for functions used in optimization
 */
public interface Function {
    /**
     * @param x location
     *
     * @return value of function at location x
     */
    public float getValue(float x);

    /**
     * Undo parameter changes since last parameter change.
     */
    public void undoLastChangeParameters();

    /**
     * Cumulative value up to x; GaussianFunction returns the normal distribution function here.
     */
    public double getCummValue(double x);
}
