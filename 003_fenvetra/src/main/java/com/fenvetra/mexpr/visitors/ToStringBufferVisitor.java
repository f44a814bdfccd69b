package com.fenvetra.mexpr.visitors;

import com.fenvetra.mexpr.output.InputFormVisitor;

/**
 * Writes an expression in input form into a <code>StringBuffer</code>; this is what
 * <code>MExpr.toString</code> uses.
 */
public class ToStringBufferVisitor extends InputFormVisitor {

	/**
	 * The buffer holding the text written so far.
	 */
	public StringBuffer getStringBuffer() {
		// The field itself is returned, not a copy, so later writes show in it.
		return fBuffer;
	}
}
