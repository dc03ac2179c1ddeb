package com.telvizo.snp.smoothing.workflow;

/**
 * The parameters of log ratio smoothing.
 */
public class SmoothingParams {

	/** The smoothing window in probes; -1 derives it from the array's derivative log ratio spread. */
	public static int SMOOTH_WIDTH = -1;
}
