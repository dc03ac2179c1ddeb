/*
 * Adds to MicroArrayBase attribute getters for the file format and version, and one line that
 * writes every attribute back as name=value text. All values come from the attribute map passed in
 * at construction.
 */
package com.telvizo.cgh.dal.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An imported microarray. Its attributes are the key=value lines of its sample file, such as the
 * sample names ("Red Sample", "Green Sample"), "Polarity", "Sex", "GenotypeReference",
 * "FileFormat", "cghversion" and the feature extraction statistics.
 */
public class MicroArray extends MicroArrayBase {
	private static final long serialVersionUID = 1L;

	public static final String FILE_FORMAT = "FileFormat";
	public static final String CGH_VERSION = "cghversion";

	public MicroArray(String id, String name, Design design, LinkedHashMap<String, String> attributes,
			Map<String, Map<String, float[]>> data) {
		super(id, name, design, attributes, data);
	}

	/**
	 * The override declares no checked exception, so callers holding a MicroArray need no try
	 * block.
	 */
	@Override
	public String getAttribute(String name) {
		return getAttributeValue(name);
	}

	public String getFileFormat() {
		return getAttributeValue(FILE_FORMAT);
	}

	public String getCghVersion() {
		return getAttributeValue(CGH_VERSION);
	}

	/** The array's row of sample attributes: its attributes as name=value, tab separated, in file order. */
	public String getSAFRowData() {
		StringBuilder row = new StringBuilder();
		for (Map.Entry<String, String> attribute : getAttributes().entrySet()) {
			if (row.length() > 0) {
				row.append('\t');
			}
			row.append(attribute.getKey()).append('=').append(attribute.getValue());
		}
		return row.toString();
	}
}
