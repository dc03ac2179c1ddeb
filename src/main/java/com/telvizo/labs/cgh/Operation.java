/*
 * Holds the data an analysis shares with its subclass: setData stores it in the protected field
 * the subclass reads, and each subclass supplies its two names.
 */
package com.telvizo.labs.cgh;

import com.telvizo.cgh.algorithm.AberrationResult;

/**
 * An analysis of the log ratios of one array, chromosome by chromosome. The data it works on is
 * the array's aberration result, which serves the log ratios of each chromosome.
 */
public abstract class Operation {

	/** The data the operation works on; null until set. */
	protected AberrationResult _data;

	public void setData(AberrationResult data) {
		this._data = data;
	}

	/** A short name of the operation. */
	public abstract String getName();

	/** A descriptive name of the operation. */
	public abstract String getLongName();
}
