/*
 * Checked exception for data requests that do not fit a design or result; callers must catch or
 * declare it.
 */
package com.telvizo.labs.cgh;

/**
 * Thrown when data asked for does not fit the design, e.g. a chromosome or sample index the design
 * or the result does not have.
 */
public class BadDesignException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadDesignException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public BadDesignException(String message, Throwable cause) {
		super(message, cause);
	}
}
