/*
 * Each constant overrides weight with its own kernel, and the name given to the constructor is
 * what toString returns.
 */
package com.telvizo.snp.smoothing;

/**
 * The kernels of the log-ratio smoothing. Each weighs a neighbouring probe by its distance u from
 * the probe being smoothed, as a fraction (0 to 1) of the window's reach.
 */
public enum SmoothingFunction {
	/** All probes of the window weigh the same (a moving average). */
	Flat("Flat") {
		public double weight(double u) {
			return 1.0;
		}
	},
	/** The weight falls linearly to zero at the edge of the window. */
	Triangular("Triangular") {
		public double weight(double u) {
			// Smooth keeps u below 1, so this weight stays positive; at u = 0.5 it is 0.5.
			return 1.0 - u;
		}
	},
	/** A Gaussian with the window's reach at two sigma. */
	Gaussian("Gaussian") {
		public double weight(double u) {
			// At u = 0.5 this gives exp(-0.5) ≈ 0.61, and near the window's edge about exp(-2) ≈
			// 0.14.
			return Math.exp(-2.0 * u * u);
		}
	};

	private final String name;

	SmoothingFunction(String name) {
		this.name = name;
	}

	/** The weight at the relative distance u, 0 &lt;= u &lt; 1. */
	public abstract double weight(double u);

	@Override
	public String toString() {
		return name;
	}
}
