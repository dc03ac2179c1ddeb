/*
 * Holds one text value, set once in the constructor and read back unchanged; the class has no
 * setter and is serializable.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;

/**
 * The genomic filter an analysis applied, described as text ("OFF" when none).
 */
public class GenomicFilterDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String filterInformation;

	public GenomicFilterDetails(String filterInformation) {
		this.filterInformation = filterInformation;
	}

	public String getFilterInformation() {
		return filterInformation;
	}
}
