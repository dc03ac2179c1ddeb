/*
 * Wraps a Peaks result together with the fitted Gaussian mixture and a set of peaks whose copy
 * numbers no longer match that mixture. The flag set holds index values rather than list
 * positions. isInFlux therefore resolves a position to its index value first, so the mark stays
 * with a peak when the lists are reordered. setPeaksInFlux swaps in a new peak set and resets the
 * marks in one call.
 */
package com.telvizo.snp.copynumber.peakfinder;

import com.telvizo.snp.copynumber.GaussParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The peaks of a distribution together with the Gaussian mixture fitted to them. Peaks can be put
 * "in flux": their copy numbers were changed from those of the fitted model (for instance shifted to
 * another ploidy), so their Gaussians no longer describe them. A peak is known by its index value
 * (its position in the distribution), so the flag follows it through the sorts of Peaks.
 */
public class CombinedPeaks extends Peaks {
	private static final long serialVersionUID = 1L;

	private GaussParams[] gaussians = null;
	/**
	 * Index values of the marked peaks; an empty set means no peak is in flux.
	 */
	private Set<Integer> inFlux = new HashSet<Integer>();

	/**
	 * Takes over the lists of the given peaks (not copies), their CN and slope.
	 */
	public CombinedPeaks(Peaks peaks) {
		super(peaks.getIndices(), peaks.getHeights(), peaks.getBase());
		setWidths(peaks.getWidth());
		setCN(peaks.getCN());
		setBestSlope(peaks.getBestSlope());
	}

	public GaussParams[] getGaussians() {
		return gaussians;
	}

	/** The mixture fitted to these peaks. */
	public void setGaussians(GaussParams[] gaussians) {
		this.gaussians = gaussians;
	}

	/**
	 * @param position the position of the peak in the lists
	 * @return whether that peak is in flux
	 */
	public boolean isInFlux(int position) {
		return inFlux.contains(getIndices().get(position));
	}

	/**
	 * Replaces the peaks by the given ones, with their CN, and marks whether they are in flux.
	 *
	 * @param peaks the new peaks
	 * @param inFlux whether their CNs differ from the fitted model
	 */
	public void setPeaksInFlux(Peaks peaks, boolean inFlux) {
		// Peaks has no setter for the indices, so the index list is refilled in place; the new
		// values are copied first, as the given peaks may share that list.
		List<Integer> indices = new ArrayList<Integer>(peaks.getIndices());
		getIndices().clear();
		getIndices().addAll(indices);
		setHeights(peaks.getHeights());
		setBase(peaks.getBase());
		setWidths(peaks.getWidth());
		setCN(peaks.getCN());
		// Old marks are always dropped, so a call with false leaves no peak in flux even where
		// index values carry over from the previous set.
		this.inFlux.clear();
		if (inFlux) {
			this.inFlux.addAll(indices);
		}
	}
}
