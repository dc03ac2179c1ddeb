/*
 * Fits a robust polynomial and keeps the coefficients and their errors on the instance for the
 * getters. doRegression builds the power design matrix and calls weightedFit for each round's
 * weighted least squares. It uses robustScale for the residual scale and standardErrors for the
 * stopping test, then stores parameters and errorEstimates. The getters return null until
 * doRegression has run, and every call replaces what the previous one stored, so concurrent calls
 * on one instance overwrite each other's fields.
 */
package com.telvizo.snp.gcCorrection;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Robust polynomial regression y = p0 + p1*x + ... + pd*x^d by iteratively reweighted least squares.
 *
 * It starts from the ordinary least-squares fit. Each round scales the residuals by a robust scale
 * s (the median absolute residual / 0.6745) and the tuning constant, u = r / (tune * s), and gives
 * each point a weight: Tukey's bisquare (1 - u^2)^2 for |u| &lt; 1, else 0, or for regression type 2
 * Huber's min(1, 1/|u|). The weighted least-squares fit is repeated until no parameter moves by more
 * than convergenceThreshold times its standard error, for at most 50 rounds. Points far from the
 * line thus lose their pull on it.
 *
 * Least squares are solved by a QR factorisation (modified Gram-Schmidt) in double precision.
 */
public class RobustRegression {
	private static Logger objLogger = Logger.getLogger(RobustRegression.class.getName());

	/**
	 * When this cap is reached, the last fit is kept even though it has not passed the convergence
	 * test.
	 */
	private static final int MAX_ROUNDS = 50;

	private float[] parameters = null;
	private float[] errorEstimates = null;

	public RobustRegression() {
	}

	/**
	 * @param x the predictor
	 * @param y the response, as long as x
	 * @param convergenceThreshold the largest parameter change, in standard errors, that ends the
	 *            iteration
	 * @param regressionType 2 for Huber weights, otherwise Tukey's bisquare
	 * @param tune the tuning constant of the weights (4.685 for the bisquare, 1.345 for Huber)
	 * @param baseRegression the degree of the polynomial (1 for a line)
	 * @return the fitted values, as long as y; NaN where the fit is undetermined (for instance a
	 *         constant x)
	 */
	public float[] doRegression(float[] x, float[] y, float convergenceThreshold, int regressionType, float tune,
			int baseRegression) throws Exception {
		int n = y.length;
		if (x.length != n) {
			throw new IllegalArgumentException("x and y of the regression differ in length");
		}
		// Column j holds x^j, so column 0 is all ones (Math.pow gives 1 for any power 0) and
		// carries the intercept; degree 1 gives p = 2.
		int p = baseRegression + 1;
		double[][] design = new double[n][p];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < p; j++) {
				design[i][j] = Math.pow(x[i], j);
			}
		}
		double[] w = new double[n];
		Arrays.fill(w, 1.0);
		Fit fit = weightedFit(design, y, w);
		// A null fit or a zero scale skips reweighting, because with s = 0 every u would divide by
		// zero; the ordinary fit is then returned as is, for instance when more than half the
		// points lie exactly on it.
		double s = fit == null ? Double.NaN : robustScale(fit.residuals);
		for (int round = 0; fit != null && round < MAX_ROUNDS && s > 0; round++) {
			for (int i = 0; i < n; i++) {
				// Example: scale 0.371, bisquare tune 4.685 and residual 1.0 give u = 0.575 and
				// weight (1 - 0.331)^2 = 0.448; Huber with tune 1.345 and residual 1.0 gives u =
				// 2.0 and weight 0.5.
				double u = fit.residuals[i] / (tune * s);
				if (regressionType == 2) {
					w[i] = Math.abs(u) <= 1 ? 1.0 : 1.0 / Math.abs(u);
				} else {
					w[i] = Math.abs(u) < 1 ? (1 - u * u) * (1 - u * u) : 0.0;
				}
			}
			// Zero bisquare weights can leave too few points to fix the polynomial; the loop then
			// stops with the previous round's fit.
			Fit next = weightedFit(design, y, w);
			if (next == null) {
				break;
			}
			boolean converged = true;
			// The errors use the scale the weights were built from; with threshold 0.01 and se
			// 0.1, a parameter may move at most 0.001 for the round to count as converged.
			double[] se = standardErrors(next, s);
			for (int j = 0; j < p; j++) {
				if (Math.abs(next.beta[j] - fit.beta[j]) > convergenceThreshold * se[j]) {
					converged = false;
				}
			}
			fit = next;
			// The scale is refreshed before the break, so the stored scale belongs to the returned
			// fit.
			s = robustScale(fit.residuals);
			if (converged) {
				break;
			}
		}

		parameters = new float[p];
		// One slot more than the parameters; the last one holds the robust scale.
		errorEstimates = new float[p + 1];
		float[] fitted = new float[n];
		if (fit == null) {
			objLogger.debug("regression undetermined");
			Arrays.fill(parameters, Float.NaN);
			Arrays.fill(errorEstimates, Float.NaN);
			Arrays.fill(fitted, Float.NaN);
			return fitted;
		}
		double[] se = standardErrors(fit, s);
		for (int j = 0; j < p; j++) {
			parameters[j] = (float) fit.beta[j];
			errorEstimates[j] = (float) se[j];
		}
		errorEstimates[p] = (float) s;
		for (int i = 0; i < n; i++) {
			// y minus the residual equals the polynomial at x[i], computed in double and rounded
			// to float once.
			fitted[i] = (float) (y[i] - fit.residuals[i]);
		}
		return fitted;
	}

	/**
	 * The fitted parameters, lowest power first: [intercept, slope] for a line.
	 */
	public float[] getParameters() {
		return parameters;
	}

	/**
	 * The standard errors of the parameters, in their order, followed by the robust scale of the
	 * residuals: [se(intercept), se(slope), scale] for a line.
	 */
	public float[] getErrorEstimates() {
		return errorEstimates;
	}

	/** The median absolute residual over 0.6745, the standard deviation for normal residuals. */
	private static double robustScale(double[] residuals) {
		double[] a = new double[residuals.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = Math.abs(residuals[i]);
		}
		Arrays.sort(a);
		int n = a.length;
		if (n == 0) {
			return Double.NaN;
		}
		// Example: absolute residuals 0.1, 0.2, 0.3, 0.4 give median 0.25 and scale 0.25 / 0.6745
		// = 0.371.
		double median = n % 2 == 1 ? a[n / 2] : 0.5 * (a[n / 2 - 1] + a[n / 2]);
		return median / 0.6745;
	}

	/** s * sqrt(diag((X'WX)^-1)), from the inverse of R. */
	private static double[] standardErrors(Fit fit, double s) {
		int p = fit.rInverse.length;
		double[] se = new double[p];
		for (int j = 0; j < p; j++) {
			double sum = 0;
			// R^-1 is upper triangular, so row j only needs k >= j; the sum is the j-th diagonal
			// entry of R^-1 R^-T, which equals (X'WX)^-1.
			for (int k = j; k < p; k++) {
				sum += fit.rInverse[j][k] * fit.rInverse[j][k];
			}
			se[j] = s * Math.sqrt(sum);
		}
		return se;
	}

	/** One weighted least-squares solution. */
	private static class Fit {
		double[] beta;
		double[] residuals;
		double[][] rInverse;
	}

	/**
	 * Minimises sum w_i (y_i - X_i beta)^2 via QR of sqrt(W) X; null when X is rank deficient on
	 * the weighted points.
	 */
	private static Fit weightedFit(double[][] design, float[] y, double[] w) {
		int n = design.length;
		int p = design[0].length;
		// The columns of sqrt(W)X are kept as rows of q, so each Gram-Schmidt step walks one
		// array; b starts as sqrt(W)y.
		double[][] q = new double[p][n];
		double[] b = new double[n];
		for (int i = 0; i < n; i++) {
			double sw = Math.sqrt(w[i]);
			for (int j = 0; j < p; j++) {
				q[j][i] = sw * design[i][j];
			}
			b[i] = sw * y[i];
		}
		double[][] r = new double[p][p];
		double[] qb = new double[p];
		for (int j = 0; j < p; j++) {
			double colNorm = 0;
			for (int i = 0; i < n; i++) {
				// The squared weighted length of the original column serves as the yardstick for
				// the relative rank test.
				colNorm += design[i][j] * design[i][j] * w[i];
			}
			for (int k = 0; k < j; k++) {
				double dot = 0;
				for (int i = 0; i < n; i++) {
					dot += q[k][i] * q[j][i];
				}
				r[k][j] = dot;
				for (int i = 0; i < n; i++) {
					// Each earlier direction is removed from the already reduced column, which
					// makes this modified Gram-Schmidt.
					q[j][i] -= dot * q[k][i];
				}
			}
			double norm = 0;
			for (int i = 0; i < n; i++) {
				norm += q[j][i] * q[j][i];
			}
			norm = Math.sqrt(norm);
			// a column that vanishes against the previous ones leaves the problem undetermined
			if (!(norm > 1e-10 * Math.sqrt(colNorm))) {
				// The negated test also catches a NaN norm and a column that is zero on all
				// weighted points; for example, a constant x with degree 1 makes column 1 a
				// multiple of column 0, so the whole fit becomes NaN.
				return null;
			}
			r[j][j] = norm;
			double dot = 0;
			for (int i = 0; i < n; i++) {
				q[j][i] /= norm;
				dot += q[j][i] * b[i];
			}
			qb[j] = dot;
			// b is reduced as well, but the residuals are recomputed below from the unweighted
			// design, so zero-weight points keep their true residual for the next scale.
			for (int i = 0; i < n; i++) {
				b[i] -= dot * q[j][i];
			}
		}
		Fit fit = new Fit();
		fit.beta = new double[p];
		// Back substitution solves R beta = Q'sqrt(W)y from the last parameter upward.
		for (int j = p - 1; j >= 0; j--) {
			double v = qb[j];
			for (int k = j + 1; k < p; k++) {
				v -= r[j][k] * fit.beta[k];
			}
			fit.beta[j] = v / r[j][j];
		}
		fit.rInverse = new double[p][p];
		// Each column c of R^-1 comes from back substitution of R v = e_c, and entries below the
		// diagonal stay 0.
		for (int c = 0; c < p; c++) {
			for (int j = c; j >= 0; j--) {
				double v = j == c ? 1.0 : 0.0;
				for (int k = j + 1; k <= c; k++) {
					v -= r[j][k] * fit.rInverse[k][c];
				}
				fit.rInverse[j][c] = v / r[j][j];
			}
		}
		fit.residuals = new double[n];
		for (int i = 0; i < n; i++) {
			double f = 0;
			for (int j = 0; j < p; j++) {
				f += design[i][j] * fit.beta[j];
			}
			fit.residuals[i] = y[i] - f;
		}
		return fit;
	}
}
