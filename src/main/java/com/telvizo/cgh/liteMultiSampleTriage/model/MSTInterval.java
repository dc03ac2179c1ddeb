/*
 * A serializable holder with public fields and no logic. Both index fields are inclusive, so
 * begIndex 10 and endIndex 14 cover five probe positions.
 */
package com.telvizo.cgh.liteMultiSampleTriage.model;

import java.io.Serializable;

/**
 * An interval of a record's chromosome: its chromosome (0-based), its first and last probe
 * indexes in the chromosome's log ratios (both included), its genomic start and stop, and the
 * number of its probes that have a log ratio.
 */
public class MSTInterval implements Serializable {
	private static final long serialVersionUID = 1L;

	public int chr;
	public int begIndex;
	public int endIndex;
	public int start;
	public int stop;
	public int noOfNonNanProbes;
}
