/*
 * Builds a static two-level registry, build name to chromosome name to GenomeBuild, once when the
 * class is first loaded; every lookup reads that registry. getGenomeBuild reports a missing build
 * or chromosome as a checked CGHException. getAllChromosomes and getChrMaxStop go through
 * chromosomes() and report it as an IllegalArgumentException. Chromosome names must match exactly;
 * only build names are lower-cased on both sides.
 */
package com.telvizo.cgh.dal.entity;

import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One chromosome of a genome build: its length and its centromere. The builds are read from the
 * resource genome_builds.txt; build names are matched ignoring case.
 */
public class GenomeBuild implements Serializable {
	private static final long serialVersionUID = 1L;

	/** build name (lower case) -> chromosome name -> chromosome */
	private static final Map<String, Map<String, GenomeBuild>> builds = new LinkedHashMap<String, Map<String, GenomeBuild>>();

	static {
		// Each data line holds five tab-separated cells: build, chromosome, length, centromere
		// start, centromere stop.
		try (InputStream in = GenomeBuild.class.getResourceAsStream("/genome_builds.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.trim().isEmpty()) {
					continue;
				}
				String[] cells = line.split("\t");
				// A cell that is not a whole number throws NumberFormatException here, so the
				// class fails to initialize.
				GenomeBuild chr = new GenomeBuild(Long.parseLong(cells[2]), Long.parseLong(cells[3]), Long.parseLong(cells[4]));
				// The build key is lower-cased so lookups that lower-case the name find it. A
				// repeated build and chromosome pair keeps the later line.
				builds.computeIfAbsent(cells[0].toLowerCase(), k -> new LinkedHashMap<String, GenomeBuild>()).put(cells[1], chr);
			}
		} catch (IOException e) {
			// An exception thrown from the static block stops the class from loading, so every
			// later use of GenomeBuild fails too.
			throw new IllegalStateException("Cannot read genome_builds.txt", e);
		}
	}

	private final long length;
	private final long centStart;
	private final long centStop;

	private GenomeBuild(long length, long centStart, long centStop) {
		this.length = length;
		this.centStart = centStart;
		this.centStop = centStop;
	}

	/** The chromosome of the build. */
	public static GenomeBuild getGenomeBuild(String buildName, String chrName) throws CGHException, IncompleteImportException {
		// A null or unknown build name leaves chromosomes null, so the same CGHException below
		// covers both cases.
		Map<String, GenomeBuild> chromosomes = buildName == null ? null : builds.get(buildName.toLowerCase());
		GenomeBuild chr = chromosomes == null ? null : chromosomes.get(chrName);
		if (chr == null) {
			throw new CGHException("Genome build " + buildName + " has no chromosome " + chrName);
		}
		return chr;
	}

	/** The build's chromosome names; chromosome n (CGHUtil.getChrAsInt) at index n-1. */
	public static String[] getAllChromosomes(String buildName) {
		Map<String, GenomeBuild> chromosomes = chromosomes(buildName);
		// The array has one slot per chromosome of the build, so the chromosome numbers must run 1
		// to size with no gaps; the chromosome whose number is 3 lands at index 2.
		String[] names = new String[chromosomes.size()];
		for (String name : chromosomes.keySet()) {
			names[CGHUtil.getChrAsInt(name) - 1] = name;
		}
		return names;
	}

	/** The length of the chromosome in the build (its last position). */
	public static double getChrMaxStop(String buildName, String chrName) {
		// Unlike getGenomeBuild, a missing chromosome here is an unchecked
		// IllegalArgumentException.
		GenomeBuild chr = chromosomes(buildName).get(chrName);
		if (chr == null) {
			throw new IllegalArgumentException("Genome build " + buildName + " has no chromosome " + chrName);
		}
		// The long length is widened to double for the caller.
		return chr.length;
	}

	private static Map<String, GenomeBuild> chromosomes(String buildName) {
		Map<String, GenomeBuild> chromosomes = buildName == null ? null : builds.get(buildName.toLowerCase());
		if (chromosomes == null) {
			throw new IllegalArgumentException("Unknown genome build: " + buildName);
		}
		return chromosomes;
	}

	public long getCentStart() {
		return centStart;
	}

	public long getCentStop() {
		return centStop;
	}
}
