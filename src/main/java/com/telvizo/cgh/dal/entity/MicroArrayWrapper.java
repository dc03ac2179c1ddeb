/*
 * Pairs the copy-number data it inherits with a separate MicroArray of SNP probes. The SNP values
 * are read from that SNP array in the normalization's replicate layout. They are then filtered by
 * the doubly-cut positions the DesignWrapper reports for the same chromosome, reference and
 * replicate setting.
 */
package com.telvizo.cgh.dal.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An imported CGH + SNP array: its own data holds the copy-number probes of its DesignWrapper,
 * {@link #getSnpArray()} the SNP probes of the design's SNPDesign.
 */
public class MicroArrayWrapper extends MicroArray implements IMicroArrayWrapper {
	private static final long serialVersionUID = 1L;

	private final MicroArray snpArray;

	public MicroArrayWrapper(String id, String name, DesignWrapper design, LinkedHashMap<String, String> attributes,
			Map<String, Map<String, float[]>> data, MicroArray snpArray) {
		super(id, name, design, attributes, data);
		this.snpArray = snpArray;
	}

	public IMicroArray getSnpArray() {
		return snpArray;
	}

	public ArrayList getDataWithDoublyCutOptions(String column, String chrName, GenotypeReference reference, int doublyCutOption,
			RecordNormalization normalization) {
		boolean replicateOn = normalization != null && normalization.isReplicateOn();
		// Values come from the SNP array, not from this array's own copy-number columns.
		float[] all = snpArray.getColumnData(column, chrName, replicateOn);
		List<Integer> doublyCut = ((DesignWrapper) getDesign()).getDoublyCutIndexForDesign(reference, chrName, replicateOn);
		boolean[] isDoublyCut = new boolean[all.length];
		// The positions index the same layout as all, since both use the same replicateOn; each
		// must be below all.length.
		for (int index : doublyCut) {
			isDoublyCut[index] = true;
		}
		ArrayList<Float> values = new ArrayList<Float>();
		for (int i = 0; i < all.length; i++) {
			// ALL_SNPS keeps every value. DOUBLY_CUT keeps those marked true, and NOT_DOUBLY_CUT,
			// where the comparison is false == isDoublyCut[i], keeps the unmarked ones. With marks
			// at positions 1 and 3 of 5, DOUBLY_CUT gives values 1 and 3, and NOT_DOUBLY_CUT gives
			// 0, 2 and 4.
			if (doublyCutOption == IDesignWrapper.ALL_SNPS || (doublyCutOption == IDesignWrapper.DOUBLY_CUT) == isDoublyCut[i]) {
				values.add(all[i]);
			}
		}
		return values;
	}

	public ArrayList getOrderSnpData(String column, String chrName, RecordNormalization normalization) {
		// ALL_SNPS keeps every value, so the null reference only reaches the design's doubly-cut
		// lookup.
		return getDataWithDoublyCutOptions(column, chrName, null, IDesignWrapper.ALL_SNPS, normalization);
	}
}
