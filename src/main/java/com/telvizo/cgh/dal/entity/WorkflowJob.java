package com.telvizo.cgh.dal.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One run of a workflow on records, with its properties (such as "PARENT_WF_JOB_ID" for a rerun
 * of an earlier job).
 */
public class WorkflowJob implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The entity name jobs are kept under in the PersistenceManager (the job itself under property ""). */
	public static final String ENTITY = "WorkflowStatus";
	/** The property of a job whose value marks it a run of the DNA analysis workflow. */
	public static final String DNAX_WORKFLOW = "DNAx_WORKFLOW";
	/** The job property holding the id of the job a rerun was made from. */
	public static final String PARENT_WF_JOB_ID = "PARENT_WF_JOB_ID";
	/** The job property holding its description. */
	public static final String DESCRIPTION = "Description";

	private final String id;
	private final String name;
	private final Map<String, String> properties = new HashMap<String, String>();

	public WorkflowJob(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
