// Stand-in for the kernel-link library: thrown when an Expr is read as a type it does not have.
package com.fenvetra.jlink;

public class ExprFormatException extends Exception {

	public ExprFormatException(String message) {
		super(message);
	}
}
