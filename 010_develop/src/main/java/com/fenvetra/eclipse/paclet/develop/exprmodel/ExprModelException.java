package com.fenvetra.eclipse.paclet.develop.exprmodel;

/**
 * Thrown when an expression model cannot be created for a file.
 */
public class ExprModelException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is kept; the cause is not chained.
	 */
	public ExprModelException(String message) {
		super(message);
	}
}
