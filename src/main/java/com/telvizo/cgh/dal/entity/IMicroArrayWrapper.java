package com.telvizo.cgh.dal.entity;

import java.util.ArrayList;

/**
 * A CGH + SNP array: its own data holds the copy-number probes, {@link #getSnpArray()} its SNP
 * probes (laid out by the SNP design of its DesignWrapper).
 */
public interface IMicroArrayWrapper extends IMicroArray {

	/** The SNP part of the array; null when it has none. */
	IMicroArray getSnpArray();

	/**
	 * A data column (Float values) of the chromosome's SNP probes for the doubly-cut option of
	 * {@link IDesignWrapper}, in the normalization's layout.
	 */
	ArrayList getDataWithDoublyCutOptions(String column, String chrName, GenotypeReference reference, int doublyCutOption,
			RecordNormalization normalization);

	/** A data column (Float values) of all the chromosome's SNP probes, in design order. */
	ArrayList getOrderSnpData(String column, String chrName, RecordNormalization normalization);
}
