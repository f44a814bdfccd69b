/*
 * Checked failure of the jar export, carrying its text in its own field, read back through
 * getText.
 */
package com.fenvetra.eclipse.jlink.wizards.export.compiler;

public class CompileException extends Exception {
	String fMessage;
	
	public CompileException(String message) {
		fMessage = message;
	}
	
	public CompileException() {
		this(null);
	}
	
	public String getText( ) {
		return fMessage;
	}

}
