package com.telvizo.snp.copynumber.peakfinder;

/**
 * Vector and search helpers of the peak finder and the fits.
 */
public class FinderUtils {

	/** Each element times s, in a new array. */
	public static float[] scalarMultiply(float[] v, float s) {
		float[] r = new float[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = v[i] * s;
		}
		return r;
	}
}
