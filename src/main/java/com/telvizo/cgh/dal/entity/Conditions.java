/*
 * Holds a filter's condition texts in the order added and compares them as lists, so the same
 * texts in another order are not equal.
 */
package com.telvizo.cgh.dal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of a filter, each a text such as "LogRatio > 0.5". Two Conditions are equal when
 * they hold the same conditions in the same order.
 */
public class Conditions implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<String> conditions = new ArrayList<String>();

	/**
	 * Duplicates are kept, so adding the same condition twice changes equality.
	 */
	public void add(String condition) {
		conditions.add(condition);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Conditions && conditions.equals(((Conditions) o).conditions);
	}

	@Override
	public int hashCode() {
		// Uses the list's hash, so equal Conditions hash alike.
		return conditions.hashCode();
	}
}
