/*
 * Adds a SNP design to a copy-number design and selects SNP probes by the doubly cut flags of a
 * genotype reference. isDoublyCut looks up each SNP probe's GeneName among the reference's
 * IS_DOUBLY_CUT values for one chromosome. The filtered column values and the index list are both
 * built from that flag array, so they share its positions.
 */
package com.telvizo.cgh.dal.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A CGH + SNP design: the design itself holds the copy-number probes, and {@link #getSnpDesign()}
 * its SNP probes.
 */
public class DesignWrapper extends Design implements IDesignWrapper {
	private static final long serialVersionUID = 1L;

	private final SNPDesign snpDesign;

	public DesignWrapper(String id, String name, String genomeBuild, HashMap<String, String> generalInfo, String[] columnNames,
			LinkedHashMap<String, List<String[]>> rowsByChr, SNPDesign snpDesign) {
		super(id, name, genomeBuild, generalInfo, columnNames, rowsByChr);
		this.snpDesign = snpDesign;
	}

	public SNPDesign getSnpDesign() {
		return snpDesign;
	}

	public ArrayList getDataWithDoublyCutOptions(String column, String chrName, GenotypeReference reference, int doublyCutOption,
			boolean replicateOn) {
		// Values come from the SNP design, not from this design's own rows.
		ArrayList all = snpDesign.getDesignData(column, chrName, replicateOn);
		boolean positions = START.equals(column) || STOP.equals(column);
		ArrayList values = new ArrayList();
		boolean[] doublyCut = isDoublyCut(reference, chrName, replicateOn);
		for (int i = 0; i < all.size(); i++) {
			// ALL_SNPS keeps every probe. Any other option keeps the probes whose flag equals
			// whether the option is DOUBLY_CUT, so flags true, false with DOUBLY_CUT keep only the
			// first probe.
			if (doublyCutOption == ALL_SNPS || (doublyCutOption == DOUBLY_CUT) == doublyCut[i]) {
				// Start and Stop values are returned as text instead of Integer.
				values.add(positions ? String.valueOf(all.get(i)) : all.get(i));
			}
		}
		return values;
	}

	public ArrayList<Integer> getDoublyCutIndexForDesign(GenotypeReference reference, String chrName, boolean replicateOn) {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		boolean[] doublyCut = isDoublyCut(reference, chrName, replicateOn);
		// Indexes are positions within the chromosome's SNP layout in the chosen replicate mode.
		for (int i = 0; i < doublyCut.length; i++) {
			if (doublyCut[i]) {
				indexes.add(i);
			}
		}
		return indexes;
	}

	/**
	 * For each SNP probe of the chromosome: true when the reference does not mark its SNP "0" in
	 * IS_DOUBLY_CUT (doubly cut, or not in the reference).
	 */
	private boolean[] isDoublyCut(GenotypeReference reference, String chrName, boolean replicateOn) {
		ArrayList ids = snpDesign.getDesignData(GENE_NAME, chrName, replicateOn);
		// Without a reference, every probe counts as doubly cut.
		List<String> flags = reference == null ? null : reference.getValues(GenotypeReference.IS_DOUBLY_CUT, ids);
		boolean[] doublyCut = new boolean[ids.size()];
		for (int i = 0; i < doublyCut.length; i++) {
			// Each flag is read at the same index as its id, so the returned list has to line up
			// with ids.
			doublyCut[i] = flags == null || !"0".equals(flags.get(i));
		}
		return doublyCut;
	}
}
