package com.telvizo.snp.loh;

import com.telvizo.labs.cgh.Interval;

/**
 * <p> class:   LOHInterval</p>
 * <p> A chromosome region showing loss of heterozygosity, wrapped in an interval.
 * The interval carries an additional score and a flag telling whether the
 * LOH is caused by a deletion.</p>
 */

public class LOHInterval extends Interval implements Comparable {
    /**
     * Keep this value fixed so that serialized intervals stay readable.
     */
    private static final long serialVersionUID = 4418743249764317884L;

    /**
     * Instantiates a new empty lOH interval.
     */
    public LOHInterval() {
    }

    /**
     * Instantiates a new lOH interval.
     *
     * @param chrom the chrom
     * @param start the start
     * @param stop  the stop
     * @param lohcor the lohcor
     */
    public LOHInterval(final int chrom, final int start, final int stop,
                       final float lohcor) {
        // The lohcor value goes only to the superclass; the score always starts at zero, whatever
        // is passed.
        super(chrom, start, stop, lohcor);
        score = 0.0d;
    }

    /**
     * Instantiates a new lOH interval.
     *
     * @param chrom the chrom
     * @param start the start
     * @param stop  the stop
     */
    public LOHInterval(final int chrom, final int start, final int stop) {
        super(chrom, start, stop);
        score = 0.0d;
    }

    /**
     * Score of this interval
     */
    public double score = 0.0;

    /** Whether this is a deletion loh. */
    private boolean isDeletionLOH = false;

    /**
     * Is this deletion loh
     */
    public boolean isDeletionLOH() {
        return isDeletionLOH;
    }

    /**
     * Sets the is deletion loh.
     *
     * @param isDeletionLOH the new deletion loh
     */
    public void setDeletionLOH(final boolean isDeletionLOH) {
        this.isDeletionLOH = isDeletionLOH;
    }

    /**
     * LOH intervals are not ordered; all of them compare as equal.
     */
    public int compareTo(final Object obj) {
        // Because every pair compares as 0, a stable sort such as Collections.sort leaves LOH
        // intervals in their incoming order.
        final int returnVal = 0;
        return returnVal;
    }

}
