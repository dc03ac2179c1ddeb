/*
 * Checks that DebugDump keeps the last value given per id and column, and that those values
 * outlive flush(), after which getInstance builds a new instance. It also checks that dumpFile
 * writes a header and then one tab-separated row per id, ordered by id, with "null" for empty
 * cells.
 */
package com.telvizo.snp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class DebugDumpTest {

	@Test
	public void keepsValuesAcrossFlushAndDumpsOneRowPerId() throws Exception {
		// SNPConfig answers its default dump path, relative to the tests' working folder
		new File("C:/Temp").mkdirs();
		DebugDump dump = DebugDump.getInstance();
		// The instance can hold rows from earlier use, which would add lines to the dump and break
		// the count of 3.
		dump.map.clear();
		dump.add("rs2", DebugDump.CHR, "chr1");
		dump.add("rs2", DebugDump.TCN, 3.0f);
		dump.add("rs1", DebugDump.GENOTYPE, "AB");
		// A second value for the same id and column replaces the first, so "AB" is gone.
		dump.add("rs1", DebugDump.GENOTYPE, "AA");
		DebugDump.flush();

		DebugDump reread = DebugDump.getInstance();
		assertNotSame(dump, reread);
		assertEquals("AA", reread.map.get("rs1").get(DebugDump.GENOTYPE));

		File out = File.createTempFile("dump", ".txt");
		reread.dumpFile(out.getPath());
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// Header plus one row each for rs1 and rs2; rs1 comes first although rs2 was added first.
		assertEquals(3, lines.size());
		// The row shows the column order: CHR, id, TCN, then GENOTYPE in the fifth of eight
		// columns.
		assertEquals("null\trs1\tnull\tnull\tAA\tnull\tnull\tnull", lines.get(1));
		assertEquals("chr1\trs2\t3.0\tnull\tnull\tnull\tnull\tnull", lines.get(2));
	}
}
