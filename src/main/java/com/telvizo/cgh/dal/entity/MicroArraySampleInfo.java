/*
 * A mutable pair of public name and value strings, with no checks or behaviour of its own.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;

/**
 * One item of an array's sample information (the feature extraction statistics of its file),
 * as text.
 */
public class MicroArraySampleInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String value;

	public MicroArraySampleInfo(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
