/*
 * A plain enum with no fields or methods; only its constant names carry meaning.
 */
package com.telvizo.snp.misc;

/**
 * How the start of a Gaussian mixture fit is found: from the CGH peak candidates, from a peak
 * search on SNP data, or from the peaks of the data itself with refined tails.
 */
public enum FitType {
	CGH, SNP, OTHER
}
