/*
 * Holds one smoothing run's settings as an immutable value. SmoothingUtil stores it per array and
 * compares it with equals to decide whether a stored smoothing still matches.
 */
package com.telvizo.snp.smoothing.workflow;

import com.telvizo.snp.smoothing.SmoothingFunction;

import java.io.Serializable;
import java.util.Objects;

/**
 * The parameters an array's log ratios were smoothed with: the window width in probes, the
 * kernel, the array's derivative log ratio spread and the outlier rejection (in spreads). Two
 * parameter sets are equal when all four are.
 */
public class SmoothingParams implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The kernel the workflow smooths with. */
	public static final SmoothingFunction DEFAULT_FUNCTION = SmoothingFunction.Gaussian;
	/** The probes in the smoothing window. */
	public static final int SMOOTH_WIDTH = 5;
	/** Probes further than this many derivative log ratio spreads from the window's median are outliers. */
	public static final float SMOOTH_OUTLIER_REJECT = 4f;

	/**
	 * Only dlrStdDev has a getter; width, function and outlierReject are read only by equals and
	 * hashCode.
	 */
	private final int width;
	private final SmoothingFunction function;
	private final float dlrStdDev;
	private final float outlierReject;

	public SmoothingParams(int width, SmoothingFunction function, float dlrStdDev, float outlierReject) {
		this.width = width;
		this.function = function;
		this.dlrStdDev = dlrStdDev;
		this.outlierReject = outlierReject;
	}

	/** The derivative log ratio spread the smoothed log ratios are kept under. */
	public float getDlrStdDev() {
		return dlrStdDev;
	}

	@Override
	public boolean equals(Object o) {
		// Null, or an object of any other type, is never equal.
		if (!(o instanceof SmoothingParams)) {
			return false;
		}
		SmoothingParams other = (SmoothingParams) o;
		// Float.compare counts NaN equal to NaN and tells 0.0 from -0.0, which matches the hash
		// Objects.hash takes from the boxed floats, so equal parameter sets always hash alike.
		return width == other.width && function == other.function && Float.compare(dlrStdDev, other.dlrStdDev) == 0
				&& Float.compare(outlierReject, other.outlierReject) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(width, function, dlrStdDev, outlierReject);
	}
}
