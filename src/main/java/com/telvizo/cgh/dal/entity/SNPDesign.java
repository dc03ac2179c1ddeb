package com.telvizo.cgh.dal.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The SNP part of a design: its SNP probes, whose GeneName is the SNP id.
 */
public class SNPDesign extends Design {
	private static final long serialVersionUID = 1L;

	public SNPDesign(String id, String name, String genomeBuild, HashMap<String, String> generalInfo, String[] columnNames,
			LinkedHashMap<String, List<String[]>> rowsByChr) {
		super(id, name, genomeBuild, generalInfo, columnNames, rowsByChr);
	}
}
