package com.telvizo.cgh.dal.entity;

import java.io.Serializable;

/**
 * A named analysis workflow; a disabled one may not be run.
 */
public class Workflow implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private boolean disable;

	public Workflow(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isDisable() {
		return disable;
	}
}
