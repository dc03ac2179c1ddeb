/*
 * Refits a set of Gaussian components to sampled residual data by adaptive steepest descent.
 * descent copies the start parameters into working arrays and computes the error once. It then
 * repeatedly builds the gradient over all points, proposes one step for every component together
 * and keeps it only if the total squared error falls. The step-size triple lives inside each call,
 * so one Steep can run several fits in turn. model and error are the shared evaluators behind both
 * the gradient pass and the acceptance test.
 */
package com.telvizo.snp.copynumber;

/**
 * A plain steepest descent for refitting part of a Gaussian mixture to residual data: minimises the
 * sum of squared differences between the data and sum(coeff * normpdf(x, mean, sigma)) over all
 * three parameters of every component.
 *
 * Each step moves the mean along the gradient and scales sigma and coeff multiplicatively (so they
 * stay positive). A step that lowers the error is kept and the step sizes grow by 10%; a step that
 * raises it is undone and the step sizes are halved. The search ends after maxIter steps or when
 * the step sizes have shrunk a millionfold. The start parameters are not changed; the result has
 * the same length and order.
 */
public class Steep {

	private int maxIter;
	/**
	 * Read-only start triple; the stopping rule measures the current mean step against
	 * stepsizes[0].
	 */
	private float[] stepsizes;

	/**
	 * @param maxIter the most steps
	 * @param stepsizes the step sizes for mean, sigma and coeff; not changed
	 */
	public Steep(int maxIter, float[] stepsizes) {
		this.maxIter = maxIter;
		this.stepsizes = stepsizes;
	}

	public GaussParams[] descent(float[] xs, float[] ys, GaussParams[] start) throws Exception {
		int n = start.length;
		double[] mean = new double[n];
		double[] sigma = new double[n];
		double[] coeff = new double[n];
		for (int j = 0; j < n; j++) {
			mean[j] = start[j].getMean();
			sigma[j] = start[j].getSigma();
			coeff[j] = start[j].getCoeff();
		}
		// Working copy, so the constructor's array keeps its start values and the instance can be
		// reused; a zero first step size means the loop never runs and the start is returned as
		// new objects.
		double[] steps = {stepsizes[0], stepsizes[1], stepsizes[2]};
		double error = error(xs, ys, mean, sigma, coeff);
		// Only the mean step is tested, but all three move together: for instance twenty
		// rejections in a row from the start (0.5^20 is about 9.5e-7) end the search, while
		// accepted steps push the limit further away.
		for (int k = 0; k < maxIter && steps[0] > stepsizes[0] * 1e-6; k++) {
			double[] dMean = new double[n];
			double[] dSigma = new double[n];
			double[] dCoeff = new double[n];
			for (int i = 0; i < xs.length; i++) {
				// The residual is taken against the whole mixture, so each component's gradient
				// sees the other components' contribution at that point.
				double residual = ys[i] - model(xs[i], mean, sigma, coeff);
				for (int j = 0; j < n; j++) {
					double z = (xs[i] - mean[j]) / sigma[j];
					double f = coeff[j] * Gaussian.normpdf(xs[i], mean[j], sigma[j]);
					// gradients of the error (up to the factor -2): in mean, in ln sigma, in ln coeff
					dMean[j] += residual * f * z / sigma[j];
					dSigma[j] += residual * f * (z * z - 1);
					dCoeff[j] += residual * f;
				}
			}
			double[] newMean = new double[n];
			double[] newSigma = new double[n];
			double[] newCoeff = new double[n];
			for (int j = 0; j < n; j++) {
				newMean[j] = mean[j] + steps[0] * dMean[j];
				// The exponential update keeps sigma and coeff positive for any gradient sign; for
				// example a step of 0.01 and a gradient of -50 multiply sigma by exp(-0.5), about
				// 0.61.
				newSigma[j] = sigma[j] * Math.exp(steps[1] * dSigma[j]);
				newCoeff[j] = coeff[j] * Math.exp(steps[2] * dCoeff[j]);
			}
			double newError = error(xs, ys, newMean, newSigma, newCoeff);
			// error has turned a NaN trial error into infinity, so a step that drives the
			// parameters to overflow fails this test and halves the steps instead of being kept.
			if (newError < error) {
				mean = newMean;
				sigma = newSigma;
				coeff = newCoeff;
				error = newError;
				for (int p = 0; p < 3; p++) {
					steps[p] *= 1.1;
				}
			} else {
				for (int p = 0; p < 3; p++) {
					steps[p] *= 0.5;
				}
			}
		}
		GaussParams[] result = new GaussParams[n];
		for (int j = 0; j < n; j++) {
			// Narrowed back to float for GaussParams, with the order of the start array kept.
			result[j] = new GaussParams((float) mean[j], (float) sigma[j], (float) coeff[j]);
		}
		return result;
	}

	private static double model(double x, double[] mean, double[] sigma, double[] coeff) {
		double s = 0;
		for (int j = 0; j < mean.length; j++) {
			s += coeff[j] * Gaussian.normpdf(x, mean[j], sigma[j]);
		}
		return s;
	}

	/** The sum of squared residuals; NaN parameters give an infinite error. */
	private static double error(float[] xs, float[] ys, double[] mean, double[] sigma, double[] coeff) {
		double e = 0;
		for (int i = 0; i < xs.length; i++) {
			double r = ys[i] - model(xs[i], mean, sigma, coeff);
			e += r * r;
		}
		return Double.isNaN(e) ? Double.POSITIVE_INFINITY : e;
	}
}
