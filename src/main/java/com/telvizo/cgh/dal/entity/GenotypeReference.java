/*
 * Holds a reference sample's genotype per SNP as maps of column name to value, held in a TreeMap
 * keyed by SNP id. addSnp fills it. getData, getValues and getDataChrWise read columns out, either
 * in id order or in an order the caller or design gives. For NUN_CUT, getDataChrWise turns the
 * GENOTYPE and CUT_ALLELE columns into uncut-allele counts through nUncut.
 */
package com.telvizo.cgh.dal.entity;

import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A genotype reference: the known genotype of a reference sample at each SNP, with the SNP's cut
 * and uncut alleles and whether the reference is doubly cut there. The columns are those of an
 * exported genotype reference file: {@link #SNP_ID}, {@link #CUT_ALLELE}, {@link #UNCUT_ALLELE},
 * {@link #GENOTYPE} and {@link #IS_DOUBLY_CUT}. Rows are kept one per SNP id, by ascending id.
 */
public class GenotypeReference implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SNP_ID = "SNP_ID";
	public static final String CUT_ALLELE = "CUT_ALLELE";
	public static final String UNCUT_ALLELE = "UNCUT_ALLELE";
	public static final String GENOTYPE = "GENOTYPE";
	public static final String IS_DOUBLY_CUT = "IS_DOUBLY_CUT";
	/** The number of uncut alleles in the reference genotype (getDataChrWise only). */
	public static final String NUN_CUT = "NunCut";
	/** nUncut of a genotype that is not known ("NN" or missing). */
	public static final int UNKNOWN_UNCUT = -1;

	private final String id;
	private final String name;
	private final boolean genderMale;
	/** SNP id -> column -> value, ids in ascending order */
	private final TreeMap<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();

	public GenotypeReference(String id, String name, boolean genderMale) {
		this.id = id;
		this.name = name;
		this.genderMale = genderMale;
	}

	/**
	 * Adds the row of a SNP. A SNP already held keeps its first row (the probes of one SNP share its
	 * genotype).
	 */
	public void addSnp(String snpId, String cutAllele, String uncutAllele, String genotype, String isDoublyCut) {
		// Only the first call for an id stores anything; later calls with other values are ignored
		// silently.
		if (!rows.containsKey(snpId)) {
			Map<String, String> row = new HashMap<String, String>();
			row.put(SNP_ID, snpId);
			row.put(CUT_ALLELE, cutAllele);
			row.put(UNCUT_ALLELE, uncutAllele);
			row.put(GENOTYPE, genotype);
			row.put(IS_DOUBLY_CUT, isDoublyCut);
			rows.put(snpId, row);
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isGenderMale() {
		return genderMale;
	}

	/** The whole column, one value per SNP, by ascending SNP id. */
	public ArrayList getData(String column) {
		// Order follows the TreeMap's String ordering, so "rs10" comes before "rs9".
		ArrayList<String> values = new ArrayList<String>();
		for (Map<String, String> row : rows.values()) {
			values.add(row.get(column));
		}
		return values;
	}

	/** The column's value for each of the SNP ids, in their order; null for a SNP not in the reference. */
	public ArrayList getData(String column, ArrayList snpIds) throws CGHException, IncompleteImportException {
		return getValues(column, snpIds);
	}

	ArrayList<String> getValues(String column, List snpIds) {
		ArrayList<String> values = new ArrayList<String>(snpIds.size());
		for (Object snpId : snpIds) {
			// An id with no row adds null, so the result always has one entry per requested id.
			Map<String, String> row = rows.get(snpId);
			values.add(row == null ? null : row.get(column));
		}
		return values;
	}

	/**
	 * Column data along a chromosome of a design. For {@link #NUN_CUT} element 0 is an int[]: for
	 * each SNP probe of the chromosome in design order, the number of uncut alleles in the reference
	 * genotype ({@link #UNKNOWN_UNCUT} when unknown). With uniqueSnps, a SNP measured by several
	 * probes counts at its first probe only. Other columns give their String values.
	 */
	public ArrayList getDataChrWise(String column, String chrName, DesignWrapper design, boolean uniqueSnps, boolean replicateOn) {
		// The SNP design's GENE_NAME column supplies the SNP ids of the chromosome's probes.
		ArrayList snpIds = design.getSnpDesign().getDesignData(Design.GENE_NAME, chrName, replicateOn);
		if (uniqueSnps) {
			// LinkedHashSet drops repeats but keeps each id at its first position: ids a, b, a
			// become a, b.
			snpIds = new ArrayList(new LinkedHashSet(snpIds));
		}
		ArrayList result = new ArrayList();
		if (NUN_CUT.equals(column)) {
			List<String> genotypes = getValues(GENOTYPE, snpIds);
			List<String> cutAlleles = getValues(CUT_ALLELE, snpIds);
			// The two lists are built from the same snpIds, so index i of each belongs to the same
			// SNP. The int[] goes in as the single element of the result.
			result.add(nUncut(snpIds.size(), genotypes.toArray(new String[0]), cutAlleles.toArray(new String[0])));
		} else {
			// Ids missing from the reference add null values here.
			result.addAll(getValues(column, snpIds));
		}
		return result;
	}

	/**
	 * For each of the first count SNPs, the number of alleles of its genotype that are not the cut
	 * allele: "AG" with cut allele "A" has 1. An unknown genotype ("NN", empty or missing) or cut
	 * allele gives {@link #UNKNOWN_UNCUT}.
	 */
	public static int[] nUncut(int count, String[] genotype, String[] cutAllele) {
		int[] uncut = new int[count];
		for (int i = 0; i < count; i++) {
			String g = genotype[i];
			String cut = cutAllele[i];
			// A genotype containing N anywhere, or a cut allele that is not exactly one character,
			// makes the SNP unknown.
			if (g == null || g.isEmpty() || g.indexOf('N') >= 0 || cut == null || cut.length() != 1 || "N".equals(cut)) {
				uncut[i] = UNKNOWN_UNCUT;
				continue;
			}
			int n = 0;
			// Every character of the genotype is counted, whatever its length: "GG" with cut "A"
			// gives 2, "AA" gives 0.
			for (int k = 0; k < g.length(); k++) {
				if (g.charAt(k) != cut.charAt(0)) {
					n++;
				}
			}
			uncut[i] = n;
		}
		return uncut;
	}
}
