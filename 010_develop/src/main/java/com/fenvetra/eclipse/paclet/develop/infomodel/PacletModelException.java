package com.fenvetra.eclipse.paclet.develop.infomodel;

/**
 * Thrown when a paclet model cannot be created for a paclet file.
 */
public class PacletModelException extends Exception {

	/**
	 * Fixed serial version; the class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

}
