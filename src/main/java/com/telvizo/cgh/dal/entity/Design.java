/*
 * Holds a design's rows grouped by chromosome and returns column values per chromosome, either one
 * per row or one per replicate group. getReplicateGroups builds the groups of rows that share a
 * probe name and start the first time a chromosome is asked for, and caches them. The replicated
 * counts, start indexes and values, and the non-unique probe search, all go through that cache.
 * convert turns each raw text cell into an Integer, Float or String, chosen by column name. The
 * cached groups are transient and are also dropped by emptyCache, so they are rebuilt after
 * deserialization or on the next request.
 */
package com.telvizo.cgh.dal.entity;

import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A microarray design: the probe annotation of every probe, chromosome by chromosome in design
 * order (autosomes first, then chrX and chrY), each chromosome's probes by ascending start.
 * <p>
 * Data is given in two layouts. The plain layout has one entry per design row. The replicated
 * layout ("replicate on") has one entry per probe: the rows of one probe name at one location are
 * replicates of the same probe and are combined into one entry, at the place of the first of
 * them. A probe name found at more than one location is a non-unique probe.
 * <p>
 * Column values come as Integer for {@link #START}, {@link #STOP} and
 * {@link #IS_PSEUDOAUTOSOMAL}, as Float for the GC percent columns ({@link #GC_PERCENT_PREFIX}
 * followed by the window size, e.g. "GCPercent_2kb"), and as String for every other column.
 */
public class Design implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger objLogger = Logger.getLogger(Design.class.getName());

	public static final String PROBE_NAME = "ProbeName";
	public static final String GENE_NAME = "GeneName";
	public static final String START = "Start";
	public static final String STOP = "Stop";
	public static final String IS_PSEUDOAUTOSOMAL = "IsPseudoautosomal";
	public static final String GC_PERCENT_PREFIX = "GCPercent_";

	private final String id;
	private final String name;
	private final String genomeBuild;
	private final HashMap<String, String> generalInfo;
	/** column name -> index into a row */
	private final LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
	/** chromosome name -> rows of that chromosome, in probe order */
	private final LinkedHashMap<String, List<String[]>> rowsByChr;
	/** chromosome name -> replicate groups (plain row indexes of one probe), built when first asked */
	private transient HashMap<String, int[][]> replicateGroups;

	/**
	 * @param columnNames
	 *            the names of the row cells, in row order
	 * @param rowsByChr
	 *            the rows of each chromosome, chromosomes in design order, rows by ascending start
	 */
	public Design(String id, String name, String genomeBuild, HashMap<String, String> generalInfo, String[] columnNames,
			LinkedHashMap<String, List<String[]>> rowsByChr) {
		this.id = id;
		this.name = name;
		this.genomeBuild = genomeBuild;
		this.generalInfo = generalInfo;
		// A repeated column name keeps its first place in the map but points to its last index.
		for (int i = 0; i < columnNames.length; i++) {
			columns.put(columnNames[i], i);
		}
		// The map is kept as given, not copied, so rows the caller changes later are seen; the
		// cached groups then need emptyCache.
		this.rowsByChr = rowsByChr;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The genome build the positions refer to, e.g. "Hg19". */
	public String getGenomeBuild() {
		return genomeBuild;
	}

	/** The design's general information (the key=value lines of the design file); null when none. */
	public HashMap<String, String> getGeneralInfo() {
		return generalInfo;
	}

	public String[] getChrNames() throws CGHException, IncompleteImportException {
		return chrNames();
	}

	/**
	 * Chromosome order is the insertion order of the given map, and the start indexes depend on
	 * it.
	 */
	protected String[] chrNames() {
		return rowsByChr.keySet().toArray(new String[0]);
	}

	/** The number of design rows (features). */
	public int getNoOfFeatures() {
		int n = 0;
		for (List<String[]> rows : rowsByChr.values()) {
			n += rows.size();
		}
		return n;
	}

	/** The number of probes once replicates are combined. */
	public int getNoOfFeaturesAfterReplication() {
		int n = 0;
		for (String chr : rowsByChr.keySet()) {
			// This builds and caches the groups of every chromosome.
			n += getReplicateGroups(chr).length;
		}
		return n;
	}

	public int getNoOfProbesInChromosome(String chrName, boolean replicateOn) {
		if (!rowsByChr.containsKey(chrName)) {
			// An unknown chromosome has no probes in either layout.
			return 0;
		}
		return replicateOn ? getReplicateGroups(chrName).length : rowsByChr.get(chrName).size();
	}

	/** The index of the chromosome's first probe in the whole-design plain layout; -1 when absent. */
	public int getStartIndexForChr(String chrName) {
		return startIndex(chrName, false);
	}

	/** The index of the chromosome's first probe in the whole-design replicated layout; -1 when absent. */
	public int getReplicatedStartIndexForChr(String chrName) {
		return startIndex(chrName, true);
	}

	private int startIndex(String chrName, boolean replicateOn) {
		int index = 0;
		for (String chr : rowsByChr.keySet()) {
			if (chr.equals(chrName)) {
				return index;
			}
			// Adds up the sizes of the chromosomes before the one asked for. With chr1 of 100 rows
			// in 80 groups, chr2 starts at 100 in the plain layout and at 80 in the replicated
			// one.
			index += getNoOfProbesInChromosome(chr, replicateOn);
		}
		return -1;
	}

	/** The column's values on one chromosome (empty when the design has no such chromosome). */
	public ArrayList getDesignData(String column, String chrName, boolean replicateOn) {
		ArrayList values = new ArrayList();
		List<String[]> rows = rowsByChr.get(chrName);
		if (rows == null) {
			return values;
		}
		Integer cell = columns.get(column);
		// A missing column is logged and gives an empty list, the same result as an unknown
		// chromosome.
		if (cell == null) {
			objLogger.warn("Design " + id + " has no column " + column);
			return values;
		}
		if (replicateOn) {
			for (int[] group : getReplicateGroups(chrName)) {
				// Each probe takes the value of the first row of its group; the other replicate
				// rows are not read.
				values.add(convert(column, rows.get(group[0])[cell]));
			}
		} else {
			for (String[] row : rows) {
				values.add(convert(column, row[cell]));
			}
		}
		return values;
	}

	/** The column's values on the given chromosomes, one after the other in the given order. */
	public ArrayList getData(String column, String[] chrNames, boolean replicateOn) throws CGHException, IncompleteImportException {
		ArrayList values = new ArrayList();
		for (String chr : chrNames) {
			// An unknown chromosome adds nothing, so later values move up rather than leave a gap.
			values.addAll(getDesignData(column, chr, replicateOn));
		}
		return values;
	}

	/**
	 * The column's values on one chromosome as a primitive array: String[] for text columns, int[]
	 * for the position and pseudoautosomal columns, float[] for the GC percent columns.
	 */
	public Object getDataPrimitive(String column, String chrName, boolean replicateOn) {
		ArrayList values = getDesignData(column, chrName, replicateOn);
		// The array type is chosen from the column name in the same way as in convert, so the list
		// already holds Integer or Float objects for these columns.
		if (isIntegerColumn(column)) {
			return CGHUtil.arrayListToIntArray(values);
		} else if (column.startsWith(GC_PERCENT_PREFIX)) {
			return CGHUtil.arrayListToFloatArray(values);
		}
		return CGHUtil.arrayListToStringArray(values);
	}

	/** True when the design holds GC percents for this window size ("2kb" and "2000" are the same). */
	public boolean isWindowSizeForGCAvailable(String windowSize) {
		return getGCColumn(windowSize) != null;
	}

	/**
	 * The GC percent of each probe for the window size, on the given chromosomes one after the
	 * other; empty when the design has no GC percents for the window size.
	 */
	public ArrayList<Float> getGCPercentValue(String windowSize, String[] chrNames, boolean replicateCombined) {
		ArrayList<Float> values = new ArrayList<Float>();
		String column = getGCColumn(windowSize);
		if (column != null) {
			for (String chr : chrNames) {
				values.addAll(getDesignData(column, chr, replicateCombined));
			}
		}
		return values;
	}

	/** The name of the GC percent column of a window size; null when there is none. */
	public String getGCColumn(String windowSize) {
		if (windowSize == null) {
			return null;
		}
		try {
			// If the argument or any GC column's suffix fails to parse, the catch ends the search
			// and null is returned.
			float size = CGHUtil.parseWindowSize(windowSize);
			for (String column : columns.keySet()) {
				// Sizes are compared as floats after parsing, and the first matching column in
				// column order wins.
				if (column.startsWith(GC_PERCENT_PREFIX)
						&& CGHUtil.parseWindowSize(column.substring(GC_PERCENT_PREFIX.length())) == size) {
					return column;
				}
			}
		} catch (CGHException e) {
			objLogger.warn("Not a GC window size: " + windowSize);
		}
		return null;
	}

	/** The probe names found at more than one location; null when every probe is unique. */
	public NonUniqueProbes getNonUniqueProbes() throws CGHException, IncompleteImportException {
		// Each replicate group counts as one location, so the repeated rows of a probe at one
		// start do not make it non-unique. For example, probe A with two rows at chr1:100 and one
		// row at chr3:500 has two locations and is reported.
		int nameCell = columns.get(PROBE_NAME);
		// Insertion order keeps the probes in design order of first appearance.
		HashMap<String, List<String>> locations = new LinkedHashMap<String, List<String>>();
		for (String chr : rowsByChr.keySet()) {
			List<String[]> rows = rowsByChr.get(chr);
			for (int[] group : getReplicateGroups(chr)) {
				// The location is the chromosome name and the raw Start text, so the same start on
				// two chromosomes gives two locations.
				String location = chr + ":" + rows.get(group[0])[columns.get(START)];
				String probe = rows.get(group[0])[nameCell];
				List<String> list = locations.get(probe);
				if (list == null) {
					list = new ArrayList<String>();
					locations.put(probe, list);
				}
				list.add(location);
			}
		}
		LinkedHashMap<String, List<String>> nonUnique = new LinkedHashMap<String, List<String>>();
		for (String probe : locations.keySet()) {
			if (locations.get(probe).size() > 1) {
				nonUnique.put(probe, locations.get(probe));
			}
		}
		// Returns null, not an empty result, when no probe has two locations.
		return nonUnique.isEmpty() ? null : new NonUniqueProbes(nonUnique);
	}

	/** Drops the layouts worked out from the rows; they are built again when next asked for. */
	public void emptyCache() {
		replicateGroups = null;
	}

	/**
	 * The replicate groups of a chromosome: for each probe, in the order of first appearance, the
	 * plain indexes of its rows (same probe name and same start).
	 */
	public synchronized int[][] getReplicateGroups(String chrName) {
		// Synchronized so that two threads do not build the cache or one chromosome's groups at
		// the same time. The map is made here because the field is null after deserialization or
		// emptyCache.
		if (replicateGroups == null) {
			replicateGroups = new HashMap<String, int[][]>();
		}
		int[][] groups = replicateGroups.get(chrName);
		if (groups == null) {
			List<String[]> rows = rowsByChr.get(chrName);
			LinkedHashMap<String, List<Integer>> byProbe = new LinkedHashMap<String, List<Integer>>();
			// An unknown chromosome gets an empty group array, and that is cached too.
			if (rows != null) {
				int nameCell = columns.get(PROBE_NAME);
				int startCell = columns.get(START);
				for (int i = 0; i < rows.size(); i++) {
					// The key joins the raw name and start texts, so rows match only when both
					// cells are the same text. Rows A@100, B@200, A@100 give the groups [0, 2] and
					// [1], in order of first appearance.
					String key = rows.get(i)[nameCell] + "\t" + rows.get(i)[startCell];
					List<Integer> group = byProbe.get(key);
					if (group == null) {
						group = new ArrayList<Integer>();
						byProbe.put(key, group);
					}
					group.add(i);
				}
			}
			groups = new int[byProbe.size()][];
			int g = 0;
			for (List<Integer> group : byProbe.values()) {
				groups[g++] = CGHUtil.arrayListToIntArray(group);
			}
			replicateGroups.put(chrName, groups);
		}
		return groups;
	}

	private static boolean isIntegerColumn(String column) {
		return START.equals(column) || STOP.equals(column) || IS_PSEUDOAUTOSOMAL.equals(column);
	}

	private static Object convert(String column, String value) {
		if (isIntegerColumn(column)) {
			// Integer columns are trimmed and parsed; a blank or non-numeric cell makes
			// Integer.valueOf throw NumberFormatException.
			return Integer.valueOf(value.trim());
		} else if (column.startsWith(GC_PERCENT_PREFIX)) {
			// A blank GC cell becomes NaN instead of failing to parse.
			return value.trim().isEmpty() ? Float.NaN : Float.valueOf(value.trim());
		}
		return value;
	}
}
