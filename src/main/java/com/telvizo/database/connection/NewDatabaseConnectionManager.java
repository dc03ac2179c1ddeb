/*
 * Lazily builds one shared JdbcTemplate on the database named in the settings. The first call
 * creates a data source, runs the bundled schema script on it, and only then stores the template
 * for later calls to reuse. The method is synchronized, so concurrent first calls cannot apply the
 * schema twice.
 */
package com.telvizo.database.connection;

import com.telvizo.cgh.util.CGHUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The program's PostgreSQL database, on the server the settings name (DB_URL, DB_USER,
 * DB_PASSWORD). The schema resource is applied when the database is first used.
 */
public class NewDatabaseConnectionManager {
	private static Logger objLogger = Logger.getLogger(NewDatabaseConnectionManager.class.getName());

	private static JdbcTemplate jdbcTemplate;

	/** A JdbcTemplate on the program's database, its schema applied. */
	public static synchronized JdbcTemplate getJDBCTemplate() {
		// The template is stored only after the schema ran. A failure, such as an unreachable
		// server, leaves it null, and the next call tries again.
		if (jdbcTemplate == null) {
			// DriverManagerDataSource opens a new connection for every request; there is no pool.
			DriverManagerDataSource dataSource = new DriverManagerDataSource(
					CGHUtil.getProperty("DB_URL", "jdbc:postgresql://localhost:5432/snp"), CGHUtil.getProperty("DB_USER", "snp"),
					CGHUtil.getProperty("DB_PASSWORD", "snp"));
			dataSource.setDriverClassName("org.postgresql.Driver");
			JdbcTemplate template = new JdbcTemplate(dataSource);
			// The whole script runs as one statement on the first use in every program run, so it
			// must tolerate objects that already exist.
			template.execute(readSchema());
			objLogger.info("Database schema applied on " + CGHUtil.getProperty("DB_URL", ""));
			jdbcTemplate = template;
		}
		return jdbcTemplate;
	}

	private static String readSchema() {
		// Read as UTF-8 from the classpath root. An I/O failure becomes an IllegalStateException
		// that aborts getJDBCTemplate.
		try (InputStream in = NewDatabaseConnectionManager.class.getResourceAsStream("/schema.sql")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read schema.sql", e);
		}
	}
}
