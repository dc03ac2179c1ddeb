/*
 * A checked exception that carries an optional numeric code with either a message or a cause.
 */
package com.telvizo.cgh.exception;

/**
 * The program's checked exception: a message code and the cause.
 */
public class CGHException extends Exception {
	private static final long serialVersionUID = 1L;

	private int code;

	public CGHException() {
		super();
	}

	public CGHException(String message) {
		super(message);
	}

	public CGHException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	@Override
	public String toString() {
		// Shows the cause when there is one, otherwise the message; code is 0 when built by a
		// constructor that takes none.
		return "CGHException [" + code + "]: " + (getCause() != null ? getCause() : getMessage());
	}
}
