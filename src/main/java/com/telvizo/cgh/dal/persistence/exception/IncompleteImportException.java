/*
 * A checked exception that carries only a message, declared by the persistence reads.
 */
package com.telvizo.cgh.dal.persistence.exception;

/**
 * Thrown when data asked for was not (completely) imported.
 */
public class IncompleteImportException extends Exception {
	private static final long serialVersionUID = 1L;

	public IncompleteImportException(String message) {
		super(message);
	}
}
