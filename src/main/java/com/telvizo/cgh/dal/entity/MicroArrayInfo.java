/*
 * Wraps an array with a mutable selection flag. Polarity is read fresh from the wrapped array's
 * attributes on every call.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;

/**
 * An array as an experiment lists it: the array, whether it is selected for analysis, and its
 * polarity (1 when the sample is on the red channel, -1 when dye-swapped to the green one).
 */
public class MicroArrayInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IMicroArray array;
	/**
	 * A new entry starts out selected.
	 */
	private boolean selected = true;

	public MicroArrayInfo(IMicroArray array) {
		this.array = array;
	}

	public IMicroArray getArray() {
		return array;
	}

	public String getName() {
		return array.getName();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** The array's "Polarity" attribute; 1 when the array does not state it. */
	public int getPolarity() {
		// The array must be a MicroArrayBase. A polarity that is not a whole number throws
		// NumberFormatException; surrounding spaces are trimmed first.
		String polarity = ((MicroArrayBase) array).getAttributeValue(MicroArrayBase.POLARITY);
		return polarity == null ? 1 : Integer.parseInt(polarity.trim());
	}
}
