package com.telvizo.cgh.dal.entity;

import java.util.LinkedHashMap;

/**
 * The running program's collection of the workflows, by name.
 */
public class Workflows {
	private final LinkedHashMap<String, Workflow> items = new LinkedHashMap<String, Workflow>();

	/** Adds an item; one of the same key is replaced. */
	public synchronized void add(Workflow item) {
		items.put(item.getName(), item);
	}

	/** The item; null when there is none. */
	public synchronized Workflow getWorkflowByName(String workflowName) {
		return workflowName == null ? null : items.get(workflowName);
	}
}
