/*
 * Defines the three doubly-cut selection codes and two lookups over a chromosome's SNP probes.
 * MicroArrayWrapper uses them to keep or drop SNP probe values by their doubly-cut position.
 */
package com.telvizo.cgh.dal.entity;

import java.util.ArrayList;

/**
 * A design that holds SNP probes beside its copy-number probes. The SNP probes of a chromosome
 * are selected by how the genotype reference cuts them:
 * {@link #ALL_SNPS} every SNP probe, {@link #NOT_DOUBLY_CUT} those whose IS_DOUBLY_CUT is "0",
 * {@link #DOUBLY_CUT} the others (doubly cut, or not in the reference).
 */
public interface IDesignWrapper {
	/**
	 * The codes are compared by value, so their numbers must stay distinct.
	 */
	int ALL_SNPS = 0;
	int NOT_DOUBLY_CUT = 1;
	int DOUBLY_CUT = 2;

	/**
	 * A column of the chromosome's SNP probes, in design order, for the doubly-cut option. "Start"
	 * and "Stop" come as String, "IsPseudoautosomal" as Integer.
	 */
	ArrayList getDataWithDoublyCutOptions(String column, String chrName, GenotypeReference reference, int doublyCutOption,
			boolean replicateOn);

	/** The ascending positions, among all SNP probes of the chromosome, of the doubly-cut ones. */
	ArrayList<Integer> getDoublyCutIndexForDesign(GenotypeReference reference, String chrName, boolean replicateOn);
}
