/*
 * Imports a data folder and reads back over JDBC the annotation version stored for its design,
 * which must equal the header's annotate_to_snpversion value.
 */
package com.telvizo.cgh.dal.persistence;

import static org.junit.Assert.assertEquals;

import com.telvizo.database.connection.NewDatabaseConnectionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the PostgreSQL server of scripts/postgres.sh.
 */
public class DesignPropertiesDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void dialogQueryReadsTheImportedAnnotationVersion() throws Exception {
		DataFolderImporter.importFolder(DataFolderImporterTest.writeDataFolder(folder, "D3"));

		// the query CytoManualReassignPeakDialog asks (showDisclaimer)
		String sqlQuery = "select generalinfo#>>'{annotate_to_snpversion}' from cyto_design_properties where designid= ?";
		// #>> extracts the annotate_to_snpversion key of the generalinfo JSON as text, so the
		// value comes back as a String.
		String version = (String) NewDatabaseConnectionManager.getJDBCTemplate().queryForObject(sqlQuery, new Object[] { "D3" }, String.class);
		assertEquals("v150", version);
	}
}
