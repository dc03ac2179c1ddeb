/*
 * Plain data holder for one segment of probes. Callers create it with a chromosome index and probe
 * range, and optionally a mean. They then fill in positions, copy number and flags through the
 * public fields or setPos. Nothing here checks that begInd is at most endInd or that positions
 * match the probes.
 */
package com.telvizo.labs.cgh;

import java.io.Serializable;

/**
 * A stretch of consecutive probes on one chromosome: probe indexes (inclusive), base-pair positions,
 * the mean log ratio and the copy number assigned to it. The fields are public and written directly
 * by the callers.
 */
public class Interval implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Index of the chromosome in the genome build's chromosome list. */
	public int chr;
	/** First and last probe index, inclusive. */
	public int begInd;
	public int endInd;
	/** First and last base-pair position, inclusive. */
	public int begPos;
	public int endPos;
	/** Widest base-pair extent, up to the neighbouring probes. */
	public int maxStart;
	public int maxStop;
	public int numOfNonNaNProbes;
	/** Mean log2 ratio of the probes. */
	public float mean;
	/** Mean log2 ratio after recentering on the diploid level. */
	public float recentermean;
	/** Assigned copy number; -1 while unassigned. */
	public float cn = -1;
	public boolean isAberrant;
	public boolean isPseudoAutosomal;

	private double fracHeteroProbes;

	public Interval() {
	}

	/**
	 * Positions, mean and flags stay at zero or false, and cn at -1, until the caller sets them.
	 */
	public Interval(int chr, int begInd, int endInd) {
		this.chr = chr;
		this.begInd = begInd;
		this.endInd = endInd;
	}

	public Interval(int chr, int begInd, int endInd, float mean) {
		// Delegates to the shorter constructor, so the chromosome and probe range are set in one
		// place.
		this(chr, begInd, endInd);
		this.mean = mean;
	}

	public boolean isPseudoAutosomal() {
		return isPseudoAutosomal;
	}

	/**
	 * Sets only begPos and endPos; maxStart and maxStop are left to the caller.
	 */
	public void setPos(int begPos, int endPos) {
		this.begPos = begPos;
		this.endPos = endPos;
	}

	/** The share of heterozygous probes in the interval. */
	public void setFracHeteroProbes(double fracHeteroProbes) {
		this.fracHeteroProbes = fracHeteroProbes;
	}
}
