package com.telvizo.cgh.dal.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The probes of a design that are found at more than one location.
 */
public class NonUniqueProbes implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, List<String>> probeMap;

	public NonUniqueProbes(Map<String, List<String>> probeMap) {
		this.probeMap = probeMap;
	}

	/** Probe name -> its locations ("chr:start"). */
	public Map<String, List<String>> getProbeMap() {
		return probeMap;
	}
}
